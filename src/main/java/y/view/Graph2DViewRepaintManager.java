package y.view;

import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * Repaints only the parts of a view that its drawables covered before and cover now.
 */
public class Graph2DViewRepaintManager {
  private final Graph2DView view;
  private final ArrayList drawables = new ArrayList();
  /**
   * Index i of lastBounds belongs to drawable i; add is the only place both lists grow.
   */
  private final ArrayList lastBounds = new ArrayList();

  /**
   * Creates a manager for the view.
   */
  public Graph2DViewRepaintManager(Graph2DView view) {
    this.view = view;
  }

  /**
   * Adds a drawable whose changes are to be repainted.
   */
  public void add(Drawable d) {
    drawables.add(d);
    lastBounds.add(d.getBounds());
  }

  /**
   * Repaints the union of the drawables' former and current bounds.
   */
  public void update() {
    Rectangle dirty = null;
    for (int i = 0; i < drawables.size(); i++) {
      Rectangle now = ((Drawable) drawables.get(i)).getBounds();
      // The old bounds are included so the area a drawable left is repainted too. For example, a
      // move from (0, 0, 10, 10) to (20, 0, 10, 10) gives dirty (0, 0, 30, 10).
      dirty = union(union(dirty, (Rectangle) lastBounds.get(i)), now);
      lastBounds.set(i, now);
    }
    // dirty stays null when no drawable has bounds before or now; then nothing is repainted.
    if (dirty != null) {
      view.updateView(dirty);
    }
  }

  // the union of two rectangles; null and negative sizes mean empty
  private static Rectangle union(Rectangle a, Rectangle b) {
    if (b == null || b.width < 0 || b.height < 0) {
      return a;
    }
    return a == null ? new Rectangle(b) : a.union(b);
  }
}
