package y.layout.tree;

import java.util.Iterator;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;

/**
 * The outline of a laid out subtree, used by {@link GenericTreeLayouter} and its node placers.
 * It knows the box of its root node, its bounds, and its left and right contours: for each
 * height the leftmost and rightmost occupied x. The nodes, edge bends and label boxes of the
 * subtree move with the shape; to keep moves cheap, they are only collected as offsets and
 * carried out in the graph when the layout of the tree is finished. Until then only the root
 * node of a shape that has not been moved yet is at its place in the graph.
 */
public class SubtreeShape {
  // the graph whose elements are moved
  private final LayoutGraph graph;

  // bounds of everything in the shape
  double minX;
  double minY;
  double maxX;
  double maxY;

  // the box of the root node
  double rootX;
  double rootY;
  double rootW;
  double rootH;

  // how far the root's own shape (node plus its labels) reaches above and below its box; fixed
  // once a child shape has been appended
  double above;
  double below;
  private boolean hasChildren;

  // contours: triples (y1, y2, x) sorted by y, disjoint, y1 < y2; left holds the minimal x,
  // right the maximal x
  private static final double[] NO_SLABS = new double[0];
  /**
   * Every new shape starts on the shared empty array. translate and merge never write into an
   * empty array, so the sharing stays harmless.
   */
  private double[] left = NO_SLABS;
  private double[] right = NO_SLABS;

  // what is moved with the shape: its own elements by the offset, the appended shapes by their
  // own offsets relative to this one
  private final NodeList nodes = new NodeList();
  private final EdgeList edges = new EdgeList();
  private final YList labels = new YList();
  private final YList parts = new YList();
  private double offsetX;
  private double offsetY;

  /**
   * Creates the shape of a single node: its current box.
   */
  SubtreeShape(LayoutGraph graph, Node root) {
    this.graph = graph;
    rootX = graph.getX(root);
    rootY = graph.getY(root);
    rootW = graph.getWidth(root);
    rootH = graph.getHeight(root);
    minX = rootX;
    minY = rootY;
    maxX = rootX + rootW;
    maxY = rootY + rootH;
    // The root box is the first slab of both contours.
    addBox(rootX, rootY, rootX + rootW, rootY + rootH);
    nodes.add(root);
  }

  /**
   * Adds an occupied box to the outline.
   */
  void addBox(double x1, double y1, double x2, double y2) {
    minX = Math.min(minX, x1);
    minY = Math.min(minY, y1);
    maxX = Math.max(maxX, x2);
    maxY = Math.max(maxY, y2);
    // Boxes of zero height, such as horizontal edge segments, widen the bounds but add no slab,
    // because slabs need y1 < y2.
    if (y1 < y2) {
      left = merge(left, new double[]{y1, y2, x1}, false);
      right = merge(right, new double[]{y1, y2, x2}, true);
    }
    // Before the first child, above and below follow how far the labels reach past the root box.
    // For example, a root at y 100 with a label from y 80 gives above 20.
    if (!hasChildren) {
      above = rootY - minY;
      below = maxY - (rootY + rootH);
    }
  }

  /**
   * Adds a label box that belongs to the shape and moves with it.
   */
  void addLabel(OrientedRectangle box) {
    labels.add(box);
    double[] b = bounds(box);
    addBox(b[0], b[1], b[2], b[3]);
  }

  /**
   * Adds the routed path of an edge from the root, which ends at <code>target</code>: its segments
   * become part of the outline and its bends move with the shape.
   */
  void addEdge(Edge e, YPoint target) {
    // This is set first, so the edge segments no longer count toward above and below.
    hasChildren = true;
    edges.add(e);
    YPoint prev = graph.getSourcePointAbs(e);
    EdgeLayout el = graph.getLayout(e);
    // This covers pointCount + 1 segments: source to first bend, bend to bend, and last bend to
    // target. With no bends it is one segment from source to target.
    for (int i = 0; i <= el.pointCount(); i++) {
      YPoint p = i < el.pointCount() ? el.getPoint(i) : target;
      addBox(Math.min(prev.x, p.x), Math.min(prev.y, p.y), Math.max(prev.x, p.x), Math.max(prev.y, p.y));
      prev = p;
    }
  }

