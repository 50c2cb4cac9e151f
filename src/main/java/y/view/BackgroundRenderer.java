package y.view;

import java.awt.Graphics2D;

/**
 * Paints the background of a view before the graph.
 */
public interface BackgroundRenderer {
  /**
   * Paints the background of the area (x, y, w, h) in view coordinates.
   */
  void paint(Graphics2D gfx, int x, int y, int w, int h);
}
