/*
 * Checks that a generic node realizer, using the shiny plate painter both to paint and to
 * hit-test, draws a fill, a black border, a lighter highlight and a shadow, and treats the rounded
 * corners as outside the node. Each test builds the node with node() and renders it with paint()
 * on a white 130x60 image under a chosen rendering hint. It then checks single pixels, mostly
 * through red(). Sloppy painting, the speed hint, selection, the shadow switch, a second fill
 * colour and transparency each change which of these parts appear.
 */
package y.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * The shiny plate painter as painter and contains test of a generic node realizer.
 */
public class ShinyPlateNodePainterTest {
  /**
   * FILL has a red value of 100, so a red above 150 marks the lighter highlight and a red of 255
   * marks untouched white background.
   */
  private static final Color FILL = new Color(100, 150, 255);
  private static final int WHITE = 0xffffffff;

  // a 100x30 node at (10,10) painted with a shiny plate
  private static GenericNodeRealizer node(ShinyPlateNodePainter painter) {
    GenericNodeRealizer r = new GenericNodeRealizer();
    r.setPainter(painter);
    r.setContainsTest(painter);
    r.setLocation(10, 10);
    r.setSize(100, 30);
    r.setFillColor(FILL);
    return r;
  }

  /**
   * The white fill makes any pixel the painter leaves alone read as WHITE, and the hint is set
   * before painting because it decides which effects are drawn.
   */
  private static BufferedImage paint(NodeRealizer r, boolean sloppy, Object renderingHint) {
    BufferedImage img = new BufferedImage(130, 60, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, 130, 60);
    g.setRenderingHint(RenderingHints.KEY_RENDERING, renderingHint);
    if (sloppy) {
      r.paintSloppy(g);
    } else {
      r.paint(g);
    }
    g.dispose();
    return img;
  }

  private static int red(BufferedImage img, int x, int y) {
    return new Color(img.getRGB(x, y)).getRed();
  }

  @Test
  public void paintsPlateBorderShadowAndHighlightAndHitsThePlate() {
    GenericNodeRealizer r = node(new ShinyPlateNodePainter());
    BufferedImage img = paint(r, false, RenderingHints.VALUE_RENDER_QUALITY);
    assertEquals(FILL.getRGB(), img.getRGB(100, 36));
    assertEquals(Color.black.getRGB(), img.getRGB(60, 10));
    assertTrue(red(img, 20, 15) > FILL.getRed() + 50);
    // The node ends at (110,40), so (112,42) lies just outside its lower-right corner and only the
    // shadow can colour it.
    int shadow = img.getRGB(112, 42);
    assertTrue(shadow != WHITE && red(img, 112, 42) < 255);

    assertTrue(r.contains(60, 25));
    assertFalse(r.contains(5, 5));
    // the rounded corner is not part of the plate
    assertFalse(r.contains(10.2, 10.2));
  }

  @Test
  public void sloppySpeedSelectionAndShadowSwitch() {
    ShinyPlateNodePainter painter = new ShinyPlateNodePainter();
    GenericNodeRealizer r = node(painter);
    // sloppy: just the box, no shadow and no highlight
    BufferedImage img = paint(r, true, RenderingHints.VALUE_RENDER_QUALITY);
    assertEquals(WHITE, img.getRGB(112, 42));
    assertEquals(FILL.getRGB(), img.getRGB(20, 15));
    // speed over quality: no shadow, the highlight is a flat faint white
    img = paint(r, false, RenderingHints.VALUE_RENDER_SPEED);
    assertEquals(WHITE, img.getRGB(112, 42));
    // The same red at two different points shows that the highlight under the speed hint is flat
    // rather than graded.
    assertEquals(red(img, 20, 15), red(img, 40, 20));
    assertTrue(red(img, 20, 15) > FILL.getRed());
    // a selected node is filled darker
    r.setSelected(true);
    assertEquals(FILL.darker().getRGB(), paint(r, false, RenderingHints.VALUE_RENDER_QUALITY).getRGB(100, 36));
    r.setSelected(false);
    painter.setDrawShadow(false);
    assertEquals(WHITE, paint(r, false, RenderingHints.VALUE_RENDER_QUALITY).getRGB(112, 42));
  }

  @Test
  public void secondFillColourTintsTheShineAndTransparencyLeavesItOut() {
    GenericNodeRealizer r = node(new ShinyPlateNodePainter());
    r.setFillColor2(Color.red);
    BufferedImage img = paint(r, false, RenderingHints.VALUE_RENDER_QUALITY);
    // The red tint pushes red up and blue below FILL's 255 in the highlight area.
    assertTrue(red(img, 20, 15) > FILL.getRed() + 50 && new Color(img.getRGB(20, 15)).getBlue() < FILL.getBlue());
    r.setTransparent(true);
    assertEquals(FILL.getRGB(), paint(r, false, RenderingHints.VALUE_RENDER_QUALITY).getRGB(20, 15));
  }
}
