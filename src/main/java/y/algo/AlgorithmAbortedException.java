package y.algo;

/**
 * Thrown by long running algorithms when the thread that runs them was asked to stop.
 */
public class AlgorithmAbortedException extends RuntimeException {
  /**
   * Creates a new exception with the given message.
   */
  public AlgorithmAbortedException(String message) {
    super(message);
  }

  /**
   * Throws an AlgorithmAbortedException if the current thread was interrupted.
   * The interrupted flag stays set, so later checks of the same run abort as well.
   */
  public static void check() {
    // isInterrupted is used rather than Thread.interrupted, which would clear the flag.
    if (Thread.currentThread().isInterrupted()) {
      throw new AlgorithmAbortedException("Algorithm aborted");
    }
  }
}
