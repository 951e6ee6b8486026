package com.ellevel.model.kafka;

import lombok.Data;

/**
 * What travels on Kafka, written as JSON.
 */
@Data
public class Message<T> {
  private MessageTypeEnum messageType;
  private String sourceId;
  /**
   * Which handler takes a request, or which callback takes a response.
   */
  private String uri;
  private T data;
  /**
   * Where a reply goes. Null when no reply is wanted.
   */
  private ResponseDestination responseDestination;
}
