package y.layout;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Iterator;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YList;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YPointPath;
import y.geom.YRectangle;

/**
 * A graph whose nodes and edges have layouts and label layouts. Subclasses decide where the
 * layouts are kept; everything else is computed from them. Node coordinates are upper-left
 * corners; edge ports are offsets from the node centres ("Rel") or absolute ("Abs").
 */
public abstract class LayoutGraph extends Graph implements GraphLayout {

  /**
   * Creates an empty layout graph.
   */
  public LayoutGraph() {
    super();
  }

  /**
   * Returns the layout of the given node.
   */
  public abstract NodeLayout getLayout(Node node);

  /**
   * Returns the layout of the given edge.
   */
  public abstract EdgeLayout getLayout(Edge edge);

  /**
   * Returns the label layouts of the given node.
   */
  public abstract NodeLabelLayout[] getLabelLayout(Node node);

  /**
   * Returns the label layouts of the given edge.
   */
  public abstract EdgeLabelLayout[] getLabelLayout(Edge edge);

  /**
   * Returns the node that owns the given label layout.
   */
  public abstract Node getFeature(NodeLabelLayout labelLayout);

  /**
   * Returns the edge that owns the given label layout.
   */
  public abstract Edge getFeature(EdgeLabelLayout labelLayout);

  /**
   * Returns the layout of the given node, which must be a Node of this graph.
   */
  public NodeLayout getNodeLayout(Object node) {
    // The argument must be a Node; anything else throws ClassCastException.
    return getLayout((Node) node);
  }

  /**
   * Returns the layout of the given edge, which must be an Edge of this graph.
   */
  public EdgeLayout getEdgeLayout(Object edge) {
    return getLayout((Edge) edge);
  }

  /**
   * Returns the label layouts of the given node.
   */
  public NodeLabelLayout[] getNodeLabelLayout(Object node) {
    return getLabelLayout((Node) node);
  }

  /**
   * Returns the label layouts of the given edge.
   */
  public EdgeLabelLayout[] getEdgeLabelLayout(Object edge) {
    return getLabelLayout((Edge) edge);
  }

