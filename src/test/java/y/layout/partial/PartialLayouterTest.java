package y.layout.partial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.NodeMap;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.util.Maps;

public class PartialLayouterTest {
  DefaultLayoutGraph g = new DefaultLayoutGraph();
  NodeMap partial = Maps.createHashedNodeMap();

  Node node(double x, double y, boolean isPartial) {
    Node n = g.createNode();
    g.setSize(n, 30, 30);
    g.setLocation(n, x, y);
    partial.setBool(n, isPartial);
    return n;
  }

  void layout(PartialLayouter layouter) {
    g.addDataProvider(PartialLayouter.PARTIAL_NODES_DPKEY, partial);
    layouter.doLayout(g);
  }

  // the gap between the boxes of a and b, 0 if they touch or overlap
  double gap(Node a, Node b) {
    YRectangle r = g.getRectangle(a);
    YRectangle s = g.getRectangle(b);
    double dx = Math.max(r.x - s.x - s.width, s.x - r.x - r.width);
    double dy = Math.max(r.y - s.y - s.height, s.y - r.y - r.height);
    return Math.max(0, Math.max(dx, dy));
  }

  Node[][] grid = new Node[3][3];
  Node p1, p2, q;

  // a 3x3 grid with vertical edges, a component p1-p2 hanging below two bottom nodes (both
  // dropped far off, side by side) and a node q above the top right node (dropped on top left)
  void gridWithTwoComponents() {
    for (int r = 0; r < 3; r++) {
      for (int c = 0; c < 3; c++) {
        grid[r][c] = node(c * 100, r * 100, false);
        if (r > 0) {
          g.createEdge(grid[r - 1][c], grid[r][c]);
        }
      }
    }
    p1 = node(400, 400, true);
    p2 = node(450, 400, true);
    q = node(0, 0, true);
    g.createEdge(grid[2][0], p1);
    g.createEdge(grid[2][1], p2);
    g.createEdge(p1, p2);
    g.getLayout(g.createEdge(q, grid[0][2])).addPoint(300, 0);
  }

  double smallestGapToTheGrid() {
    double min = Double.MAX_VALUE;
    Node[] placed = {p1, p2, q};
    for (int i = 0; i < placed.length; i++) {
      for (int r = 0; r < 3; r++) {
        for (int c = 0; c < 3; c++) {
          assertFalse(YRectangle.intersects(g.getRectangle(placed[i]), g.getRectangle(grid[r][c])));
          min = Math.min(min, gap(placed[i], grid[r][c]));
        }
      }
    }
    return min;
  }

  @Test
  public void placesThePartialComponentsBesideTheirFixedNeighbours() {
    gridWithTwoComponents();
    layout(new PartialLayouter());

    for (int r = 0; r < 3; r++) {
      for (int c = 0; c < 3; c++) {
        assertEquals(new YPoint(c * 100, r * 100), g.getLocation(grid[r][c]));
      }
    }
    assertTrue(smallestGapToTheGrid() >= 15);
    assertFalse(YRectangle.intersects(g.getRectangle(p1), g.getRectangle(q)));
    // the component keeps its shape and lands below its two neighbours, q above its neighbour
    assertEquals(50, g.getX(p2) - g.getX(p1), 0);
    assertEquals(g.getY(p1), g.getY(p2), 0);
    assertTrue(YPoint.distance(g.getCenter(p1), g.getCenter(grid[2][0])) < 100);
    assertTrue(YPoint.distance(g.getCenter(p2), g.getCenter(grid[2][1])) < 100);
    assertTrue(g.getY(p1) > 230);
    assertEquals(g.getCenter(grid[0][2]).x, g.getCenterX(q), 0);
    assertEquals(-60, g.getY(q), 0);
    // the edges to the fixed part are straight
    assertEquals(0, g.getLayout(g.lastEdge()).pointCount());

    // a larger minimal node distance keeps the components farther off
    g = new DefaultLayoutGraph();
    gridWithTwoComponents();
    PartialLayouter layouter = new PartialLayouter();
    layouter.setMinimalNodeDistance(40);
    layout(layouter);
    assertTrue(smallestGapToTheGrid() >= 40);
  }

