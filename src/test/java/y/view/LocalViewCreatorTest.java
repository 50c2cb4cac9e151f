/*
 * Tests LocalViewCreator variants, which build a separate view graph from a model Graph2D around
 * focus nodes or edges. Each test builds a small model, adds foci, calls updateViewGraph, and
 * compares the view graph's contents, often through the model-to-view and view-to-model node and
 * edge mappings. The variants cover a neighbourhood with type, distance, edge policy and
 * single-focus settings; hierarchy views of ancestors, siblings in a common group and folder
 * contents; views around an edge; and selection and hover triggers that rebuild the view after a
 * delay.
 */
package y.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.HashSet;

import javax.swing.SwingUtilities;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.NodeCursor;
import y.view.hierarchy.HierarchyManager;

public class LocalViewCreatorTest {
  /**
   * Creates n nodes linked as the path v0 -> v1 -> ... -> v(n-1) and returns them in creation
   * order, so n of 0 gives an empty array.
   */
  private static Node[] chain(Graph2D g, int n) {
    Node[] v = new Node[n];
    for (int i = 0; i < n; i++) {
      v[i] = g.createNode();
      if (i > 0) {
        g.createEdge(v[i - 1], v[i]);
      }
    }
    return v;
  }

  /**
   * Maps each view node back to its model node, so tests can compare contents without caring about
   * order.
   */
  private static HashSet modelNodes(LocalViewCreator c) {
    HashSet s = new HashSet();
    for (NodeCursor nc = c.getViewGraph().nodes(); nc.ok(); nc.next()) {
      s.add(c.getModelNode(nc.node()));
    }
    return s;
  }

  @Test
  public void neighborhoodViewHoldsBoundLaidOutCopies() {
    Graph2D model = new Graph2D();
    Node[] v = chain(model, 4);
    model.getRealizer(v[1]).setFillColor(Color.green);
    LocalViewCreator.Neighborhood creator = new LocalViewCreator.Neighborhood(model);
    // The view is built before the update, and its zoom is checked at the end to show the update
    // also adjusts the view that shows the view graph.
    Graph2DView view = new Graph2DView(creator.getViewGraph());
    // With the default settings, focusing v1 also takes its neighbours v0 and v2, which the counts
    // of 3 nodes and 2 edges confirm.
    creator.addFocusNode(v[1]);
    creator.updateViewGraph();

    Graph2D viewGraph = creator.getViewGraph();
    assertEquals(3, viewGraph.nodeCount());
    assertEquals(2, viewGraph.edgeCount());
    Node b = creator.getViewNode(v[1]);
    assertSame(viewGraph, b.getGraph());
    assertSame(v[1], creator.getModelNode(b));
    // The view node gets its own realizer, a copy that keeps the model's fill colour.
    assertNotSame(model.getRealizer(v[1]), viewGraph.getRealizer(b));
    assertEquals(Color.green, viewGraph.getRealizer(b).getFillColor());
    // v3 is two steps from v1, so it has no copy.
    assertNull(creator.getViewNode(v[3]));
    Edge e = creator.getViewEdge(v[0].firstOutEdge());
    assertSame(v[0].firstOutEdge(), creator.getModelEdge(e));
    // laid out: the copies no longer share the model's place at the origin
    assertFalse(viewGraph.getRealizer(creator.getViewNode(v[0])).getCenterY()
        == viewGraph.getRealizer(creator.getViewNode(v[2])).getCenterY()
        && viewGraph.getRealizer(creator.getViewNode(v[0])).getCenterX()
        == viewGraph.getRealizer(creator.getViewNode(v[2])).getCenterX());
    assertTrue(view.getZoom() != 1);
  }

