/*
 * Whether a Message is a request or the reply to one.
 */
package com.ellevel.model.kafka;

public enum MessageTypeEnum {
  REQUEST,
  RESPONSE
}
