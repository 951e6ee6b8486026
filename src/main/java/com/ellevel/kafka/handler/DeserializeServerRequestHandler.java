package com.ellevel.kafka.handler;

import com.ellevel.kafka.consumer.KafkaConsumerHandler;
import com.ellevel.kafka.producer.KafkaProducer;
import com.ellevel.model.kafka.Message;
import com.ellevel.model.kafka.MessageTypeEnum;
import com.ellevel.model.utils.Pair;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Serves requests that arrive over Kafka: each message is handed, by its uri, to the handler added
 * for that uri, its data read as the handler's type. Its consumer group is the cluster id.
 */
@Slf4j
public class DeserializeServerRequestHandler extends KafkaConsumerHandler<JsonNode> {

  protected ObjectMapper objectMapper;
  private KafkaProducer<String, String> producer;
  private final Map<String, Consumer<Message<JsonNode>>> handlers = new ConcurrentHashMap<>();

  /**
   * Writes a message as JSON and sends it to the pair's topic. A RESPONSE goes out under its
   * destination's uri.
   */
  protected final Consumer<Pair<String, Message>> sendOut = pair -> {
    Message message = pair.getValue();
    if (message.getMessageType() == MessageTypeEnum.RESPONSE && message.getResponseDestination() != null) {
      message.setUri(message.getResponseDestination().getUri());
    }
    try {
      producer.send(new ProducerRecord<>(pair.getKey(), objectMapper.writeValueAsString(message)));
    } catch (JsonProcessingException e) {
      throw new UncheckedIOException(e);
    }
  };

  /**
   * Serves the topic getTopic(clusterId), with a producer of its own.
   */
  public DeserializeServerRequestHandler(ObjectMapper om, String bootStrapServer, String clusterId, int maxThread) {
    this(om, bootStrapServer, clusterId, Collections.singletonList(getTopic(clusterId)), maxThread,
        new KafkaProducer<>(Map.of(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootStrapServer),
            new StringSerializer(), new StringSerializer()));
  }

  public DeserializeServerRequestHandler(
      ObjectMapper om, String bootStrapServer, String clusterId, List<String> topics, int maxThread,
      KafkaProducer<String, String> producer) {
    this(om, bootStrapServer, clusterId, topics, maxThread, producer, true);
  }

  /**
   * Consumes the topics only when createConsumer is true.
   */
  public DeserializeServerRequestHandler(
      ObjectMapper om, String bootStrapServer, String clusterId, List<String> topics, int maxThread,
      KafkaProducer<String, String> producer, boolean createConsumer) {
    this.objectMapper = om;
    this.producer = producer;
    if (createConsumer) {
      init(new TypeReference<Message<JsonNode>>() {
      }, om, bootStrapServer, clusterId, topics, null, maxThread);
    }
  }

  /**
   * Hands each request on uri to handler, with its data read as type.
   */
  public <T> void addHandler(String uri, TypeReference<T> type, BiConsumer<T, RequestContext<T>> handler) {
    handlers.put(uri, message -> {
      Message<T> origin = (Message) message;
      origin.setData(objectMapper.convertValue(message.getData(), type));
      handler.accept(origin.getData(), new RequestContext<>(UUID.randomUUID().toString(), origin));
    });
  }

  @Override
  public void handle(Message<JsonNode> message) {
    Consumer<Message<JsonNode>> handler = handlers.get(message.getUri());
    if (handler == null) {
      log.warn("no handler for uri {}, message skipped", message.getUri());
      return;
    }
    handler.accept(message);
  }

  /**
   * The topic for a name, which is the name itself.
   */
  public static String getTopic(String name) {
    return name;
  }

  /**
   * Wraps data in a model Response and sends it as the reply to message.
   */
  protected void response(Message message, Object data) {
    response(message, new com.ellevel.model.responses.Response(data));
  }

  /**
   * Sends response to the message's destination topic, in a copy of the message. Nothing is sent
   * when there is no destination topic.
   */
  protected void response(Message message, com.ellevel.model.responses.Response response) {
    if (message.getResponseDestination() == null || message.getResponseDestination().getTopic() == null) {
      return;
    }
    Message reply = message.withMessageType(MessageTypeEnum.RESPONSE).withData(response);
    sendOut.accept(new Pair<>(getTopic(message.getResponseDestination().getTopic()), reply));
  }

  /**
   * A request's id and its incoming message.
   */
  @Data
  @AllArgsConstructor
  public static class RequestContext<T> {
    /**
     * Fresh for each request.
     */
    private String id;
    /**
     * The incoming message, its data already read as T.
     */
    private Message<T> origin;
  }
}
