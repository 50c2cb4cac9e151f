package y.layout.router;

import static org.junit.Assert.assertEquals;
import static y.layout.router.RouterTestSupport.node;

import java.util.Arrays;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;
import y.layout.DefaultLayoutGraph;

public class OrthogonalPatternEdgeRouterTest {
  @Test
  public void routesStraightWhereTheNodesOverlapSideways() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    // a narrow node above a wide one, and a short node beside a tall one, offset by more than
    // the smaller half-size
    Node top = node(g, 95, 0, 10, 10);
    Node wide = node(g, 80, 90, 100, 20);
    Node low = node(g, 0, 295, 10, 10);
    Node tall = node(g, 100, 280, 20, 100);
    Edge down = g.createEdge(top, wide);
    Edge across = g.createEdge(low, tall);
    new OrthogonalPatternEdgeRouter().doLayout(g);
    // top's centre x 100 lies within wide's x range 80 to 180, so one vertical segment from y 10
    // to 90 suffices. Likewise y 300 lies within tall's y range 280 to 380.
    assertEquals(Arrays.asList(new YPoint[] {new YPoint(100, 10), new YPoint(100, 90)}),
        Arrays.asList(g.getPath(down).toArray()));
    assertEquals(Arrays.asList(new YPoint[] {new YPoint(10, 300), new YPoint(100, 300)}),
        Arrays.asList(g.getPath(across).toArray()));
  }
}
