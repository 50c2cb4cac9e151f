package layout.circular;

import java.util.HashMap;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.layout.ComponentLayouter;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.Layouter;

/**
 * Wraps the component layouter of the circular layouter for the custom groups style. In
 * standalone mode it hands the wrapped stage component ids under
 * {@link ComponentLayouter#GIVEN_COMPONENT_ID_DPKEY} that join connected nodes and nodes of the
 * same custom group ({@link CircularLayouter#CIRCULAR_CUSTOM_GROUPS_DPKEY}), so a custom group
 * split over several connected components still ends up on one circle. Otherwise it only
 * delegates.
 */
public class ComponentLayouterWrapper implements LayoutStage {
  private LayoutStage componentLayouter;
  private boolean standalone;

  /**
   * Creates a wrapper around the given component layouter.
   */
  public ComponentLayouterWrapper(LayoutStage componentLayouter) {
    this.componentLayouter = componentLayouter;
  }

  /**
   * Sets whether this wrapper supplies the component ids itself.
   */
  public void setStandalone(boolean standalone) {
    this.standalone = standalone;
  }

  /**
   * Returns the core layouter of the wrapped stage.
   */
  public Layouter getCoreLayouter() {
    return componentLayouter.getCoreLayouter();
  }

  /**
   * Sets the core layouter of the wrapped stage.
   */
  public void setCoreLayouter(Layouter coreLayouter) {
    componentLayouter.setCoreLayouter(coreLayouter);
  }

  /**
   * Returns whether the wrapped stage can lay out the graph.
   */
  public boolean canLayout(LayoutGraph graph) {
    return componentLayouter.canLayout(graph);
  }

  /**
   * Runs the wrapped stage, in standalone mode with the joined component ids; a provider that
   * was registered under the id key before is put back afterwards.
   */
  public void doLayout(LayoutGraph graph) {
    DataProvider groups = graph.getDataProvider(CircularLayouter.CIRCULAR_CUSTOM_GROUPS_DPKEY);
    // Without custom groups, or outside standalone mode, the graph's own component ids are left
    // untouched.
    if (!standalone || groups == null) {
      componentLayouter.doLayout(graph);
      return;
    }
    Object key = ComponentLayouter.GIVEN_COMPONENT_ID_DPKEY;
    // Kept so a provider the caller registered under the same key can be put back.
    DataProvider oldIds = graph.getDataProvider(key);
    NodeMap ids = graph.createNodeMap();
    Map parent = new HashMap();
    Map firstOfGroup = new HashMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      // Every node starts as its own set, and a node maps to itself only while it is a root.
      parent.put(n, n);
      Object group = groups.get(n);
      if (group != null) {
        if (firstOfGroup.containsKey(group)) {
          // Joining each member with the first member of its group puts the whole group in one
          // set, even across unconnected nodes.
          union(parent, firstOfGroup.get(group), n);
        } else {
          firstOfGroup.put(group, n);
        }
      }
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // Edges join their end nodes, so each set is a connected component merged with every group
      // it touches.
      union(parent, e.source(), e.target());
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      // The id is the root node of the set, so nodes get equal ids exactly when they are in the
      // same set.
      ids.set(nc.node(), find(parent, nc.node()));
    }
    graph.addDataProvider(key, ids);
    // The finally block restores the key even when the wrapped stage throws.
    try {
      componentLayouter.doLayout(graph);
    } finally {
      // The own provider must be removed before the old one is re-registered under the same key.
      graph.removeDataProvider(key);
      if (oldIds != null) {
        graph.addDataProvider(key, oldIds);
      }
      graph.disposeNodeMap(ids);
    }
  }

  private static Object find(Map parent, Object x) {
    Object p = parent.get(x);
    while (p != x) {
      Object pp = parent.get(p);
      // Points x at its grandparent while walking up, which shortens later searches.
      parent.put(x, pp);
      x = p;
      p = pp;
    }
    return x;
  }

  private static void union(Map parent, Object a, Object b) {
    Object ra = find(parent, a);
    Object rb = find(parent, b);
    if (ra != rb) {
      // The root of a is hung under the root of b, and no rank is kept.
      parent.put(ra, rb);
    }
  }
}