  /**
   * Adds nodes and edges that move with the shape without changing its outline (the contents of
   * a group node).
   */
  void addContent(NodeList contentNodes, EdgeList contentEdges) {
    // There is no addBox here, so the content moves with the shape but never widens its outline.
    nodes.addAll(contentNodes.nodes());
    edges.addAll(contentEdges.edges());
  }

  /**
   * Merges the other shape into this one; the other shape must not be used afterwards.
   */
  void append(SubtreeShape other) {
    hasChildren = true;
    minX = Math.min(minX, other.minX);
    minY = Math.min(minY, other.minY);
    maxX = Math.max(maxX, other.maxX);
    maxY = Math.max(maxY, other.maxY);
    left = merge(left, other.left, false);
    right = merge(right, other.right, true);
    // The other shape's contours now live in this shape's merged ones.
    other.left = NO_SLABS;
    other.right = NO_SLABS;
    // The offset is stored relative to this shape, and applyMoves adds the parent's total back.
    // For example, if this shape moved 10 and the other 30, the other keeps 20 and ends at 10 +
    // 20. Later moves of this shape carry it along.
    other.offsetX -= offsetX;
    other.offsetY -= offsetY;
    parts.add(other);
  }

  /**
   * Moves the shape together with its nodes, edge bends and labels (see {@link #applyMoves()}).
   */
  void move(double dx, double dy) {
    if (dx == 0 && dy == 0) {
      return;
    }
    minX += dx;
    maxX += dx;
    minY += dy;
    maxY += dy;
    rootX += dx;
    rootY += dy;
    translate(left, dx, dy);
    translate(right, dx, dy);
    offsetX += dx;
    offsetY += dy;
  }

  /**
   * Carries out all moves of the shape and of the shapes appended to it in the graph.
   */
  void applyMoves() {
    // The worklist holds pairs: a shape, then the total displacement of its parent. The two pops
    // must match the two adds.
    YList todo = new YList();
    todo.add(this);
    todo.add(new double[]{0, 0});
    while (!todo.isEmpty()) {
      SubtreeShape s = (SubtreeShape) todo.pop();
      double[] base = (double[]) todo.pop();
      double dx = base[0] + s.offsetX;
      double dy = base[1] + s.offsetY;
      // Offsets and parts are reset, so a second call does not move anything again.
      s.offsetX = 0;
      s.offsetY = 0;
      if (dx != 0 || dy != 0) {
        for (NodeCursor nc = s.nodes.nodes(); nc.ok(); nc.next()) {
          Node v = nc.node();
          graph.setLocation(v, graph.getX(v) + dx, graph.getY(v) + dy);
        }
        for (EdgeCursor ec = s.edges.edges(); ec.ok(); ec.next()) {
          EdgeLayout el = graph.getLayout(ec.edge());
          // Only bends are moved. The edge ends are stored relative to the nodes and follow them.
          for (int i = 0; i < el.pointCount(); i++) {
            YPoint p = el.getPoint(i);
            el.setPoint(i, p.x + dx, p.y + dy);
          }
        }
        for (Iterator it = s.labels.iterator(); it.hasNext(); ) {
          ((OrientedRectangle) it.next()).moveBy(dx, dy);
        }
      }
      // Each part receives this shape's total displacement as its base.
      for (Iterator it = s.parts.iterator(); it.hasNext(); ) {
        todo.add(it.next());
        todo.add(new double[]{dx, dy});
      }
      s.parts.clear();
    }
  }

  /**
   * Returns where the in-edge of the root ends, by the root's place in the shape and the edge's
   * relative target point.
   */
  YPoint inPort(Edge e) {
    YPoint p = graph.getTargetPointRel(e);
    // The relative target point is measured from the node centre. For example, rootX 100, rootW 40
    // and a relative x of -10 give a port x of 110.
    return new YPoint(rootX + rootW / 2 + p.x, rootY + rootH / 2 + p.y);
  }

  /**
   * Returns the x-coordinate of the centre of the root node.
   */
  double rootCenterX() {
    return rootX + rootW / 2;
  }

