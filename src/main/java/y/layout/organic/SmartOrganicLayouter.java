package y.layout.organic;

import java.awt.geom.Rectangle2D;

import y.base.Node;
import y.base.NodeList;
import y.layout.LayoutGraph;
import y.layout.grouping.GroupBoundsCalculator;

/**
 * Holder of the group bounds helper that {@link OrganicLayouter} uses when it ignores groups.
 */
public class SmartOrganicLayouter {
  /**
   * A group bounds calculator that delegates to another one for groups with children and keeps
   * the current bounds of a group without children.
   */
  public static class GroupBoundsCalculatorWrapper implements GroupBoundsCalculator {
    private GroupBoundsCalculator calculator;

    /**
     * Wraps the given calculator.
     */
    public GroupBoundsCalculatorWrapper(GroupBoundsCalculator calculator) {
      // The wrapped calculator is asked only about groups with children.
      this.calculator = calculator;
    }

    /**
     * Returns the wrapped calculator's bounds, or the group's current bounds if it has no
     * children.
     */
    public Rectangle2D calculateBounds(LayoutGraph graph, Node groupNode, NodeList children) {
      // children must not be null. An empty group keeps its current box instead of the wrapped
      // calculator's result.
      if (children.isEmpty()) {
        return new Rectangle2D.Double(graph.getX(groupNode), graph.getY(groupNode),
            graph.getWidth(groupNode), graph.getHeight(groupNode));
      }
      return calculator.calculateBounds(graph, groupNode, children);
    }
  }
}
