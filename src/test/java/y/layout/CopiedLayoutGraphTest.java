/*
 * Tests CopiedLayoutGraph, which keeps its own layouts for a graph and its labels. Edits made to
 * the copy leave the original graph, or the DefaultGraphLayout it was built from, unchanged until
 * commitLayoutToOriginalGraph. The tests cover node centers, relative source points, bends and
 * label model parameters. The last one commits after the original gained labels and the copy was
 * brought up to date with syncStructure.
 */
package y.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.geom.OrientedRectangle;
import y.geom.YPoint;

public class CopiedLayoutGraphTest {
  @Test
  public void layoutOfTheCopyIsCommittedToTheOriginal() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node a = g.createNode();
    Node b = g.createNode();
    Edge e = g.createEdge(a, b);
    g.setCenter(b, 100, 0);
    g.getLayout(e).addPoint(50, 50);

    // Built from g alone, so it copies g's own layouts.
    CopiedLayoutGraph copy = new CopiedLayoutGraph(g);
    Node ca = copy.getCopiedNode(a);
    Edge ce = copy.getCopiedEdge(e);
    assertEquals(100, copy.getCenterX(copy.getCopiedNode(b)), 1e-9);
    copy.setCenter(ca, 0, 200);
    copy.setSourcePointRel(ce, new YPoint(0, -15));
    copy.getLayout(ce).addPoint(60, 60);
    // the copy has its own layouts until the commit
    assertEquals(15, g.getCenterY(a), 1e-9);
    // The original still has only its single bend at (50, 50).
    assertEquals(1, g.getLayout(e).pointCount());

    copy.commitLayoutToOriginalGraph();
    assertEquals(200, g.getCenterY(a), 1e-9);
    assertEquals(-15, g.getSourcePointRel(e).y, 1e-9);
    // The commit replaces the original bend list with the copy's two bends, the old (50, 50) and
    // then (60, 60).
    assertEquals(2, g.getLayout(e).pointCount());
    assertEquals(60, g.getLayout(e).getPoint(1).x, 1e-9);
  }

  @Test
  public void labelParametersAreCopiedAndCommitted() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node a = g.createNode();
    DefaultGraphLayout layout = new DefaultGraphLayout();
    // Only node a is given a layout, 30 by 30 at the origin.
    layout.setNodeLayout(a, new DefaultNodeLayout(0, 0, 30, 30));
    NodeLabelLayoutImpl label = new NodeLabelLayoutImpl();
    label.setOrientedBox(new OrientedRectangle(0, 10, 20, 10));
    label.setModelParameter("old");
    layout.setNodeLabelLayout(a, new NodeLabelLayout[] {label});

    // Reads from the given layout rather than from g's own, and commits back to it.
    CopiedLayoutGraph copy = new CopiedLayoutGraph(g, layout);
    Node ca = copy.getCopiedNode(a);
    NodeLabelLayout copied = copy.getLabelLayout(ca)[0];
    // The copied label maps back to the copied node, not to the original node a.
    assertSame(ca, copy.getFeature(copied));
    copied.setModelParameter("new");
    copied.getOrientedBox().setCenter(500, 500);
    assertEquals("old", label.getModelParameter());
    // The original box is also untouched: its center is still at y 5, not at (500, 500).
    assertEquals(5, label.getOrientedBox().getCenter().y, 1e-9);

    copy.commitLayoutToOriginalGraph();
    assertEquals("new", label.getModelParameter());
  }

  @Test
  public void labelsAddedAfterCopyingDoNotBreakTheCommit() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node a = g.createNode();
    Node b = g.createNode();
    Edge e = g.createEdge(a, b);
    DefaultGraphLayout layout = new DefaultGraphLayout();
    layout.setNodeLayout(a, new DefaultNodeLayout(0, 0, 30, 30));
    layout.setNodeLayout(b, new DefaultNodeLayout(100, 0, 30, 30));
    // Every element starts with an empty label array, so the copy is made with no labels at all.
    layout.setNodeLabelLayout(a, new NodeLabelLayout[0]);
    layout.setNodeLabelLayout(b, new NodeLabelLayout[0]);
    layout.setEdgeLayout(e, new DefaultEdgeLayout());
    layout.setEdgeLabelLayout(e, new EdgeLabelLayout[0]);
    CopiedLayoutGraph copy = new CopiedLayoutGraph(g, layout);

    // node a and the edge gain a label in the original after copying
    layout.setNodeLabelLayout(a, new NodeLabelLayout[] {new NodeLabelLayoutImpl()});
    layout.setEdgeLabelLayout(e, new EdgeLabelLayout[] {new EdgeLabelLayoutImpl()});
    // Brings the copy up to date with the original before it is edited and committed.
    copy.syncStructure();
    copy.setCenter(copy.getCopiedNode(b), 300, 300);
    copy.getLayout(copy.getCopiedEdge(e)).addPoint(50, 50);
    copy.commitLayoutToOriginalGraph();
    // b's layout is 30 wide, so x + 15 is its center: 300 means x was set to 285.
    assertEquals(300, layout.getNodeLayout(b).getX() + 15, 1e-9);
    // The edge layout starts empty, so exactly the one bend added on the copy arrives.
    assertEquals(1, layout.getEdgeLayout(e).pointCount());
  }
}
