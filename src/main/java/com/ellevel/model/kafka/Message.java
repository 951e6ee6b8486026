package com.ellevel.model.kafka;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.With;

/**
 * What travels on Kafka, written as JSON. A reply is made as a copy, with the with methods.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@With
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
