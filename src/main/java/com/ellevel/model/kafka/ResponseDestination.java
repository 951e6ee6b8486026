package com.ellevel.model.kafka;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The topic a reply goes to, and the uri it goes out under.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResponseDestination {
  private String topic;
  private String uri;
}
