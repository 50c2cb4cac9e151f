package y.util;

/**
 * Measures the wall-clock time since its creation.
 */
public class Timer {
  private final long start;

  /**
   * Creates a timer that starts now.
   */
  public Timer() {
    start = System.currentTimeMillis();
  }

  /**
   * Returns the milliseconds passed since this timer was created.
   */
  public long getElapsedTime() {
    // currentTimeMillis follows the system clock, so resetting that clock shifts the result, even
    // below zero.
    return System.currentTimeMillis() - start;
  }
}
