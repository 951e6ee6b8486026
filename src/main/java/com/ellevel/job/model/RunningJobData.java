package com.ellevel.job.model;

import lombok.Data;

@Data
public class RunningJobData<T> {
  private Request<T> request;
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
