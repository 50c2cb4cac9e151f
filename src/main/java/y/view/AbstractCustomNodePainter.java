package y.view;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;

/**
 * A base for node painters. It takes colours and stroke from the realizer, shows selected
 * nodes with a darker fill, and leaves the shape to {@link #paintNode}.
 */
public abstract class AbstractCustomNodePainter implements GenericNodeRealizer.Painter {

  /**
   * Paints the node of the given realizer; sloppy asks for a quick, simplified drawing.
   */
  protected abstract void paintNode(NodeRealizer context, Graphics2D gfx, boolean sloppy);

  /**
   * Paints the node in detail.
   */
  public void paint(NodeRealizer context, Graphics2D gfx) {
    paintNode(context, gfx, false);
  }

  /**
   * Paints the node quickly.
   */
  public void paintSloppy(NodeRealizer context, Graphics2D gfx) {
    paintNode(context, gfx, true);
  }

  /**
   * Sets the fill of the graphics: a gradient from the first to the second fill colour when
   * both exist and gradients are used, else the first fill colour.
   * @return false if the node has no fill
   */
  protected boolean initializeFill(NodeRealizer context, Graphics2D gfx) {
    // A transparent node gets no fill whatever its colours.
    if (context.isTransparent()) {
      return false;
    }
    // Selection changes the colours that follow, not whether a fill exists.
    boolean selected = isHighlighted(context, gfx);
    Color c1 = getFillColor(context, selected);
    if (c1 == null) {
      return false;
    }
    Color c2 = getFillColor2(context, selected);
    if (c2 != null && useGradient(gfx)) {
      // The gradient runs diagonally, from the top left corner in c1 to the bottom right corner in
      // c2.
      gfx.setPaint(new GradientPaint((float) context.getX(), (float) context.getY(), c1,
          (float) (context.getX() + context.getWidth()), (float) (context.getY() + context.getHeight()), c2));
    } else {
      // setColor also replaces any gradient paint left from earlier painting.
      gfx.setColor(c1);
    }
    return true;
  }

  /**
   * Sets colour and stroke of the graphics for the border.
   * @return false if the node has no border
   */
  protected boolean initializeLine(NodeRealizer context, Graphics2D gfx) {
    boolean selected = isHighlighted(context, gfx);
    Color c = getLineColor(context, selected);
    Stroke s = getLineStroke(context, selected);
    // If either part is missing, the graphics is left untouched and no border should be drawn.
    if (c == null || s == null) {
      return false;
    }
    gfx.setColor(c);
    gfx.setStroke(s);
    return true;
  }

  /**
   * Returns the fill colour of the realizer, darker when selected.
   */
  protected Color getFillColor(NodeRealizer context, boolean selected) {
    Color c = context.getFillColor();
    // A null colour stays null, so initializeFill still reports no fill.
    return selected && c != null ? c.darker() : c;
  }

  /**
   * Returns the second fill colour of the realizer, darker when selected.
   */
  protected Color getFillColor2(NodeRealizer context, boolean selected) {
    Color c = context.getFillColor2();
    return selected && c != null ? c.darker() : c;
  }

  /**
   * Returns the border colour of the realizer.
   */
  protected Color getLineColor(NodeRealizer context, boolean selected) {
    // The selection flag is ignored here; overriding methods may use it.
    return context.getLineColor();
  }

  /**
   * Returns the border stroke of the realizer.
   */
  protected Stroke getLineStroke(NodeRealizer context, boolean selected) {
    return context.getLineType();
  }

  /**
   * Tells whether the node is shown highlighted, that is, whether it is selected.
   */
  protected boolean isHighlighted(NodeRealizer context, Graphics2D gfx) {
    // The graphics is unused here; overriding methods may consult it.
    return context.isSelected();
  }

  /**
   * Tells whether gradients are painted: not when the graphics asks for speed over quality.
   */
  protected boolean useGradient(Graphics2D gfx) {
    // No hint at all counts as quality, so gradients are painted. The identity compare works
    // because hint values are shared constants.
    return gfx.getRenderingHint(RenderingHints.KEY_RENDERING) != RenderingHints.VALUE_RENDER_SPEED;
  }
}
