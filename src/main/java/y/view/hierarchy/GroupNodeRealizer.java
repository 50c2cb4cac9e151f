package y.view.hierarchy;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.view.Graph2D;
import y.view.NodeRealizer;

/**
 * The realizer of a group node: a box with a title bar that is open, showing its children, or
 * closed. With auto bounds on, the box encloses the children's boxes with an inset, and with
 * label size considered it is at least as wide as its label.
 */
public class GroupNodeRealizer extends NodeRealizer implements GroupFeature, AutoBoundsFeature {
  /**
   * Height of the title bar and the gap kept between the box and the children's boxes on every
   * side.
   */
  private static final double INSET = 15;

  private boolean groupClosed;
  private boolean autoBoundsEnabled = true;
  private boolean considerNodeLabelSize;

  /**
   * Creates an open group realizer with auto bounds on.
   */
  public GroupNodeRealizer() {
    setFillColor(new Color(202, 236, 255, 132));
    setLineColor(Color.gray);
  }

  /**
   * Creates a copy of the given realizer; a group one also gives its state and switches.
   */
  public GroupNodeRealizer(NodeRealizer r) {
    super(r);
    if (r instanceof GroupNodeRealizer) {
      GroupNodeRealizer g = (GroupNodeRealizer) r;
      groupClosed = g.groupClosed;
      autoBoundsEnabled = g.autoBoundsEnabled;
      considerNodeLabelSize = g.considerNodeLabelSize;
    }
  }

  /**
   * Returns a copy of this realizer.
   */
  public NodeRealizer createCopy() {
    return new GroupNodeRealizer(this);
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

  /**
   * Tells whether the box follows the children.
   */
  public boolean isAutoBoundsEnabled() {
    return autoBoundsEnabled;
  }

  /**
   * Sets whether the box follows the children.
   */
  public void setAutoBoundsEnabled(boolean enabled) {
    autoBoundsEnabled = enabled;
  }

  /**
   * Sets whether the box is made at least as wide as the label.
   */
  public void setConsiderNodeLabelSize(boolean consider) {
    considerNodeLabelSize = consider;
  }

  /**
   * Returns this realizer.
   */
  public AutoBoundsFeature getAutoBoundsFeature() {
    return this;
  }

  /**
   * Fits the box to the children first if auto bounds are on, then adds it to the rectangle.
   */
  public void calcUnionRect(Rectangle2D r) {
    // Fitting comes first so the union uses the box that matches the current children, not a stale
    // one.
    if (autoBoundsEnabled) {
      fitToChildren();
    }
    super.calcUnionRect(r);
  }

  // makes the box enclose the children's boxes; a group without children keeps its box
  void fitToChildren() {
    Node v = getNode();
    Graph graph = v == null ? null : v.getGraph();
    HierarchyManager hm = graph == null ? null : HierarchyManager.getInstance(graph);
    // A closed group, a node outside a managed Graph2D, or a node not in any graph keeps its box
    // as it is.
    if (hm == null || !(graph instanceof Graph2D) || groupClosed) {
      return;
    }
    // Starts with a negative size, so a width still below zero after the loop means no child added
    // anything.
    Rectangle2D.Double r = new Rectangle2D.Double(0, 0, -1, -1);
    // A child that is itself a group with auto bounds fits to its own children inside
    // calcUnionRect, so nested groups are fitted from the inside out.
    for (NodeCursor nc = hm.getChildren(v); nc.ok(); nc.next()) {
      ((Graph2D) nc.node().getGraph()).getRealizer(nc.node()).calcUnionRect(r);
    }
    if (r.width < 0) {
      return;
    }
    double w = r.width + 2 * INSET;
    if (considerNodeLabelSize && labelCount() > 0) {
      w = Math.max(w, getLabel().getBox().getWidth());
    }
    // Centres the children when the label widens the box. For example, children at x 100 with
    // width 50 give w = 80; a label 120 wide makes w = 120, and x = 100 - 15 - 20 = 65, so the box
    // spans 65 to 185 around the same centre of 125.
    setLocation(r.x - INSET - (w - r.width - 2 * INSET) * 0.5, r.y - INSET);
    setSize(w, r.height + 2 * INSET);
  }

  /**
   * Fills and outlines the box and draws the title bar.
   */
  protected void paintNode(Graphics2D gfx) {
    Rectangle2D.Double r = getBoundingBox();
    if (!isTransparent() && getFillColor() != null) {
      gfx.setColor(getFillColor());
      gfx.fill(r);
    }
    if (getLineColor() != null) {
      gfx.setColor(getLineColor());
      gfx.setStroke(getLineType());
      gfx.draw(r);
      // The title bar is INSET high but never taller than the box.
      gfx.draw(new Rectangle2D.Double(r.x, r.y, r.width, Math.min(INSET, r.height)));
    }
  }

  /**
   * Fills the box.
   */
  protected void paintSloppyNode(Graphics2D gfx) {
    if (getFillColor() != null) {
      gfx.setColor(getFillColor());
      gfx.fill(getBoundingBox());
    }
  }
}
