package y.layout.grouping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Rectangle2D;

import org.junit.Test;

import y.base.Node;
import y.base.NodeMap;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;

public class IsolatedGroupComponentLayouterTest {
  /**
   * Creates n nodes of size 30 at (500 i, 300 i), with v0 a group that holds v1 and v2, joined by
   * an edge.
   */
  private static Node[] groupOfTwo(DefaultLayoutGraph g, int n) {
    Node[] v = new Node[n];
    NodeMap ids = g.createNodeMap();
    NodeMap parents = g.createNodeMap();
    NodeMap groups = g.createNodeMap();
    for (int i = 0; i < v.length; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
      g.setLocation(v[i], 500 * i, 300 * i);
      ids.set(v[i], v[i]);
    }
    parents.set(v[1], v[0]);
    parents.set(v[2], v[0]);
    groups.setBool(v[0], true);
    g.createEdge(v[1], v[2]);
    g.addDataProvider(GroupingKeys.NODE_ID_DPKEY, ids);
    g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parents);
    g.addDataProvider(GroupingKeys.GROUP_DPKEY, groups);
    return v;
  }

  @Test
  public void isolatedGroupContentIsLaidOutInsideItsGroup() {
    // group v0 holds v1-v2 and has no edges; v3-v4 are outside
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = groupOfTwo(g, 5);
    // The edge v3-v4 keeps the two outside nodes a component apart from the group.
    g.createEdge(v[3], v[4]);

    // RowCore puts v1 at x 0 and v2 at 30 + 20 = 50, so the content is 80 wide and 30 high.
    new IsolatedGroupComponentLayouter(new RecursiveGroupLayouterTest.RowCore()).doLayout(g);
    assertEquals(5, g.N());
    assertEquals(2, g.E());
    Rectangle2D group = new Rectangle2D.Double(g.getX(v[0]), g.getY(v[0]), g.getWidth(v[0]), g.getHeight(v[0]));
    for (int i = 1; i <= 2; i++) {
      assertTrue(group.contains(g.getX(v[i]), g.getY(v[i]), 30, 30));
    }
    // the group is the box of its laid out content plus the insets of 15, not widened around the
    // origin as a grid spacing of 0 would do
    assertEquals(80 + 30, g.getWidth(v[0]), 1e-9);
    assertEquals(30 + 30, g.getHeight(v[0]), 1e-9);
    // the group is laid out as one node of the top level, away from v3 and v4
    assertFalse(YRectangle.intersects(g.getRectangle(v[0]), g.getRectangle(v[3])));
    assertFalse(YRectangle.intersects(g.getRectangle(v[0]), g.getRectangle(v[4])));
  }

  @Test
  public void withoutGridTheGroupEnclosesJustItsContent() {
    // group v0 holds v1-v2, laid out away from the origin; grid spacing 0 means no grid
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = groupOfTwo(g, 3);

    IsolatedGroupComponentLayouter layouter = new IsolatedGroupComponentLayouter(new RecursiveGroupLayouterTest.RowCore());
    // With no grid the group is still the content box of 80 by 30 grown by 15 on every side.
    layouter.setGridSpacing(0);
    layouter.doLayout(g);
    assertEquals(80 + 30, g.getWidth(v[0]), 1e-9);
    assertEquals(30 + 30, g.getHeight(v[0]), 1e-9);
    Rectangle2D group = new Rectangle2D.Double(g.getX(v[0]), g.getY(v[0]), g.getWidth(v[0]), g.getHeight(v[0]));
    for (int i = 1; i <= 2; i++) {
      assertTrue(group.contains(g.getX(v[i]), g.getY(v[i]), 30, 30));
    }
  }
}
