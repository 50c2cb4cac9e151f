package y.layout.hierarchic.incremental;

/**
 * Holds an int value.
 */
public interface IntValueHolder {
  /** Returns the value. */
  int getValue();

  /** Tells whether a value is there. */
  boolean providesValue();

  /** Sets the value. */
  void setValue(int value);
}