  /**
   * Moves the shapes after the first one to the right of each other: each keeps
   * <code>distance</code> to the shapes before it wherever they share a height, and its root box
   * lies right of the previous root box.
   */
  static void packRow(SubtreeShape[] row, double distance) {
    // placed collects the right contours of all shapes placed so far, so a shape keeps distance to
    // every earlier one, not only to its neighbour.
    double[] placed = row[0].right;
    double prevRight = row[0].rootX + row[0].rootW;
    for (int i = 1; i < row.length; i++) {
      SubtreeShape s = row[i];
      // The larger shift wins. If the contours share no height, requiredShift is negative infinity
      // and the root order decides. The shift may be negative, which moves the shape left.
      s.move(Math.max(requiredShift(placed, s.left, distance), prevRight + distance - s.rootX), 0);
      prevRight = s.rootX + s.rootW;
      placed = merge(placed, s.right, true);
    }
  }

  // how far the shape with the left contour l must at least move right to keep distance to the
  // right contour r wherever both are occupied; negative infinity if they share no height
  private static double requiredShift(double[] r, double[] l, double distance) {
    double shift = Double.NEGATIVE_INFINITY;
    int i = 0;
    int j = 0;
    while (i < r.length && j < l.length) {
      // The inequalities are strict, so slabs that only touch at a y boundary set no distance.
      if (r[i] < l[j + 1] && l[j] < r[i + 1]) {
        shift = Math.max(shift, r[i + 2] + distance - l[j + 2]);
      }
      // Both contours are sorted, so the slab that ends first is advanced.
      if (r[i + 1] < l[j + 1]) {
        i += 3;
      } else {
        j += 3;
      }
    }
    return shift;
  }

  // the bounding box of an oriented rectangle as {x1, y1, x2, y2}
  static double[] bounds(OrientedRectangle box) {
    YPoint[] pts = OrientedRectangle.calcPoints(box);
    double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    for (int i = 0; i < pts.length; i++) {
      b[0] = Math.min(b[0], pts[i].x);
      b[1] = Math.min(b[1], pts[i].y);
      b[2] = Math.max(b[2], pts[i].x);
      b[3] = Math.max(b[3], pts[i].y);
    }
    return b;
  }

  private static void translate(double[] contour, double dx, double dy) {
    for (int i = 0; i < contour.length; i += 3) {
      contour[i] += dy;
      contour[i + 1] += dy;
      contour[i + 2] += dx;
    }
  }

  // the envelope (maximum or minimum x per height) of two contours
  private static double[] merge(double[] a, double[] b, boolean takeMax) {
    if (b.length == 0) {
      return a;
    }
    if (a.length == 0) {
      return b.clone();
    }
    // There are at most 2(a.length + b.length)/3 breakpoints, each starting at most one slab of
    // three doubles, so this capacity always suffices.
    double[] result = new double[2 * (a.length + b.length)];
    int size = 0;
    int ia = 0;
    int ib = 0;
    // p runs over the breakpoints of both contours in increasing order
    double p = Math.min(a[0], b[0]);
    while (ia < a.length || ib < b.length) {
      // the slab of each contour that ends after p, and whether it covers p
      boolean hasA = ia < a.length && a[ia] <= p;
      boolean hasB = ib < b.length && b[ib] <= p;
      double q = Double.MAX_VALUE;
      if (ia < a.length) {
        q = Math.min(q, hasA ? a[ia + 1] : a[ia]);
      }
      if (ib < b.length) {
        q = Math.min(q, hasB ? b[ib + 1] : b[ib]);
      }
      // If neither contour covers p, no slab is written and the gap stays.
      if (hasA || hasB) {
        double x;
        if (hasA && hasB) {
          x = takeMax ? Math.max(a[ia + 2], b[ib + 2]) : Math.min(a[ia + 2], b[ib + 2]);
        } else {
          x = hasA ? a[ia + 2] : b[ib + 2];
        }
        // A slab that continues the previous one with the same x extends it. For example, (0, 10,
        // 5) then (10, 20, 5) becomes (0, 20, 5).
        if (size > 0 && result[size - 2] == p && result[size - 1] == x) {
          result[size - 2] = q;
        } else {
          result[size++] = p;
          result[size++] = q;
          result[size++] = x;
        }
      }
      p = q;
      // Slabs that end at or before the new p are done.
      if (ia < a.length && a[ia + 1] <= p) {
        ia += 3;
      }
      if (ib < b.length && b[ib + 1] <= p) {
        ib += 3;
      }
    }
    double[] trimmed = new double[size];
    System.arraycopy(result, 0, trimmed, 0, size);
    return trimmed;
  }
}
