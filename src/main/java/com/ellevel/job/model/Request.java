/*
 * A job request carrying its id, a heartbeat interval in milliseconds and typed data.
 */
package com.ellevel.job.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Request<T> {
  private String id;
  /**
   * Heartbeat interval in milliseconds.
   */
  private long heartBit;
  private T data;
}
