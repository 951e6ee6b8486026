package com.ellevel.kafka.producer;

import com.ellevel.model.kafka.Message;
import com.ellevel.model.kafka.MessageTypeEnum;
import com.ellevel.model.kafka.ResponseDestination;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.apache.kafka.clients.producer.ProducerRecord;

/**
 * Wraps data in a Message, writes it as JSON and sends it to a topic.
 */
public class KafkaMessageCreatorAndSender {

  private final ObjectMapper objectMapper;
  private final KafkaProducer<String, String> producer;

  public KafkaMessageCreatorAndSender(ObjectMapper objectMapper, KafkaProducer<String, String> producer) {
    this.objectMapper = objectMapper;
    this.producer = producer;
  }

  /**
   * Replies go to responseTopic when one is given.
   *
   * @param request true for a REQUEST, false for a RESPONSE
   * @throws IOException when the message cannot be written as JSON
   */
  public <T> void sendMessage(
      String topic, String uri, String sourceId, T data, String responseTopic, boolean request)
      throws IOException {
    Message<T> message = new Message<>();
    message.setMessageType(request ? MessageTypeEnum.REQUEST : MessageTypeEnum.RESPONSE);
    message.setUri(uri);
    message.setSourceId(sourceId);
    message.setData(data);
    if (responseTopic != null) {
      message.setResponseDestination(new ResponseDestination(responseTopic, null));
    }
    producer.send(new ProducerRecord<>(topic, objectMapper.writeValueAsString(message)));
  }
}
