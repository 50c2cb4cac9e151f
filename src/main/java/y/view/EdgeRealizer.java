package y.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;

import y.base.Edge;
import y.base.ListCell;
import y.base.YList;
import y.geom.YPoint;
import y.layout.EdgeLayout;

/**
 * The visual representation of an edge: its bends, ports, arrows, line and labels. It is the
 * edge's layout in a {@link Graph2D}, so layouters route it directly. The painted path runs from
 * the source node's border through the bends to the target node's border.
 */
public abstract class EdgeRealizer implements EdgeLayout {
  /**
   * The bends, from the source to the target.
   */
  protected BendList bends = new BendList();

  // tags of the node ports the edge ends at, or null
  Object sourcePortTag;
  Object targetPortTag;

  private final Port sourcePort = new Port();
  private final Port targetPort = new Port();
  private Arrow sourceArrow = Arrow.NONE;
  private Arrow targetArrow = Arrow.NONE;
  private Color lineColor = Color.black;
  private BasicStroke lineType = new BasicStroke(1);
  private double arrowScaleFactor = 1;
  final YList labels = new YList();
  Edge edge;
  Graph2D graph;

  /**
   * The path as last calculated.
   */
  protected GeneralPath path = new GeneralPath();
  private final Point2D.Double sourceIntersection = new Point2D.Double();
  private final Point2D.Double targetIntersection = new Point2D.Double();

  /**
   * Creates a realizer without bends, with both ports at the node centres.
   */
  public EdgeRealizer() {
  }

  /**
   * Creates a realizer with the bends, ports, arrows, line and labels of the given one.
   */
  public EdgeRealizer(EdgeRealizer r) {
    // Each bend gets a new Bend, so moving a bend of the copy leaves the original in place.
    for (ListCell c = r.bends.firstCell(); c != null; c = c.succ()) {
      Bend b = (Bend) c.getInfo();
      bends.add(new Bend(b.getX(), b.getY()));
    }
    sourcePortTag = r.sourcePortTag;
    targetPortTag = r.targetPortTag;
    // The ports are copied by value through the setters, since each realizer owns its final Port
    // objects.
    setSourcePoint(r.getSourcePoint());
    setTargetPoint(r.getTargetPoint());
    sourceArrow = r.sourceArrow;
    targetArrow = r.targetArrow;
    lineColor = r.lineColor;
    // The colour and stroke objects are shared; AWT's Color and BasicStroke are immutable.
    lineType = r.lineType;
    arrowScaleFactor = r.arrowScaleFactor;
    for (ListCell c = r.labels.firstCell(); c != null; c = c.succ()) {
      EdgeLabel l = (EdgeLabel) c.getInfo();
      // Only text, model and parameter carry over, and the model object itself is shared with the
      // original label. Because setLabelModel marks the model CUSTOM, a copied label with a
      // built-in model reports 7 and ignores setDistance, setRatio and setPosition. The preferred
      // placement is not copied.
      EdgeLabel copy = new EdgeLabel();
      copy.setText(l.getText());
      copy.setLabelModel(l.getLabelModel());
      copy.setModelParameter(l.getModelParameter());
      // addLabel makes this realizer the label's owner, which placement needs.
      addLabel(copy);
    }
  }

  /**
   * Returns a copy of this realizer that is not bound to any edge.
   */
  public abstract EdgeRealizer createCopy();

  /**
   * Fills {@link #path} with the path to paint and the two points with the places where it meets
   * the source and the target node. The default path runs straight through the bends.
   * @return a combination of 4 (the source arrow has room) and 8 (the target arrow has room)
   */
  protected byte calculatePath(Point2D sourceIntersection, Point2D targetIntersection) {
    return PathSmoother.buildBendPath(this, path, sourceIntersection, targetIntersection);
  }

  /**
   * Returns the path to paint, calculated anew from the current geometry.
   */
  public GeneralPath getPath() {
    // The path is recalculated on every call because bends, ports or nodes may have moved since.
    calculatePath(sourceIntersection, targetIntersection);
    return path;
  }

  /**
   * Returns where the path meets the source node, calculated anew.
   */
  public Point2D getSourceIntersection() {
    calculatePath(sourceIntersection, targetIntersection);
    // This returns the realizer's own point, which the next calculation overwrites; keep a copy if
    // it must last.
    return sourceIntersection;
  }

