package y.io;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the graph as a GIF image. Transparent pixels of the painted image stay transparent;
 * the colours are reduced to the format's palette of 256.
 */
public class GIFIOHandler extends ImageOutputHandler {
  /**
   * Creates a GIF handler.
   */
  public GIFIOHandler() {
  }

  void writeImage(BufferedImage image, File file) throws IOException {
    // The image arrives as ARGB, the base class's default type, so transparent pixels reach the
    // writer.
    ImageIO.write(image, "gif", file);
  }
}
