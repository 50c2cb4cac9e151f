/*
 * Paints a node as a rounded plate in layers: an optional drop shadow, a solid fill, a border and
 * a translucent glossy highlight. Sloppy rendering draws only the plain bounding rectangle
 * instead. The radius field is shared by the shadow, the plate corners and the highlight geometry
 * that computePlateSizes derives. Hit tests in contains use the same rounded rectangle as the fill
 * and border, so the clickable area matches the painted plate.
 */
package y.view;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

public class ShinyPlateNodePainter extends AbstractCustomNodePainter implements GenericNodeRealizer.ContainsTest {

  public static final String SHADOW_PAINTING_STYLE_ID = "y.view.ShadowNodePainter.SHADOW_PAINTING";

  /**
   * Used as the arc width and height of the plate corners, as the shadow radius, and as the upper
   * bound for the highlight's corner size.
   */
  private double radius = 3.0d;
  private boolean drawShadow = true;
  private Color shadowColor = ShadowRenderer.DEFAULT_COLOR;

  protected void paintNode(final NodeRealizer nr, final Graphics2D gfx, final boolean sloppy) {
    if (sloppy) {
      paintBoundingBox(nr, gfx);
    } else {
      paintLayers(nr, gfx);
    }
  }

  /**
   * Coordinates are truncated to int, so a box at x 10.7 is drawn from x 10. The fill and the
   * outline are each skipped when the inherited initializer reports nothing to paint.
   */
  private void paintBoundingBox(final NodeRealizer nr, final Graphics2D gfx) {
    final Rectangle2D.Double box = nr.getBoundingBox();

    if (initializeFill(nr, gfx)) {
      gfx.fillRect((int) box.getX(),
                   (int) box.getY(),
                   (int) box.getWidth(),
                   (int) box.getHeight());
    }
    if (initializeLine(nr, gfx)) {
      gfx.drawRect((int) box.getX(),
                   (int) box.getY(),
                   (int) box.getWidth(),
                   (int) box.getHeight());
    }
  }

  /**
   * Each layer paints over the previous one, so the shadow stays beneath the plate and the
   * highlight ends up on top of the border.
   */
  private void paintLayers(final NodeRealizer nr, final Graphics2D gfx) {
    paintShadow(nr, gfx);
    paintBackground(nr, gfx);
    paintBorder(nr, gfx);
    paintEffect(nr, gfx);
  }

  protected void paintShadow(final NodeRealizer nr, final Graphics2D gfx) {
    if (!ShadowRenderer.isShadowPaintingEnabled(nr, gfx, isDrawShadow())) {
      return;
    }
    ShadowRenderer s = PaintResources.getInstance().shadowRenderer;
    // Color and radius are set right before every paint, so the renderer always uses this
    // painter's current values.
    s.setColor(shadowColor);
    s.setRadius(radius);
    s.paint(gfx, nr.getX(), nr.getY(), nr.getWidth(), nr.getHeight());
  }

  protected void paintBackground(final NodeRealizer nr, final Graphics2D gfx) {
    // The previous color is restored afterwards, so later layers see the graphics state unchanged.
    // A null fill color skips the fill.
    final Color save = gfx.getColor();
    final Color nodeColor = getFillColor(nr, isHighlighted(nr, gfx));
    if (null != nodeColor) {
      gfx.setColor(nodeColor);
      gfx.fill(createPlateShape(nr));
    }
    gfx.setColor(save);
  }

  protected void paintBorder(final NodeRealizer nr, final Graphics2D gfx) {
    final Stroke oldStroke = gfx.getStroke();
    final Color oldColor = gfx.getColor();
    boolean isSelected = isHighlighted(nr, gfx);
    final Color nodeBorder = getLineColor(nr, isSelected);
    // The border is drawn only if both a line color and a stroke are available. Stroke and color
    // are restored in every case.
    if (null != nodeBorder) {
      final Stroke nodeStroke = getLineStroke(nr, isSelected);
      if (null != nodeStroke) {
        gfx.setColor(nodeBorder);
        gfx.setStroke(nodeStroke);
        gfx.draw(createPlateShape(nr));
      }
    }
    gfx.setStroke(oldStroke);
    gfx.setColor(oldColor);
  }

