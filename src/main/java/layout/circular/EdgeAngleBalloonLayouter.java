package layout.circular;

import java.util.ArrayList;
import java.util.List;

import y.algo.Trees;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.LayoutGraph;
import y.layout.tree.BalloonLayouter;

/**
 * Rearranges a laid out tree of partitions so that each child sits at its own distance from
 * its parent: top down, each child is moved together with its subtree along the line that
 * brings the end points of its tree edge (and of the edges bundled in it, see
 * {@link MultiEdge}) together, and stops at the first position where it keeps the minimal
 * edge length to its parent and the minimal node distance to all nodes placed before. The
 * shapes are read from the graph's data providers: <code>"NODE_SHAPE_DP"</code> (int, 0 = the
 * node's box, 1 = the disk inside the node's box), <code>"NODE_TO_LABEL_BOXES"</code> (a YList
 * of YRectangles relative to the node's centre) and <code>"EDGE_TO_MULTI_EDGES"</code> (a YList
 * of MultiEdges per tree edge).
 */
public class EdgeAngleBalloonLayouter extends BalloonLayouter {
  /**
   * Caps the coarse backward steps, so a child that keeps colliding stops somewhere.
   */
  private static final int MAX_STEPS = 100000;

  private List placed;
  private List[] shapes;

  /**
   * Creates an edge angle balloon layouter.
   */
  public EdgeAngleBalloonLayouter() {
  }

