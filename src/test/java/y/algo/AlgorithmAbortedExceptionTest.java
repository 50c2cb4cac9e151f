/*
 * Checks that AlgorithmAbortedException.check returns on an uninterrupted thread, throws once it
 * is interrupted and leaves the flag set, which Thread.interrupted then clears.
 */
package y.algo;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class AlgorithmAbortedExceptionTest {
  @Test
  public void checkThrowsOnlyWhenInterrupted() {
    AlgorithmAbortedException.check();
    Thread.currentThread().interrupt();
    try {
      AlgorithmAbortedException.check();
      fail();
    } catch (AlgorithmAbortedException expected) {
      // the request to stop stays visible
      assertTrue(Thread.interrupted());
    }
  }
}
