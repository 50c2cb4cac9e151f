package y.layout.tree;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.geom.YPoint;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;

/**
 * A node placer that puts the subtrees of the children either in a row below the root or in a
 * vertical stack beside a bus that runs down from the root. It looks at the root and its
 * children only, so each subtree gets its own layering.
 * <p>
 * Child placements: 0 a row below the root (the default); 1 a stack left of the bus, entered
 * from the right; 3 a stack right of the bus, entered from the left; other values give a row.
 * Root alignment (rows only): 3 centres the root over the first and the last child (the
 * default); other values centre it over the whole row. Routing styles: 3 straight edges (the
 * default); other values orthogonal edges (in a row over a bus half-way between root and
 * children; in a stack down the bus from the root's port and then across to the child).
 * </p>
 */
public class DefaultNodePlacer implements NodePlacer {
  // tolerance for coordinates that count as equal
  static final double EPS = 1.0E-6;

  private byte childPlacement;
  private byte rootAlignment = 3;
  private byte routingStyle = 3;
  private double horizontalDistance = 20;
  private double verticalDistance = 40;

  /**
   * Creates a placer for a row of children, centred root, straight edges, horizontal distance 20
   * and vertical distance 40.
   */
  public DefaultNodePlacer() {
  }

  /**
   * Creates a placer with the given child placement, root alignment, routing style and
   * distances.
   */
  public DefaultNodePlacer(byte childPlacement, byte rootAlignment, byte routingStyle,
                           double horizontalDistance, double verticalDistance) {
    this.childPlacement = childPlacement;
    this.rootAlignment = rootAlignment;
    this.routingStyle = routingStyle;
    this.horizontalDistance = horizontalDistance;
    this.verticalDistance = verticalDistance;
  }

  /**
   * Sets how the children are placed (see the class description).
   */
  public void setChildPlacement(byte childPlacement) {
    this.childPlacement = childPlacement;
  }

  /**
   * Sets how the root is aligned over a row of children (see the class description).
   */
  public void setRootAlignment(byte rootAlignment) {
    this.rootAlignment = rootAlignment;
  }

  /**
   * Sets how the edges to the children are routed (see the class description).
   */
  public void setRoutingStyle(byte routingStyle) {
    this.routingStyle = routingStyle;
  }

  /**
   * Sets the distance between neighbouring subtrees in a row, and between the bus and a stack.
   */
  public void setHorizontalDistance(double horizontalDistance) {
    this.horizontalDistance = horizontalDistance;
  }

  /**
   * Sets the distance between the root and its children, and between stacked subtrees.
   */
  public void setVerticalDistance(double verticalDistance) {
    this.verticalDistance = verticalDistance;
  }

  /**
   * Places the children's subtrees as the child placement says and routes the edges to them.
   */
  public SubtreeShape placeSubtree(DataProvider shapes, LayoutGraph graph, Node root) {
    // Stacks skip the row logic entirely; placement 1 stacks left of the bus.
    if (childPlacement == 1 || childPlacement == 3) {
      return placeStack(shapes, graph, root, childPlacement == 1);
    }
    SubtreeShape shape = (SubtreeShape) shapes.get(root);
    // Needs shapes registered for the root and each child; children follow the out-edge order.
    SubtreeShape[] children = childShapes(shapes, root);
    double maxAbove = 0;
    for (int i = 0; i < children.length; i++) {
      maxAbove = Math.max(maxAbove, children[i].above);
    }
    // the children's label areas start verticalDistance below the root, their nodes are aligned
    double rootBottom = shape.maxY;
    double top = rootBottom + verticalDistance;
    for (int i = 0; i < children.length; i++) {
      // Puts every child's root at the same depth below the tallest label area. Example: top 100,
      // maxAbove 15 and a child with rootY 30 moves down by 85.
      children[i].move(0, top + maxAbove - children[i].rootY);
    }
    SubtreeShape.packRow(children, horizontalDistance);
    double mid;
    if (rootAlignment == 3) {
      // Needs at least one child: with none, children[0] throws. Example: first and last root
      // centres at 10 and 90 give mid 50.
      mid = (children[0].rootCenterX() + children[children.length - 1].rootCenterX()) / 2;
    } else {
      double minX = Double.MAX_VALUE;
      double maxX = -Double.MAX_VALUE;
      for (int i = 0; i < children.length; i++) {
        minX = Math.min(minX, children[i].minX);
        maxX = Math.max(maxX, children[i].maxX);
      }
      mid = (minX + maxX) / 2;
    }
    for (int i = 0; i < children.length; i++) {
      // Shifts the row so mid lies under the root's centre.
      children[i].move(shape.rootCenterX() - mid, 0);
    }

    // Example: rootBottom 60 and verticalDistance 40 give top 100 and the bus at 80.
    double busY = (rootBottom + top) / 2;
    int i = 0;
    // i relies on the out-edges keeping the order childShapes saw, so children[i] is the target of
    // e.
    for (EdgeCursor ec = root.outEdges(); ec.ok(); ec.next(), i++) {
      Edge e = ec.edge();
      EdgeLayout el = graph.getLayout(e);
      el.clearPoints();
      YPoint sp = graph.getSourcePointAbs(e);
      YPoint tp = children[i].inPort(e);
      // Ports that line up get a straight edge with no bends.
      if (Math.abs(sp.x - tp.x) > EPS) {
        if (routingStyle != 3) {
          el.addPoint(sp.x, busY);
          el.addPoint(tp.x, busY);
        } else if (children[i].rootY - top > EPS) {
          // keep the last piece vertical through the labels above the child
          el.addPoint(tp.x, top);
        }
      }
      shape.addEdge(e, tp);
    }
    for (i = 0; i < children.length; i++) {
      shape.append(children[i]);
    }
    return shape;
  }

