package y.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

/**
 * Drawing help for picking the node an edge end goes to.
 */
public class MovePortMode {
  private MovePortMode() {
  }

  /**
   * Draws a highlight frame five units around the node's box.
   */
  public static void drawNodeIndicator(Graphics2D gfx, NodeRealizer nr) {
    // Colour and stroke are restored at the end, so the caller's Graphics state is unchanged.
    Color oldColor = gfx.getColor();
    Stroke oldStroke = gfx.getStroke();
    gfx.setColor(new Color(255, 102, 0));
    gfx.setStroke(new BasicStroke(3));
    // The frame lies 5 units outside each side, hence width and height + 10. The units are those
    // of the Graphics, world units under a view's transform.
    gfx.draw(new Rectangle2D.Double(nr.getX() - 5, nr.getY() - 5, nr.getWidth() + 10, nr.getHeight() + 10));
    gfx.setColor(oldColor);
    gfx.setStroke(oldStroke);
  }
}
