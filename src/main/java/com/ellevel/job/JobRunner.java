/*
 * Runs a request processor as a tracked job and reports its result, its failure and periodic
 * heartbeats as RESPONSE messages through a caller-supplied consumer. commonHandleRequest
 * registers the job, makes sure the shared five-second heartbeat timer exists, and runs the
 * processor. When the processor returns, or its CompletionStage completes, it sends the reply and
 * removes the job. The timer cancels itself on a tick that finds no running jobs, and the next
 * request creates a new one; timerLock guards both the creation and the cancel.
 */
package com.ellevel.job;

import com.ellevel.job.model.Request;
import com.ellevel.job.model.Response;
import com.ellevel.job.model.RunningJobData;
import com.ellevel.kafka.handler.DeserializeServerRequestHandler;
import com.ellevel.model.kafka.Message;
import com.ellevel.model.kafka.MessageTypeEnum;
import com.ellevel.model.kafka.ResponseDestination;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class JobRunner {
  private String clusterId;
  private String nodeId;

  private Timer timer;
  private final List<RunningJobData> runningJobs = new CopyOnWriteArrayList<>();
  /**
   * Held while the timer is created or cancelled and while a job joins the running jobs.
   */
  private final ReentrantLock timerLock = new ReentrantLock();

  /**
   * Receives every reply built here, heartbeats and results alike; any exception it throws is
   * logged and swallowed.
   */
  private final Consumer<Message> responseMessage;

  public JobRunner(String clusterId, String nodeId, Consumer<Message> responseMessage) {
    this.clusterId = clusterId;
    this.nodeId = nodeId;
    this.responseMessage = responseMessage;
  }


  /**
   * Always returns true, even when the processor throws. In that case the failure is sent, as for a
   * failed stage.
   */
  public <T,R> Object commonHandleRequest(Request<T> request, DeserializeServerRequestHandler.RequestContext<Request<T>> ctx, BiFunction<Request<T>, DeserializeServerRequestHandler.RequestContext<Request<T>>, R> processor) {
    // Example: id abc with origin URI run becomes abc_run, which then prefixes every log line for
    // this job.
    ctx.setId(ctx.getId() + "_" + ctx.getOrigin().getUri());
    log.info("{} start job {} {}", ctx.getId(), ctx.getOrigin().getUri(), request);
    RunningJobData<T> data = new RunningJobData<>(request);
    data.setOrigin(ctx.getOrigin());
    // Checking for the timer and adding the job under one lock stops a tick from cancelling the
    // timer after this call has found it running but before the job is in the list.
    timerLock.lock();
    if (timer == null) {
      timer = new Timer();
      timer.scheduleAtFixedRate(new TimerTask() {
        @Override
        public void run() {
          timerLock.lock();
          if (runningJobs.isEmpty()) {
            timer.cancel();
            timer = null;
          }
          timerLock.unlock();
          // A job's first heartbeat waits heartBit ms from creation and later ones heartBit ms
          // from the previous heartbeat; with 5 s ticks and heartBit 7000, they go out at 10 s, 20
          // s, 30 s.
          runningJobs.forEach(r -> {
            long now = System.currentTimeMillis();
            if (r.getLastHeartBitAt() == 0) {
              if (now - r.getCreatedAt() > r.getRequest().getHeartBit()) {
                sendHeartBit(r.getOrigin());
                r.setLastHeartBitAt(now);
                log.info("{} send heartbit", r.getRequest().getId());
              }
            } else if (now - r.getLastHeartBitAt() > r.getRequest().getHeartBit()) {
              sendHeartBit(r.getOrigin());
              r.setLastHeartBitAt(now);
              log.info("{} send heartbit", r.getRequest().getId());
            }
          });
        }
      }, 5000, 5000);
    }
    this.runningJobs.add(data);
    timerLock.unlock();
    R r = null;
    try {
      // The processor runs on the calling thread, so this method blocks until it returns.
      r = processor.apply(request, ctx);
    } catch (Exception e) {
      log.error("{} job finished but fail", ctx.getId(), e);
      finishAJobFail(request, ctx.getOrigin(), e);
      // The finish methods here leave runningJobs alone, so each completion path removes the entry
      // itself after replying.
      runningJobs.remove(data);
      return true;
    }
    if (r instanceof CompletionStage) {
      ((CompletionStage) r)
        .handle(
          (BiFunction<Object, Throwable, Object>)
            (result, e) -> {
              if (e != null) {
                log.error("{} job finished but fail", ctx.getId(), e);
                finishAJobFail(request, ctx.getOrigin(), e);
              } else {
                log.info("{} job finished successfully: {}", ctx.getId(), result);
                finishAJobSuccess(request, ctx.getOrigin(), result);
              }
              // Runs once the stage completes with either outcome, so the entry is removed
              // whatever the result.
              runningJobs.remove(data);
              return null;
            });
    } else {
      log.info("{} job finished successfully: {}", ctx.getId(), r);
      finishAJobSuccess(request, ctx.getOrigin(), r);
      runningJobs.remove(data);
    }
    return true;
  }

  protected void response(Message message, Object data) {
    // The data ends up four layers deep: the sent job Response holds a model Response, which holds
    // the job Response built here, whose own model Response holds the data.
    Request request = (Request) message.getData();
    Response response = new Response(request.getId(), clusterId, nodeId);
    response.setResponse(new com.ellevel.model.responses.Response(data));
    // Without a destination nothing more is built or sent; the three-argument overload also
    // requires a non-empty topic.
    if (message.getResponseDestination() != null) {
      response(message, new com.ellevel.model.responses.Response(response), false);
    }
  }

  protected void response(Message message, com.ellevel.model.responses.Response response, boolean isHeartBit) {
    Request request = (Request) message.getData();
    String uri = isHeartBit ? Constants.URI_HEART_BIT : Constants.URI_RESULT;
    Response res = new Response(request.getId(), clusterId, nodeId);
    res.setResponse(response);
    if (message.getResponseDestination() != null &&
        message.getResponseDestination().getTopic() != null
        && !message.getResponseDestination().getTopic().isEmpty()) {
      // The reply is a copy of the message; unlike JobHandler, the URI is set on the reply itself,
      // not just on its destination.
      Message reply = message.withMessageType(MessageTypeEnum.RESPONSE).withData(res).withUri(uri)
          .withResponseDestination(new ResponseDestination(message.getResponseDestination().getTopic(), uri));
      try {
        responseMessage.accept(reply);
      } catch (Exception e) {
        log.error("error while sending out response", e);
      }
    }
  }

  public void sendHeartBit(Message message) {
    // The null becomes the inner response, so a heartbeat carries only the request id, cluster id
    // and node id, under URI heart_bit.
    response(message, null, true);
  }

  private <T> void finishAJobSuccess(Request<T> request, Message orgMessage, Object result) {
    response(orgMessage, result);
  }

  private <T> void finishAJobFail(Request<T> request, Message orgMessage, Throwable e) {
    // The Throwable resolves to response(Message, Object) and itself becomes the reply payload.
    response(orgMessage, e);
  }
}
