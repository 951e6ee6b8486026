package com.ellevel.job.model;

import com.ellevel.model.kafka.Message;
import lombok.Data;

@Data
public class RunningJobData<T> {
  private Request<T> request;
  /**
   * The message the request came in, which its heartbeats answer.
   */
  private Message<Request<T>> origin;
  /**
   * Construction time in epoch milliseconds.
   */
  private long createdAt = System.currentTimeMillis();
  /**
   * Stays 0 until set.
   */
  private long lastHeartBitAt;

  public RunningJobData(Request<T> request) {
    this.request = request;
  }
}
