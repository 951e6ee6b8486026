/*
 * Builds and parses ids of the form name|runId, using the current time in milliseconds when no run
 * id is given.
 */
package com.ellevel.job;

import com.ellevel.model.utils.Pair;

import javax.annotation.Nullable;

public class JobUtils {
  public static String getPassiveId(String name, @Nullable Long runId) {
    return name + "|" + (runId == null ? System.currentTimeMillis() : runId);
  }

  public static Pair<String, Long> parsePassiveData(String id) {
    // split takes a regex, so the pipe must be escaped
    String[] parts = id.split("\\|");
    // Example: job|42 gives (job, 42); a name containing a pipe, or an empty run id, yields a part
    // count other than two and is rejected.
    if (parts.length != 2) {
      throw new IllegalArgumentException("Invalid passive id: " + id);
    }
    Long runnerId;
    try {
      runnerId = Long.parseLong(parts[1]);
    } catch (Exception e) {
      throw new IllegalArgumentException("Invalid passive id: " + id);
    }
    return new Pair<>(parts[0], runnerId);
  }
}
