package y.io.graphml.input;

/**
 * When an input handler runs for an owner, in this order: before the owner is created, before its
 * children, after its children, and after the owner is complete.
 */
public enum ParsePrecedence {
  /** Before the owner exists; the handler can still fill the creation properties. */
  BEFORE_OWNER,
  /** After the owner is created, before its children. */
  BEFORE_CHILDREN,
  /** After the owner's children. */
  AFTER_CHILDREN,
  /** Last, once the owner is complete. */
  AFTER_OWNER
}
