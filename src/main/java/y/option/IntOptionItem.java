package y.option;

/**
 * An option whose value is an Integer.
 */
public class IntOptionItem extends OptionItem {
  /**
   * Attribute key of the smallest allowed value, an Integer.
   */
  public static final String ATTRIBUTE_MIN_VALUE = "IntOptionItem.minValue";

  /**
   * Attribute key of the largest allowed value, an Integer.
   */
  public static final String ATTRIBUTE_MAX_VALUE = "IntOptionItem.maxValue";

  // an option with the value, in the given section
  IntOptionItem(int value, String section) {
    // The value is boxed as an Integer, so getInt's Number cast works and getDouble still reads it
    // as a Number.
    super(new Integer(value), section);
  }
}
