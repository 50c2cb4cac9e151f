package y.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import y.base.ListCell;
import y.base.Node;
import y.base.YList;
import y.layout.NodeLayout;
import y.view.hierarchy.AutoBoundsFeature;

/**
 * The visual representation of a node: its box in world coordinates, its colours, labels and
 * ports. It is the node's layout in a {@link Graph2D}, so layouters move it directly. Subclasses
 * decide how the node is painted and copied.
 */
public abstract class NodeRealizer implements NodeLayout {
  /**
   * A global flag read by the path helpers; it is false by default.
   */
  public static boolean z;

  /**
   * A global flag read by the drop support; it is false by default.
   */
  public static boolean alternateFlow;

  /**
   * A global flag read by the node label model; it is false by default.
   */
  public static boolean flowFlag;

  private double x;
  private double y;
  /**
   * A new realizer is 30 by 30 at the origin, as the no-argument constructor says.
   */
  private double width = 30;
  private double height = 30;
  private Color fillColor = new Color(255, 204, 0);
  private Color fillColor2;
  private Color lineColor = Color.black;
  private BasicStroke lineType = new BasicStroke(1);
  private boolean selected;
  private boolean transparent;
  final YList labels = new YList();
  final YList ports = new YList();
  Node node;

  /**
   * Creates a 30 by 30 realizer at the origin.
   */
  public NodeRealizer() {
  }

  /**
   * Creates a realizer with the box, colours, line, flags and label texts of the given one.
   */
  public NodeRealizer(NodeRealizer r) {
    x = r.x;
    y = r.y;
    width = r.width;
    height = r.height;
    fillColor = r.fillColor;
    fillColor2 = r.fillColor2;
    lineColor = r.lineColor;
    lineType = r.lineType;
    selected = r.selected;
    transparent = r.transparent;
    // Each label is a new NodeLabel bound to this realizer. Only its text and model parameter are
    // taken, and the parameter object is shared by reference. Ports and the node are not copied,
    // so the copy has no ports and no node.
    for (ListCell c = r.labels.firstCell(); c != null; c = c.succ()) {
      NodeLabel l = new NodeLabel(this);
      l.setText(((NodeLabel) c.getInfo()).getText());
      l.setModelParameter(((NodeLabel) c.getInfo()).getModelParameter());
      labels.add(l);
    }
  }

  /**
   * Returns a copy of this realizer that is not bound to any node.
   */
  public abstract NodeRealizer createCopy();

  /**
   * Paints the node's shape; the labels are painted afterwards by {@link #paint}.
   */
  protected abstract void paintNode(Graphics2D gfx);

  /**
   * Paints the node's shape in a quick, simplified way.
   */
  protected abstract void paintSloppyNode(Graphics2D gfx);

  /**
   * Paints the node and then its labels.
   */
  public void paint(Graphics2D gfx) {
    // The node is painted first so that the labels end up on top of it.
    paintNode(gfx);
    for (ListCell c = labels.firstCell(); c != null; c = c.succ()) {
      ((NodeLabel) c.getInfo()).paint(gfx);
    }
  }

  /**
   * Paints the node in a quick, simplified way, without labels.
   */
  public void paintSloppy(Graphics2D gfx) {
    paintSloppyNode(gfx);
  }

  /**
   * Returns the node this realizer belongs to, or null.
   */
  public Node getNode() {
    return node;
  }

  /**
   * Returns the x of the upper-left corner.
   */
  public double getX() {
    return x;
  }

  /**
   * Returns the y of the upper-left corner.
   */
  public double getY() {
    return y;
  }

  /**
   * Returns the width.
   */
  public double getWidth() {
    return width;
  }

  /**
   * Returns the height.
   */
  public double getHeight() {
    return height;
  }

  /**
   * Returns the x of the centre.
   */
  public double getCenterX() {
    // Example: x 10 and width 30 give a centre x of 25.
    return x + width * 0.5;
  }

