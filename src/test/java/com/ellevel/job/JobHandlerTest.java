package com.ellevel.job;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;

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
  private static KafkaClusterTestKit kafka;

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
    JobHandler handler = new JobHandler(om, kafka.bootstrapServers(), topic, "node", 4);
    handler.addHandler("job", new TypeReference<Request<String>>() {
    }, (request, ctx) -> handler.startAJob(request, ctx, job));
  }

  private JobController controller(String name) {
    String bootstrap = kafka.bootstrapServers();
    return new JobController(om, new KafkaMessageCreatorAndSender(om, JobExample.producer(bootstrap)), bootstrap,
        name, name, name + "-replies", null, 4, heartbeats::add, results::add);
  }

  /** The job's own reply, inside the nesting that JobHandler gives. */
  private static Object resultOf(Response result) {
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
    controller("c2").sendJob("length", message);

    Response result = results.poll(30, SECONDS);
    assertEquals("r2", result.getId());
    assertEquals(4, resultOf(result));
  }
}
