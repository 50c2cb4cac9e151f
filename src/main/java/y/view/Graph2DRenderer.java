package y.view;

import java.awt.Graphics2D;

/**
 * Paints a graph in world coordinates.
 */
public interface Graph2DRenderer {
  /**
   * Paints the nodes and edges of the graph.
   */
  void paint(Graphics2D gfx, Graph2D graph);
}
