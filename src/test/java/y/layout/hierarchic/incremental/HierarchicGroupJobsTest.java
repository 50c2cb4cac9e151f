/*
 * JUnit tests for grouped graphs and grid stages built on the hierarchic layout. Each test creates
 * nodes through node, which records parent and group flag in two node maps held by the test
 * instance. registerGrouping must run before layout so the GroupingKeys providers are in place.
 * Layouts run through IncrementalHierarchicLayouter, the HierarchicLayouter core,
 * TopLevelGroupToSwimlaneStage or PartitionGridLayoutStage. Assertions compare node boxes, edge
 * ends, and computed lane, row and column geometry.
 */
package y.layout.hierarchic.incremental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Rectangle2D;

import org.junit.Test;

import y.base.Node;
import y.base.NodeMap;
import y.geom.YDimension;
import y.layout.DefaultLayoutGraph;
import y.layout.grouping.GroupingKeys;
import y.layout.hierarchic.IncrementalHierarchicLayouter;
import y.util.DataProviderAdapter;

public class HierarchicGroupJobsTest {
  /**
   * JUnit creates a new instance for each test, so every test starts with an empty graph and fresh
   * maps.
   */
  private final DefaultLayoutGraph graph = new DefaultLayoutGraph();
  private final NodeMap parents = graph.createNodeMap();
  private final NodeMap groups = graph.createNodeMap();

  /**
   * Creates a 30-by-30 node under parent, null for top level, and flags it as a group or not.
   */
  private Node node(Node parent, boolean group) {
    Node v = graph.createNode();
    graph.setSize(v, 30, 30);
    parents.set(v, parent);
    groups.setBool(v, group);
    return v;
  }

