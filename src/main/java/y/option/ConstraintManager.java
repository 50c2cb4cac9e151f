package y.option;

/**
 * Ties the enabled state of options to the values of other options of the same handler.
 */
public class ConstraintManager {
  private final OptionHandler handler;

  /**
   * Creates a manager for the options of the given handler.
   */
  public ConstraintManager(OptionHandler handler) {
    this.handler = handler;
  }

  /**
   * Enables the target option exactly while the source option's value equals the given value;
   * the target's state is set at once and again whenever the source changes.
   */
  public void setEnabledOnValueEquals(String source, Object value, String target) {
    // The array order {source, value, target} is the order OptionHandler.apply reads it in. The
    // handler applies the constraint at once.
    handler.addConstraint(new Object[]{source, value, target});
  }
}