  /**
   * Paints the line, the arrows that have room and then the labels.
   */
  public void paint(Graphics2D gfx) {
    // The flags tell which arrows have room; an arrow is painted only if its bit is set.
    byte flags = calculatePath(sourceIntersection, targetIntersection);
    gfx.setColor(lineColor);
    gfx.setStroke(lineType);
    gfx.draw(path);
    float[] first = null;
    float[] last = null;
    float[] coords = new float[6];
    // Flattening with flatness 1 gives straight segments; only the first and the last point of the
    // path are kept.
    for (PathIterator pi = path.getPathIterator(null, 1); !pi.isDone(); pi.next()) {
      pi.currentSegment(coords);
      if (first == null) {
        first = new float[] {coords[0], coords[1]};
      }
      last = new float[] {coords[0], coords[1]};
    }
    // An empty path yields no points, so no arrows are painted.
    if (first != null) {
      // The arrows grow with the line width: factor 1 and width 3 give scale 3.
      double scale = arrowScaleFactor * lineType.getLineWidth();
      if ((flags & 4) != 0) {
        sourceArrow.paint(gfx, first[0], first[1], sourceIntersection.x - first[0],
            sourceIntersection.y - first[1], scale);
      }
      if ((flags & 8) != 0) {
        targetArrow.paint(gfx, last[0], last[1], targetIntersection.x - last[0],
            targetIntersection.y - last[1], scale);
      }
    }
    // Labels are painted last, so they lie on top of the line and arrows.
    for (ListCell c = labels.firstCell(); c != null; c = c.succ()) {
      ((EdgeLabel) c.getInfo()).paint(gfx);
    }
  }

  /**
   * Returns the realizer of the source node, or null if the edge is not in a Graph2D.
   */
  public NodeRealizer getSourceRealizer() {
    // The edge and graph fields are set together by Graph2D, so a non-null graph means the edge is
    // set too.
    return graph == null ? null : graph.getRealizer(edge.source());
  }

  /**
   * Returns the realizer of the target node, or null if the edge is not in a Graph2D.
   */
  public NodeRealizer getTargetRealizer() {
    return graph == null ? null : graph.getRealizer(edge.target());
  }

  /**
   * Returns the source port.
   */
  public Port getSourcePort() {
    return sourcePort;
  }

  /**
   * Returns the target port.
   */
  public Port getTargetPort() {
    return targetPort;
  }

  /**
   * Returns the source port as an offset from the source node's centre.
   */
  public YPoint getSourcePoint() {
    // A new point is returned each time; changing it does not move the port.
    return new YPoint(sourcePort.offsetX, sourcePort.offsetY);
  }

  /**
   * Returns the target port as an offset from the target node's centre.
   */
  public YPoint getTargetPoint() {
    return new YPoint(targetPort.offsetX, targetPort.offsetY);
  }

  /**
   * Sets the source port as an offset from the source node's centre.
   */
  public void setSourcePoint(YPoint p) {
    sourcePort.offsetX = p.x;
    sourcePort.offsetY = p.y;
  }

  /**
   * Sets the target port as an offset from the target node's centre.
   */
  public void setTargetPoint(YPoint p) {
    targetPort.offsetX = p.x;
    targetPort.offsetY = p.y;
  }

  /**
   * Returns the arrow at the source end.
   */
  public Arrow getSourceArrow() {
    return sourceArrow;
  }

  /**
   * Returns the arrow at the target end.
   */
  public Arrow getTargetArrow() {
    return targetArrow;
  }

  /**
   * Sets the arrow at the target end.
   */
  public void setTargetArrow(Arrow arrow) {
    targetArrow = arrow;
  }

  /**
   * Returns the factor by which the arrows are scaled.
   */
  public double getArrowScaleFactor() {
    return arrowScaleFactor;
  }

  /**
   * Returns the line stroke.
   */
  public BasicStroke getLineType() {
    return lineType;
  }

  /**
   * Returns the line colour.
   */
  public Color getLineColor() {
    return lineColor;
  }

  /**
   * Sets the line colour.
   */
  public void setLineColor(Color c) {
    lineColor = c;
  }

  /**
   * Returns the number of bends.
   */
  public int bendCount() {
    return bends.size();
  }

  /**
   * Returns the bend at the given index.
   */
  public Bend getBend(int i) {
    return (Bend) bends.get(i);
  }

  /**
   * Returns the number of bends.
   */
  public int pointCount() {
    // The ports are not counted, so this always equals bendCount.
    return bends.size();
  }

  /**
   * Returns the location of the bend at the given index.
   */
  public YPoint getPoint(int i) {
    Bend b = getBend(i);
    return new YPoint(b.getX(), b.getY());
  }

  /**
   * Moves the bend at the given index to (x, y).
   */
  public void setPoint(int i, double x, double y) {
    getBend(i).setLocation(x, y);
  }

  /**
   * Appends a bend at (x, y).
   */
  public void addPoint(double x, double y) {
    bends.add(new Bend(x, y));
  }

  /**
   * Removes all bends.
   */
  public void clearPoints() {
    bends.clear();
  }

  /**
   * Returns a new label for this realizer; it is not added yet.
   */
  public EdgeLabel createEdgeLabel() {
    // The label has no owner yet, so it is placed at the origin until it is added.
    return new EdgeLabel();
  }

  /**
   * Adds the label to this edge.
   */
  public void addLabel(EdgeLabel label) {
    // The owner is overwritten, so a label added to two realizers is placed only along the last
    // one.
    label.owner = this;
    labels.add(label);
  }
}
