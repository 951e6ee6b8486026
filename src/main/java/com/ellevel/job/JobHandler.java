/*
 * Runs jobs received through the request handler it extends and reports their outcome, plus
 * periodic heartbeats while they run, to the sender's response topic. startAJob puts the job in
 * runningJobs, makes sure a shared timer exists, then runs the job and either finishes at once or
 * waits for its CompletionStage. Finishing removes the job and sends a result reply. The timer
 * ticks every five seconds, sends a heartbeat for each job whose interval has passed, and cancels
 * itself once runningJobs is empty; the next startAJob then creates a new one.
 */
package com.ellevel.job;

import com.ellevel.job.model.Request;
import com.ellevel.job.model.Response;
import com.ellevel.job.model.RunningJobData;
import com.ellevel.kafka.handler.DeserializeServerRequestHandler;
import com.ellevel.kafka.producer.KafkaProducer;
import com.ellevel.model.kafka.Message;
import com.ellevel.model.kafka.MessageTypeEnum;
import com.ellevel.model.kafka.ResponseDestination;
import com.ellevel.model.utils.Pair;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiFunction;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class JobHandler extends DeserializeServerRequestHandler {

  private String clusterId;
  private String nodeId;

  private Timer timer;
  /**
   * Copy-on-write, so the timer thread can iterate while other threads add or remove jobs without
   * a ConcurrentModificationException.
   */
  private List<RunningJobData> runningJobs = new CopyOnWriteArrayList<>();
  /**
   * Held while the timer is created or cancelled and while a job joins the running jobs.
   */
  private final ReentrantLock timerLock = new ReentrantLock();

  public JobHandler(
      ObjectMapper om, String bootStrapServer, String clusterId, String nodeId, int maxThread) {
    super(om, bootStrapServer, clusterId, maxThread);
    this.clusterId = clusterId;
    this.nodeId = nodeId;
  }

  public JobHandler(
      ObjectMapper om,
      String bootStrapServer,
      String clusterId,
      String nodeId,
      List<String> topics,
      int maxThread,
      KafkaProducer<String, String> producer) {
    super(om, bootStrapServer, clusterId, topics, maxThread, producer);
    this.clusterId = clusterId;
    this.nodeId = nodeId;
  }

  public JobHandler(
      ObjectMapper om,
      String bootStrapServer,
      String clusterId,
      String nodeId,
      List<String> topics,
      int maxThread,
      KafkaProducer<String, String> producer,
      boolean createConsumer) {
    super(om, bootStrapServer, clusterId, topics, maxThread, producer, createConsumer);
    this.clusterId = clusterId;
    this.nodeId = nodeId;
  }

  @Override
  protected void response(Message message, Object data) {
    Request request = (Request) message.getData();
    Response response = new Response(request.getId(), clusterId, nodeId);
    response.setResponse(new com.ellevel.model.responses.Response(data));
    super.response(message, response);
  }

  protected void response(Message message, com.ellevel.model.responses.Response response) {
    response(message, response, false);
  }

  /**
   * The URI set on the destination decides which JobController callback receives this reply.
   * Nothing is sent when there is no destination or its topic is null or empty. The original
   * message is left as it was: the reply goes out as a copy, of type RESPONSE with the reply as data.
   */
  protected void response(Message message, com.ellevel.model.responses.Response response, boolean isHeartBit) {
    Request request = (Request) message.getData();
    // A heartbeat goes out under heart_bit with a null inner response; a result or error goes out
    // under result.
    String uri = isHeartBit ? Constants.URI_HEART_BIT : Constants.URI_RESULT;
    Response res = new Response(request.getId(), clusterId, nodeId);
    res.setResponse(response);
    if (message.getResponseDestination() != null &&
        message.getResponseDestination().getTopic() != null
        && !message.getResponseDestination().getTopic().isEmpty()) {
      Message reply = message.withMessageType(MessageTypeEnum.RESPONSE).withData(res)
          .withResponseDestination(new ResponseDestination(message.getResponseDestination().getTopic(), uri));
      try {
        // The reply is handed to sendOut as a pair of topic and message, with the destination
        // topic first passed through getTopic; any exception from sending is logged rather than
        // thrown.
        sendOut.accept(new Pair(this.getTopic(message.getResponseDestination().getTopic()), reply));
      } catch (Exception e) {
        log.error("error while sending out response", e);
      }
    }
  }

  public void sendHeartBit(Message message) {
    response(message, null, true);
  }

  private <T> void finishAJobSuccess(Request<T> request, Message orgMessage, Object result) {
    // Removal compares references, so only the entry created for this exact request object is
    // dropped, even if an equal request is also running.
    this.runningJobs.removeIf(r -> r.getRequest() == request);
    response(orgMessage, result);
  }

  private <T> void finishAJobFail(Request<T> request, Message orgMessage, Throwable e) {
    this.runningJobs.removeIf(r -> r.getRequest() == request);
    // A Throwable is not a model Response, so this resolves to response(Message, Object) and the
    // error itself becomes the reply payload.
    response(orgMessage, e);
  }

  /**
   *
   * @param request request data
   * @param ctx request context
   * @param jobRunner job to run
   */
  public <T, R> void startAJob(Request<T> request, RequestContext<Request<T>> ctx, Function<Request<T>, R> jobRunner) {
    RunningJobData<T> data = new RunningJobData<>(request);
    data.setOrigin(ctx.getOrigin());
    // The null check, timer creation and add all happen under one lock, so a tick cannot find the
    // list empty and cancel the timer between this call seeing a live timer and adding its job.
    timerLock.lock();
    if (timer == null) {
      timer = new Timer();
      // First tick after 5000 ms, then one every 5000 ms.
      timer.scheduleAtFixedRate(new TimerTask() {
        @Override
        public void run() {
          timerLock.lock();
          if (runningJobs.isEmpty()) {
            timer.cancel();
            timer = null;
          }
          timerLock.unlock();
          // Example with heartBit 12000 ms and a job created at 0: the ticks at 5 s and 10 s send
          // nothing, the tick at 15 s sends (15000 > 12000), and the next one goes out at 30 s, so
          // each heartbeat lands on the first tick past its interval.
          runningJobs.forEach(r -> {
            long now = System.currentTimeMillis();
            if (r.getLastHeartBitAt() == 0) {
              if (now - r.getCreatedAt() > r.getRequest().getHeartBit()) {
                sendHeartBit(r.getOrigin());
                r.setLastHeartBitAt(now);
              }
            } else if (now - r.getLastHeartBitAt() > r.getRequest().getHeartBit()) {
              sendHeartBit(r.getOrigin());
              r.setLastHeartBitAt(now);
            }
          });
        }
      }, 5000, 5000);
    }
    this.runningJobs.add(data);
    timerLock.unlock();
    // jobRunner runs on the calling thread, so startAJob blocks until it returns; completion
    // happens later only when it returns a CompletionStage.
    R r = null;
    try {
      // If the runner throws, the error is logged and the failure is sent, as for a failed stage.
      r = jobRunner.apply(request);
    } catch (Exception e) {
      log.error("error while running job {}", request, e);
      finishAJobFail(request, ctx.getOrigin(), e);
      return;
    }
    // Once the stage completes, this callback runs in either outcome, removing the job and sending
    // the reply; its null return value is not used.
    if (r instanceof CompletionStage) {
      ((CompletionStage) r)
        .handle(
            (BiFunction<Object, Throwable, Object>)
              (result, e) -> {
                if (e != null) {
                  finishAJobFail(request, ctx.getOrigin(), e);
                } else {
                  finishAJobSuccess(request, ctx.getOrigin(), result);
                }
                return null;
              });
    } else {
      // Any other return value, null included, counts as success and is sent as the result.
      finishAJobSuccess(request, ctx.getOrigin(), r);
    }

  }
}
