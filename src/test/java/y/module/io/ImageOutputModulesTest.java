package y.module.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import y.base.Node;
import y.option.OptionHandler;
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
    Graph2D g = new Graph2D();
    Node a = g.createNode();
    Node b = g.createNode();
    g.getRealizer(b).setLocation(150, 50);
    g.createEdge(a, b);
    Graph2DView view = new Graph2DView(g);

    File f = new File(tmp.getRoot(), name);
    module.setURL(f.toURI().toURL());
    OptionHandler oh = module.getOptionHandler();
    oh.set(IOHandlerModule.OPTION_SIZE_TYPE, IOHandlerModule.OPTION_SIZE_USE_CUSTOM_WIDTH);
    oh.set(IOHandlerModule.OPTION_CUSTOM_WIDTH, new Integer(200));
    oh.set(IOHandlerModule.OPTION_MARGIN, new Integer(10));
    module.start(view);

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
    assertEquals(0xffffffff, image.getRGB(1, 1));
    // the edge from (15, 15) to (165, 65) crosses the image's middle column (world x 90) at y 50
    int dark = 0;
    for (int y = 0; y < 100; y++) {
      dark += (image.getRGB(100, y) & 0xff) < 128 ? 1 : 0;
    }
    assertTrue(dark > 0);

    module.getOptionHandler().set("TRANSPARENT_BACKGROUND", Boolean.TRUE);
    image = run(module, "t.gif");
    assertEquals(0, image.getRGB(1, 1) >>> 24);
  }

  @Test
  public void jpgOutput() throws Exception {
    JPGOutput module = new JPGOutput();
    module.getOptionHandler().set("QUALITY", new Integer(90));
    BufferedImage image = run(module, "g.jpg");
    assertTrue((image.getRGB(1, 1) & 0xff) > 240);
  }

  @Test
  public void imageIoOutputWithPngWriter() throws Exception {
    run(new ImageIoOutput((javax.imageio.ImageWriter) ImageIO.getImageWritersByFormatName("png").next()), "g.png");
  }
}
