package y.io;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes the graph as an image with a given javax.imageio ImageWriter, in the writer's format.
 * The image has an alpha channel only if transparency is enabled, so that writers for formats
 * without one, e.g. JPEG or BMP, work too.
 */
public class ImageIoOutputHandler extends ImageOutputHandler {
  /**
   * Kept for the handler's lifetime and reused for every file, tiles included, so it is not
   * disposed here.
   */
  private final ImageWriter writer;
  private boolean transparency;

  /**
   * Creates a handler that writes with the given writer.
   */
  public ImageIoOutputHandler(ImageWriter writer) {
    this.writer = writer;
  }

  /**
   * Sets whether the image keeps transparent pixels; off by default.
   */
  public void setTransparencyEnabled(boolean enabled) {
    transparency = enabled;
  }

  // ARGB only with transparency
  int getImageType() {
    // Formats without alpha, such as JPEG or BMP, need an RGB image, so ARGB is used only when
    // transparency is asked for.
    return transparency ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
  }

  void writeImage(BufferedImage image, File file) throws IOException {
    // an existing file is removed first, since the stream would not shorten it
    file.delete();
    ImageOutputStream out = new FileImageOutputStream(file);
    try {
      // Each call points the shared writer at the new stream before writing.
      writer.setOutput(out);
      writer.write(image);
    } finally {
      out.close();
    }
  }
}
