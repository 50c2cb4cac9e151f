/*
 * Tests FamilyTreeLayouter on small genealogies whose nodes are marked male, female or family
 * through a node map registered under DP_KEY_FAMILY_TYPE. Edges run from parents to their family
 * node and from it to the children, and the tests check the resulting levels, the order of spouses
 * and siblings, orthogonal routing, that the caller's grouping providers are handed back, that a
 * custom top layouter is used and that sorting applies on the first run.
 */
package y.layout.genealogy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Node;
import y.base.NodeList;
import y.base.NodeMap;
import y.layout.DefaultLayoutGraph;
import y.layout.MinNodeSizeStage;
import y.layout.grouping.GroupingKeys;
import y.layout.hierarchic.IncrementalHierarchicLayouter;
import y.util.Maps;

public class FamilyTreeLayouterTest {
  @Test
  public void familyPlacesParentsAboveFamilyAboveChildren() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    NodeMap type = Maps.createHashedNodeMap();
    Node father = g.createNode();
    Node mother = g.createNode();
    Node family = g.createNode();
    Node son = g.createNode();
    Node daughter = g.createNode();
    type.set(father, FamilyTreeLayouter.TYPE_MALE);
    type.set(mother, FamilyTreeLayouter.TYPE_FEMALE);
    type.set(family, FamilyTreeLayouter.TYPE_FAMILY);
    type.set(son, FamilyTreeLayouter.TYPE_MALE);
    type.set(daughter, FamilyTreeLayouter.TYPE_FEMALE);
    // The family node is made 10 by 10 so the check below can compare the son's top with this
    // box's bottom.
    g.setSize(family, 10, 10);
    g.createEdge(father, family);
    g.createEdge(mother, family);
    g.createEdge(family, son);
    g.createEdge(family, daughter);
    g.addDataProvider(FamilyTreeLayouter.DP_KEY_FAMILY_TYPE, type);
    FamilyTreeLayouter layouter = new FamilyTreeLayouter();
    // With MALE_FIRST the son is expected left of the daughter.
    layouter.setSortFamilyMembers(FamilyTreeLayouter.MALE_FIRST);
    layouter.doLayout(g);
    // Spouses share one level, the family node sits between them in x, and the children sit wholly
    // below the family node's box.
    assertEquals(g.getCenterY(father), g.getCenterY(mother), 1e-6);
    double fx = g.getCenterX(family);
    assertTrue(Math.min(g.getCenterX(father), g.getCenterX(mother)) < fx);
    assertTrue(fx < Math.max(g.getCenterX(father), g.getCenterX(mother)));
    assertTrue(g.getY(son) > g.getY(family) + g.getHeight(family));
    assertEquals(g.getCenterY(son), g.getCenterY(daughter), 1e-6);
    assertTrue(g.getCenterX(son) < g.getCenterX(daughter));
  }

  @Test
  public void familyEdgesLeaveAndEnterTheirNodesOrthogonally() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    NodeMap type = Maps.createHashedNodeMap();
    Node[] v = new Node[8];
    Object[] types = {FamilyTreeLayouter.TYPE_MALE, FamilyTreeLayouter.TYPE_FEMALE, FamilyTreeLayouter.TYPE_FAMILY,
        FamilyTreeLayouter.TYPE_MALE, FamilyTreeLayouter.TYPE_FEMALE, FamilyTreeLayouter.TYPE_FEMALE,
        FamilyTreeLayouter.TYPE_FAMILY, FamilyTreeLayouter.TYPE_MALE};
    for (int i = 0; i < v.length; i++) {
      v[i] = g.createNode();
      type.set(v[i], types[i]);
    }
    // parents 0 and 1 with children 3 and 4 (family 2); 3 and 5 with child 7 (family 6)
    int[][] edges = {{0, 2}, {1, 2}, {2, 3}, {2, 4}, {3, 6}, {5, 6}, {6, 7}};
    for (int i = 0; i < edges.length; i++) {
      g.createEdge(v[edges[i][0]], v[edges[i][1]]);
    }
    g.addDataProvider(FamilyTreeLayouter.DP_KEY_FAMILY_TYPE, type);
    new FamilyTreeLayouter().doLayout(g);
    // Every pair of consecutive path points must share x or y, so each segment is horizontal or
    // vertical.
    for (y.base.EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      y.geom.YPoint p = null;
      for (y.geom.YPointCursor c = g.getPath(ec.edge()).points(); c.ok(); c.next()) {
        assertTrue(p == null || p.x == c.point().x || p.y == c.point().y);
        p = c.point();
      }
    }
  }

  // parents 0 and 1, family 2, children 3 (female) and 4 (male), the daughter being the first child
  private static DefaultLayoutGraph family() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    NodeMap type = Maps.createHashedNodeMap();
    Object[] types = {FamilyTreeLayouter.TYPE_MALE, FamilyTreeLayouter.TYPE_FEMALE, FamilyTreeLayouter.TYPE_FAMILY,
        FamilyTreeLayouter.TYPE_FEMALE, FamilyTreeLayouter.TYPE_MALE};
    for (int i = 0; i < types.length; i++) {
      type.set(g.createNode(), types[i]);
    }
    // v is taken in the order of g.nodes(), matching the order in which the typed nodes were
    // created.
    Node[] v = new NodeList(g.nodes()).toNodeArray();
    g.createEdge(v[0], v[2]);
    g.createEdge(v[1], v[2]);
    g.createEdge(v[2], v[3]);
    g.createEdge(v[2], v[4]);
    g.addDataProvider(FamilyTreeLayouter.DP_KEY_FAMILY_TYPE, type);
    return g;
  }

  @Test
  public void groupedGraphWithoutInsetsKeepsTheCallersGroupingProviders() {
    DefaultLayoutGraph g = family();
    Node[] v = new NodeList(g.nodes()).toNodeArray();
    // A sixth node becomes a group holding both children; ids are strings and parents refer to
    // them by id.
    Node group = g.createNode();
    NodeMap ids = Maps.createHashedNodeMap();
    NodeMap parents = Maps.createHashedNodeMap();
    NodeMap groups = Maps.createHashedNodeMap();
    for (int i = 0; i < v.length; i++) {
      ids.set(v[i], "n" + i);
    }
    ids.set(group, "group");
    groups.setBool(group, true);
    parents.set(v[3], "group");
    parents.set(v[4], "group");
    g.addDataProvider(GroupingKeys.NODE_ID_DPKEY, ids);
    g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parents);
    g.addDataProvider(GroupingKeys.GROUP_DPKEY, groups);
    new FamilyTreeLayouter().doLayout(g);
    // assertSame demands the very same map instances: any provider the layouter puts in place must
    // be swapped back, and the node count of 6 shows no helper node stays behind.
    assertSame(groups, g.getDataProvider(GroupingKeys.GROUP_DPKEY));
    assertSame(parents, g.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY));
    assertSame(ids, g.getDataProvider(GroupingKeys.NODE_ID_DPKEY));
    assertEquals(6, g.N());
  }

  @Test
  public void topLayouterWrappedInAStageIsUsed() {
    DefaultLayoutGraph g = family();
    Node[] v = new NodeList(g.nodes()).toNodeArray();
    FamilyTreeLayouter layouter = new FamilyTreeLayouter();
    // The default hierarchic layouter is wrapped in a stage, and the family layering must still
    // hold: parents level, children below the family node.
    layouter.setTopLayouter(new MinNodeSizeStage(new IncrementalHierarchicLayouter()));
    layouter.doLayout(g);
    assertEquals(g.getCenterY(v[0]), g.getCenterY(v[1]), 1e-6);
    assertTrue(g.getY(v[3]) > g.getY(v[2]) + g.getHeight(v[2]));
  }

  @Test
  public void sexSortingAppliesToTheFirstLayout() {
    // The daughter v3 comes before the son v4, so his place left of her comes from MALE_FIRST on
    // this very first call, not from an earlier layout.
    DefaultLayoutGraph g = family();
    Node[] v = new NodeList(g.nodes()).toNodeArray();
    FamilyTreeLayouter layouter = new FamilyTreeLayouter();
    layouter.setSortFamilyMembers(FamilyTreeLayouter.MALE_FIRST);
    layouter.doLayout(g);
    assertTrue(g.getCenterX(v[4]) < g.getCenterX(v[3]));
  }
}
