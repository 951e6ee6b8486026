package com.ellevel.job;

import com.ellevel.job.model.Request;
import com.ellevel.job.model.Response;
import com.ellevel.job.model.RunningJobData;
import com.ellevel.kafka.handler.DeserializeServerRequestHandler;
import com.ellevel.model.kafka.Message;
import com.ellevel.model.kafka.MessageTypeEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletionStage;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

/**
 * Same job lifecycle as JobHandler, but outgoing messages go to the responseMessage callback
 * instead of a Kafka superclass.
 */
@Slf4j
public class JobRunner {
  private String clusterId;
  private String nodeId;

  private Timer timer;
  private final List<RunningJobData> runningJobs = new ArrayList<>();

  private final Consumer<Message> responseMessage;

  public JobRunner(String clusterId, String nodeId, Consumer<Message> responseMessage) {
    this.clusterId = clusterId;
    this.nodeId = nodeId;
    this.responseMessage = responseMessage;
  }


  /**
   * Always returns true, even when the processor throws. In that case only a log line is written
   * and no reply is sent.
   */
  public <T,R> Object commonHandleRequest(Request<T> request, DeserializeServerRequestHandler.RequestContext<Request<T>> ctx, BiFunction<Request<T>, DeserializeServerRequestHandler.RequestContext<Request<T>>, R> processor) {
    // Tags the context id with the origin URI for logging, e.g. "abc" and "report" give
    // "abc_report".
    ctx.setId(ctx.getId() + "_" + ctx.getOrigin().getUri());
    log.info("{} start job {} {}", ctx.getId(), ctx.getOrigin().getUri(), request);
    RunningJobData<T> data = new RunningJobData<>(request);
    if (timer == null) {
      timer = new Timer();
      timer.scheduleAtFixedRate(new TimerTask() {
        @Override
        public void run() {
          if (runningJobs.isEmpty()) {
            timer.cancel();
            timer = null;
          }
          runningJobs.forEach(r -> {
            long now = System.currentTimeMillis();
            if (r.getLastHeartBitAt() == 0) {
              // Heartbeat timing matches JobHandler: the first is measured from creation, later
              // ones from the last heartbeat, checked every 5 s.
              if (now - r.getCreatedAt() > request.getHeartBit()) {
                sendHeartBit((Message) ctx.getOrigin());
                r.setLastHeartBitAt(now);
                log.info("{} send heartbit", ctx.getId());
              }
            } else if (now - r.getLastHeartBitAt() > request.getHeartBit()) {
              sendHeartBit((Message) ctx.getOrigin());
              r.setLastHeartBitAt(now);
              log.info("{} send heartbit", ctx.getId());
            }
          });
        }
      }, 5000, 5000);
    }
    this.runningJobs.add(data);
    R r = null;
    try {
      r = processor.apply(request, ctx);
    } catch (Exception e) {
      log.error("{} job finished but fail", ctx.getId(), e);
      runningJobs.remove(request);
      return true;
    }
    if (r instanceof CompletionStage) {
      ((CompletionStage) r)
        .handle(
          (BiFunction<Object, Throwable, Object>)
            (result, e) -> {
              if (e != null) {
                log.error("{} job finished but fail", ctx.getId(), e);
                finishAJobFail(request, (Message) ctx.getOrigin(), e);
              } else {
                log.info("{} job finished successfully: {}", ctx.getId(), result);
                finishAJobSuccess(request, (Message) ctx.getOrigin(), result);
              }
              runningJobs.remove(request);
              return null;
            });
    } else {
      log.info("{} job finished successfully: {}", ctx.getId(), r);
      finishAJobSuccess(request, (Message) ctx.getOrigin(), r);
      runningJobs.remove(request);
    }
    return true;
  }

  /**
   * The data ends up nested. The job Response is wrapped in a model Response, which the
   * three-argument overload wraps again in another job Response.
   */
  protected void response(Message message, Object data) {
    Request request = (Request) message.getData();
    if (message.getResponseDestination() != null) {
      message.getResponseDestination().setUri(Constants.URI_RESULT);
    }
    Response response = new Response(request.getId(), clusterId, nodeId);
    response.setResponse(new com.ellevel.model.responses.Response(data));
    if (message.getResponseDestination() != null) {
      response(message, new com.ellevel.model.responses.Response(response), false);
    }
  }

  protected void response(Message message, com.ellevel.model.responses.Response response, boolean isHeartBit) {
    Request request = (Request) message.getData();
    if (message.getResponseDestination() != null) {
      String uri = isHeartBit ? Constants.URI_HEART_BIT : Constants.URI_RESULT;
      // Unlike JobHandler, the URI is also set on the message itself, not just on its destination.
      message.setUri(uri);
      message.getResponseDestination().setUri(uri);
    }
    Response res = new Response(request.getId(), clusterId, nodeId);
    res.setResponse(response);
    if (message.getResponseDestination() != null &&
        message.getResponseDestination().getTopic() != null
        && !message.getResponseDestination().getTopic().isEmpty()) {
      message.setMessageType(MessageTypeEnum.RESPONSE);
      message.setData(res);
      try {
        // Callback errors are logged only, so the timer task and the job completion keep running.
        responseMessage.accept(message);
      } catch (Exception e) {
        log.error("error while sending out response", e);
      }
    }
  }

  public void sendHeartBit(Message message) {
    response(message, null, true);
  }

  private <T> void finishAJobSuccess(Request<T> request, Message orgMessage, Object result) {
    response(orgMessage, result);
  }

  private <T> void finishAJobFail(Request<T> request, Message orgMessage, Throwable e) {
    response(orgMessage, e);
  }
}
