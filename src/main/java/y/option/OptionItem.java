package y.option;

import java.util.HashMap;
import java.util.Map;

/**
 * One option of an {@link OptionHandler}: its value, whether it is enabled, and attributes that
 * describe it further, e.g. a minimum value.
 */
class OptionItem {
  Object value;
  /**
   * An option stays enabled until a constraint disables it. set does not check this flag.
   */
  boolean enabled = true;
  final String section;
  private final Map attributes = new HashMap();

  // an enabled option with the value, in the given section
  OptionItem(Object value, String section) {
    this.value = value;
    this.section = section;
  }

  /**
   * Sets the attribute to the given value.
   */
  public void setAttribute(String name, Object value) {
    // A second value for the same name replaces the first.
    attributes.put(name, value);
  }
}
