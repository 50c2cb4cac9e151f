package y.view;

import java.awt.Graphics2D;
import java.util.ArrayList;

import y.view.hierarchy.AutoBoundsFeature;

/**
 * A realizer that shows a node by one of several realizers, its delegate; switching the
 * delegate switches the node's look. The proxy and its delegate share the box: the proxy takes
 * the delegate's box when it becomes the delegate, and moving or sizing the proxy moves or sizes
 * the delegate.
 */
public class ProxyShapeNodeRealizer extends NodeRealizer {
  private final ArrayList realizers = new ArrayList();
  private NodeRealizer delegate;

  /**
   * Creates a proxy without realizers.
   */
  public ProxyShapeNodeRealizer() {
  }

  /**
   * Creates a copy of the proxy with copies of its realizers; the copy of the delegate is the
   * delegate.
   */
  public ProxyShapeNodeRealizer(ProxyShapeNodeRealizer r) {
    // super copies the proxy's own box and labels; the realizers are copied separately below.
    super(r);
    for (int i = 0; i < r.realizers.size(); i++) {
      NodeRealizer copy = r.getRealizer(i).createCopy();
      realizers.add(copy);
      // Realizers are matched by identity, so the copy's delegate is the copy at the same index. A
      // proxy without a delegate gives a copy without one.
      if (r.getRealizer(i) == r.delegate) {
        delegate = copy;
      }
    }
  }

  /**
   * Returns a copy of this proxy.
   */
  public NodeRealizer createCopy() {
    return new ProxyShapeNodeRealizer(this);
  }

  /**
   * Returns the realizer that shows the node now, or null.
   */
  public NodeRealizer getRealizerDelegate() {
    return delegate;
  }

  /**
   * Makes the realizer the delegate, adding it to the realizers if it is new; the proxy takes
   * its box.
   */
  public void setRealizerDelegate(NodeRealizer r) {
    // contains uses equals, so a realizer is added only once.
    if (!realizers.contains(r)) {
      realizers.add(r);
    }
    delegate = r;
    // The super calls take the delegate's box without running the overrides that would write it
    // back to the delegate.
    super.setSize(r.getWidth(), r.getHeight());
    super.setLocation(r.getX(), r.getY());
  }

  /**
   * Returns the number of realizers.
   */
  public int realizerCount() {
    return realizers.size();
  }

  /**
   * Returns the realizer at the index.
   */
  public NodeRealizer getRealizer(int i) {
    return (NodeRealizer) realizers.get(i);
  }

  /**
   * Returns the auto bounds of the delegate, or null.
   */
  public AutoBoundsFeature getAutoBoundsFeature() {
    return delegate == null ? null : delegate.getAutoBoundsFeature();
  }

  /**
   * Moves the proxy and its delegate.
   */
  public void setLocation(double x, double y) {
    super.setLocation(x, y);
    if (delegate != null) {
      // Only the delegate follows. The other realizers keep their boxes, so switching delegates
      // makes the proxy jump to the new delegate's box.
      delegate.setLocation(x, y);
    }
  }

  /**
   * Sizes the proxy and its delegate.
   */
  public void setSize(double width, double height) {
    super.setSize(width, height);
    if (delegate != null) {
      delegate.setSize(width, height);
    }
  }

  /**
   * Centres the proxy and its delegate at (x, y).
   */
  public void setCenter(double x, double y) {
    super.setCenter(x, y);
    if (delegate != null) {
      delegate.setCenter(x, y);
    }
  }

  /**
   * Paints the delegate.
   */
  protected void paintNode(Graphics2D gfx) {
    if (delegate != null) {
      // paintNode is called rather than paint, so the delegate's labels are not drawn; the proxy's
      // own labels are.
      delegate.paintNode(gfx);
    }
  }

  /**
   * Paints the delegate sloppily.
   */
  protected void paintSloppyNode(Graphics2D gfx) {
    if (delegate != null) {
      delegate.paintSloppyNode(gfx);
    }
  }
}