  private void registerGrouping() {
    graph.addDataProvider(GroupingKeys.GROUP_DPKEY, groups);
    graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parents);
    // Each node is its own id, so the parent map can hold Node objects directly as parent ids.
    graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, new DataProviderAdapter() {
      public Object get(Object o) {
        return o;
      }
    });
  }

  private Rectangle2D box(Node v) {
    return new Rectangle2D.Double(graph.getX(v), graph.getY(v), graph.getWidth(v), graph.getHeight(v));
  }

  /**
   * inner's box must lie within outer's on all four sides, allowing 1e-6 for rounding.
   */
  private void assertInside(Node inner, Node outer) {
    Rectangle2D o = box(outer);
    Rectangle2D i = box(inner);
    assertTrue(i + " inside " + o, o.getMinX() <= i.getMinX() + 1e-6 && i.getMaxX() <= o.getMaxX() + 1e-6
        && o.getMinY() <= i.getMinY() + 1e-6 && i.getMaxY() <= o.getMaxY() + 1e-6);
  }

  @Test
  public void groupedGraphKeepsChildrenInsideTheirGroup() {
    Node group = node(null, true);
    Node a = node(group, false);
    Node b = node(group, false);
    Node outside = node(null, false);
    graph.createEdge(outside, a);
    graph.createEdge(a, b);
    graph.createEdge(outside, b);
    registerGrouping();

    new IncrementalHierarchicLayouter().doLayout(graph);

    assertInside(a, group);
    assertInside(b, group);
    // The edge a->b puts b wholly below a inside the group.
    assertTrue(graph.getY(a) + graph.getHeight(a) <= graph.getY(b));
    assertTrue(!box(outside).intersects(box(group)));
  }

  @Test
  public void aspectRatioLayererTakesAGroupWhoseChildrenAreAllInsertedLater() {
    Node group = node(null, true);
    final Node a = node(group, false);
    final Node b = node(group, false);
    // Two top-level nodes without edges, so the layerer sees more than one component.
    node(null, false);
    node(null, false);
    graph.createEdge(a, b);
    registerGrouping();
    graph.addDataProvider(IncrementalHierarchicLayouter.INCREMENTAL_HINTS_DPKEY, new DataProviderAdapter() {
      public Object get(Object o) {
        // The hint for a and b is the node itself rather than Boolean.TRUE; every other node gets
        // null.
        return o == a || o == b ? o : null;
      }
    });
    HierarchicLayouter core = new HierarchicLayouter();
    // The core must be told which key carries the hints; IncrementalHierarchicLayouter's key is
    // reused.
    core.setIncrementalHintsKey(IncrementalHierarchicLayouter.INCREMENTAL_HINTS_DPKEY);
    // Both children of the group are hinted, so the group has no member left for the first
    // layering. The assertions check that they still end inside it.
    core.setLayerer(new AspectRatioComponentLayerer(new OldLayererWrapper(new y.layout.hierarchic.WeightedLayerer())));
    core.doLayout(graph);

    assertInside(a, group);
    assertInside(b, group);
  }

  @Test
  public void longEdgeIntoGroupRunsInsideTheGroupInItsLayers() {
    Node group = node(null, true);
    Node t1 = node(group, false);
    Node t2 = node(group, false);
    Node t3 = node(group, false);
    Node s = node(null, false);
    graph.createEdge(s, t1);
    graph.createEdge(t1, t2);
    graph.createEdge(t2, t3);
    y.base.Edge into = graph.createEdge(s, t3);
    registerGrouping();

    new IncrementalHierarchicLayouter().doLayout(graph);

    // the chain nodes in the layers of t1 and t2 belong to the target's group: the bends lie in its box
    Rectangle2D g = box(group);
    y.layout.EdgeLayout el = graph.getEdgeLayout(into);
    assertTrue(el.pointCount() > 0);
    for (int i = 0; i < el.pointCount(); i++) {
      // Only bends below the top of t1 are checked, those in the layers of the group's members;
      // bends higher up may lie outside the group.
      if (el.getPoint(i).y > graph.getY(t1)) {
        assertTrue(el.getPoint(i) + " in " + g, g.getMinX() < el.getPoint(i).x && el.getPoint(i).x < g.getMaxX());
      }
    }
  }

  @Test
  public void edgesIntoAndOutOfAGroupEndOnItsBorder() {
    // a lies in the first layer of G's content: a->G becomes a same-layer edge at G's proxy;
    // x->G runs from a member to its own group, G->b leaves from G's last layer
    Node a = node(null, false);
    Node group = node(null, true);
    Node x = node(group, false);
    Node z = node(group, false);
    Node b = node(null, false);
    graph.createEdge(a, group);
    graph.createEdge(x, group);
    graph.createEdge(x, z);
    graph.createEdge(z, b);
    graph.createEdge(group, b);
    graph.createEdge(a, b);
    registerGrouping();

    new IncrementalHierarchicLayouter().doLayout(graph);

    assertInside(x, group);
    assertInside(z, group);
    // The group keeps its three incident edges a->G, x->G and G->b after layout.
    assertEquals(3, group.degree());
    Rectangle2D g = box(group);
    for (y.base.EdgeCursor ec = group.edges(); ec.ok(); ec.next()) {
      y.geom.YPoint p = ec.edge().source() == group ? graph.getSourcePointAbs(ec.edge())
          : graph.getTargetPointAbs(ec.edge());
      // An end counts as on the border when it lies on the left or right side within the vertical
      // span, or on the top or bottom within the horizontal span, each with 1e-6 tolerance.
      boolean onSide = (Math.abs(p.x - g.getMinX()) < 1e-6 || Math.abs(p.x - g.getMaxX()) < 1e-6)
          && g.getMinY() - 1e-6 <= p.y && p.y <= g.getMaxY() + 1e-6;
      boolean onTopOrBottom = (Math.abs(p.y - g.getMinY()) < 1e-6 || Math.abs(p.y - g.getMaxY()) < 1e-6)
          && g.getMinX() - 1e-6 <= p.x && p.x <= g.getMaxX() + 1e-6;
      assertTrue(p + " on the border of " + g, onSide || onTopOrBottom);
    }
  }

  @Test
  public void westConstrainedEdgesIntoAGroupAllEndOnItsWestSide() {
    // a and b lie above the group; both edges share one proxy of the group, in its first layer
    Node group = node(null, true);
    Node x = node(group, false);
    Node z = node(group, false);
    Node a = node(null, false);
    Node b = node(null, false);
    graph.createEdge(a, x);
    graph.createEdge(b, x);
    graph.createEdge(x, z);
    y.base.Edge[] west = {graph.createEdge(a, group), graph.createEdge(b, group)};
    // Both edges get a WEST target constraint and the same target group id "west".
    y.base.EdgeMap tpc = graph.createEdgeMap();
    y.base.EdgeMap groupIds = graph.createEdgeMap();
    for (int i = 0; i < west.length; i++) {
      tpc.set(west[i], y.layout.PortConstraint.create(y.layout.PortConstraint.WEST));
      groupIds.set(west[i], "west");
    }
    graph.addDataProvider(y.layout.PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, tpc);
    graph.addDataProvider(y.layout.PortConstraintKeys.TARGET_GROUPID_KEY, groupIds);
    registerGrouping();

    new IncrementalHierarchicLayouter().doLayout(graph);

    for (int i = 0; i < west.length; i++) {
      // Each end must lie on the group's left border.
      assertEquals(graph.getX(group), graph.getTargetPointAbs(west[i]).x, 1e-6);
    }
  }

  @Test
  public void groupsStayTogetherInTheirLayersAndTheirBoxesAreDisjoint() {
    Node g1 = node(null, true);
    Node g2 = node(null, true);
    Node a1 = node(g1, false);
    Node a2 = node(g1, false);
    Node a3 = node(g1, false);
    Node b1 = node(g2, false);
    Node b2 = node(g2, false);
    Node b3 = node(g2, false);
    Node top = node(null, false);
    graph.createEdge(top, a1);
    graph.createEdge(top, b1);
    graph.createEdge(a1, b2);
    graph.createEdge(b1, a2);
    graph.createEdge(a1, a3);
    graph.createEdge(b1, b3);
    // top->g2 ends at the group g2 itself, and it must stay g2's only incoming edge.
    graph.createEdge(top, g2);
    registerGrouping();

    new IncrementalHierarchicLayouter().doLayout(graph);

    Node[] members = {a1, a2, a3, b1, b2, b3};
    for (int i = 0; i < members.length; i++) {
      assertInside(members[i], i < 3 ? g1 : g2);
    }
    assertTrue(!box(g1).intersects(box(g2)));
    assertTrue(!box(top).intersects(box(g1)) && !box(top).intersects(box(g2)));
    // same layer (same y): no member of one group lies between two members of the other
    for (int i = 0; i < members.length; i++) {
      for (int j = 0; j < members.length; j++) {
        for (int k = 0; k < members.length; k++) {
          // i and j come from the same group and k from the other, all at one y; then k's x must
          // lie outside the range between i and j.
          if (i / 3 == j / 3 && k / 3 != i / 3 && graph.getY(members[i]) == graph.getY(members[k])
              && graph.getY(members[j]) == graph.getY(members[k])) {
            double xi = graph.getX(members[i]);
            double xj = graph.getX(members[j]);
            double xk = graph.getX(members[k]);
            assertTrue(xk < Math.min(xi, xj) || xk > Math.max(xi, xj));
          }
        }
      }
    }
    assertEquals(1, g2.inDegree());
  }

  @Test
  public void topLevelGroupsBecomeSideBySideLanes() {
    Node left = node(null, true);
    Node right = node(null, true);
    Node l1 = node(left, false);
    Node l2 = node(left, false);
    Node r1 = node(right, false);
    graph.createEdge(l1, l2);
    graph.createEdge(l1, r1);
    // The sketch puts left at x 0 and right at 500; with sketch ordering on, the lanes keep that
    // order.
    graph.setLocation(left, 0, 0);
    graph.setLocation(right, 500, 0);
    registerGrouping();

    TopLevelGroupToSwimlaneStage stage = new TopLevelGroupToSwimlaneStage();
    stage.setCoreLayouter(new IncrementalHierarchicLayouter());
    // Lanes 10 apart, which the assertion on the gap between the two group boxes checks.
    stage.setSpacing(10);
    stage.setFromSketchSwimlaneOrderingEnabled(true);
    stage.doLayout(graph);

    assertInside(l1, left);
    assertInside(l2, left);
    assertInside(r1, right);
    assertTrue(graph.getX(left) + graph.getWidth(left) + 10 <= graph.getX(right) + 1e-6);
    // Both lane groups end with equal height.
    assertEquals(graph.getHeight(left), graph.getHeight(right), 1e-6);
  }

  @Test
  public void nestedGroupsStayInTheirLanesWhichKeepTheirMinimumWidth() {
    Node left = node(null, true);
    Node right = node(null, true);
    Node inner = node(left, true);
    Node l1 = node(left, false);
    Node s1 = node(inner, false);
    Node s2 = node(inner, false);
    Node r1 = node(right, false);
    graph.createEdge(l1, s1);
    graph.createEdge(s1, s2);
    graph.createEdge(l1, r1);
    graph.createEdge(r1, s2);
    graph.setLocation(right, 500, 0);
    registerGrouping();
    NodeMap minSizes = graph.createNodeMap();
    // right must be at least 120 by 10; its only content, r1, is narrower, and the assertion
    // expects the width to be exactly 120.
    minSizes.set(right, new YDimension(120, 10));
    graph.addDataProvider(GroupingKeys.MINIMUM_NODE_SIZE_DPKEY, minSizes);

    TopLevelGroupToSwimlaneStage stage = new TopLevelGroupToSwimlaneStage();
    stage.setCoreLayouter(new IncrementalHierarchicLayouter());
    stage.setSpacing(10);
    stage.setFromSketchSwimlaneOrderingEnabled(true);
    stage.doLayout(graph);

    assertInside(inner, left);
    assertInside(s1, inner);
    assertInside(s2, inner);
    assertInside(r1, right);
    assertTrue(graph.getX(left) + graph.getWidth(left) + 10 <= graph.getX(right) + 1e-6);
    assertEquals(120, graph.getWidth(right), 1e-6);
  }

  @Test
  public void groupInAPartitionCellStaysInItsColumn() {
    Node a = node(null, false);
    Node b = node(null, false);
    Node group = node(null, true);
    Node e = node(group, false);
    Node f = node(group, false);
    graph.createEdge(a, b);
    graph.createEdge(b, e);
    graph.createEdge(a, f);
    graph.createEdge(e, f);
    // One row, three columns; e and f get cells in column 2 but the group itself gets none, and
    // the group must still end in column 2.
    PartitionGrid grid = new PartitionGrid(1, 3);
    NodeMap cells = graph.createNodeMap();
    cells.set(a, grid.createCellId(0, 0));
    cells.set(b, grid.createCellId(0, 1));
    cells.set(e, grid.createCellId(0, 2));
    cells.set(f, grid.createCellId(0, 2));
    // The grid is returned as a constant for every lookup, and each node's cell comes from cells.
    graph.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY, y.util.DataProviders.createConstantDataProvider(grid));
    graph.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, cells);
    registerGrouping();

    PartitionGridLayoutStage stage = new PartitionGridLayoutStage();
    stage.setCoreLayouter(new IncrementalHierarchicLayouter());
    stage.doLayout(graph);

    assertInColumn(a, grid.getColumn(0));
    assertInColumn(b, grid.getColumn(1));
    assertInColumn(group, grid.getColumn(2));
    assertInside(e, group);
    assertInside(f, group);
  }

  @Test
  public void partitionGridPutsNodesIntoTheirCells() {
    Node a = node(null, false);
    Node b = node(null, false);
    Node c = node(null, false);
    graph.createEdge(a, b);
    graph.createEdge(a, c);
    // One row, two columns: b goes to column 0, while its predecessor a and sibling c go to column
    // 1.
    PartitionGrid grid = new PartitionGrid(1, 2);
    NodeMap cells = graph.createNodeMap();
    cells.set(a, grid.createCellId(0, 1));
    cells.set(b, grid.createCellId(0, 0));
    cells.set(c, grid.createCellId(0, 1));
    graph.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY, y.util.DataProviders.createConstantDataProvider(grid));
    graph.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, cells);

    PartitionGridLayoutStage stage = new PartitionGridLayoutStage();
    stage.setCoreLayouter(new IncrementalHierarchicLayouter());
    stage.doLayout(graph);

    ColumnDescriptor col0 = grid.getColumn(0);
    ColumnDescriptor col1 = grid.getColumn(1);
    assertTrue(col0.getComputedWidth() > 0 && col1.getComputedWidth() > 0);
    // Columns touch: column 1 starts where column 0 ends.
    assertEquals(col0.getComputedPosition() + col0.getComputedWidth(), col1.getComputedPosition(), 1e-6);
    assertInColumn(b, col0);
    assertInColumn(a, col1);
    assertInColumn(c, col1);
  }

  @Test
  public void partitionGridStacksRowsWithComputedGeometry() {
    Node a = node(null, false);
    Node b = node(null, false);
    Node c = node(null, false);
    graph.createEdge(a, b);
    graph.createEdge(b, c);
    // Two rows, one column; row 1 gets a top inset of 5, which a must keep below the row's top.
    PartitionGrid grid = new PartitionGrid(2, 1);
    grid.getRow(1).setTopInset(5);
    NodeMap cells = graph.createNodeMap();
    // b sits in row 0 while a and c, at both ends of the chain a->b->c, sit in row 1.
    cells.set(a, grid.createCellId(1, 0));
    cells.set(b, grid.createCellId(0, 0));
    cells.set(c, grid.createCellId(1, 0));
    graph.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY, y.util.DataProviders.createConstantDataProvider(grid));
    graph.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, cells);

    PartitionGridLayoutStage stage = new PartitionGridLayoutStage();
    stage.setCoreLayouter(new IncrementalHierarchicLayouter());
    stage.doLayout(graph);

    RowDescriptor row0 = grid.getRow(0);
    RowDescriptor row1 = grid.getRow(1);
    assertTrue(row0.getComputedHeight() > 0 && row1.getComputedHeight() > 0);
    assertEquals(row0.getComputedPosition() + row0.getComputedHeight(), row1.getComputedPosition(), 1e-6);
    assertInRow(b, row0);
    assertInRow(a, row1);
    assertInRow(c, row1);
    assertTrue(graph.getY(a) >= row1.getComputedPosition() + 5 - 1e-6);
  }

  /**
   * The node's vertical extent must lie within the row's computed position and height, with 1e-6
   * tolerance.
   */
  private void assertInRow(Node v, RowDescriptor row) {
    assertTrue(row.getComputedPosition() <= graph.getY(v) + 1e-6
        && graph.getY(v) + graph.getHeight(v) <= row.getComputedPosition() + row.getComputedHeight() + 1e-6);
  }

  /**
   * The node's horizontal extent must lie within the column's computed position and width, with
   * 1e-6 tolerance.
   */
  private void assertInColumn(Node v, ColumnDescriptor col) {
    assertTrue(col.getComputedPosition() <= graph.getX(v) + 1e-6
        && graph.getX(v) + graph.getWidth(v) <= col.getComputedPosition() + col.getComputedWidth() + 1e-6);
  }
}