  // stacks the subtrees below each other beside the bus
  private SubtreeShape placeStack(DataProvider shapes, LayoutGraph graph, Node root, boolean toLeft) {
    SubtreeShape shape = (SubtreeShape) shapes.get(root);
    SubtreeShape[] children = childShapes(shapes, root);
    double[] bus = busRange(graph, root);
    // Gaps are measured between the shapes' bounds, so everything inside a shape keeps
    // verticalDistance to the next subtree.
    double y = shape.maxY + verticalDistance;
    for (int i = 0; i < children.length; i++) {
      SubtreeShape s = children[i];
      // Keeps the whole subtree horizontalDistance clear of the outermost source port. Example:
      // bus [40, 60] and horizontalDistance 20: a left stack ends at x 20, a right one starts at
      // 80.
      double dx = toLeft ? bus[0] - horizontalDistance - s.maxX : bus[1] + horizontalDistance - s.minX;
      s.move(dx, y - s.minY);
      y = s.maxY + verticalDistance;
    }
    int i = 0;
    for (EdgeCursor ec = root.outEdges(); ec.ok(); ec.next(), i++) {
      Edge e = ec.edge();
      if (routingStyle == 3) {
        graph.getLayout(e).clearPoints();
      } else {
        routeFromBus(graph, e, children[i], verticalDistance);
      }
      shape.addEdge(e, children[i].inPort(e));
    }
    for (i = 0; i < children.length; i++) {
      shape.append(children[i]);
    }
    return shape;
  }

  // the shapes of the children in the order of the out-edges
  static SubtreeShape[] childShapes(DataProvider shapes, Node root) {
    SubtreeShape[] children = new SubtreeShape[root.outDegree()];
    int i = 0;
    for (EdgeCursor ec = root.outEdges(); ec.ok(); ec.next()) {
      children[i++] = (SubtreeShape) shapes.get(ec.edge().target());
    }
    return children;
  }

  // the smallest and the largest x of the source ports of the root's out-edges
  static double[] busRange(LayoutGraph graph, Node root) {
    // With no out-edges the range stays {MAX_VALUE, -MAX_VALUE}; the stack then has no children
    // that read it.
    double[] range = {Double.MAX_VALUE, -Double.MAX_VALUE};
    for (EdgeCursor ec = root.outEdges(); ec.ok(); ec.next()) {
      double x = graph.getSourcePointAbs(ec.edge()).x;
      range[0] = Math.min(range[0], x);
      range[1] = Math.max(range[1], x);
    }
    return range;
  }

  /**
   * Routes an edge down from its source port and then across to the child: straight into a port
   * below the child's top, or, for a port on the top border, across at half the gap above the
   * child's shape and then down.
   */
  static void routeFromBus(LayoutGraph graph, Edge e, SubtreeShape child, double gap) {
    EdgeLayout el = graph.getLayout(e);
    el.clearPoints();
    YPoint sp = graph.getSourcePointAbs(e);
    YPoint tp = child.inPort(e);
    if (Math.abs(sp.x - tp.x) <= EPS) {
      return;
    }
    // A port lower than rootY is entered from the side, so one bend at the port's height suffices;
    // if the heights already match, none is needed.
    if (tp.y > child.rootY + EPS) {
      if (Math.abs(sp.y - tp.y) > EPS) {
        el.addPoint(sp.x, tp.y);
      }
    } else {
      // Stacked shapes lie gap apart, so this row runs midway between the shape above and this
      // one. Example: gap 40 and minY 200 give y 180.
      double y = child.minY - gap / 2;
      el.addPoint(sp.x, y);
      el.addPoint(tp.x, y);
    }
  }
}
