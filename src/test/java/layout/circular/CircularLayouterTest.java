/*
 * Tests CircularLayouter on small DefaultLayoutGraph instances by checking the geometry after
 * layout, not exact coordinates. Each test builds a graph, sets a layout style or option, runs
 * doLayout and then checks node sets with two helpers: assertOnCircle takes the mean of the node
 * centres and requires every centre to be equally far from it, and assertNoOverlaps compares each
 * pair of node boxes. Where two circles are expected, their centres must also be more than 30
 * apart.
 */
package layout.circular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Node;
import y.base.NodeMap;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;

public class CircularLayouterTest {
  /**
   * Nodes are returned in creation order, so tests can refer to them by index.
   */
  private static Node[] nodes(DefaultLayoutGraph g, int n) {
    Node[] v = new Node[n];
    for (int i = 0; i < n; i++) {
      v[i] = g.createNode();
    }
    return v;
  }

  // asserts that the nodes lie on a circle around their barycentre; returns that centre
  private static YPoint assertOnCircle(DefaultLayoutGraph g, Node[] v) {
    // Each centre is divided by the count as it is added, so x and y end as the mean centre; this
    // equals the circle's centre only when the nodes are spread evenly around it.
    double x = 0, y = 0;
    for (int i = 0; i < v.length; i++) {
      x += g.getCenterX(v[i]) / v.length;
      y += g.getCenterY(v[i]) / v.length;
    }
    YPoint c = new YPoint(x, y);
    // With only two nodes the mean is their midpoint, which is always equally far from both, so
    // the check then only asks that they are more than 1 apart.
    double r = YPoint.distance(c, g.getCenter(v[0]));
    // Rejects nodes that all sit on one point.
    assertTrue(r > 1);
    for (int i = 1; i < v.length; i++) {
      assertEquals(r, YPoint.distance(c, g.getCenter(v[i])), 1e-6);
    }
    return c;
  }

  private static void assertNoOverlaps(DefaultLayoutGraph g, Node[] v) {
    for (int i = 0; i < v.length; i++) {
      for (int j = i + 1; j < v.length; j++) {
        YRectangle a = g.getRectangle(v[i]);
        YRectangle b = g.getRectangle(v[j]);
        // Boxes overlap only if they overlap strictly on both axes, so boxes that merely touch at
        // an edge pass.
        assertFalse(a.getX() < b.getX() + b.getWidth() && b.getX() < a.getX() + a.getWidth()
            && a.getY() < b.getY() + b.getHeight() && b.getY() < a.getY() + a.getHeight());
      }
    }
  }

