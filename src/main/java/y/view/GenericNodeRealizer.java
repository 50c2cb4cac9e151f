package y.view;

import java.awt.Graphics2D;

/**
 * A node realizer whose painting and hit test can be handed to exchangeable objects. Without a
 * painter it paints its box; without a contains test its box is the hit area.
 */
public class GenericNodeRealizer extends NodeRealizer {
  /**
   * Paints a node realizer.
   */
  public interface Painter {
    /**
     * Paints the node of the given realizer.
     */
    void paint(NodeRealizer context, Graphics2D gfx);

    /**
     * Paints the node of the given realizer in a quick, simplified way.
     */
    void paintSloppy(NodeRealizer context, Graphics2D gfx);
  }

  /**
   * Decides which points hit a node realizer.
   */
  public interface ContainsTest {
    /**
     * Tells whether the point (x, y) hits the node of the given realizer.
     */
    boolean contains(NodeRealizer context, double x, double y);
  }

  private Painter painter;
  private ContainsTest containsTest;

  /**
   * Creates a realizer without painter and contains test.
   */
  public GenericNodeRealizer() {
  }

  /**
   * Creates a copy of the given realizer; a generic one also gives its painter and contains test.
   */
  public GenericNodeRealizer(NodeRealizer r) {
    super(r);
    if (r instanceof GenericNodeRealizer) {
      // The painter and contains test are shared by reference, not copied.
      painter = ((GenericNodeRealizer) r).painter;
      containsTest = ((GenericNodeRealizer) r).containsTest;
    }
  }

  /**
   * Returns a copy of this realizer.
   */
  public NodeRealizer createCopy() {
    return new GenericNodeRealizer(this);
  }

  /**
   * Sets the painter; null paints the box.
   */
  public void setPainter(Painter painter) {
    this.painter = painter;
  }

  /**
   * Sets the contains test; null makes the box the hit area.
   */
  public void setContainsTest(ContainsTest containsTest) {
    this.containsTest = containsTest;
  }

  /**
   * Asks the contains test, or else the box.
   */
  public boolean contains(double x, double y) {
    // The test gets world coordinates.
    return containsTest != null ? containsTest.contains(this, x, y) : super.contains(x, y);
  }

  /**
   * Lets the painter paint, or else fills and outlines the box.
   */
  protected void paintNode(Graphics2D gfx) {
    if (painter != null) {
      painter.paint(this, gfx);
      return;
    }
    // Transparency or a null fill colour skips the fill. The outline is drawn afterwards, so the
    // fill never covers it.
    if (!isTransparent() && getFillColor() != null) {
      gfx.setColor(getFillColor());
      gfx.fill(getBoundingBox());
    }
    if (getLineColor() != null) {
      gfx.setColor(getLineColor());
      gfx.setStroke(getLineType());
      gfx.draw(getBoundingBox());
    }
  }

  /**
   * Lets the painter paint sloppily, or else fills the box.
   */
  protected void paintSloppyNode(Graphics2D gfx) {
    if (painter != null) {
      painter.paintSloppy(this, gfx);
    } else if (getFillColor() != null) {
      gfx.setColor(getFillColor());
      gfx.fill(getBoundingBox());
    }
  }
}
