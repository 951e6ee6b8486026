package com.ellevel.kafka.consumer;

import com.ellevel.model.kafka.Message;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.extern.slf4j.Slf4j;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;

/**
 * Consumes messages from Kafka and hands each one to handle.
 */
@Slf4j
public abstract class KafkaConsumerHandler<T> {

  /**
   * Subscribes to the topics and starts consuming at once. Each record is read as a Message and
   * handed to handle on a pool of maxThread threads. A record that cannot be read, or a handle that
   * throws, is logged, and consuming goes on.
   *
   * @param consumerProperties extra consumer properties, or null; auto.offset.reset is earliest
   *                           unless they say otherwise
   */
  protected void init(
      TypeReference<Message<T>> typeReference,
      ObjectMapper objectMapper,
      String bootstrap,
      String groupId,
      List<String> topics,
      Properties consumerProperties,
      int maxThread) {
    Properties properties = new Properties();
    properties.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
    if (consumerProperties != null) {
      properties.putAll(consumerProperties);
    }
    properties.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrap);
    properties.put(ConsumerConfig.GROUP_ID_CONFIG, groupId);
    KafkaConsumer<String, String> consumer =
        new KafkaConsumer<>(properties, new StringDeserializer(), new StringDeserializer());
    consumer.subscribe(topics);
    ExecutorService pool = Executors.newFixedThreadPool(maxThread);
    Thread poller = new Thread(() -> {
      while (true) {
        for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
          pool.execute(() -> {
            try {
              handle(objectMapper.readValue(record.value(), typeReference));
            } catch (Exception e) {
              log.error("error while handling record {}", record.value(), e);
            }
          });
        }
      }
    }, "consumer-" + groupId);
    poller.setDaemon(true);
    poller.start();
  }

  public abstract void handle(Message<T> message);
}