  /**
   * Returns the y of the centre.
   */
  public double getCenterY() {
    return y + height * 0.5;
  }

  /**
   * Moves the upper-left corner to (x, y).
   */
  public void setLocation(double x, double y) {
    this.x = x;
    this.y = y;
  }

  /**
   * Sets the size; the upper-left corner stays.
   */
  public void setSize(double width, double height) {
    this.width = width;
    this.height = height;
  }

  /**
   * Moves the box so that its centre is at (x, y).
   */
  public void setCenter(double x, double y) {
    // The current size is used, so set the size before centring when both change. Example: width
    // 30 centred at 100 gives x 85.
    this.x = x - width * 0.5;
    this.y = y - height * 0.5;
  }

  /**
   * Returns the box as a new rectangle.
   */
  public Rectangle2D.Double getBoundingBox() {
    return new Rectangle2D.Double(x, y, width, height);
  }

  /**
   * Adds the box to the rectangle; a rectangle with negative width or height is empty and
   * becomes the box.
   */
  public void calcUnionRect(Rectangle2D r) {
    // Rectangle2D.add takes the min and max of both rectangles. An empty rectangle such as (0, 0,
    // -1, -1) would therefore pull the origin into the union; a box at (100, 100, 30, 30) would
    // give x from 0 to 130.
    if (r.getWidth() < 0 || r.getHeight() < 0) {
      r.setRect(x, y, width, height);
    } else {
      r.add(new Rectangle2D.Double(x, y, width, height));
    }
  }

  /**
   * Returns the auto bounds of this realizer, or null if its box does not follow children;
   * null here.
   */
  public AutoBoundsFeature getAutoBoundsFeature() {
    return null;
  }

  /**
   * Tells whether the point lies in the node's box, borders included.
   */
  public boolean contains(double x, double y) {
    // Borders are inclusive. A subclass that overrides contains also changes what findIntersection
    // finds.
    return x >= this.x && x <= this.x + width && y >= this.y && y <= this.y + height;
  }

  /**
   * Finds where the segment from (x1, y1) to (x2, y2) crosses the node's outline, as given by
   * {@link #contains}, and stores that point in result. The crossing is searched by halving the
   * segment, so any shape works.
   * @return false unless exactly one end of the segment lies in the node
   */
  public boolean findIntersection(double x1, double y1, double x2, double y2, Point2D.Double result) {
    boolean in1 = contains(x1, y1);
    // Both ends inside or both outside gives false, even when the segment passes through the node.
    if (in1 == contains(x2, y2)) {
      return false;
    }
    double ix = in1 ? x1 : x2;
    double iy = in1 ? y1 : y2;
    double ox = in1 ? x2 : x1;
    double oy = in1 ? y2 : y1;
    // Bisection keeps (ix, iy) inside and (ox, oy) outside. It stops after 60 halvings or once the
    // ends are within 1e-9. Sixty halvings shrink a 1000-long segment to about 1e-15.
    for (int i = 0; i < 60 && Math.abs(ox - ix) + Math.abs(oy - iy) > 1e-9; i++) {
      double mx = (ix + ox) * 0.5;
      double my = (iy + oy) * 0.5;
      if (contains(mx, my)) {
        ix = mx;
        iy = my;
      } else {
        ox = mx;
        oy = my;
      }
    }
    // The midpoint of the final bracket lies within half its width of the outline.
    result.setLocation((ix + ox) * 0.5, (iy + oy) * 0.5);
    return true;
  }

