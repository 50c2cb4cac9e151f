/*
 * Renders a Graph2D through Graph2DView.paint into a BufferedImage and checks pixels, so no window
 * is needed. One test checks the white background, the node fill colour, the edge line and both
 * kinds of label. The other checks several things: a layouter moves realizers along with their
 * labels, the current view changes as views are added and removed, fitContent and coordinate
 * conversion work, and a background renderer and a drawable are painted.
 */
package y.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.ComponentLayouter;

/**
 * A Graph2D shown in a Graph2DView, painted into an image without a display.
 */
public class Graph2DViewTest {

  private static BufferedImage paint(Graph2DView view) {
    // The image takes the view's current size, so setSize must come first, since a zero width or
    // height makes the BufferedImage constructor throw.
    BufferedImage img = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    view.paint(g);
    g.dispose();
    return img;
  }

  // the number of dark pixels in the world rectangle
  private static int dark(BufferedImage img, Graph2DView view, YRectangle r) {
    int n = 0;
    // Converts the world rectangle's edges to view pixels and counts pixels whose red channel is
    // below 100; white and the yellow fill (255, 204, 0) both have red 255, so only lines and text
    // count.
    for (int x = view.toViewCoordX(r.x); x < view.toViewCoordX(r.x + r.width); x++) {
      for (int y = view.toViewCoordY(r.y); y < view.toViewCoordY(r.y + r.height); y++) {
        if (new Color(img.getRGB(x, y)).getRed() < 100) {
          n++;
        }
      }
    }
    return n;
  }

  @Test
  public void paintsNodesEdgesAndLabelsIntoAnImage() {
    Graph2D g = new Graph2D();
    Node a = g.createNode();
    g.getRealizer(a).setSize(60, 30);
    g.getRealizer(a).setLabelText("A");
    Node b = g.createNode();
    g.getRealizer(b).setLocation(200, 0);
    Edge e = g.createEdge(a, b);
    EdgeLabel label = new EdgeLabel();
    label.setText("edge");
    g.getRealizer(e).addLabel(label);

    Graph2DView view = new Graph2DView(g);
    view.setSize(300, 100);
    // Moving the view point to (-20, -20) pushes the graph right and down, so pixel (0, 0) lies
    // above and left of every node.
    view.setViewPoint2D(-20, -20);
    BufferedImage img = paint(view);
    assertEquals(Color.white.getRGB(), img.getRGB(0, 0));
    assertEquals(new Color(255, 204, 0).getRGB(), img.getRGB(view.toViewCoordX(5), view.toViewCoordY(5)));
    // The strip from x 100 to 120 near y 15 lies between a, which is 60 wide and 30 high, and b at
    // x 200, where the edge line is expected.
    assertTrue(dark(img, view, new YRectangle(100, 14, 20, 2)) > 0);
    assertTrue(dark(img, view, g.getRealizer(a).getLabel().getBox()) > 0);
    assertTrue(dark(img, view, label.getBox()) > 0);
  }

  @Test
  public void realizersAreLayoutsAndViewsFollowTheGraph() {
    Graph2D g = new Graph2D();
    Node a = g.createNode();
    Node b = g.createNode();
    g.getRealizer(b).setLabelText("B");
    // a layouter moves the realizers: the two stacked components are placed apart
    new ComponentLayouter().doLayout(g);
    assertTrue(YPoint.distance(g.getCenter(a), g.getCenter(b)) >= 30);
    // The label's centre x follows node b's centre x to within 1e-9, so the layout moved b's label
    // with it.
    assertEquals(g.getRealizer(b).getCenterX(), g.getRealizer(b).getLabel().getOrientedBox().getCenter().x, 1e-9);

    Graph2DView v1 = new Graph2DView(g);
    Graph2DView v2 = new Graph2DView(g);
    // The first view built on the graph becomes its current view, and removing v2 makes v1 current
    // again.
    assertSame(v1, g.getCurrentView());
    g.setCurrentView(v2);
    assertSame(v2, g.getCurrentView());
    g.removeView(v2);
    assertSame(v1, g.getCurrentView());

    // fitContent shows the whole graph; view and world coordinates map back and forth
    v1.setSize(200, 100);
    v1.fitContent();
    Rectangle bb = g.getBoundingBox();
    assertTrue(v1.toViewCoordX(bb.x) >= 0 && v1.toViewCoordX(bb.x + bb.width) <= 200);
    assertTrue(v1.toViewCoordY(bb.y) >= 0 && v1.toViewCoordY(bb.y + bb.height) <= 100);
    // A round trip through view and world coordinates may be off by one view pixel, which is 1 /
    // zoom in world units.
    assertEquals(bb.x, v1.toWorldCoordX(v1.toViewCoordX(bb.x)), 1 / v1.getZoom());

    // background colour and drawables
    DefaultBackgroundRenderer bg = new DefaultBackgroundRenderer(v1);
    bg.setColor(Color.green);
    v1.setBackgroundRenderer(bg);
    v1.addDrawable(new Drawable() {
      public void paint(Graphics2D gfx) {
        gfx.setColor(Color.red);
        gfx.fill(getBounds());
      }

      public Rectangle getBounds() {
        // A 1 by 1 rectangle at (-1000, -1000) becomes the upper-left pixel once the view point is
        // moved there at zoom 1.
        return new Rectangle(-1000, -1000, 1, 1);
      }
    });
    v1.setViewPoint2D(-1000, -1000);
    v1.setZoom(1);
    BufferedImage img = paint(v1);
    assertEquals(Color.red.getRGB(), img.getRGB(0, 0));
    // Pixel (5, 5) lies outside the drawable and far from every node, so it shows the green
    // background.
    assertEquals(Color.green.getRGB(), img.getRGB(5, 5));
  }
}
