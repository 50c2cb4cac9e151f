package y.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YRectangle;

/**
 * A text label of a node or an edge. Its size follows from the text and the font; its place
 * follows from its model and model parameter, relative to its owner.
 */
public abstract class YLabel {
  private static final double INSET = 2;
  /**
   * Identity transform with antialiasing and fractional metrics, so a label measures the same
   * regardless of the screen's graphics.
   */
  private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

  private String text = "";
  private Font font = new Font("Dialog", Font.PLAIN, 12);
  private Color textColor = Color.black;
  Object modelParameter;

  /**
   * Returns the text.
   */
  public String getText() {
    return text;
  }

  /**
   * Sets the text.
   */
  public void setText(String text) {
    this.text = text;
  }

  /**
   * Returns the model parameter that places the label.
   */
  public Object getModelParameter() {
    return modelParameter;
  }

  /**
   * Sets the model parameter that places the label.
   */
  public void setModelParameter(Object param) {
    modelParameter = param;
  }

  /**
   * Returns the label's (possibly rotated) box as its model places it.
   */
  public OrientedRectangle getOrientedBox() {
    return placeLabel(getSize());
  }

  /**
   * Returns the axis-parallel bounds of the label's box.
   */
  public YRectangle getBox() {
    return getOrientedBox().getBoundingBox();
  }

  // the size of the text plus a small inset on every side
  YDimension getSize() {
    Rectangle2D r = font.getStringBounds(text, FRC);
    // Example: text bounds of 40 by 15 give a size of 44 by 19.
    return new YDimension(r.getWidth() + 2 * INSET, r.getHeight() + 2 * INSET);
  }

  // the box of a label of the given size as the model places it
  abstract OrientedRectangle placeLabel(YDimension size);

  // the model, which may offer a move-label helper
  abstract Object model();

  // the model parameter that comes closest to the given box
  abstract Object createParameter(OrientedRectangle box);

  /**
   * Paints the text in the label's box, turned along with the box.
   */
  public void paint(Graphics2D gfx) {
    // Empty text only skips painting; the label still has a box.
    if (text.length() == 0) {
      return;
    }
    OrientedRectangle box = getOrientedBox();
    AffineTransform old = gfx.getTransform();
    double ux = box.getUpX();
    double uy = box.getUpY();
    // local x runs along the width, local y against the up vector; the anchor is the lower left
    gfx.transform(new AffineTransform(-uy, ux, -ux, -uy, box.getAnchorX(), box.getAnchorY()));
    gfx.setColor(textColor);
    gfx.setFont(font);
    // The baseline lies one ascent below the top inset, so the top of the text sits at the inset.
    // The top of the box is at -height in local coordinates.
    float ascent = font.getLineMetrics(text, FRC).getAscent();
    gfx.drawString(text, (float) INSET, (float) (-box.getHeight() + INSET + ascent));
    // The caller's transform is restored; its colour and font stay changed.
    gfx.setTransform(old);
  }
}