  @Test
  public void neighborhoodTypesPoliciesAndRebuild() {
    Graph2D model = new Graph2D();
    Node[] v = chain(model, 4);
    model.createEdge(v[0], v[2]);
    LocalViewCreator.Neighborhood creator = new LocalViewCreator.Neighborhood(model);
    // A null layouter skips layout, so only the structure of the view graph is checked.
    creator.setLayouter(null);
    creator.addFocusNode(v[2]);
    creator.setNeighborhoodType(LocalViewCreator.Neighborhood.NEIGHBORHOOD_TYPE_PREDECESSORS);
    creator.setMaximumGraphDistance(2);
    creator.updateViewGraph();
    // Going backward from v2, both v1 and v0 are one step away (v1->v2 and v0->v2), and v3 is only
    // a successor, so three nodes remain.
    assertEquals(new HashSet(java.util.Arrays.asList(new Node[] {v[0], v[1], v[2]})), modelNodes(creator));
    // shortest paths: v0->v1 lies inside BFS layer 1 and is left out
    assertEquals(2, creator.getViewGraph().edgeCount());

    // The induced-subgraph policy keeps every model edge between the chosen nodes, which brings
    // back v0->v1 for 3 edges.
    creator.setEdgePolicy(LocalViewCreator.Neighborhood.EDGE_POLICY_INDUCED_SUBGRAPH);
    creator.updateViewGraph();
    assertEquals(3, creator.getViewGraph().edgeCount());

    // oldCopy is kept to show that a rebuild drops the old mapping as well as the old node.
    Node oldCopy = creator.getViewNode(v[0]);
    creator.setSingleFocus(true);
    creator.addFocusNode(v[3]);
    creator.setNeighborhoodType(LocalViewCreator.Neighborhood.NEIGHBORHOOD_TYPE_NEIGHBORS);
    // Distance 0 keeps only the foci, so a single node shows that v3 replaced v2 as the one focus.
    creator.setMaximumGraphDistance(0);
    creator.updateViewGraph();
    assertEquals(1, creator.getViewGraph().nodeCount());
    assertNull(creator.getViewNode(v[0]));
    assertNull(creator.getModelNode(oldCopy));

    // A node from another graph is refused with IllegalArgumentException; reaching
    // assertTrue(false) would mean it was accepted.
    try {
      creator.addFocusNode(new Graph2D().createNode());
      assertTrue(false);
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void hierarchyViewsKeepGroupsAndFolderContents() {
    Graph2D model = new Graph2D();
    HierarchyManager hm = new HierarchyManager(model);
    Node group = hm.createGroupNode(model);
    // v0 and v1 go into group while v2 stays at the top level, and the folder holds its own
    // two-node chain in its inner graph.
    Node[] v = chain(model, 3);
    hm.setParentNode(v[0], group);
    hm.setParentNode(v[1], group);
    Node folder = hm.createFolderNode(model);
    Graph2D inner = (Graph2D) hm.getInnerGraph(folder);
    chain(inner, 2);

    LocalViewCreator.AncestorGroups ancestors = new LocalViewCreator.AncestorGroups(model);
    ancestors.setLayouter(null);
    ancestors.addFocusNode(v[0]);
    // The only ancestor of v0 is group, so the view holds v0 and a copy of group, with the nesting
    // rebuilt in the view graph's own hierarchy.
    ancestors.updateViewGraph();
    HierarchyManager viewHm = ancestors.getViewGraph().getHierarchyManager();
    Node viewGroup = ancestors.getViewNode(group);
    assertTrue(viewHm.isGroupNode(viewGroup));
    assertSame(viewGroup, viewHm.getParentNode(ancestors.getViewNode(v[0])));
    assertEquals(2, ancestors.getViewGraph().nodeCount());

    LocalViewCreator.CommonParentGroup siblings = new LocalViewCreator.CommonParentGroup(model);
    // v1's parent holds v0 and v1, so the view shows those two and the edge between them, while
    // v1->v2 leaves the group and is not counted.
    siblings.addFocusNode(v[1]);
    siblings.updateViewGraph();
    assertEquals(new HashSet(java.util.Arrays.asList(new Node[] {v[0], v[1]})), modelNodes(siblings));
    assertEquals(1, siblings.getViewGraph().edgeCount());

    LocalViewCreator.FolderContents contents = new LocalViewCreator.FolderContents(model);
    // Focusing the folder shows its inner graph, and the mapping leads back to the inner nodes
    // rather than to top-level model nodes.
    contents.addFocusNode(folder);
    contents.updateViewGraph();
    assertEquals(2, contents.getViewGraph().nodeCount());
    assertEquals(1, contents.getViewGraph().edgeCount());
    assertSame(inner.firstNode(), contents.getModelNode(contents.getViewNode(inner.firstNode())));

    LocalViewCreator.Neighborhood aware = new LocalViewCreator.Neighborhood(model);
    aware.setLayouter(null);
    aware.setHierarchyAware(true);
    aware.addFocusNode(v[2]);
    aware.updateViewGraph();
    // v1 is the neighbour; its group is kept around it, the folder is not
    assertEquals(new HashSet(java.util.Arrays.asList(new Node[] {v[1], v[2], group})), modelNodes(aware));
    HierarchyManager awareHm = aware.getViewGraph().getHierarchyManager();
    assertSame(aware.getViewNode(group), awareHm.getParentNode(aware.getViewNode(v[1])));
  }

  @Test
  public void edgeCreatorsCollectGroupsAndEnds() {
    Graph2D model = new Graph2D();
    HierarchyManager hm = new HierarchyManager(model);
    Node group = hm.createGroupNode(model);
    Node a = model.createNode();
    Node b = model.createNode();
    Node c = model.createNode();
    hm.setParentNode(a, group);
    Edge ab = model.createEdge(a, b);
    model.createEdge(a, c);
    model.createEdge(c, b);

    LocalViewCreator.EdgeGroup sameSource = new LocalViewCreator.EdgeGroup(model);
    sameSource.setLayouter(null);
    // Grouping by source gathers every edge leaving a, namely a->b and a->c, with their ends a, b
    // and c; c->b has another source and is left out.
    sameSource.setGroupByPolicy(LocalViewCreator.EdgeGroup.GROUP_BY_SOURCE);
    sameSource.addFocusEdge(ab);
    sameSource.updateViewGraph();
    assertEquals(2, sameSource.getViewGraph().edgeCount());
    assertEquals(3, sameSource.getViewGraph().nodeCount());

    LocalViewCreator.SourceAndTarget ends = new LocalViewCreator.SourceAndTarget(model);
    ends.setLayouter(null);
    // With hierarchy awareness, the group that holds a is copied as its parent, which makes 3
    // nodes with a and b.
    ends.setHierarchyAware(true);
    ends.addFocusEdge(ab);
    ends.updateViewGraph();
    HierarchyManager viewHm = ends.getViewGraph().getHierarchyManager();
    assertEquals(3, ends.getViewGraph().nodeCount());
    assertTrue(viewHm.isGroupNode(ends.getViewNode(group)));
    assertSame(ends.getViewNode(group), viewHm.getParentNode(ends.getViewNode(a)));
    assertSame(ab, ends.getModelEdge(ends.getViewEdge(ab)));
  }

  @Test
  public void selectionAndHoverTriggersUpdateTheView() throws Exception {
    Graph2D model = new Graph2D();
    Node[] v = chain(model, 3);
    model.getRealizer(v[2]).setLocation(200, 0);
    LocalViewCreator.Neighborhood creator = new LocalViewCreator.Neighborhood(model);
    creator.setLayouter(null);
    // The short trigger delay lets the delayed update run within waitForTimers.
    creator.setTriggerDelay(1);
    creator.setMaximumGraphDistance(0);
    creator.addSelectionTrigger();
    model.setSelected(v[0], true);
    waitForTimers();
    assertEquals(java.util.Collections.singleton(v[0]), modelNodes(creator));

    // Removing the selection trigger leaves the hover trigger alone in deciding the next update.
    creator.removeSelectionTrigger();
    Graph2DView modelView = new Graph2DView(model);
    ViewMode hover = creator.createHoverTrigger();
    modelView.addViewMode(hover);
    // (215, 15) lies inside v2, which was moved to x 200, away from the other two nodes.
    hover.mouseMoved(215, 15);
    waitForTimers();
    assertEquals(java.util.Collections.singleton(v[2]), modelNodes(creator));
    assertNotNull(creator.getViewNode(v[2]));
  }

  /**
   * Sleeps past the trigger delay, then runs an empty task with invokeAndWait, which returns only
   * after the events queued before it on the event thread, such as the trigger's update, have run.
   */
  private static void waitForTimers() throws Exception {
    Thread.sleep(100);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
      }
    });
  }
}
