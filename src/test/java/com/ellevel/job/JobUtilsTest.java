/*
 * getPassiveId and parsePassiveData round-trip a name and a run id, here "sync" and 42; an id with
 * three |-separated parts, or with a run id that is not a number, throws IllegalArgumentException.
 */
package com.ellevel.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ellevel.model.utils.Pair;
import org.junit.jupiter.api.Test;

class JobUtilsTest {

  @Test
  void passiveIdParsesBackToNameAndRunId() {
    Pair<String, Long> parsed = JobUtils.parsePassiveData(JobUtils.getPassiveId("sync", 42L));
    assertEquals("sync", parsed.getKey());
    assertEquals(42L, parsed.getValue());
  }

  @Test
  void idThatIsNotNameAndNumberIsRejected() {
    assertThrows(IllegalArgumentException.class, () -> JobUtils.parsePassiveData("a|b|1"));
    assertThrows(IllegalArgumentException.class, () -> JobUtils.parsePassiveData("sync|x"));
  }
}