  @Test
  public void singleCyclePutsAllNodesOnOneCircle() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 6);
    for (int i = 0; i < 6; i++) {
      g.createEdge(v[i], v[(i + 1) % 6]);
    }
    // The chord 0-3 keeps the graph one biconnected component; SINGLE_CYCLE must still put all six
    // nodes on one circle.
    g.createEdge(v[0], v[3]);
    CircularLayouter layouter = new CircularLayouter();
    layouter.setLayoutStyle(CircularLayouter.SINGLE_CYCLE);
    layouter.doLayout(g);
    assertOnCircle(g, v);
    assertNoOverlaps(g, v);
  }

  @Test
  public void bccCompactPutsEachTriangleOnItsOwnCircle() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 5); // triangles 0-1-2 and 2-3-4 share node 2
    g.createEdge(v[0], v[1]);
    g.createEdge(v[1], v[2]);
    g.createEdge(v[2], v[0]);
    g.createEdge(v[2], v[3]);
    g.createEdge(v[3], v[4]);
    g.createEdge(v[4], v[2]);
    NodeMap ids = g.createNodeMap();
    // The layouter writes each node's circle id into this map, read back with getInt below.
    g.addDataProvider(CircularLayouter.CIRCLE_ID_HOLDER_DPKEY, ids);
    new CircularLayouter().doLayout(g);

    assertEquals(ids.getInt(v[0]), ids.getInt(v[1]));
    assertEquals(ids.getInt(v[3]), ids.getInt(v[4]));
    assertNotEquals(ids.getInt(v[0]), ids.getInt(v[3]));
    // the shared node belongs to the circle of one of the triangles
    boolean firstHasShared = ids.getInt(v[2]) == ids.getInt(v[0]);
    assertTrue(firstHasShared || ids.getInt(v[2]) == ids.getInt(v[3]));
    YPoint c1 = assertOnCircle(g, firstHasShared ? new Node[]{v[0], v[1], v[2]} : new Node[]{v[0], v[1]});
    YPoint c2 = assertOnCircle(g, firstHasShared ? new Node[]{v[3], v[4]} : new Node[]{v[2], v[3], v[4]});
    assertTrue(YPoint.distance(c1, c2) > 30);
    assertNoOverlaps(g, v);
  }

  @Test
  public void customGroupsBecomeCircles() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 8);
    NodeMap groups = g.createNodeMap();
    for (int i = 0; i < 8; i++) {
      g.createEdge(v[i], v[(i + 1) % 8]);
      // Nodes 0 to 3 are "left" and 4 to 7 "right"; the ring's edges 3-4 and 7-0 cross between the
      // groups.
      groups.set(v[i], i < 4 ? "left" : "right");
    }
    g.addDataProvider(CircularLayouter.CIRCULAR_CUSTOM_GROUPS_DPKEY, groups);
    CircularLayouter layouter = new CircularLayouter();
    layouter.setLayoutStyle(CircularLayouter.CIRCULAR_CUSTOM_GROUPS);
    layouter.doLayout(g);
    YPoint c1 = assertOnCircle(g, new Node[]{v[0], v[1], v[2], v[3]});
    YPoint c2 = assertOnCircle(g, new Node[]{v[4], v[5], v[6], v[7]});
    assertTrue(YPoint.distance(c1, c2) > 30);
    assertNoOverlaps(g, v);
  }

  @Test
  public void diskStylesFillTheDiskWithoutOverlaps() {
    // Both partition styles go through the same checks in one loop.
    byte[] styles = {CircularLayouter.PARTITION_LAYOUTSTYLE_DISK, CircularLayouter.PARTITION_LAYOUTSTYLE_ORGANIC};
    for (int s = 0; s < styles.length; s++) {
      DefaultLayoutGraph g = new DefaultLayoutGraph();
      // Edges between every pair of the nine nodes: 36 edges.
      Node[] v = nodes(g, 9); // a complete graph: one biconnected component
      for (int i = 0; i < 9; i++) {
        for (int j = i + 1; j < 9; j++) {
          g.createEdge(v[i], v[j]);
        }
      }
      CircularLayouter layouter = new CircularLayouter();
      layouter.setPartitionLayoutStyle(styles[s]);
      layouter.doLayout(g);
      assertNoOverlaps(g, v);
      // the outer ring is the circle through the first three ordered nodes; others lie inside
      DiskLayouter disk = (DiskLayouter) layouter.getSingleCycleLayouter();
      Node[] ring = disk.getOrderedNodes().toNodeArray();
      // Three centres are equally far from their mean only when they form an equilateral triangle,
      // so this checks the first three ordered nodes sit evenly on the outer ring.
      YPoint c = assertOnCircle(g, new Node[]{ring[0], ring[1], ring[2]});
      double r = YPoint.distance(c, g.getCenter(ring[0]));
      // The last ordered node must lie at least 1 inside the ring's radius.
      assertTrue(YPoint.distance(c, g.getCenter(ring[8])) < r - 1);
    }
  }
  @Test
  public void childrenOffTheCommonRadiusKeepTheirCircles() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 9); // triangle 0-1-2, and a triangle hanging at each of its nodes
    int[][] triangles = {{0, 1, 2}, {0, 3, 4}, {1, 5, 6}, {2, 7, 8}};
    for (int t = 0; t < triangles.length; t++) {
      for (int k = 0; k < 3; k++) {
        g.createEdge(v[triangles[t][k]], v[triangles[t][(k + 1) % 3]]);
      }
    }
    CircularLayouter layouter = new CircularLayouter();
    // Only the two non-shared nodes of the triangles at nodes 0 and 1 are checked to form circles;
    // the triangle at node 2 is not checked.
    layouter.setPlaceChildrenOnCommonRadiusEnabled(false);
    layouter.doLayout(g);
    assertNoOverlaps(g, v);
    assertOnCircle(g, new Node[]{v[3], v[4]});
    assertOnCircle(g, new Node[]{v[5], v[6]});
  }

  @Test
  public void fromSketchKeepsTheSketchedOrderAroundTheCircle() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 6);
    // slot[i] is node i's position on the sketch in sixths of a turn, so node 1 starts at 120
    // degrees and node 3 at 60 degrees, on a circle of radius 200 around the origin.
    int[] slot = {0, 2, 4, 1, 3, 5}; // the ring 0-1-...-5 sketched in another order
    for (int i = 0; i < 6; i++) {
      g.createEdge(v[i], v[(i + 1) % 6]);
      double a = slot[i] * Math.PI / 3;
      g.setCenter(v[i], 200 * Math.cos(a), 200 * Math.sin(a));
    }
    CircularLayouter layouter = new CircularLayouter();
    layouter.setLayoutStyle(CircularLayouter.SINGLE_CYCLE);
    layouter.setFromSketchModeEnabled(true);
    layouter.doLayout(g);
    YPoint c = assertOnCircle(g, v);
    // going around the circle meets the nodes in their sketched order
    Node[] bySlot = new Node[6];
    // Inverts slot: bySlot[k] is the node sketched at position k.
    for (int i = 0; i < 6; i++) {
      bySlot[slot[i]] = v[i];
    }
    double previous = Math.atan2(g.getCenterY(bySlot[0]) - c.y, g.getCenterX(bySlot[0]) - c.x);
    double turned = 0;
    // Steps k = 1 to 6 visit the sketched order and end back at bySlot[0], adding each angle step
    // measured in increasing atan2 direction.
    for (int k = 1; k <= 6; k++) {
      Node n = bySlot[k % 6];
      double a = Math.atan2(g.getCenterY(n) - c.y, g.getCenterX(n) - c.x);
      double step = a - previous;
      // Wraps the step into (0, 2π], so a step crossing the atan2 cut at ±π still counts as a
      // short forward step.
      while (step <= 0) {
        step += 2 * Math.PI;
      }
      turned += step;
      previous = a;
    }
    // Six steps summing to one full turn means the nodes appear in their sketched order; the
    // reverse order would give six steps of 5π/3, totalling 10π.
    assertEquals(2 * Math.PI, turned, 1e-6);
  }
}
