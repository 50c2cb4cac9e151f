package y.layout;

/**
 * The data provider keys for port constraints and edge groups.
 */
public class PortConstraintKeys {
  /**
   * Edge to the PortConstraint at its source.
   */
  public static final Object SOURCE_PORT_CONSTRAINT_KEY = "y.layout.PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY";

  /**
   * Edge to the PortConstraint at its target.
   */
  public static final Object TARGET_PORT_CONSTRAINT_KEY = "y.layout.PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY";

  /**
   * Edge to the id of its group at the source; edges with one id share their source port.
   */
  public static final Object SOURCE_GROUPID_KEY = "y.layout.PortConstraintKeys.SOURCE_GROUPID_KEY";

  /**
   * Edge to the id of its group at the target; edges with one id share their target port.
   */
  public static final Object TARGET_GROUPID_KEY = "y.layout.PortConstraintKeys.TARGET_GROUPID_KEY";

  /**
   * Holds only key constants; the private constructor stops instances.
   */
  private PortConstraintKeys() {
  }
}
