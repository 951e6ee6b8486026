/*
 * A mutable key and value, with Lombok getters, setters and equality.
 */
package com.ellevel.model.utils;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class Pair<K, V> {
  private K key;
  private V value;
}
