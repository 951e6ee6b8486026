/*
 * Each test serves its own topic with serve and sends to it through a controller of its own name,
 * so no two tests share a topic, reply topic or queue. Results and heartbeats land in blocking
 * queues. Each wait is a poll bounded by 30 s, which returns null on timeout, so a lost reply
 * makes the following assertion fail instead of hanging the test.
 */
package com.ellevel.job;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellevel.job.model.Request;
import com.ellevel.job.model.Response;
import com.ellevel.kafka.producer.KafkaMessageCreatorAndSender;
import com.ellevel.model.kafka.Message;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Function;

import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * JobController to JobHandler over an in-process broker.
 */
class JobHandlerTest {

  private static final ObjectMapper om = new ObjectMapper();
  /**
   * Shared by every test: started once before all of them and closed after all of them.
   */
  private static KafkaClusterTestKit kafka;

  /**
   * JUnit makes a new instance for each test method, so every test starts with empty queues.
   */
  private final BlockingQueue<Response> heartbeats = new LinkedBlockingQueue<>();
  private final BlockingQueue<Response> results = new LinkedBlockingQueue<>();

  @BeforeAll
  static void startKafka() throws Exception {
    kafka = JobExample.startKafka();
  }

  @AfterAll
  static void stopKafka() throws Exception {
    kafka.close();
  }

  /** Serves uri "job" on topic with job. */
  private static void serve(String topic, Function<Request<String>, Object> job) {
    // Only the topic name varies between tests.
    JobHandler handler = new JobHandler(om, kafka.bootstrapServers(), topic, "node", 4);
    handler.addHandler("job", new TypeReference<Request<String>>() {
    }, (request, ctx) -> handler.startAJob(request, ctx, job));
  }

  private static JobController controller(String name, BlockingQueue<Response> heartbeats,
      BlockingQueue<Response> results) {
    String bootstrap = kafka.bootstrapServers();
    // The reply topic is the name plus "-replies", for example c1-replies, so controllers never
    // read each other's replies.
    return new JobController(om, new KafkaMessageCreatorAndSender(om, JobExample.producer(bootstrap)), bootstrap,
        name, name, name + "-replies", null, 4, heartbeats::add, results::add);
  }

  private JobController controller(String name) {
    return controller(name, heartbeats, results);
  }

  /**
   * Wraps the checked InterruptedException because a Function cannot throw it.
   */
  private static Object sleepThen(long millis, Object result) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
    return result;
  }

  /** The job's own reply, inside the nesting that JobHandler gives. */
  private static Object resultOf(Response result) {
    // Replies come back as parsed JSON, so both levels are Maps; for the upper job given "abc",
    // the chain ends at "ABC".
    return ((Map) ((Map) result.getResponse().getData()).get("response")).get("data");
  }

  @Test
  void sendJobBringsResultBack() throws Exception {
    serve("upper", r -> r.getData().toUpperCase());
    controller("c1").sendJob("upper", "job", new Request<>("r1", 1000, "abc"));

    Response result = results.poll(30, SECONDS);
    assertEquals("r1", result.getId());
    assertEquals("ABC", resultOf(result));
  }

  @Test
  void sendJobMessageGetsItsJobDone() throws Exception {
    serve("length", r -> r.getData().length());
    Message<Request<String>> message = new Message<>();
    message.setUri("job");
    message.setData(new Request<>("r2", 1000, "abcd"));
    // Uses the overload that takes a ready Message; only its uri and data are set here.
    controller("c2").sendJob("length", message);

    Response result = results.poll(30, SECONDS);
    assertEquals("r2", result.getId());
    // The length arrives as JSON and reads back as Integer 4, which equals the boxed int.
    assertEquals(4, resultOf(result));
  }

  @Test
  void longJobGetsHeartbeatsThenItsResultAndNoHeartbeatAfter() throws Exception {
    // A 6 s job with a 1000 ms interval lasts long enough to get heartbeats before its result.
    serve("slow", r -> sleepThen(6000, "done"));
    controller("c3").sendJob("slow", "job", new Request<>("r3", 1000, "x"));

    Response result = results.poll(30, SECONDS);
    assertEquals("done", resultOf(result));
    assertFalse(heartbeats.isEmpty());
    assertTrue(heartbeats.stream().allMatch(beat -> beat.getId().equals("r3")));
    heartbeats.clear();
    // Waiting another 6 s would catch a heartbeat still scheduled for the finished job.
    Thread.sleep(6000);
    assertTrue(heartbeats.isEmpty(), "heartbeat after the result");
  }

  @Test
  void jobsStartedTogetherGetOneHeartbeatEachWithTheirOwnIds() throws Exception {
    serve("both", r -> sleepThen(6000, r.getData()));
    BlockingQueue<Response> otherHeartbeats = new LinkedBlockingQueue<>();
    BlockingQueue<Response> otherResults = new LinkedBlockingQueue<>();
    // A second controller with its own queues, so r5's heartbeat and result can be told apart from
    // r4's.
    JobController other = controller("c5", otherHeartbeats, otherResults);
    controller("c4").sendJob("both", "job", new Request<>("r4", 1000, "a"));
    other.sendJob("both", "job", new Request<>("r5", 1000, "b"));

    assertEquals("r4", results.poll(30, SECONDS).getId());
    assertEquals("r5", otherResults.poll(30, SECONDS).getId());
    // One tick falls in each 6 s job, so each gets one heartbeat.
    assertEquals(1, heartbeats.size());
    assertEquals(1, otherHeartbeats.size());
    assertEquals("r4", heartbeats.peek().getId());
    assertEquals("r5", otherHeartbeats.peek().getId());
  }

  @Test
  void runnerThatThrowsBringsItsFailureBack() throws Exception {
    serve("fail", r -> {
      throw new IllegalStateException("boom");
    });
    controller("c6").sendJob("fail", "job", new Request<>("r6", 1000, "x"));

    Response result = results.poll(30, SECONDS);
    assertEquals("r6", result.getId());
    // The exception comes back as a Map of its JSON fields, whose message is "boom".
    assertEquals("boom", ((Map) resultOf(result)).get("message"));
  }
}
