package y.view;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;

/**
 * A Swing component that shows a {@link Graph2D}. World coordinates map to view coordinates by
 * a zoom factor and a view point, the world point shown at the upper-left corner. It paints the
 * background, then the graph, then its drawables, and it can be painted into any Graphics, so
 * also into an image without a display.
 */
public class Graph2DView extends JComponent implements View {
  private final Graph2D graph;
  private double zoom = 1;
  private double viewX;
  private double viewY;
  private Graph2DRenderer graph2DRenderer = new DefaultGraph2DRenderer();
  private BackgroundRenderer backgroundRenderer;
  private final ArrayList drawables = new ArrayList();
  private final ArrayList viewModes = new ArrayList();
  private final HitInfoFactory hitInfoFactory = new HitInfoFactory() {
    public HitInfo createHitInfo(double x, double y, int types, boolean firstHitOnly) {
      // HitInfo takes firstHitOnly before types, so the factory's arguments are swapped here.
      return new HitInfo(Graph2DView.this, x, y, firstHitOnly, types);
    }
  };

  /**
   * Creates a view of a new, empty graph.
   */
  public Graph2DView() {
    this(new Graph2D());
  }

  /**
   * Creates a view of the given graph and registers it there.
   */
  public Graph2DView(Graph2D graph) {
    this.graph = graph;
    // backgroundRenderer is still null at this point, so the overridden setBackground sets only
    // the component colour.
    setBackground(Color.white);
    setOpaque(true);
    setPreferredSize(new Dimension(500, 500));
    backgroundRenderer = new DefaultBackgroundRenderer(this);
    // Registering comes last, so the graph is handed a view that is fully set up.
    graph.registerView(this);
  }

  /**
   * Returns the graph shown.
   */
  public Graph2D getGraph2D() {
    return graph;
  }

  /**
   * Repaints the view.
   */
  public void updateView() {
    repaint();
  }

  /**
   * Repaints the part of the view that shows the given world rectangle.
   */
  public void updateView(Rectangle2D r) {
    // The world rectangle is mapped to view pixels and grown by one pixel on each side to cover
    // rounding. For example, at zoom 2 with view point (0, 0), r = (10, 10, 5, 5) repaints (19,
    // 19, 12, 12).
    int x = toViewCoordX(r.getX());
    int y = toViewCoordY(r.getY());
    repaint(x - 1, y - 1, toViewCoordX(r.getMaxX()) - x + 2, toViewCoordY(r.getMaxY()) - y + 2);
  }

  /**
   * Sets the mouse cursor shown over the view.
   */
  public void setViewCursor(Cursor cursor) {
    setCursor(cursor);
  }

  /**
   * Returns the renderer that paints the graph.
   */
  public Graph2DRenderer getGraph2DRenderer() {
    return graph2DRenderer;
  }

  /**
   * Sets the renderer that paints the graph.
   */
  public void setGraph2DRenderer(Graph2DRenderer renderer) {
    graph2DRenderer = renderer;
  }

  /**
   * Sets the background colour, also as the colour of the view's
   * {@link DefaultBackgroundRenderer}, which so keeps it when it is lent to another view.
   */
  public void setBackground(Color bg) {
    super.setBackground(bg);
    if (backgroundRenderer instanceof DefaultBackgroundRenderer) {
      ((DefaultBackgroundRenderer) backgroundRenderer).setColor(bg);
    }
  }

  /**
   * Returns the renderer that paints the background.
   */
  public BackgroundRenderer getBackgroundRenderer() {
    return backgroundRenderer;
  }

  /**
   * Sets the renderer that paints the background.
   */
  public void setBackgroundRenderer(BackgroundRenderer renderer) {
    backgroundRenderer = renderer;
  }

  /**
   * Returns the zoom factor: view pixels per world unit.
   */
  public double getZoom() {
    return zoom;
  }

  /**
   * Sets the zoom factor; the view point stays.
   */
  public void setZoom(double zoom) {
    // Because the view point stays, zooming scales about the upper-left corner, not the centre.
    this.zoom = zoom;
  }

  /**
   * Returns the world point shown at the upper-left corner.
   */
  public Point2D getViewPoint2D() {
    return new Point2D.Double(viewX, viewY);
  }

  /**
   * Sets the world point shown at the upper-left corner.
   */
  public void setViewPoint2D(double x, double y) {
    viewX = x;
    viewY = y;
  }

