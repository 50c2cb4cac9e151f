/*
 * Checks TreeLayouter's layer spacing, sibling distance, child order, layout and port styles,
 * child placement policies, rotation matrices, group nodes and the rejection of non-trees. The
 * helper tree rebuilds the fields g and n for every scenario, placing the nodes right to left, so
 * the default ordering by x visibly reverses the index order. The helper apart tests the spacing
 * between node boxes. The layer step used throughout is 70: the 30-unit node height plus a 40-unit
 * gap.
 */
package y.layout.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Iterator;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeMap;
import y.base.WrongGraphStructure;
import y.geom.YPoint;
import y.layout.DefaultLayoutGraph;
import y.layout.grouping.GroupingKeys;
import y.util.Maps;

public class TreeLayouterTest {
  /**
   * Tolerance for comparing computed coordinates.
   */
  private static final double EPS = 1e-9;

  private DefaultLayoutGraph g;
  private Node[] n;

  // nodes 30x30, node i at (40 * (count - i), 0), so the given x order is reversed
  private void tree(int count, int[][] edges) {
    g = new DefaultLayoutGraph();
    n = new Node[count];
    for (int i = 0; i < count; i++) {
      n[i] = g.createNode();
      // n[0] gets the largest x: with count 7, n[0] is at x 280 and n[6] at x 40.
      g.setLocation(n[i], 40 * (count - i), 0);
    }
    for (int i = 0; i < edges.length; i++) {
      g.createEdge(n[edges[i][0]], n[edges[i][1]]);
    }
  }

  /**
   * True when the boxes are separated by at least the distance along x or along y, either way
   * round. EPS allows for rounding.
   */
  private boolean apart(Node a, Node b, double distance) {
    return g.getX(a) + g.getWidth(a) + distance <= g.getX(b) + EPS
        || g.getX(b) + g.getWidth(b) + distance <= g.getX(a) + EPS
        || g.getY(a) + g.getHeight(a) + distance <= g.getY(b) + EPS
        || g.getY(b) + g.getHeight(b) + distance <= g.getY(a) + EPS;
  }

