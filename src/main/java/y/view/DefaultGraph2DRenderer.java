package y.view;

import java.awt.Graphics2D;
import java.util.HashSet;
import java.util.Set;

import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.view.hierarchy.HierarchyManager;

/**
 * Paints the edges first and the nodes over them, each realizer with its labels; a node is
 * painted over the groups that hold it.
 */
public class DefaultGraph2DRenderer implements Graph2DRenderer {
  /**
   * Paints the edges and then the nodes of the graph.
   */
  public void paint(Graphics2D gfx, Graph2D graph) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      graph.getRealizer(ec.edge()).paint(gfx);
    }
    // Nodes come after edges, so they cover the edge ends.
    for (NodeCursor nc = paintOrder(graph).nodes(); nc.ok(); nc.next()) {
      graph.getRealizer(nc.node()).paint(gfx);
    }
  }

  /**
   * Returns the nodes in graph order, but each group of the graph before the nodes it holds.
   */
  static NodeList paintOrder(Graph2D graph) {
    NodeList order = new NodeList();
    Set added = new HashSet();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      addAfterGroups(nc.node(), graph.getHierarchyManager(), order, added);
    }
    return order;
  }

  private static void addAfterGroups(Node v, HierarchyManager hm, NodeList order, Set added) {
    // The set makes each node appear once, even when it is reached first as a parent.
    if (added.add(v)) {
      // Without a hierarchy manager, the order is plain graph order.
      Node parent = hm != null ? hm.getParentNode(v) : null;
      // A parent in another graph is not painted here, so it is not added.
      if (parent != null && parent.getGraph() == v.getGraph()) {
        addAfterGroups(parent, hm, order, added);
      }
      // A node is added only after its parents, so it paints over the groups that hold it.
      order.add(v);
    }
  }
}
