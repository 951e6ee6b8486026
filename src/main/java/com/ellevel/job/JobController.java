/*
 * Sends job requests over Kafka and dispatches the replies read from its own consumer topic to one
 * of two callbacks. The constructor stores its collaborators and then registers a consumer on the
 * single consumer topic through init, typed for Message<Response>. Incoming messages arrive at
 * handle, which chooses a callback by the message URI. Both sendJob overloads call the same
 * producer method and pass along this controller's source id and the consumer topic it listens on.
 */
package com.ellevel.job;

import com.ellevel.job.model.Request;
import com.ellevel.job.model.Response;
import com.ellevel.kafka.consumer.KafkaConsumerHandler;
import com.ellevel.kafka.producer.KafkaMessageCreatorAndSender;
import com.ellevel.model.kafka.Message;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.Properties;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class JobController extends KafkaConsumerHandler<Response> {

  private final KafkaMessageCreatorAndSender kafkaProducer;
  private final Consumer<Response> heartBitConsumer;
  private final Consumer<Response> resultConsumer;
  private final ObjectMapper objectMapper;
  private final String sourceId;
  private final String consumerTopic;

  /**
   * Constructor
   *
   * @param objectMapper       object mapper
   * @param kafkaProducer      kafka producer
   * @param bootstrap          bootstrap server
   * @param sourceId           source id
   * @param groupId            group id
   * @param consumerTopic      consumer topic
   * @param consumerProperties consumer properties
   * @param maxThread          max thread
   */
  public JobController(
      ObjectMapper objectMapper,
      KafkaMessageCreatorAndSender kafkaProducer,
      String bootstrap,
      String sourceId,
      String groupId,
      String consumerTopic,
      Properties consumerProperties,
      int maxThread, Consumer<Response> heartBitConsumer, Consumer<Response> resultConsumer) {
    this.kafkaProducer = kafkaProducer;
    this.heartBitConsumer = heartBitConsumer;
    this.resultConsumer = resultConsumer;
    this.objectMapper = objectMapper;
    this.consumerTopic = consumerTopic;
    this.sourceId = sourceId;
    // The anonymous subclass keeps the generic type Message<Response> at runtime, so incoming
    // payloads can be deserialized into Response.
    TypeReference<Message<Response>> typeReference =
        new TypeReference<Message<Response>>() {
        };
    init(typeReference, objectMapper, bootstrap, groupId, Collections.singletonList(consumerTopic), consumerProperties,
        maxThread);
  }

  @Override
  public void handle(Message<Response> message) {
    // Only the heart_bit and result URIs are handled; a message with any other URI is dropped with
    // no callback and no log.
    if (message.getUri().equals(Constants.URI_HEART_BIT)) {
      heartBitConsumer.accept(message.getData());
    } else if (message.getUri().equals(Constants.URI_RESULT)) {
      resultConsumer.accept(message.getData());
    }
  }

  public <T> void sendJob(String topic, String uri, Request<T> data) {
    try {
      kafkaProducer.sendMessage(
          topic,
          uri,
          sourceId,
          data,
          consumerTopic,
          true);
    } catch (IOException e) {
      // A send failure is only logged, so the caller gets no exception or return value that would
      // show it.
      log.error("Error while sending job", e);
    }
  }

  /**
   * Works like the overload above but takes the URI and request data from an already built
   * message; no other field of that message is sent.
   */
  public <T> void sendJob(String topic, Message<Request<T>> message) {
    try {
      kafkaProducer.sendMessage(
          topic,
          message.getUri(),
          sourceId,
          message.getData(),
          consumerTopic,
          true);
    } catch (IOException e) {
      log.error("fail to write object to json {}", message, e);
    }
  }
}
