package y.util;

/**
 * Implemented by objects that accept an int value.
 */
public interface IntValueSettable {
  /**
   * Sets the value.
   */
  void setValue(int value);
}