  /**
   * Zooms and scrolls so that the whole graph fits into the view, centred.
   */
  public void fitContent() {
    Rectangle bb = graph.getBoundingBox();
    // A negative width marks a graph with no bounds; zoom and view point then stay as they are.
    if (bb.width < 0) {
      return;
    }
    // Before the component is laid out it has no size, so the preferred size (500 x 500) is used
    // instead.
    Dimension size = getWidth() > 0 && getHeight() > 0 ? getSize() : getPreferredSize();
    // At least 1 keeps the division from being by zero when the box is a point or a line.
    double w = Math.max(1, bb.width);
    double h = Math.max(1, bb.height);
    // The smaller ratio makes both axes fit. For example, a 500 x 500 view and a 1000 x 250 box
    // give zoom 0.5.
    zoom = Math.min(size.width / w, size.height / h);
    // This puts the box centre at the view centre: the half view size in world units is subtracted
    // from the box centre. With the example above at bb = (0, 0): viewX = 500 - 500 = 0 and viewY
    // = 125 - 500 = -375.
    viewX = bb.x + w * 0.5 - size.width * 0.5 / zoom;
    viewY = bb.y + h * 0.5 - size.height * 0.5 / zoom;
  }

  /**
   * Returns the view x of the world x.
   */
  public int toViewCoordX(double x) {
    // The result is rounded to a whole pixel, while toWorldCoordX does not round, so a round trip
    // may be off by up to half a pixel divided by zoom.
    return (int) Math.round((x - viewX) * zoom);
  }

  /**
   * Returns the view y of the world y.
   */
  public int toViewCoordY(double y) {
    return (int) Math.round((y - viewY) * zoom);
  }

  /**
   * Returns the world x of the view x.
   */
  public double toWorldCoordX(int x) {
    return x / zoom + viewX;
  }

  /**
   * Returns the world y of the view y.
   */
  public double toWorldCoordY(int y) {
    return y / zoom + viewY;
  }

  /**
   * Adds a drawable that is painted over the graph.
   */
  public void addDrawable(Drawable d) {
    drawables.add(d);
  }

  /**
   * Removes a drawable.
   */
  public void removeDrawable(Drawable d) {
    drawables.remove(d);
  }

  /**
   * Paints the background, then the graph and the drawables in world coordinates.
   */
  protected void paintComponent(Graphics g) {
    // Painting goes into a copy, so the transform and hints never leak into the caller's Graphics;
    // the copy is disposed at the end.
    Graphics2D gfx = (Graphics2D) g.create();
    if (backgroundRenderer != null) {
      // The background is painted before the transform, in view pixels over the whole component.
      backgroundRenderer.paint(gfx, 0, 0, getWidth(), getHeight());
    }
    gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    // Scaling then translating maps world p to (p - view point) * zoom, the same as toViewCoordX.
    gfx.scale(zoom, zoom);
    gfx.translate(-viewX, -viewY);
    graph2DRenderer.paint(gfx, graph);
    // Drawables are painted after the graph, in the order they were added, so later ones lie over
    // earlier ones.
    for (Iterator it = drawables.iterator(); it.hasNext(); ) {
      ((Drawable) it.next()).paint(gfx);
    }
    gfx.dispose();
  }

  /**
   * Returns the component that shows the graph and gets the mouse events: this view.
   */
  public JComponent getCanvasComponent() {
    return this;
  }

  /**
   * Tells whether dropped and moved nodes snap to a grid. This view has none; a view with a
   * grid overrides this and {@link #getGridResolution()}.
   */
  public boolean getGridMode() {
    return false;
  }

  /**
   * Returns the distance of the grid points in world units.
   */
  public double getGridResolution() {
    return 10;
  }

  /**
   * Returns the factory that makes this view's hit infos.
   */
  public HitInfoFactory getHitInfoFactory() {
    return hitInfoFactory;
  }

  /**
   * Adds a view mode: it gets the mouse events of the view from now on.
   */
  public void addViewMode(ViewMode mode) {
    // Each call registers the mode as a listener again, so a mode added twice receives every event
    // twice.
    mode.view = this;
    viewModes.add(mode);
    addMouseListener(mode);
    addMouseMotionListener(mode);
  }

  /**
   * Returns the view modes in the order they were added.
   */
  public Iterator getViewModes() {
    return viewModes.iterator();
  }
}