  // where the segment crosses the border of the axis-parallel box; false unless exactly one end
  // lies in the box
  static boolean intersectBox(double bx, double by, double bw, double bh,
      double x1, double y1, double x2, double y2, Point2D.Double result) {
    // Borders are inclusive here, as in contains.
    boolean in1 = x1 >= bx && x1 <= bx + bw && y1 >= by && y1 <= by + bh;
    boolean in2 = x2 >= bx && x2 <= bx + bw && y2 >= by && y2 <= by + bh;
    if (in1 == in2) {
      return false;
    }
    double ax = in1 ? x1 : x2;
    double ay = in1 ? y1 : y2;
    double dx = (in1 ? x2 : x1) - ax;
    double dy = (in1 ? y2 : y1) - ay;
    // t runs from the inside end (t 0) to the outside end (t 1), and the smallest exit parameter
    // over x and y wins. Example: box 0 to 10, inside (5, 5), outside (15, 5): dx 10, t 0.5,
    // result (10, 5).
    double t = 1;
    // Zero components are skipped so that no division by zero occurs.
    if (dx > 0) {
      t = Math.min(t, (bx + bw - ax) / dx);
    } else if (dx < 0) {
      t = Math.min(t, (bx - ax) / dx);
    }
    if (dy > 0) {
      t = Math.min(t, (by + bh - ay) / dy);
    } else if (dy < 0) {
      t = Math.min(t, (by - ay) / dy);
    }
    result.setLocation(ax + t * dx, ay + t * dy);
    return true;
  }

  /**
   * Returns the fill colour, or null for none.
   */
  public Color getFillColor() {
    return fillColor;
  }

  /**
   * Sets the fill colour; null means none.
   */
  public void setFillColor(Color c) {
    fillColor = c;
  }

  /**
   * Returns the second fill colour, the end of a gradient, or null for none.
   */
  public Color getFillColor2() {
    return fillColor2;
  }

  /**
   * Sets the second fill colour, the end of a gradient; null means none.
   */
  public void setFillColor2(Color c) {
    fillColor2 = c;
  }

  /**
   * Returns the border colour, or null for none.
   */
  public Color getLineColor() {
    return lineColor;
  }

  /**
   * Sets the border colour; null means none.
   */
  public void setLineColor(Color c) {
    lineColor = c;
  }

  /**
   * Returns the border stroke.
   */
  public BasicStroke getLineType() {
    return lineType;
  }

  /**
   * Tells whether the node is selected.
   */
  public boolean isSelected() {
    return selected;
  }

  /**
   * Selects or deselects the node.
   */
  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  /**
   * Tells whether the node's fill is left out.
   */
  public boolean isTransparent() {
    return transparent;
  }

  /**
   * Leaves the node's fill out or puts it back.
   */
  public void setTransparent(boolean transparent) {
    this.transparent = transparent;
  }

  /**
   * Returns the number of labels.
   */
  public int labelCount() {
    return labels.size();
  }

  /**
   * Returns the first label; one with empty text is added if there is none.
   */
  public NodeLabel getLabel() {
    // The label is created on demand; getLabelText checks isEmpty first so that reading does not
    // add one.
    if (labels.isEmpty()) {
      labels.add(new NodeLabel(this));
    }
    return (NodeLabel) labels.first();
  }

  /**
   * Removes the given label.
   */
  public void removeLabel(NodeLabel label) {
    labels.remove(label);
  }

  /**
   * Returns the text of the first label; empty if there is none.
   */
  public String getLabelText() {
    return labels.isEmpty() ? "" : getLabel().getText();
  }

  /**
   * Sets the text of the first label, adding the label if there is none.
   */
  public void setLabelText(String text) {
    getLabel().setText(text);
  }

  // the port whose tag is the given one, or null
  NodePort getNodePort(Object tag) {
    // A null tag never matches, not even a port whose own tag is null.
    if (tag == null) {
      return null;
    }
    for (ListCell c = ports.firstCell(); c != null; c = c.succ()) {
      NodePort p = (NodePort) c.getInfo();
      // Tags are compared with equals. When tags repeat, the first port added wins.
      if (tag.equals(p.tag)) {
        return p;
      }
    }
    return null;
  }

  // adds the port to this realizer
  void addPort(NodePort port) {
    // The back reference must be set before getLocation or contains is called on the port.
    port.owner = this;
    ports.add(port);
  }
}
