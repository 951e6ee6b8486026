/*
 * Kafka's own producer under this package's name, built only from a config map and key and value
 * serializers.
 */
package com.ellevel.kafka.producer;

import java.util.Map;

import org.apache.kafka.common.serialization.Serializer;

public class KafkaProducer<K, V> extends org.apache.kafka.clients.producer.KafkaProducer<K, V> {
  public KafkaProducer(Map<String, Object> configs, Serializer<K> keySerializer, Serializer<V> valueSerializer) {
    super(configs, keySerializer, valueSerializer);
  }
}
