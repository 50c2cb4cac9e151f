package y.view.tabular;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import y.view.Drawable;

/**
 * The drawables that the table editors show as feedback while they work.
 */
public class TableEditorDrawables {
  /**
   * Holder of nested classes only; it is not meant to be instantiated.
   */
  private TableEditorDrawables() {
  }

  /**
   * A place in a view that shows an exchangeable drawable, or nothing.
   */
  public static class DrawableSlot implements Drawable {
    private Drawable drawable;

    /**
     * Creates an empty slot.
     */
    public DrawableSlot() {
    }

    /**
     * Returns the drawable shown, or null.
     */
    public Drawable getDrawable() {
      return drawable;
    }

    /**
     * Sets the drawable to show; null shows nothing.
     */
    public void setDrawable(Drawable drawable) {
      this.drawable = drawable;
    }

    /**
     * Paints the drawable, if any.
     */
    public void paint(Graphics2D gfx) {
      if (drawable != null) {
        drawable.paint(gfx);
      }
    }

    /**
     * Returns the drawable's bounds, or an empty rectangle.
     */
    public Rectangle getBounds() {
      // Returns an empty rectangle instead of null, so callers can use the bounds without a null
      // check.
      return drawable != null ? drawable.getBounds() : new Rectangle();
    }
  }

  /**
   * Marks where a moved row or column would land: a translucent frame with its header (the
   * left inset of a row, the top inset of a column) tinted darker.
   */
  public static class MoveFeedbackDrawable implements Drawable {
    private final Rectangle2D.Double frame = new Rectangle2D.Double();
    private boolean rowFeedback;
    private double inset;

    /**
     * Creates a feedback with an empty frame.
     */
    public MoveFeedbackDrawable() {
    }

    /**
     * Sets whether a row (true) or a column (false) is moved.
     */
    public void setRowFeedback(boolean rowFeedback) {
      this.rowFeedback = rowFeedback;
    }

    /**
     * Sets the size of the header: its width for a row, its height for a column.
     */
    public void setInset(double inset) {
      this.inset = inset;
    }

    /**
     * Sets the frame in world coordinates.
     */
    public void setFrame(double x, double y, double w, double h) {
      frame.setFrame(x, y, w, h);
    }

    /**
     * Paints the frame and its header.
     */
    public void paint(Graphics2D gfx) {
      // Works on a copy of the graphics so the colour and stroke changes never reach the caller's
      // graphics; the copy is disposed at the end.
      Graphics2D g = (Graphics2D) gfx.create();
      g.setColor(new Color(128, 128, 128, 64));
      g.fill(frame);
      g.setColor(new Color(64, 64, 64, 96));
      if (rowFeedback) {
        // The header is clamped to the frame, so a large inset never paints outside it.
        g.fill(new Rectangle2D.Double(frame.x, frame.y, Math.min(inset, frame.width), frame.height));
      } else {
        g.fill(new Rectangle2D.Double(frame.x, frame.y, frame.width, Math.min(inset, frame.height)));
      }
      g.setColor(Color.darkGray);
      g.setStroke(new BasicStroke(2));
      g.draw(frame);
      g.dispose();
    }

    /**
     * Returns the frame's bounds, widened by the outline.
     */
    public Rectangle getBounds() {
      Rectangle r = frame.getBounds();
      // The 2-unit stroke is centred on the frame's edge and reaches beyond it. Growing by 2 keeps
      // the painted outline inside the reported bounds.
      r.grow(2, 2);
      return r;
    }
  }
}
