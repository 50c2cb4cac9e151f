/*
 * Drives CreateEdgeMode with hand-made mouse events to check that a click on one node and then a
 * click on another makes exactly one edge from the first node to the second.
 */
package y.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.event.MouseEvent;

import org.junit.Test;

import y.base.Node;

public class CreateEdgeModeTest {
  private static void click(Graph2DView view, CreateEdgeMode mode, int x, int y) {
    // 0x10 is InputEvent.BUTTON1_MASK, so the press reads as a left-button press, and the release
    // carries no modifiers.
    mode.mousePressed(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, 0x10, x, y, 1, false,
        MouseEvent.BUTTON1));
    mode.mouseReleased(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false,
        MouseEvent.BUTTON1));
  }

  @Test
  public void clickOnANodeStartsAnEdgeThatTheNextClickEnds() {
    Graph2D g = new Graph2D();
    Node a = g.createNode();
    g.getRealizer(a).setSize(30, 30);
    g.getRealizer(a).setLocation(0, 0);
    Node b = g.createNode();
    g.getRealizer(b).setSize(30, 30);
    g.getRealizer(b).setLocation(100, 0);
    Graph2DView view = new Graph2DView(g);
    CreateEdgeMode mode = new CreateEdgeMode();
    view.addViewMode(mode);

    // a click is no drag, so its release makes no self-loop
    click(view, mode, 15, 15);
    assertEquals(0, g.edgeCount());
    // (115, 15) lies inside b, which was placed at (100, 0) with size 30 by 30.
    click(view, mode, 115, 15);
    assertEquals(1, g.edgeCount());
    assertSame(a, g.firstEdge().source());
    assertSame(b, g.firstEdge().target());
  }
}
