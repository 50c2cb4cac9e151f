package y.option;

/**
 * An option whose value is a Double.
 */
public class DoubleOptionItem extends OptionItem {
  /**
   * Attribute key of the smallest allowed value, a Double.
   */
  public static final String ATTRIBUTE_MIN_VALUE = "DoubleOptionItem.minValue";

  // an option with the value, in the given section
  DoubleOptionItem(double value, String section) {
    // The value is boxed as a Double, so getDouble's Number cast works.
    super(new Double(value), section);
  }
}