  protected void paintEffect(final NodeRealizer nr, final Graphics2D gfx) {
    final Paint save = gfx.getPaint();
    if (initializeEffectFillPaint(nr, gfx)) {
      // For a 100 x 40 node with radius 3 this gives w = 65, h = 32, corner radius 3 and inset
      // 2.25, so the highlight covers the upper left part of the node.
      final float[] sizes = computePlateSizes(nr);

      final float x = (float) nr.getX();
      final float y = (float) nr.getY();
      final float w = sizes[0];
      final float h = sizes[1];
      final float radius = sizes[2];
      final float inset = sizes[3];

      GeneralPath p = new GeneralPath();
      // top curved part of the shiny pill
      p.moveTo(x+radius-inset, y+radius);
      p.quadTo(x+radius-inset, y+radius-inset, x+radius, y+radius-inset); // NW
      p.lineTo(x+w-radius, y+radius-inset); // N
      p.quadTo(x+w-radius+inset, y+radius-inset, x+w-radius+inset, y+radius); // NE
      // From the right end of the top edge, the path curves down to a point just past the plate's
      // centre at (x+w/2+inset, y+h/2+inset). It then sweeps back to the lower left corner before
      // closing.
      p.quadTo(x+w-radius+inset, y+radius+inset, x+w*0.5f+inset, y+h*0.5f+inset);

      // bottom curved part of the shiny pill
      p.quadTo(x+radius+inset, y+h-radius+inset, x+radius, y+h-radius+inset);
      p.quadTo(x+radius-inset, y+h-radius+inset, x+radius-inset, y+h-radius); //SW
      p.closePath();
      gfx.fill(p);
    }
    gfx.setPaint(save);
  }

  /**
   * Sets the effect fill style as the current fill style. 
   * @return <code>true</code> if a non-<code>null</code>-paint can be used for the fill,
   * <code>false</code> otherwise
   */
  protected boolean initializeEffectFillPaint(final NodeRealizer nr, final Graphics2D gfx) {
    if (!nr.isTransparent()) {
      final Paint fillPaint = getEffectFillPaint(nr, gfx);
      if (fillPaint != null) {
        gfx.setPaint(fillPaint);
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the paint that should currently be used to fill this effect node.
   * @return the effect fill color; might be <code>null</code> indicating that this node
   * effect is not to be painted at this time
   */
  protected Paint getEffectFillPaint(final NodeRealizer nr, final Graphics2D gfx) {
    final float[] sizes = computePlateSizes(nr);
    final float radius = sizes[3];
    // This is the inner extent, with twice sizes[3] removed from each side; the 65 x 32 plate
    // above gives 60.5 x 27.5.
    final float width  = sizes[0]-radius-radius;
    final float height  = sizes[1]-radius-radius;
    final float c = width*width+height*height;

    Color c1, c2;
    final Color fillColor2 = getFillColor2(nr, isHighlighted(nr, gfx));
    if (fillColor2 != null) {
      // Alpha 220 at the gradient start fades to 32 at the end. Without a second fill color, white
      // is used.
      c1 = new Color(fillColor2.getRed(), fillColor2.getGreen(), fillColor2.getBlue(), 220);
      c2 = new Color(fillColor2.getRed(), fillColor2.getGreen(), fillColor2.getBlue(), 32);
    } else {
      c1 = new Color(255, 255, 255, 220);
      c2 = new Color(255, 255, 255, 32);
    }
    if (useGradient(gfx)) {
      final float x = (float) nr.getX();
      final float y = (float) nr.getY();
      // The end point is weighted by the squared inner sizes, so the gradient runs roughly across
      // the longer axis: for 60.5 x 27.5 it goes from (x, y) to about (x+11.1, y+26.5). Without
      // gradients the faint end color fills the shape.
      return new GradientPaint(x, y, c1, x+height*height/c*sizes[0], y+width*width/c*sizes[1], c2);
    } else {
      return c2;
    }
  }

  private float[] computePlateSizes(NodeRealizer nr) {
    final double radius = this.radius;
    final double nodeWidth  = nr.getWidth();
    final double nodeHeight = nr.getHeight();

    // make plate take at least 65 percent of the node width and 80 percent
    // of the node height, more if the radius requires it
    final float w = (float) Math.min(nodeWidth, Math.max(0.65 * nodeWidth, radius * 2.0));
    final float h = (float) Math.min(nodeHeight, Math.max(0.80 * nodeHeight, radius * 2.0));
    final float r = (float) Math.min(radius, Math.min(w * 0.5, h * 0.5));
    final float inset = (float) Math.min(r * 0.75, Math.min(w * 0.4, h * 0.4));
    return new float[] { w, h, r, inset };
  }

  public boolean isDrawShadow() {
    return drawShadow;
  }

  public void setDrawShadow(boolean drawShadow) {
    this.drawShadow = drawShadow;
  }

  public double getRadius() {
    return radius;
  }

  public void setRadius(double radius) {
    this.radius = radius;
  }

  public Color getShadowColor() {
    return shadowColor;
  }

  public void setShadowColor(Color shadowColor) {
    this.shadowColor = shadowColor;
  }

  public boolean contains(NodeRealizer nr, double xPos, double yPos) {
    // Tests against the full node rectangle with rounded corners rather than the smaller plate
    // sizes.
    return createPlateShape(nr).contains(xPos, yPos);
  }

  private RoundRectangle2D.Double createPlateShape(final NodeRealizer nr) {
    final double radius = this.radius;
    return new RoundRectangle2D.Double(nr.getX(), nr.getY(), nr.getWidth(), nr.getHeight(), radius, radius);
  }
}
