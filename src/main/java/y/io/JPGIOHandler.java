package y.io;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes the graph as a JPEG image, without transparency, at a given compression quality.
 */
public class JPGIOHandler extends ImageOutputHandler {
  private float quality = 0.75f;

  /**
   * Creates a JPEG handler with quality 0.75.
   */
  public JPGIOHandler() {
  }

  /**
   * Sets the compression quality, from 0 (smallest file) to 1 (best image).
   */
  public void setQuality(float quality) {
    this.quality = quality;
  }

  // JPEG has no alpha channel
  int getImageType() {
    // Overrides the ARGB default, since the JPEG writer gets an image without alpha.
    return BufferedImage.TYPE_INT_RGB;
  }

  void writeImage(BufferedImage image, File file) throws IOException {
    // A fresh writer is taken for each file, tile included, and disposed in the finally block.
    // With no JPEG writer, next() throws.
    ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
    ImageWriteParam param = writer.getDefaultWriteParam();
    // The compression quality below only takes effect in explicit mode; without it, setting the
    // quality throws.
    param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
    param.setCompressionQuality(quality);
    // an existing file is removed first, since the stream would not shorten it
    file.delete();
    ImageOutputStream out = new FileImageOutputStream(file);
    try {
      writer.setOutput(out);
      // Written with no metadata or thumbnails, so that the param with the quality is the only
      // setting passed.
      writer.write(null, new IIOImage(image, null, null), param);
    } finally {
      out.close();
      // Disposed after the stream is closed, since this writer belongs to this call alone.
      writer.dispose();
    }
  }
}
