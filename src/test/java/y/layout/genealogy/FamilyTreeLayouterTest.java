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
}
