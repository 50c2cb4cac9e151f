package y.module.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import y.base.Node;
import y.geom.YRectangle;
import y.option.OptionHandler;
import y.view.BackgroundRenderer;
import y.view.Graph2D;
import y.view.Graph2DView;

/**
 * GIFOutput, JPGOutput and ImageIoOutput write image files of a graph whose bounding box is
 * 180 by 80; with a custom width of 200 and a margin of 10 the zoom is 1, so the image is 200
 * by 100.
 */
public class ImageOutputModulesTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  // runs the module with a custom width of 200 and a margin of 10, returns the image read back
  private BufferedImage run(ImageOutputModule module, String name) throws Exception {
    // Uses the fixed two-node graph, whose bounding box is 180 by 80.
    return run(module, name, new Graph2DView(graph()));
  }

  // two nodes at (0,0) and (150,50), 30 by 30, and an edge
  private static Graph2D graph() {
    Graph2D g = new Graph2D();
    Node a = g.createNode();
    Node b = g.createNode();
    // The bounding box runs from (0, 0) to (180, 80). Adding the 10 margin on each side gives 200
    // by 100.
    g.getRealizer(b).setLocation(150, 50);
    g.createEdge(a, b);
    return g;
  }

  private BufferedImage run(ImageOutputModule module, String name, Graph2DView view) throws Exception {
    Graph2D g = view.getGraph2D();
    File f = new File(tmp.getRoot(), name);
    module.setURL(f.toURI().toURL());
    OptionHandler oh = module.getOptionHandler();
    oh.set(IOHandlerModule.OPTION_SIZE_TYPE, IOHandlerModule.OPTION_SIZE_USE_CUSTOM_WIDTH);
    oh.set(IOHandlerModule.OPTION_CUSTOM_WIDTH, new Integer(200));
    oh.set(IOHandlerModule.OPTION_MARGIN, new Integer(10));
    module.start(view);

    // The module must leave the given view as the graph's current view.
    assertSame(view, g.getCurrentView());
    BufferedImage image = ImageIO.read(f);
    assertEquals(200, image.getWidth());
    assertEquals(100, image.getHeight());
    return image;
  }

  @Test
  public void gifOutputWithAndWithoutTransparentBackground() throws Exception {
    GIFOutput module = new GIFOutput();
    BufferedImage image = run(module, "g.gif");
    // Opaque white inside the margin.
    assertEquals(0xffffffff, image.getRGB(1, 1));
    // the edge from (15, 15) to (165, 65) crosses the image's middle column (world x 90) at y 50
    int dark = 0;
    for (int y = 0; y < 100; y++) {
      // A blue channel below 128 counts as dark.
      dark += (image.getRGB(100, y) & 0xff) < 128 ? 1 : 0;
    }
    assertTrue(dark > 0);

    module.getOptionHandler().set("TRANSPARENT_BACKGROUND", Boolean.TRUE);
    image = run(module, "t.gif");
    // Alpha 0 in the corner.
    assertEquals(0, image.getRGB(1, 1) >>> 24);
  }

  @Test
  public void jpgOutput() throws Exception {
    JPGOutput module = new JPGOutput();
    module.getOptionHandler().set("QUALITY", new Integer(90));
    BufferedImage image = run(module, "g.jpg");
    // JPEG is lossy, so only near-white is checked.
    assertTrue((image.getRGB(1, 1) & 0xff) > 240);
  }

  @Test
  public void imageIoOutputWithPngWriter() throws Exception {
    run(png(), "g.png");
  }

  private static ImageIoOutput png() {
    // Takes the first PNG writer ImageIO finds.
    return new ImageIoOutput(ImageIO.getImageWritersByFormatName("png").next());
  }

  @Test
  public void imageCoversLabelsReachingPastTheNodes() throws Exception {
    Graph2D g = new Graph2D();
    Node v = g.createNode();
    g.getRealizer(v).setLabelText("a label much wider than its node");
    YRectangle box = g.getLabelLayout(v)[0].getBox();
    File f = new File(tmp.getRoot(), "l.png");
    ImageIoOutput module = png();
    module.setURL(f.toURI().toURL());
    module.getOptionHandler().set(IOHandlerModule.OPTION_MARGIN, new Integer(0));
    module.start(new Graph2DView(g));
    // With no margin the image width matches the label box, allowing 1.5 for rounding.
    assertEquals(box.width, ImageIO.read(f).getWidth(), 1.5);
  }

  @Test
  public void imagesKeepTheEditorsBackgroundAndAreOpaqueWithOtherRenderers() throws Exception {
    ImageOutputModule[] modules = {new GIFOutput(), new JPGOutput(), png()};
    String[] names = {"b.gif", "b.jpg", "b.png"};
    for (int i = 0; i < modules.length; i++) {
      Graph2DView view = new Graph2DView(graph());
      view.setBackground(Color.yellow);
      assertColor(Color.yellow, run(modules[i], names[i], view).getRGB(1, 1));
      // a renderer that paints nothing leaves the export view's own opaque white
      view.setBackgroundRenderer(new BackgroundRenderer() {
        public void paint(Graphics2D gfx, int x, int y, int w, int h) {
        }
      });
      assertColor(Color.white, run(modules[i], names[i], view).getRGB(1, 1));
    }
  }

  // the pixel is opaque and each channel within 8 of the colour's
  private static void assertColor(Color expected, int argb) {
    // The true flag keeps the alpha byte, so a transparent pixel fails the opacity check.
    Color c = new Color(argb, true);
    assertEquals(255, c.getAlpha());
    assertEquals(expected.getRed(), c.getRed(), 8);
    assertEquals(expected.getGreen(), c.getGreen(), 8);
    assertEquals(expected.getBlue(), c.getBlue(), 8);
  }
}
