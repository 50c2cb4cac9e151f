package y.layout;

import java.awt.Rectangle;

/**
 * The geometry of a graph: a layout for each node and edge and the label layouts of each.
 * Nodes and edges may be any objects.
 */
public interface GraphLayout {
  /**
   * Returns the layout of the given node.
   */
  NodeLayout getNodeLayout(Object node);

  /**
   * Returns the layout of the given edge.
   */
  EdgeLayout getEdgeLayout(Object edge);

  /**
   * Returns the label layouts of the given node.
   */
  NodeLabelLayout[] getNodeLabelLayout(Object node);

  /**
   * Returns the label layouts of the given edge.
   */
  EdgeLabelLayout[] getEdgeLabelLayout(Object edge);

  /**
   * Returns the box, in whole pixels, that covers the layout.
   */
  Rectangle getBoundingBox();
}
