package y.io;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;

import y.view.BackgroundRenderer;
import y.view.Graph2D;
import y.view.Graph2DView;

/**
 * Writes the graph as an image: the graph's current view, at its size, zoom and view point, is
 * painted into a BufferedImage (background first, then the graph) and the image is written by a
 * subclass. The image can also be cut into a grid of tiles, each written to a file of its own,
 * with an HTML table that puts them together again.
 */
public abstract class ImageOutputHandler extends IOHandler {
  private boolean antialiasing = true;
  private boolean qualityRendering = true;
  private boolean tiling;
  private int tileColumnCount = 2;
  private int tileRowCount = 2;
  private boolean htmlTable;

  /**
   * Creates a view of the graph to paint the image from, with an opaque white background.
   */
  public Graph2DView createDefaultGraph2DView(Graph2D graph) {
    return new Graph2DView(graph);
  }

  /**
   * Sets whether lines and shapes are antialiased; on by default.
   */
  public void setAntialiasingEnabled(boolean enabled) {
    antialiasing = enabled;
  }

  /**
   * Sets whether the graph is painted for quality, with shadows and gradients, rather than for
   * speed; on by default.
   */
  public void setQualityRenderingEnabled(boolean enabled) {
    qualityRendering = enabled;
  }

  /**
   * Sets whether the image is written as tiles; off by default.
   */
  public void setTilingEnabled(boolean enabled) {
    tiling = enabled;
  }

  /**
   * Sets the number of tile columns; a count below 1 counts as 1.
   */
  public void setTileColumnCount(int count) {
    tileColumnCount = count;
  }

  /**
   * Sets the number of tile rows; a count below 1 counts as 1.
   */
  public void setTileRowCount(int count) {
    tileRowCount = count;
  }

  /**
   * Sets whether tiling also writes an HTML file with a table of the tiles.
   */
  public void setHtmlTableEnabled(boolean enabled) {
    htmlTable = enabled;
  }

  /**
   * Images are not read; always throws an IOException.
   */
  public void read(Graph2D graph, URL url) throws IOException {
    throw new IOException("Cannot read a graph from an image");
  }

  /**
   * Paints the graph's current view into an image and writes it to the named file. With tiling,
   * tile (row, column) goes to NAME_row_column.EXT instead, and the table to NAME.html.
   */
  public void write(Graph2D graph, String name) throws IOException {
    // The current view must be a Graph2DView. The whole image is painted once, and tiles are cut
    // from it.
    BufferedImage image = paint((Graph2DView) graph.getCurrentView());
    if (!tiling) {
      writeImage(image, new File(name));
      return;
    }
    // Counts below 1 are raised to 1, so that no division by zero happens below.
    int columns = Math.max(1, tileColumnCount);
    int rows = Math.max(1, tileRowCount);
    String base = name;
    String ext = "";
    // A dot counts as the extension start only after the last separator. "graph.png" gives base
    // "graph" and extension ".png"; "dir.v2/graph" keeps the whole name as base.
    int dot = name.lastIndexOf('.');
    if (dot > name.lastIndexOf(File.separatorChar)) {
      base = name.substring(0, dot);
      ext = name.substring(dot);
    }
    StringBuffer html = new StringBuffer("<html><body><table cellspacing=\"0\" cellpadding=\"0\">\n");
    for (int r = 0; r < rows; r++) {
      html.append("<tr>");
      // Both edges of a tile come from the same formula, so neighbouring tiles share a boundary
      // with no gap or overlap. A height of 101 in 2 rows gives rows 0..50 and 50..101.
      int y0 = image.getHeight() * r / rows;
      int y1 = image.getHeight() * (r + 1) / rows;
      for (int c = 0; c < columns; c++) {
        int x0 = image.getWidth() * c / columns;
        int x1 = image.getWidth() * (c + 1) / columns;
        // E.g. tile row 0, column 1 of "graph.png" is "graph_0_1.png".
        File tile = new File(base + "_" + r + "_" + c + ext);
        writeImage(image.getSubimage(x0, y0, x1 - x0, y1 - y0), tile);
        // Only the bare file name is used, so the table works where it is written: beside the
        // tiles, as base.html.
        html.append("<td><img src=\"" + tile.getName() + "\"></td>");
      }
      html.append("</tr>\n");
    }
    html.append("</table></body></html>\n");
    if (htmlTable) {
      Writer out = new OutputStreamWriter(new FileOutputStream(base + ".html"), "UTF-8");
      try {
        out.write(html.toString());
      } finally {
        out.close();
      }
    }
  }

  // the type of image to paint into; ARGB here
  int getImageType() {
    // Subclasses whose format has no alpha channel override this with an RGB type.
    return BufferedImage.TYPE_INT_ARGB;
  }

  // writes the image to the file in the handler's format
  abstract void writeImage(BufferedImage image, File file) throws IOException;

  // paints the view's background and graph into an image of the view's size
  private BufferedImage paint(Graph2DView view) {
    int w = view.getWidth();
    int h = view.getHeight();
    // The view must have a positive width and height, or the image cannot be created.
    BufferedImage image = new BufferedImage(w, h, getImageType());
    Graphics2D gfx = image.createGraphics();
    gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        antialiasing ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
    gfx.setRenderingHint(RenderingHints.KEY_RENDERING,
        qualityRendering ? RenderingHints.VALUE_RENDER_QUALITY : RenderingHints.VALUE_RENDER_SPEED);
    // Painted before the transform is set, so the background fills the image in pixels whatever
    // the zoom.
    BackgroundRenderer bg = view.getBackgroundRenderer();
    if (bg != null) {
      bg.paint(gfx, 0, 0, w, h);
    }
    Point2D p = view.getViewPoint2D();
    // Scale, then translate, maps a world point q to pixel zoom * (q - p). With zoom 2 and view
    // point (100, 50), world (110, 60) lands at pixel (20, 20).
    gfx.scale(view.getZoom(), view.getZoom());
    gfx.translate(-p.getX(), -p.getY());
    view.getGraph2DRenderer().paint(gfx, view.getGraph2D());
    gfx.dispose();
    return image;
  }
}