  @Test
  public void defaultLayoutPutsChildrenOneLayerBelowAndSiblingsApart() {
    // n3 has two in-edges, from n0 and from n6. The last edge, 6 to 3, is the one laid out against
    // its direction, with n6 hanging below n3.
    tree(7, new int[][]{{0, 1}, {0, 2}, {0, 3}, {1, 4}, {1, 5}, {6, 3}});
    new TreeLayouter().doLayout(g);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // For the last edge the target is the tree parent, matching the reversed edge in the set-up.
      Node parent = e == g.lastEdge() ? e.target() : e.source();
      Node child = e.opposite(parent);
      // A child's top lies one node height (30) plus the layer gap (40) below its parent's top.
      assertEquals(g.getY(parent) + 30 + 40, g.getY(child), EPS);
    }
    for (int i = 0; i < n.length; i++) {
      for (int j = i + 1; j < n.length; j++) {
        assertTrue(apart(n[i], n[j], 20));
      }
    }
    // children in the order of their x before the layout (the default comparator)
    assertTrue(g.getX(n[3]) < g.getX(n[2]) && g.getX(n[2]) < g.getX(n[1]));
    // the reversed edge keeps its direction
    assertEquals(n[6], g.lastEdge().source());
  }

  @Test
  public void orthogonalStyleGivesAxisParallelEdges() {
    tree(6, new int[][]{{0, 1}, {0, 2}, {0, 3}, {1, 4}, {1, 5}});
    TreeLayouter layouter = new TreeLayouter();
    layouter.setLayoutStyle(TreeLayouter.ORTHOGONAL_STYLE);
    layouter.doLayout(g);
    int bends = 0;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      bends += g.getLayout(ec.edge()).pointCount();
      YPoint prev = null;
      for (Iterator it = g.getPathList(ec.edge()).iterator(); it.hasNext(); ) {
        YPoint p = (YPoint) it.next();
        if (prev != null) {
          // Consecutive path points must share x or y within EPS, so every segment is horizontal
          // or vertical.
          assertTrue(Math.abs(prev.x - p.x) < EPS || Math.abs(prev.y - p.y) < EPS);
        }
        prev = p;
      }
    }
    // The children sit beside their parent, not just below it, so at least one edge needs bends.
    assertTrue(bends > 0);
  }

  @Test
  public void leavesStackedLeftHangBelowEachOtherLeftOfTheParent() {
    tree(4, new int[][]{{0, 1}, {0, 2}, {0, 3}});
    TreeLayouter layouter = new TreeLayouter();
    layouter.setChildPlacementPolicy(TreeLayouter.CHILD_PLACEMENT_POLICY_LEAVES_STACKED_LEFT);
    layouter.setPortStyle(TreeLayouter.BORDER_CENTER_PORTS);
    layouter.doLayout(g);
    // The bus runs down the parent's centre x.
    double busX = g.getCenterX(n[0]);
    for (int i = 1; i <= 3; i++) {
      Edge e = n[i].firstInEdge();
      assertEquals(g.getX(n[1]), g.getX(n[i]), EPS);
      // Each leaf's right border (x + 30) lies 40 left of the bus.
      assertEquals(busX - 40, g.getX(n[i]) + 30, EPS);
      // into the right side of the leaf, down the bus below the parent
      assertEquals(new YPoint(15, 0), g.getTargetPointRel(e));
      // The first bend lies on the bus, so the edge runs down the bus and then turns into the
      // leaf's right side.
      assertEquals(busX, g.getLayout(e).getPoint(0).x, EPS);
      assertTrue(g.getY(n[i]) >= g.getY(n[0]) + 30 + 40 - EPS);
      if (i > 1) {
        // Consecutive leaves go downward, at least 40 apart.
        assertTrue(apart(n[i - 1], n[i], 40) && g.getY(n[i - 1]) < g.getY(n[i]));
      }
    }
  }

  @Test
  public void dendrogramPutsAllLeavesOnTheDeepestLayer() {
    // In this tree n5 has depth 3 (path 0, 1, 4, 5), so the deepest layer is 3 steps of 70 below
    // the root. The leaves n2, n3, n5 and n6 all go there.
    tree(7, new int[][]{{0, 1}, {0, 2}, {1, 3}, {1, 4}, {4, 5}, {0, 6}});
    TreeLayouter layouter = new TreeLayouter();
    layouter.setChildPlacementPolicy(TreeLayouter.CHILD_PLACEMENT_POLICY_ALL_LEAVES_ON_SAME_LAYER);
    layouter.doLayout(g);
    double deepest = g.getY(n[0]) + 3 * 70;
    assertEquals(deepest, g.getY(n[2]), EPS);
    assertEquals(deepest, g.getY(n[3]), EPS);
    assertEquals(deepest, g.getY(n[5]), EPS);
    assertEquals(deepest, g.getY(n[6]), EPS);
    // Inner nodes keep their own depth: n1 at one step and n4 at two.
    assertEquals(g.getY(n[0]) + 70, g.getY(n[1]), EPS);
    assertEquals(g.getY(n[0]) + 140, g.getY(n[4]), EPS);
  }

  @Test
  public void portStylesPutPortsOnTheBorders() {
    tree(4, new int[][]{{0, 1}, {0, 2}, {0, 3}});
    TreeLayouter layouter = new TreeLayouter();
    layouter.setPortStyle(TreeLayouter.BORDER_CENTER_PORTS);
    layouter.doLayout(g);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      // On a 30-by-30 node, (0, 15) is the middle of the bottom border and (0, -15) is the middle
      // of the top border.
      assertEquals(new YPoint(0, 15), g.getSourcePointRel(ec.edge()));
      assertEquals(new YPoint(0, -15), g.getTargetPointRel(ec.edge()));
    }

    // A fresh graph, so the second layout does not start from the first one's positions.
    tree(4, new int[][]{{0, 1}, {0, 2}, {0, 3}});
    layouter.setPortStyle(TreeLayouter.BORDER_DISTRIBUTED_PORTS);
    layouter.doLayout(g);
    // children from left to right: 3, 2, 1; width 30 split into four gaps
    assertEquals(new YPoint(-7.5, 15), g.getSourcePointRel(n[3].firstInEdge()));
    assertEquals(new YPoint(0, 15), g.getSourcePointRel(n[2].firstInEdge()));
    assertEquals(new YPoint(7.5, 15), g.getSourcePointRel(n[1].firstInEdge()));
    assertEquals(new YPoint(0, -15), g.getTargetPointRel(n[1].firstInEdge()));
  }

  @Test
  public void modificationMatrixTurnsTheTreeWithItsPorts() {
    AbstractRotatableNodePlacer.Matrix[] matrices = {AbstractRotatableNodePlacer.Matrix.LEFT_TO_RIGHT,
        AbstractRotatableNodePlacer.Matrix.BOTTOM_TO_TOP, AbstractRotatableNodePlacer.Matrix.RIGHT_TO_LEFT};
    // the direction from the parent to its children: right, up, left
    int[][] dirs = {{1, 0}, {0, -1}, {-1, 0}};
    for (int k = 0; k < matrices.length; k++) {
      tree(3, new int[][]{{0, 1}, {0, 2}});
      // The root is made 60 by 30, so half its width (30) differs from half its height (15). This
      // shows which side the source port lands on after the turn.
      g.setSize(n[0], 60, 30);
      TreeLayouter layouter = new TreeLayouter();
      layouter.setModificationMatrix(matrices[k]);
      layouter.setPortStyle(TreeLayouter.BORDER_CENTER_PORTS);
      layouter.doLayout(g);
      assertTrue(apart(n[1], n[2], 20));
      for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
        // the edge runs from the middle of the parent's side that faces the children to the middle
        // of the child's opposite side, one layer (40) further
        YPoint s = g.getSourcePointAbs(ec.edge());
        YPoint t = g.getTargetPointAbs(ec.edge());
        Node child = ec.edge().target();
        // Example for LEFT_TO_RIGHT (direction 1, 0): the source point is (centre x + 30, centre
        // y), the middle of the root's right side.
        assertEquals(new YPoint(g.getCenterX(n[0]) + 30 * dirs[k][0], g.getCenterY(n[0]) + 15 * dirs[k][1]), s);
        assertEquals(new YPoint(g.getCenterX(child) - 15 * dirs[k][0], g.getCenterY(child) - 15 * dirs[k][1]), t);
        assertEquals(40, (t.x - s.x) * dirs[k][0] + (t.y - s.y) * dirs[k][1], EPS);
      }
    }
  }

  @Test
  public void turnedGroupKeepsItsContent() {
    // n1 is a group holding n3 and n4
    tree(5, new int[][]{{0, 1}, {0, 2}, {3, 4}});
    // The ids map each node to itself. The parent map puts n3 and n4 into n1, and the group flag
    // makes n1 a group node.
    NodeMap ids = Maps.createHashedNodeMap();
    for (int i = 0; i < 5; i++) {
      ids.set(n[i], n[i]);
    }
    NodeMap parents = Maps.createHashedNodeMap();
    parents.set(n[3], n[1]);
    parents.set(n[4], n[1]);
    NodeMap groups = Maps.createHashedNodeMap();
    groups.setBool(n[1], true);
    g.addDataProvider(GroupingKeys.NODE_ID_DPKEY, ids);
    g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parents);
    g.addDataProvider(GroupingKeys.GROUP_DPKEY, groups);
    TreeLayouter layouter = new TreeLayouter();
    layouter.setModificationMatrix(AbstractRotatableNodePlacer.Matrix.LEFT_TO_RIGHT);
    layouter.doLayout(g);
    for (int i = 3; i < 5; i++) {
      // Both members must lie fully inside the group's box after the group is laid out and turned.
      assertTrue(g.getX(n[1]) <= g.getX(n[i]) && g.getX(n[i]) + 30 <= g.getX(n[1]) + g.getWidth(n[1])
          && g.getY(n[1]) <= g.getY(n[i]) && g.getY(n[i]) + 30 <= g.getY(n[1]) + g.getHeight(n[1]));
    }
    // With the left-to-right matrix, both children of the root start right of the root's right
    // border.
    assertTrue(g.getX(n[0]) + 30 < g.getX(n[1]) && g.getX(n[0]) + 30 < g.getX(n[2]));
  }

  @Test
  public void aGraphThatIsNoTreeIsRejected() {
    // The three edges form a cycle, which is no tree.
    tree(3, new int[][]{{0, 1}, {1, 2}, {2, 0}});
    double x = g.getX(n[1]);
    assertFalse(GenericTreeLayouter.canLayout(g, true));
    try {
      new TreeLayouter().doLayout(g);
      fail();
    } catch (WrongGraphStructure expected) {
      // The failed layout must leave node positions where they were.
      assertEquals(x, g.getX(n[1]), EPS);
    }
    // a forest is fine
    g.removeEdge(g.lastEdge());
    g.createNode();
    assertTrue(GenericTreeLayouter.canLayout(g, true));
  }
}
