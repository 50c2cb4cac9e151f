package y.view;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Fills the background with one colour; without a colour of its own it takes the view's
 * background colour.
 */
public class DefaultBackgroundRenderer implements BackgroundRenderer {
  /**
   * A view is needed unless a colour is set, since paint reads its background then.
   */
  private Graph2DView view;
  private Color color;

  /**
   * Creates a renderer for the given view.
   */
  public DefaultBackgroundRenderer(Graph2DView view) {
    this.view = view;
  }

  /**
   * Sets the view whose background colour is used when no colour is set.
   */
  public void setGraph2DView(Graph2DView view) {
    this.view = view;
  }

  /**
   * Sets the colour; null means the view's background colour.
   */
  public void setColor(Color color) {
    this.color = color;
  }

  /**
   * Fills the area with the colour.
   */
  public void paint(Graphics2D gfx, int x, int y, int w, int h) {
    // The view colour is read on every paint, so changes to it show without resetting this
    // renderer.
    Color c = color != null ? color : view.getBackground();
    Color old = gfx.getColor();
    gfx.setColor(c);
    gfx.fillRect(x, y, w, h);
    // The old colour is restored so later painting on the same graphics is unaffected.
    gfx.setColor(old);
  }
}
