package com.ellevel.model.responses;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Carries the data of a reply.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Response {
  private Object data;
}
