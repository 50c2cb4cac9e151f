package y.layout.grouping;

import java.awt.geom.Rectangle2D;

import y.base.DataProvider;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.geom.YDimension;
import y.geom.YInsets;
import y.layout.LayoutGraph;

/**
 * Group bounds: the box around the children, enlarged by the group's insets
 * ({@link GroupingKeys#GROUP_NODE_INSETS_DPKEY}, 15 on each side if none are given), and then
 * widened to the group's minimum size ({@link GroupingKeys#MINIMUM_NODE_SIZE_DPKEY}) around its
 * center. Without children, the group's current box is the starting point.
 */
public class MinimumSizeGroupBoundsCalculator implements GroupBoundsCalculator {
  /**
   * Used when no insets provider is registered or it yields null for the group; applies only to
   * groups with children.
   */
  private static final YInsets DEFAULT_INSETS = new YInsets(15, 15, 15, 15);

  /**
   * Creates the calculator.
   */
  public MinimumSizeGroupBoundsCalculator() {
  }

  /**
   * Returns the bounds of the group for the given children.
   */
  public Rectangle2D calculateBounds(LayoutGraph graph, Node groupNode, NodeList children) {
    Rectangle2D box;
    // An empty group starts from its current box and gets no insets, so repeated runs leave it
    // unchanged unless the minimum size enlarges it.
    if (children.isEmpty()) {
      box = new Rectangle2D.Double(graph.getX(groupNode), graph.getY(groupNode),
          graph.getWidth(groupNode), graph.getHeight(groupNode));
    } else {
      box = null;
      for (NodeCursor nc = children.nodes(); nc.ok(); nc.next()) {
        Node n = nc.node();
        Rectangle2D r = new Rectangle2D.Double(graph.getX(n), graph.getY(n), graph.getWidth(n), graph.getHeight(n));
        // The first child's box starts the union; Rectangle2D.add then grows it to cover each
        // further child.
        if (box == null) {
          box = r;
        } else {
          box.add(r);
        }
      }
      YInsets insets = null;
      DataProvider insetsDp = graph.getDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
      if (insetsDp != null) {
        insets = YInsets.asYInsets(insetsDp.get(groupNode));
      }
      // A null result, whether from no provider or from the conversion, falls back to 15 on every
      // side.
      if (insets == null) {
        insets = DEFAULT_INSETS;
      }
      // The insets move the top left corner outward and add to the size on both sides. Example:
      // insets 15 turn a 100x50 box into 130x80.
      box.setFrame(box.getX() - insets.left, box.getY() - insets.top,
          box.getWidth() + insets.left + insets.right, box.getHeight() + insets.top + insets.bottom);
    }
    DataProvider minSizeDp = graph.getDataProvider(GroupingKeys.MINIMUM_NODE_SIZE_DPKEY);
    if (minSizeDp != null && minSizeDp.get(groupNode) != null) {
      YDimension min = (YDimension) minSizeDp.get(groupNode);
      double w = Math.max(box.getWidth(), min.width);
      double h = Math.max(box.getHeight(), min.height);
      // Growing around the center keeps the group centred on its content. Example: a 40x30 box
      // centred at (50,50) with minimum 100x20 becomes 100x30, spanning x 0 to 100 and y 35 to 65.
      box.setFrame(box.getCenterX() - w / 2, box.getCenterY() - h / 2, w, h);
    }
    return box;
  }
}
