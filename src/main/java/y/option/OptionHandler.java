package y.option;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A named set of options, grouped into sections. Each option has a unique name, a value and an
 * enabled state; constraints from a {@link ConstraintManager} keep the enabled states in line
 * with the values.
 */
public class OptionHandler {
  private final String name;
  /**
   * Options are keyed by name. Adding an existing name replaces the option, and constraints then
   * read the new one.
   */
  private final Map items = new HashMap();
  private final List constraints = new ArrayList();
  /**
   * This is null until useSection is called.
   */
  private String section;

  /**
   * Creates a handler without options.
   */
  public OptionHandler(String name) {
    this.name = name;
  }

  /**
   * Makes options added from now on belong to the named section.
   */
  public void useSection(String section) {
    this.section = section;
  }

  /**
   * Adds a choice among the given strings; the value is the string at the index.
   */
  public void addEnum(String name, String[] values, int index) {
    // index must lie within values, or the array access throws.
    items.put(name, new OptionItem(values[index], section));
  }

  /**
   * Adds an integer option.
   */
  public IntOptionItem addInt(String name, int value) {
    IntOptionItem item = new IntOptionItem(value, section);
    items.put(name, item);
    return item;
  }

  /**
   * Adds an integer option with the given smallest and largest allowed values as attributes.
   */
  public IntOptionItem addInt(String name, int value, int min, int max) {
    IntOptionItem item = addInt(name, value);
    item.setAttribute(IntOptionItem.ATTRIBUTE_MIN_VALUE, new Integer(min));
    item.setAttribute(IntOptionItem.ATTRIBUTE_MAX_VALUE, new Integer(max));
    return item;
  }

  /**
   * Adds a floating point option.
   */
  public DoubleOptionItem addDouble(String name, double value) {
    DoubleOptionItem item = new DoubleOptionItem(value, section);
    items.put(name, item);
    return item;
  }

  /**
   * Adds a boolean option.
   */
  public void addBool(String name, boolean value) {
    items.put(name, new OptionItem(Boolean.valueOf(value), section));
  }

  /**
   * Returns the value of the named option: a String for a choice, else an Integer, Double or
   * Boolean.
   */
  public Object get(String name) {
    // An unknown name gives a NullPointerException, since item returns null.
    return item(name).value;
  }

  /**
   * Sets the value of the named option, as a host does in place of a dialog, and updates the
   * enabled states that depend on it.
   */
  public void set(String name, Object value) {
    item(name).value = value;
    // Every constraint is reapplied, not only those whose source is this option.
    for (Iterator it = constraints.iterator(); it.hasNext(); ) {
      apply((Object[]) it.next());
    }
  }

  /**
   * Returns the value of the named integer option.
   */
  public int getInt(String name) {
    // intValue truncates a Double value.
    return ((Number) get(name)).intValue();
  }

  /**
   * Returns the value of the named floating point option.
   */
  public double getDouble(String name) {
    return ((Number) get(name)).doubleValue();
  }

  /**
   * Returns the value of the named boolean option.
   */
  public boolean getBool(String name) {
    return ((Boolean) get(name)).booleanValue();
  }

  // registers a constraint {source, value, target} and applies it
  void addConstraint(Object[] constraint) {
    constraints.add(constraint);
    apply(constraint);
  }

  // enables the target while the source's value equals the value
  private void apply(Object[] constraint) {
    // equals is called on the constraint's value, so that value must not be null. An Integer and a
    // Double of the same number do not match.
    item((String) constraint[2]).enabled = constraint[1].equals(get((String) constraint[0]));
  }

  // the named option, or null
  private OptionItem item(String name) {
    return (OptionItem) items.get(name);
  }
}
