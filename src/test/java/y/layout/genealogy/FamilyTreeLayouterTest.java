package y.layout.genealogy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Node;
import y.base.NodeMap;
import y.layout.DefaultLayoutGraph;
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
    g.setSize(family, 10, 10);
    g.createEdge(father, family);
    g.createEdge(mother, family);
    g.createEdge(family, son);
    g.createEdge(family, daughter);
    g.addDataProvider(FamilyTreeLayouter.DP_KEY_FAMILY_TYPE, type);
    FamilyTreeLayouter layouter = new FamilyTreeLayouter();
    layouter.setSortFamilyMembers(FamilyTreeLayouter.MALE_FIRST);
    layouter.doLayout(g);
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
    for (y.base.EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      y.geom.YPoint p = null;
      for (y.geom.YPointCursor c = g.getPath(ec.edge()).points(); c.ok(); c.next()) {
        assertTrue(p == null || p.x == c.point().x || p.y == c.point().y);
        p = c.point();
      }
    }
  }
}
