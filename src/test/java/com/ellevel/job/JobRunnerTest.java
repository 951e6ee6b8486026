/*
 * JobRunner is driven directly, with no broker: its send callback appends each outgoing Message to
 * sent, and each test reads that list in the order of sending. context gives every request an
 * origin Message with uri "job" and reply topic "replies".
 */
package com.ellevel.job;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ellevel.job.model.Request;
import com.ellevel.job.model.Response;
import com.ellevel.kafka.handler.DeserializeServerRequestHandler.RequestContext;
import com.ellevel.model.kafka.Message;
import com.ellevel.model.kafka.ResponseDestination;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class JobRunnerTest {

  private final List<Message> sent = new CopyOnWriteArrayList<>();
  private final JobRunner runner = new JobRunner("cluster", "node", sent::add);

  private RequestContext<Request<String>> context(Request<String> request) {
    Message<Request<String>> origin = new Message<>();
    origin.setUri("job");
    origin.setData(request);
    origin.setResponseDestination(new ResponseDestination("replies", null));
    return new RequestContext<>("ctx", origin);
  }

  /** The job's own reply, inside the nesting that JobRunner.response gives. */
  static Object resultOf(Message message) {
    // No JSON is involved, so the layers are the objects themselves: a job Response holds a model
    // Response whose data is another job Response, whose model Response holds the value.
    Response outer = (Response) message.getData();
    return ((Response) outer.getResponse().getData()).getResponse().getData();
  }

  @Test
  void resultGoesOutUnderUriResult() {
    Request<String> request = new Request<>("r1", 1000, "abc");
    runner.commonHandleRequest(request, context(request), (r, ctx) -> r.getData().toUpperCase());

    // A result returned directly is sent at once, as the only message.
    assertEquals(1, sent.size());
    assertEquals(Constants.URI_RESULT, sent.get(0).getUri());
    assertEquals("r1", ((Response) sent.get(0).getData()).getId());
    assertEquals("ABC", resultOf(sent.get(0)));
  }

  @Test
  void jobPastOneTickSendsHeartbeatThenResultAndNoHeartbeatAfter() throws Exception {
    Request<String> request = new Request<>("r2", 1000, "abc");
    runner.commonHandleRequest(request, context(request),
        (r, ctx) -> new CompletableFuture<String>().completeOnTimeout("done", 6, SECONDS));

    // Past the next tick, when an ended job would get a heartbeat after its result.
    Thread.sleep(11000);
    // The 6 s job outlasts a tick, so its first message is a heartbeat carrying the request id.
    assertEquals(Constants.URI_HEART_BIT, sent.get(0).getUri());
    assertEquals("r2", ((Response) sent.get(0).getData()).getId());
    Message last = sent.get(sent.size() - 1);
    assertEquals(Constants.URI_RESULT, last.getUri());
    assertEquals("done", resultOf(last));
  }

  @Test
  void processorThatThrowsSendsItsFailure() {
    Request<String> request = new Request<>("r3", 1000, "abc");
    IllegalStateException failure = new IllegalStateException("boom");
    Object handled = runner.commonHandleRequest(request, context(request), (r, ctx) -> {
      throw failure;
    });

    // Even a throwing processor counts as handled, and the thrown exception itself is the result.
    assertEquals(true, handled);
    assertEquals(1, sent.size());
    assertEquals(Constants.URI_RESULT, sent.get(0).getUri());
    // Throwable keeps identity equality, so this checks for the very instance that was thrown.
    assertEquals(failure, resultOf(sent.get(0)));
  }
}