  /**
   * Spans the boxes of the nodes in the graph and the bends of its edges, widened to whole
   * pixels. Hidden elements are not counted; an empty graph gives Rectangle(0,0,-1,-1).
   */
  public Rectangle getBoundingBox() {
    // The minima start at the largest double and the maxima at its negative, so the first element
    // sets both. Double.MIN_VALUE is the smallest positive double, not the most negative, so it
    // would not serve for the maxima.
    double minx = Double.MAX_VALUE;
    double miny = Double.MAX_VALUE;
    double maxx = -Double.MAX_VALUE;
    double maxy = -Double.MAX_VALUE;
    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
      NodeLayout nl = getLayout(nc.node());
      minx = Math.min(minx, nl.getX());
      miny = Math.min(miny, nl.getY());
      maxx = Math.max(maxx, nl.getX() + nl.getWidth());
      maxy = Math.max(maxy, nl.getY() + nl.getHeight());
    }
    // Only the bends of an edge count. Its ports and all labels are left out, and an edge without
    // bends adds nothing.
    for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
      EdgeLayout el = getLayout(ec.edge());
      for (int i = 0; i < el.pointCount(); i++) {
        YPoint p = el.getPoint(i);
        minx = Math.min(minx, p.x);
        miny = Math.min(miny, p.y);
        maxx = Math.max(maxx, p.x);
        maxy = Math.max(maxy, p.y);
      }
    }
    // This is true only when no node and no bend was seen.
    if (minx == Double.MAX_VALUE) {
      return new Rectangle(0, 0, -1, -1);
    }
    // The corner is floored and the far side ceiled, so the rectangle covers every fractional
    // coordinate. A min of 2.5 and a max of 10.2 give x 2 and width 9.
    minx = Math.floor(minx);
    miny = Math.floor(miny);
    return new Rectangle((int) minx, (int) miny, (int) (Math.ceil(maxx) - minx), (int) (Math.ceil(maxy) - miny));
  }

  /**
   * Returns the x of the node's upper-left corner.
   */
  public double getX(Node v) {
    return getLayout(v).getX();
  }

  /**
   * Returns the y of the node's upper-left corner.
   */
  public double getY(Node v) {
    return getLayout(v).getY();
  }

  /**
   * Returns the node's width.
   */
  public double getWidth(Node v) {
    return getLayout(v).getWidth();
  }

  /**
   * Returns the node's height.
   */
  public double getHeight(Node v) {
    return getLayout(v).getHeight();
  }

  /**
   * Returns the x of the node's centre.
   */
  public double getCenterX(Node v) {
    NodeLayout nl = getLayout(v);
    return nl.getX() + nl.getWidth() / 2;
  }

  /**
   * Returns the y of the node's centre.
   */
  public double getCenterY(Node v) {
    NodeLayout nl = getLayout(v);
    return nl.getY() + nl.getHeight() / 2;
  }

  /**
   * Returns the node's centre.
   */
  public YPoint getCenter(Node v) {
    return new YPoint(getCenterX(v), getCenterY(v));
  }

  /**
   * Returns the node's upper-left corner.
   */
  public YPoint getLocation(Node v) {
    NodeLayout nl = getLayout(v);
    return new YPoint(nl.getX(), nl.getY());
  }

  /**
   * Returns the node's size.
   */
  public YDimension getSize(Node v) {
    NodeLayout nl = getLayout(v);
    return new YDimension(nl.getWidth(), nl.getHeight());
  }

  /**
   * Returns the node's box.
   */
  public YRectangle getRectangle(Node v) {
    NodeLayout nl = getLayout(v);
    return new YRectangle(nl.getX(), nl.getY(), nl.getWidth(), nl.getHeight());
  }

  /**
   * Moves the node so that its centre is at (x, y).
   */
  public void setCenter(Node v, double x, double y) {
    NodeLayout nl = getLayout(v);
    // A 30 by 30 node centred at (100, 100) gets its corner at (85, 85).
    nl.setLocation(x - nl.getWidth() / 2, y - nl.getHeight() / 2);
  }

  /**
   * Moves the node so that its centre is at p.
   */
  public void setCenter(Node v, YPoint p) {
    setCenter(v, p.x, p.y);
  }

  /**
   * Moves the node's upper-left corner to (x, y).
   */
  public void setLocation(Node v, double x, double y) {
    getLayout(v).setLocation(x, y);
  }

  /**
   * Moves the node's upper-left corner to p.
   */
  public void setLocation(Node v, YPoint p) {
    getLayout(v).setLocation(p.x, p.y);
  }

  /**
   * Sets the node's size; its upper-left corner stays.
   */
  public void setSize(Node v, double width, double height) {
    getLayout(v).setSize(width, height);
  }

  /**
   * Sets the node's size; its upper-left corner stays.
   */
  public void setSize(Node v, YDimension size) {
    getLayout(v).setSize(size.width, size.height);
  }

  /**
   * Returns the source port as an offset from the source node's centre.
   */
  public YPoint getSourcePointRel(Edge e) {
    return getLayout(e).getSourcePoint();
  }

  /**
   * Returns the target port as an offset from the target node's centre.
   */
  public YPoint getTargetPointRel(Edge e) {
    return getLayout(e).getTargetPoint();
  }

  /**
   * Sets the source port as an offset from the source node's centre.
   */
  public void setSourcePointRel(Edge e, YPoint p) {
    getLayout(e).setSourcePoint(p);
  }

  /**
   * Sets the target port as an offset from the target node's centre.
   */
  public void setTargetPointRel(Edge e, YPoint p) {
    getLayout(e).setTargetPoint(p);
  }

  /**
   * Returns the source port in absolute coordinates.
   */
  public YPoint getSourcePointAbs(Edge e) {
    YPoint p = getLayout(e).getSourcePoint();
    // A source node with corner (0, 0), size 30 by 30 and port offset (15, 0) gives the absolute
    // port (30, 15).
    return new YPoint(getCenterX(e.source()) + p.x, getCenterY(e.source()) + p.y);
  }

  /**
   * Returns the target port in absolute coordinates.
   */
  public YPoint getTargetPointAbs(Edge e) {
    YPoint p = getLayout(e).getTargetPoint();
    return new YPoint(getCenterX(e.target()) + p.x, getCenterY(e.target()) + p.y);
  }

  /**
   * Sets the source port from absolute coordinates.
   */
  public void setSourcePointAbs(Edge e, YPoint p) {
    // The offset is taken from the node's current centre. Only the offset is stored, so moving the
    // node later moves the port with it.
    getLayout(e).setSourcePoint(new YPoint(p.x - getCenterX(e.source()), p.y - getCenterY(e.source())));
  }

  /**
   * Sets the target port from absolute coordinates.
   */
  public void setTargetPointAbs(Edge e, YPoint p) {
    getLayout(e).setTargetPoint(new YPoint(p.x - getCenterX(e.target()), p.y - getCenterY(e.target())));
  }

  /**
   * Returns the whole path: the absolute source port, the bends and the absolute target port.
   */
  public YPointPath getPath(Edge e) {
    return new YPointPath((YPoint[]) getPathList(e).toArray(new YPoint[0]));
  }

  /**
   * Returns a new list of the whole path: the absolute source port, the bends and the absolute
   * target port.
   */
  public YList getPathList(Edge e) {
    // getPointList builds a new list, so adding the ports to it leaves the edge's bends unchanged.
    YList list = getPointList(e);
    list.addFirst(getSourcePointAbs(e));
    list.addLast(getTargetPointAbs(e));
    return list;
  }

  /**
   * Returns the bends.
   */
  public YPointPath getPoints(Edge e) {
    return new YPointPath((YPoint[]) getPointList(e).toArray(new YPoint[0]));
  }

  /**
   * Returns a new list of the bends.
   */
  public YList getPointList(Edge e) {
    EdgeLayout el = getLayout(e);
    YList list = new YList();
    for (int i = 0; i < el.pointCount(); i++) {
      // The list holds the point objects the layout returns.
      list.add(el.getPoint(i));
    }
    return list;
  }

  /**
   * Sets the whole path from a list of YPoint: the first and last points become the absolute
   * ports, the points between become the bends.
   */
  public void setPath(Edge e, YList path) {
    EdgeLayout el = getLayout(e);
    // The bends are cleared first. An empty path leaves the edge with no bends and its ports
    // unchanged. A single point sets both ports to it, and two points set only the ports.
    el.clearPoints();
    int last = path.size() - 1;
    int i = 0;
    for (Iterator it = path.iterator(); it.hasNext(); i++) {
      YPoint p = (YPoint) it.next();
      // These checks are not exclusive: in a one-point path the same point becomes both ports.
      if (i == 0) {
        setSourcePointAbs(e, p);
      }
      if (i == last) {
        setTargetPointAbs(e, p);
      }
      if (i > 0 && i < last) {
        el.addPoint(p.x, p.y);
      }
    }
  }

  /**
   * Sets the whole path: the first and last points become the absolute ports, the points between
   * become the bends.
   */
  public void setPath(Edge e, YPointPath path) {
    // The points are copied into a YList and go through the list form.
    setPath(e, new YList(Arrays.asList(path.toArray())));
  }

  /**
   * Replaces the bends with the YPoints of the list; the ports stay.
   */
  public void setPoints(Edge e, YList points) {
    EdgeLayout el = getLayout(e);
    // Only the bends change, each added by its coordinates; the ports stay where they were.
    el.clearPoints();
    for (Iterator it = points.iterator(); it.hasNext(); ) {
      YPoint p = (YPoint) it.next();
      el.addPoint(p.x, p.y);
    }
  }
}
