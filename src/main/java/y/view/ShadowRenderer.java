package y.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

/**
 * Paints a soft drop shadow below and right of a box: layers of the shadow colour, each a bit
 * smaller and more opaque towards the middle.
 */
public class ShadowRenderer {
  /**
   * The default shadow colour, a translucent black.
   */
  public static final Color DEFAULT_COLOR = new Color(0, 0, 0, 64);

  private Color color = DEFAULT_COLOR;
  private double radius = 3;

  /**
   * Tells whether shadows are painted: the given default, except that none are painted when the
   * graphics asks for speed over quality.
   */
  public static boolean isShadowPaintingEnabled(NodeRealizer context, Graphics2D gfx, boolean dflt) {
    // With KEY_RENDERING unset or set to quality, dflt is returned unchanged.
    return dflt && gfx.getRenderingHint(RenderingHints.KEY_RENDERING) != RenderingHints.VALUE_RENDER_SPEED;
  }

  /**
   * Sets the shadow colour.
   */
  public void setColor(Color color) {
    this.color = color;
  }

  /**
   * Sets the corner radius of the shadow, which is also its blur width and its offset.
   */
  public void setRadius(double radius) {
    this.radius = radius;
  }

  /**
   * Paints the shadow of the box (x, y, w, h).
   */
  public void paint(Graphics2D gfx, double x, double y, double w, double h) {
    Color old = gfx.getColor();
    // One layer per unit of radius, rounded up, with at least one. Radius 3 gives 3 layers.
    int steps = Math.max(1, (int) Math.ceil(radius));
    // The alpha is split across the layers, where they stack up towards the middle. Example: alpha
    // 64 over 3 layers gives 21 each. The minimum of 1 keeps every layer visible.
    Color layer = new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.max(1, color.getAlpha() / steps));
    gfx.setColor(layer);
    double off = radius;
    for (int i = 0; i < steps; i++) {
      // The first layer is steps - 1 larger than the box, and the last one matches it. Every layer
      // is offset by the radius down and right.
      double grow = steps - 1 - i;
      gfx.fill(new RoundRectangle2D.Double(x + off - grow * 0.5, y + off - grow * 0.5, w + grow, h + grow,
          radius * 2 + grow, radius * 2 + grow));
    }
    // The caller's colour is restored.
    gfx.setColor(old);
  }
}
