/*
 * Checks that a zero-width node is widened to 1 while the wrapped layouter runs and gets its width
 * of 0 back afterwards, while its height and the centre x set by the layouter are kept.
 */
package y.layout;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import y.base.Node;

public class MinNodeSizeStageTest {
  @Test
  public void tinyNodesAreEnlargedOnlyDuringTheCore() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    final Node n = g.createNode();
    g.setSize(n, 0, 40);
    final double[] seen = new double[1];
    new MinNodeSizeStage(new Layouter() {
      public boolean canLayout(LayoutGraph graph) {
        return true;
      }

      public void doLayout(LayoutGraph graph) {
        seen[0] = graph.getWidth(n);
        graph.setCenter(n, 100, 100);
      }
    }).doLayout(g);
    assertEquals(1, seen[0], 1e-9);
    assertEquals(0, g.getWidth(n), 1e-9);
    assertEquals(40, g.getHeight(n), 1e-9);
    assertEquals(100, g.getCenterX(n), 1e-9);
  }
}
