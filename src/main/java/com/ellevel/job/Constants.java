/*
 * URI values that tag job replies as heartbeats or as final results.
 */
package com.ellevel.job;

public class Constants {
  public static final String URI_HEART_BIT = "heart_bit";
  public static final String URI_RESULT = "result";
}
