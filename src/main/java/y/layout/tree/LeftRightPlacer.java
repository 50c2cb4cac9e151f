package y.layout.tree;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.geom.YPoint;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;

/**
 * A node placer that hangs the children's subtrees alternately left and right of a vertical bus
 * that runs down from the root: the first, third, ... child on the left (entered from its right
 * side), the second, fourth, ... on the right (entered from its left side), each pair in one row.
 * The edges run down the bus and then across to the child.
 */
public class LeftRightPlacer implements NodePlacer {
  private boolean placeLastOnBottom = true;
  private double horizontalDistance = 20;
  private double verticalDistance = 20;

  /**
   * Creates a placer with distances 20 that puts an odd last child below the others.
   */
  public LeftRightPlacer() {
  }

  /**
   * Sets whether, for an odd number of children, the last one is put below all others, centred on
   * the bus and entered from above, instead of on the left.
   */
  public void setPlaceLastOnBottom(boolean placeLastOnBottom) {
    this.placeLastOnBottom = placeLastOnBottom;
  }

  /**
   * Sets the distance between the bus and the subtrees on either side.
   */
  public void setHorizontalDistance(double horizontalDistance) {
    this.horizontalDistance = horizontalDistance;
  }

  /**
   * Sets the distance between the root and the first row, and between the rows.
   */
  public void setVerticalDistance(double verticalDistance) {
    this.verticalDistance = verticalDistance;
  }

  /**
   * Places the children's subtrees in rows beside the bus and routes the edges.
   */
  public SubtreeShape placeSubtree(DataProvider shapes, LayoutGraph graph, Node root) {
    SubtreeShape shape = (SubtreeShape) shapes.get(root);
    SubtreeShape[] children = DefaultNodePlacer.childShapes(shapes, root);
    double[] bus = DefaultNodePlacer.busRange(graph, root);
    int n = children.length;
    // With an odd number of children and placeLastOnBottom, the last child is kept out of the
    // rows. For example, 5 children give 4 in two rows and the fifth below them.
    int inRows = placeLastOnBottom && n % 2 == 1 ? n - 1 : n;
    double y = shape.maxY + verticalDistance;
    for (int i = 0; i < inRows; i += 2) {
      double bottom = y;
      for (int k = i; k < i + 2 && k < inRows; k++) {
        SubtreeShape s = children[k];
        // Even k (first, third, ... child) goes left, with its right edge horizontalDistance left
        // of bus[0]; odd k goes right, with its left edge horizontalDistance right of bus[1]. For
        // example, bus [100, 110], distance 20 and maxX 50 give dx 30, so the right edge ends at
        // 80.
        double dx = k % 2 == 0 ? bus[0] - horizontalDistance - s.maxX : bus[1] + horizontalDistance - s.minX;
        s.move(dx, y - s.minY);
        bottom = Math.max(bottom, s.maxY);
      }
      // The next row starts verticalDistance below the lowest shape of this row, not below its
      // top.
      y = bottom + verticalDistance;
    }
    if (inRows < n) {
      SubtreeShape last = children[n - 1];
      // The root centre is put on the middle of the bus, and the top of the shape one
      // verticalDistance below the last row.
      last.move((bus[0] + bus[1]) / 2 - last.rootCenterX(), y - last.minY);
    }
    int i = 0;
    // i must match the index of the child shape, so children[i] has to belong to the i-th
    // out-edge.
    for (EdgeCursor ec = root.outEdges(); ec.ok(); ec.next(), i++) {
      Edge e = ec.edge();
      if (i < inRows) {
        DefaultNodePlacer.routeFromBus(graph, e, children[i], verticalDistance);
      } else {
        // straight down, or over to the child's port half-way above it
        EdgeLayout el = graph.getLayout(e);
        el.clearPoints();
        YPoint sp = graph.getSourcePointAbs(e);
        YPoint tp = children[i].inPort(e);
        // If source and port differ by no more than EPS in x, the edge stays a straight vertical
        // segment with no bends.
        if (Math.abs(sp.x - tp.x) > DefaultNodePlacer.EPS) {
          el.addPoint(sp.x, children[i].minY - verticalDistance / 2);
          el.addPoint(tp.x, children[i].minY - verticalDistance / 2);
        }
      }
      // This uses children[i] at its final place, so it must come after the moves and before the
      // append below.
      shape.addEdge(e, children[i].inPort(e));
    }
    // Appending goes last: after append a child shape must not be used, and inPort above still
    // reads it.
    for (i = 0; i < n; i++) {
      shape.append(children[i]);
    }
    return shape;
  }
}
