package y.io;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;

import y.base.EdgeCursor;
import y.base.NodeCursor;
import y.geom.YRectangle;
import y.layout.EdgeLabelLayout;
import y.layout.NodeLabelLayout;
import y.view.Graph2D;
import y.view.Graph2DView;

/**
 * Sizes, zooms and scrolls an export view. The region shown is the graph's bounding box, widened
 * to its labels, or the area a reference view shows; it is scaled by the scaling factor, or fitted
 * to a custom width or height, and surrounded by a margin of the given number of pixels.
 */
public class ViewPortConfigurator {
  /**
   * Size type: the region at the scaling factor.
   */
  public static final int SIZE_USE_ORIGINAL = 0;

  /**
   * Size type: the region fitted to the custom width.
   */
  public static final int SIZE_USE_CUSTOM_WIDTH = 1;

  /**
   * Size type: the region fitted to the custom height.
   */
  public static final int SIZE_USE_CUSTOM_HEIGHT = 2;

  /**
   * Clip type: the region is the graph's bounding box.
   */
  public static final int CLIP_GRAPH = 0;

  /**
   * Clip type: the region is the area the reference view shows.
   */
  public static final int CLIP_VIEW = 1;

  private int sizeType = SIZE_USE_ORIGINAL;
  private int customWidth = 500;
  private int customHeight = 500;
  private int margin = 15;
  private int clipType = CLIP_GRAPH;
  private double scalingFactor = 1;
  private Graph2D graph;
  private Graph2DView referenceView;

  /**
   * Sets the graph whose bounding box and labels are the region for {@link #CLIP_GRAPH}.
   */
  public void setGraph2D(Graph2D graph) {
    this.graph = graph;
  }

  /**
   * Sets the view whose visible area is the region for {@link #CLIP_VIEW}.
   */
  public void setGraph2DView(Graph2DView view) {
    referenceView = view;
  }

  /**
   * Sizes the view and sets its zoom and view point so that it shows the region with the
   * margin around it. A region narrower or lower than 1 counts as 1.
   */
  public void configure(Graph2DView view) {
    Rectangle2D region;
    if (clipType == CLIP_VIEW) {
      // Falls back to the preferred size when the reference view has not been given a size yet.
      Dimension size = referenceView.getWidth() > 0 && referenceView.getHeight() > 0
          ? referenceView.getSize() : referenceView.getPreferredSize();
      // The world point at pixel (0, 0), with an extent of pixels divided by zoom. 800 x 600
      // pixels at zoom 2 cover 400 x 300 world units.
      region = new Rectangle2D.Double(referenceView.toWorldCoordX(0), referenceView.toWorldCoordY(0),
          size.width / referenceView.getZoom(), size.height / referenceView.getZoom());
    } else {
      region = graph.getBoundingBox();
      // labels may reach past the nodes and edges they belong to
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        NodeLabelLayout[] labels = graph.getLabelLayout(nc.node());
        for (int i = 0; i < labels.length; i++) {
          add(region, labels[i].getBox());
        }
      }
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        EdgeLabelLayout[] labels = graph.getLabelLayout(ec.edge());
        for (int i = 0; i < labels.length; i++) {
          add(region, labels[i].getBox());
        }
      }
    }
    // Raised to 1, so that an empty graph or a single point still gives a finite zoom below.
    double w = Math.max(1, region.getWidth());
    double h = Math.max(1, region.getHeight());
    double zoom;
    int width;
    int height;
    if (sizeType == SIZE_USE_CUSTOM_WIDTH) {
      width = customWidth;
      // The margin is taken off the width before fitting. A width of 500, margin 15 and region 235
      // wide give zoom 470 / 235 = 2.
      zoom = (customWidth - 2 * margin) / w;
      // Rounded up, so the scaled region is never cut off. A height of 100.2 at zoom 2 gives 201 +
      // 30 = 231.
      height = (int) Math.ceil(h * zoom) + 2 * margin;
    } else if (sizeType == SIZE_USE_CUSTOM_HEIGHT) {
      height = customHeight;
      zoom = (customHeight - 2 * margin) / h;
      width = (int) Math.ceil(w * zoom) + 2 * margin;
    } else {
      zoom = scalingFactor;
      width = (int) Math.ceil(w * zoom) + 2 * margin;
      height = (int) Math.ceil(h * zoom) + 2 * margin;
    }
    view.setSize(width, height);
    view.setZoom(zoom);
    // The view point is the world point at the image's upper left. The margin of pixels is margin
    // / zoom world units, e.g. 15 / 2 = 7.5.
    view.setViewPoint2D(region.getX() - margin / zoom, region.getY() - margin / zoom);
  }

  // widens the region to cover the box
  private static void add(Rectangle2D region, YRectangle box) {
    // Converted because Rectangle2D.add takes a Rectangle2D. The region grows to the union of
    // both.
    region.add(new Rectangle2D.Double(box.x, box.y, box.width, box.height));
  }

  /**
   * Returns the size type, one of the SIZE_ constants.
   */
  public int getSizeType() {
    return sizeType;
  }

  /**
   * Sets the size type, one of the SIZE_ constants.
   */
  public void setSizeType(int sizeType) {
    this.sizeType = sizeType;
  }

  /**
   * Returns the image width for {@link #SIZE_USE_CUSTOM_WIDTH}; 500 by default.
   */
  public int getCustomWidth() {
    return customWidth;
  }

  /**
   * Sets the image width for {@link #SIZE_USE_CUSTOM_WIDTH}.
   */
  public void setCustomWidth(int width) {
    customWidth = width;
  }

  /**
   * Returns the image height for {@link #SIZE_USE_CUSTOM_HEIGHT}; 500 by default.
   */
  public int getCustomHeight() {
    return customHeight;
  }

  /**
   * Sets the image height for {@link #SIZE_USE_CUSTOM_HEIGHT}.
   */
  public void setCustomHeight(int height) {
    customHeight = height;
  }

  /**
   * Returns the margin in pixels; 15 by default.
   */
  public int getMargin() {
    return margin;
  }

  /**
   * Sets the margin in pixels.
   */
  public void setMargin(int margin) {
    this.margin = margin;
  }

  /**
   * Returns the clip type, one of the CLIP_ constants.
   */
  public int getClipType() {
    return clipType;
  }

  /**
   * Sets the clip type, one of the CLIP_ constants.
   */
  public void setClipType(int clipType) {
    this.clipType = clipType;
  }

  /**
   * Returns the zoom for {@link #SIZE_USE_ORIGINAL}; 1 by default.
   */
  public double getScalingFactor() {
    return scalingFactor;
  }

  /**
   * Sets the zoom for {@link #SIZE_USE_ORIGINAL}.
   */
  public void setScalingFactor(double factor) {
    scalingFactor = factor;
  }
}
