package y.layout;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.YPoint;
import y.geom.YPointPath;

/**
 * Static helpers on layouts: bounds, clipped edge paths, moving and resetting.
 */
public class LayoutTool {

  private LayoutTool() {
  }

  /**
   * Returns the smallest rectangle that holds the boxes of the nodes of the cursor.
   */
  public static Rectangle2D getBoundingBox(LayoutGraph graph, NodeCursor nc) {
    // The cursor ends used up. With no nodes, x and y stay Double.MAX_VALUE and width and height
    // become negative infinity.
    double minx = Double.MAX_VALUE;
    double miny = Double.MAX_VALUE;
    double maxx = -Double.MAX_VALUE;
    double maxy = -Double.MAX_VALUE;
    for (; nc.ok(); nc.next()) {
      NodeLayout nl = graph.getLayout(nc.node());
      minx = Math.min(minx, nl.getX());
      miny = Math.min(miny, nl.getY());
      maxx = Math.max(maxx, nl.getX() + nl.getWidth());
      maxy = Math.max(maxy, nl.getY() + nl.getHeight());
    }
    return new Rectangle2D.Double(minx, miny, maxx - minx, maxy - miny);
  }

  /**
   * Returns the absolute path of the edge cut off where it leaves the source box and where it
   * enters the target box, both boxes enlarged by inset on every side. Points inside the boxes
   * are dropped. The path is empty when no point lies outside both boxes.
   */
  public static YPointPath getEdgeClippedOnBB(EdgeLayout el, NodeLayout src, NodeLayout tgt, double inset) {
    int n = el.pointCount() + 2;
    YPoint[] pts = new YPoint[n];
    YPoint sp = el.getSourcePoint();
    YPoint tp = el.getTargetPoint();
    // Ports are offsets from the node centre: box (10, 20) sized 40 x 30 with port (5, 0) gives
    // (35, 35).
    pts[0] = new YPoint(src.getX() + src.getWidth() / 2 + sp.x, src.getY() + src.getHeight() / 2 + sp.y);
    for (int i = 1; i < n - 1; i++) {
      pts[i] = el.getPoint(i - 1);
    }
    pts[n - 1] = new YPoint(tgt.getX() + tgt.getWidth() / 2 + tp.x, tgt.getY() + tgt.getHeight() / 2 + tp.y);
    // first is the first point outside the source box, last the last one outside the target box.
    int first = 0;
    while (first < n && inside(src, inset, pts[first])) {
      first++;
    }
    int last = n - 1;
    while (last >= 0 && inside(tgt, inset, pts[last])) {
      last--;
    }
    // first == last + 1 still gives a path: the one segment that runs from inside the source box
    // to inside the target box, clipped at both ends.
    if (first == n || last < 0 || first > last + 1) {
      return new YPointPath(new YPoint[0]);
    }
    ArrayList result = new ArrayList();
    if (first > 0) {
      result.add(exit(src, inset, pts[first - 1], pts[first]));
    }
    for (int i = first; i <= last; i++) {
      result.add(pts[i]);
    }
    if (last < n - 1) {
      // Clipped from the inside point outwards, as exit expects.
      result.add(exit(tgt, inset, pts[last + 1], pts[last]));
    }
    return new YPointPath((YPoint[]) result.toArray(new YPoint[result.size()]));
  }

  // whether p lies in the node's box enlarged by inset, borders included
  private static boolean inside(NodeLayout nl, double inset, YPoint p) {
    return p.x >= nl.getX() - inset && p.x <= nl.getX() + nl.getWidth() + inset
        && p.y >= nl.getY() - inset && p.y <= nl.getY() + nl.getHeight() + inset;
  }

  // the point where the segment from a (inside the enlarged box) to b leaves the box
  private static YPoint exit(NodeLayout nl, double inset, YPoint a, YPoint b) {
    double dx = b.x - a.x;
    double dy = b.y - a.y;
    // t starts at 1, so the result never passes b. Example: box x 0..10, inset 0, a (5, 5), b (15,
    // 5): t 0.5, giving (10, 5).
    double t = 1;
    if (dx > 0) {
      t = Math.min(t, (nl.getX() + nl.getWidth() + inset - a.x) / dx);
    } else if (dx < 0) {
      t = Math.min(t, (nl.getX() - inset - a.x) / dx);
    }
    if (dy > 0) {
      t = Math.min(t, (nl.getY() + nl.getHeight() + inset - a.y) / dy);
    } else if (dy < 0) {
      t = Math.min(t, (nl.getY() - inset - a.y) / dy);
    }
    return new YPoint(a.x + t * dx, a.y + t * dy);
  }

  /**
   * Moves the nodes of the cursor by (dx, dy), together with the bends of the edges between them.
   */
  public static void moveSubgraph(LayoutGraph graph, NodeCursor nc, double dx, double dy) {
    // The set drops duplicate nodes from the cursor, so none is moved twice, and gives the
    // membership test below.
    HashSet nodes = new HashSet();
    for (; nc.ok(); nc.next()) {
      nodes.add(nc.node());
    }
    for (Iterator it = nodes.iterator(); it.hasNext(); ) {
      Node v = (Node) it.next();
      NodeLayout nl = graph.getLayout(v);
      nl.setLocation(nl.getX() + dx, nl.getY() + dy);
      // Only out-edges into the set, so each inner edge, self-loops too, moves once; edges leaving
      // the set keep their bends. Ports are centre offsets and follow their nodes.
      for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        if (nodes.contains(e.target())) {
          EdgeLayout el = graph.getLayout(e);
          for (int i = 0; i < el.pointCount(); i++) {
            YPoint p = el.getPoint(i);
            el.setPoint(i, p.x + dx, p.y + dy);
          }
        }
      }
    }
  }

  /**
   * Removes the bends of the edge and moves its ports to the centres of its nodes.
   */
  public static void resetPath(LayoutGraph graph, Edge e) {
    EdgeLayout el = graph.getLayout(e);
    el.clearPoints();
    el.setSourcePoint(new YPoint(0, 0));
    el.setTargetPoint(new YPoint(0, 0));
  }

  /**
   * Removes the bends of all edges and moves their ports to the centres of their nodes.
   */
  public static void resetPaths(LayoutGraph graph) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      resetPath(graph, ec.edge());
    }
  }

  /**
   * Moves the ports of all edges to the centres of their nodes.
   */
  public static void resetPorts(LayoutGraph graph) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      EdgeLayout el = graph.getLayout(ec.edge());
      el.setSourcePoint(new YPoint(0, 0));
      el.setTargetPoint(new YPoint(0, 0));
    }
  }
}
