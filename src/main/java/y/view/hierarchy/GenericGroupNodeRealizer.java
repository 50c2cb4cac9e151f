package y.view.hierarchy;

import y.view.GenericNodeRealizer;
import y.view.NodeRealizer;

/**
 * A generic node realizer for group nodes: painter and contains test as in
 * {@link GenericNodeRealizer}, plus an open or closed state.
 */
public class GenericGroupNodeRealizer extends GenericNodeRealizer implements GroupFeature {
  /**
   * false means the group starts open.
   */
  private boolean groupClosed;

  /**
   * Creates an open group realizer without painter.
   */
  public GenericGroupNodeRealizer() {
  }

  /**
   * Creates a copy of the given realizer; a group one also gives its state.
   */
  public GenericGroupNodeRealizer(NodeRealizer r) {
    super(r);
    // The state is read only from group realizers; any other source leaves the copy open. Box and
    // labels come from super(r).
    if (r instanceof GroupFeature) {
      groupClosed = ((GroupFeature) r).isGroupClosed();
    }
  }

  /**
   * Returns a copy of this realizer.
   */
  public NodeRealizer createCopy() {
    return new GenericGroupNodeRealizer(this);
  }

  /**
   * Tells whether the group is shown closed.
   */
  public boolean isGroupClosed() {
    return groupClosed;
  }

  /**
   * Sets whether the group is shown closed.
   */
  public void setGroupClosed(boolean closed) {
    groupClosed = closed;
  }
}
