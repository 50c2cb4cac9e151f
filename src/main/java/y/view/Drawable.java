package y.view;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Something a view paints on top of the graph, in world coordinates.
 */
public interface Drawable {
  /**
   * Paints this drawable.
   */
  void paint(Graphics2D gfx);

  /**
   * Returns the area it paints, in world coordinates.
   */
  Rectangle getBounds();
}
