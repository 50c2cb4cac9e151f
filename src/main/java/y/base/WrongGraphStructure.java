package y.base;

/**
 * Thrown when an algorithm is run on a graph whose structure it cannot handle.
 */
public class WrongGraphStructure extends RuntimeException {
  /**
   * Creates a new instance with the given message.
   */
  public WrongGraphStructure(String message) {
    // This is unchecked, so callers need not declare it.
    super(message);
  }
}