  @Test
  public void singleAssignmentPlacesEachPartialNodeOnItsOwn() {
    gridWithTwoComponents();
    PartialLayouter layouter = new PartialLayouter();
    layouter.setComponentAssignmentStrategy(PartialLayouter.COMPONENT_ASSIGNMENT_STRATEGY_SINGLE);
    layouter.setEdgeRoutingStrategy(PartialLayouter.EDGE_ROUTING_STRATEGY_ORTHOGONAL);
    Edge toP2 = p2.firstInEdge();
    layout(layouter);

    // p1 goes right below its neighbour, p2 one layer further below p1 and its neighbour
    assertEquals(new YPoint(15, 275), g.getCenter(p1));
    assertEquals(g.getY(p1) + 60, g.getY(p2), 0);
    assertTrue(gap(p1, p2) >= 15);
    assertTrue(smallestGapToTheGrid() >= 15);
    // the edge from its fixed neighbour to p2 is routed orthogonally
    YPoint[] path = g.getPath(toP2).toArray();
    assertTrue(path.length > 2);
    for (int i = 1; i < path.length; i++) {
      assertTrue(path[i - 1].x == path[i].x || path[i - 1].y == path[i].y);
    }
  }

  @Test
  public void placesANewNodeOneLayerDistanceBelowOrAboveItsFixedNeighbour() {
    Node top = node(0, 0, false);
    Node bottom = node(0, 100, false);
    g.createEdge(top, bottom);
    Node child = node(300, 300, true);
    Node parent = node(300, 300, true);
    g.createEdge(bottom, child);
    g.createEdge(parent, top);
    PartialLayouter layouter = new PartialLayouter();
    layouter.setLayerDistance(50);
    layout(layouter);

    // the preferred layer line crosses the vertical line through the neighbour
    assertEquals(new YPoint(15, 130 + 50 + 15), g.getCenter(child));
    assertEquals(new YPoint(15, -50 - 15), g.getCenter(parent));
    assertEquals(new YPoint(0, 100), g.getLocation(bottom));
  }

  @Test
  public void partialNodesNotPlacedYetAreNoObstacles() {
    double[][] bPlaces = {{0, 60}, {500, 500}};
    for (int i = 0; i < bPlaces.length; i++) {
      g = new DefaultLayoutGraph();
      Node f = node(0, 0, false);
      Node a = node(300, 300, true);
      g.createEdge(f, a);
      // b, placed after a, neither pushes a aside from its old place nor by its edge to f
      Node b = node(bPlaces[i][0], bPlaces[i][1], true);
      g.createEdge(b, f);
      layout(new PartialLayouter());

      assertEquals(new YPoint(0, 60), g.getLocation(a));
      assertEquals(new YPoint(0, -60), g.getLocation(b));
    }
  }

  @Test
  public void aBentEdgeInsideAComponentKeepsItsNodesOnTheLayerLine() {
    Node f = node(0, 0, false);
    g.setSize(f, 40, 30);
    Node c = node(500, 500, true);
    Node c2 = node(550, 500, true);
    g.createEdge(f, c);
    Edge inner = g.createEdge(c, c2);
    g.getLayout(inner).addPoint(540, 570);
    layout(new PartialLayouter());

    // the nodes lie one layer distance below f, the bend moves along
    assertEquals(new YPoint(-20, 60), g.getLocation(c));
    assertEquals(new YPoint(30, 60), g.getLocation(c2));
    assertEquals(30, gap(f, c), 0);
    assertEquals(new YPoint(20, 130), g.getLayout(inner).getPoint(0));
  }
}