  /**
   * Moves the children of the tree closer to their parents; the root keeps its place.
   */
  public void doLayoutCore(LayoutGraph graph) {
    this.graph = graph;
    Node root = determineRoot();
    if (root == null) {
      return;
    }
    // Edges are turned to point away from the root so outEdges and successors yield children. They
    // are reversed back at the end.
    EdgeList reversed = Trees.directTree(graph, root);
    DataProvider shapeDp = graph.getDataProvider("NODE_SHAPE_DP");
    DataProvider boxesDp = graph.getDataProvider("NODE_TO_LABEL_BOXES");
    // Shapes are indexed by node index, so nodes must not be added or removed during the layout.
    shapes = new List[graph.nodeCount()];
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      shapes[nc.node().index()] = shape(graph, nc.node(), shapeDp, boxesDp);
    }
    placed = new ArrayList();
    // Each child is tested only against nodes placed before it; its own descendants are placed
    // later by the recursion.
    placed.add(root);
    placeChildren(root);
    while (!reversed.isEmpty()) {
      graph.reverseEdge(reversed.popEdge());
    }
    placed = null;
    shapes = null;
  }

  // moves each child of the node with its subtree, then recurses
  private void placeChildren(Node node) {
    DataProvider multiDp = graph.getDataProvider("EDGE_TO_MULTI_EDGES");
    for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Node child = e.target();
      // the shift that puts the mean target end point onto the mean source end point
      YPoint s = graph.getSourcePointAbs(e);
      YPoint t = graph.getTargetPointAbs(e);
      double sx = s.getX();
      double sy = s.getY();
      double tx = t.getX();
      double ty = t.getY();
      // The tree edge counts once, and each bundled edge adds one more end-point pair to the mean.
      int count = 1;
      YList multiEdges = multiDp == null ? null : (YList) multiDp.get(e);
      if (multiEdges != null) {
        for (YCursor yc = multiEdges.cursor(); yc.ok(); yc.next()) {
          MultiEdge me = (MultiEdge) yc.current();
          // Bundled end points are rebuilt from the current centres plus the offsets stored in
          // each MultiEdge.
          sx += graph.getCenterX(node) + me.sourceOffset.getX();
          sy += graph.getCenterY(node) + me.sourceOffset.getY();
          tx += graph.getCenterX(child) + me.targetOffset.getX();
          ty += graph.getCenterY(child) + me.targetOffset.getY();
          count++;
        }
      }
      // Shifting the child by (vx, vy), i.e. lambda = 1, puts the mean target point onto the mean
      // source point.
      double vx = (sx - tx) / count;
      double vy = (sy - ty) / count;
      double length = Math.sqrt(vx * vx + vy * vy);
      if (length < 1e-6) {
        // the end points meet already: move straight away from the parent if needed
        vx = graph.getCenterX(node) - graph.getCenterX(child);
        vy = graph.getCenterY(node) - graph.getCenterY(child);
        length = Math.max(1e-6, Math.sqrt(vx * vx + vy * vy));
        vx = vx * 1e-6 / length;
        vy = vy * 1e-6 / length;
        length = 1e-6;
      }
      NodeList subtree = subtree(child);
      // coarse steps from the meeting point backward, then bisection to about one unit
      double step = Math.max(1, length / 32) / length;
      double lambda = 1;
      for (int i = 0; i < MAX_STEPS && collides(subtree, node, child, lambda * vx, lambda * vy); i++) {
        lambda -= step;
      }
      // Colliding is the last colliding lambda. If lambda = 1 is free, the bisection is skipped
      // and the full shift is used.
      double colliding = lambda + step;
      while (lambda < 1 && (colliding - lambda) * length > 1) {
        double middle = 0.5 * (lambda + colliding);
        if (collides(subtree, node, child, middle * vx, middle * vy)) {
          colliding = middle;
        } else {
          lambda = middle;
        }
      }
      for (NodeCursor nc = subtree.nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        // The whole subtree moves by one shift, so its inner arrangement is kept.
        graph.setCenter(v, graph.getCenterX(v) + lambda * vx, graph.getCenterY(v) + lambda * vy);
      }
      placed.add(child);
      placeChildren(child);
    }
  }

  // the nodes of the subtree below and including v
  private static NodeList subtree(Node v) {
    NodeList result = new NodeList();
    // Following successors finds the subtree only because the edges point away from the root.
    NodeList queue = new NodeList(v);
    while (!queue.isEmpty()) {
      Node u = queue.popNode();
      result.add(u);
      for (NodeCursor nc = u.successors(); nc.ok(); nc.next()) {
        queue.add(nc.node());
      }
    }
    return result;
  }

  // whether the subtree, shifted by (dx, dy), comes too close to a placed node
  private boolean collides(NodeList subtree, Node parent, Node child, double dx, double dy) {
    for (NodeCursor nc = subtree.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      double vx = graph.getCenterX(v) + dx;
      double vy = graph.getCenterY(v) + dy;
      for (int i = 0; i < placed.size(); i++) {
        Node w = (Node) placed.get(i);
        // Only the child against its own parent uses the minimal edge length. Every other pair
        // needs the minimal node distance.
        double gap = v == child && w == parent ? getMinimalEdgeLength() : getMinimalNodeDistance();
        List vs = shapes[v.index()];
        List ws = shapes[w.index()];
        for (int a = 0; a < vs.size(); a++) {
          for (int b = 0; b < ws.size(); b++) {
            double d = separation((double[]) vs.get(a), vx, vy,
                (double[]) ws.get(b), graph.getCenterX(w), graph.getCenterY(w));
            if (d < gap) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  // the parts of a node's shape relative to its centre: {0, x, y, w, h} boxes, {1, r} disks
  private static List shape(LayoutGraph graph, Node v, DataProvider shapeDp, DataProvider boxesDp) {
    List result = new ArrayList();
    double w = graph.getWidth(v);
    double h = graph.getHeight(v);
    if (shapeDp != null && shapeDp.getInt(v) == 1) {
      // The disk radius is half the smaller side, e.g. a 40 x 30 node gets 15.
      result.add(new double[]{1, 0.5 * Math.min(w, h)});
    } else {
      result.add(new double[]{0, -0.5 * w, -0.5 * h, w, h});
    }
    YList boxes = boxesDp == null ? null : (YList) boxesDp.get(v);
    if (boxes != null) {
      for (YCursor yc = boxes.cursor(); yc.ok(); yc.next()) {
        YRectangle r = (YRectangle) yc.current();
        result.add(new double[]{0, r.getX(), r.getY(), r.getWidth(), r.getHeight()});
      }
    }
    return result;
  }

  // the distance between two shape parts, negative if they overlap
  private static double separation(double[] p, double px, double py, double[] q, double qx, double qy) {
    if (p[0] == 1 && q[0] == 1) {
      return Math.sqrt((px - qx) * (px - qx) + (py - qy) * (py - qy)) - p[1] - q[1];
    }
    if (p[0] == 1 || q[0] == 1) {
      double[] disk = p[0] == 1 ? p : q;
      double[] box = p[0] == 1 ? q : p;
      double cx = p[0] == 1 ? px : qx;
      double cy = p[0] == 1 ? py : qy;
      double bx = (p[0] == 1 ? qx : px) + box[1];
      double by = (p[0] == 1 ? qy : py) + box[2];
      // These are the distances from the disk centre to the box on each axis, both 0 when the
      // centre lies inside the box.
      double dx = Math.max(0, Math.max(bx - cx, cx - bx - box[3]));
      double dy = Math.max(0, Math.max(by - cy, cy - by - box[4]));
      return Math.sqrt(dx * dx + dy * dy) - disk[1];
    }
    // These are the gaps on each axis, negative where the boxes overlap on that axis.
    double dx = Math.max(px + p[1] - (qx + q[1] + q[3]), qx + q[1] - (px + p[1] + p[3]));
    double dy = Math.max(py + p[2] - (qy + q[2] + q[4]), qy + q[2] - (py + p[2] + p[4]));
    // Both gaps are positive only when the boxes are diagonal to each other, so their distance is
    // measured corner to corner.
    if (dx > 0 && dy > 0) {
      return Math.sqrt(dx * dx + dy * dy);
    }
    // Otherwise the larger gap is the separation, e.g. 10 apart in x while overlapping in y gives
    // 10.
    return Math.max(dx, dy);
  }

  /**
   * One edge of the original graph bundled in a tree edge, given by the centres of its end
   * nodes at the time it is created; they are kept relative to the tree edge's end nodes.
   */
  public static class MultiEdge {
    private final YPoint sourceOffset;
    private final YPoint targetOffset;

    /**
     * Creates a multi edge of the given tree edge whose end nodes have the given centres, the
     * source centre lying in the tree edge's source, the target centre in its target.
     */
    public MultiEdge(Edge treeEdge, YPoint sourceCenter, YPoint targetCenter) {
      LayoutGraph graph = (LayoutGraph) treeEdge.getGraph();
      YPoint s = graph.getCenter(treeEdge.source());
      YPoint t = graph.getCenter(treeEdge.target());
      // Offsets are taken against the centres at creation time, so they stay valid while the tree
      // edge's end nodes move.
      sourceOffset = new YPoint(sourceCenter.getX() - s.getX(), sourceCenter.getY() - s.getY());
      targetOffset = new YPoint(targetCenter.getX() - t.getX(), targetCenter.getY() - t.getY());
    }
  }
}
