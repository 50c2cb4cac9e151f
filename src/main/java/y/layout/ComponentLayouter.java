package y.layout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.grouping.Grouping;

/**
 * A stage that runs its core on each component of the graph on its own and then places the
 * components in rows, so that they do not overlap. A component is a set of nodes connected by
 * edges or by group membership; nodes with the same non-null value in the
 * {@link #GIVEN_COMPONENT_ID_DPKEY} provider form one component instead. Each edge belongs to the
 * component of its source.
 */
public class ComponentLayouter extends AbstractLayoutStage {
  /**
   * Data provider key for a node provider that gives each node a component id object; nodes
   * whose ids are equal are laid out as one component.
   */
  public static final Object GIVEN_COMPONENT_ID_DPKEY = "y.layout.ComponentLayouter.GIVEN_COMPONENT_ID_DPKEY";

  // style bit: the components are placed in the order of their positions before the layout
  private static final byte STYLE_FROM_SKETCH = 32;

  // free space between two components
  private static final double COMPONENT_SPACING = 20.0;

  private byte style;
  // 1 by default, so that subclasses that divide by it (IsolatedGroupComponentLayouter) work
  private double gridSpacing = 1;

  /**
   * Creates a component layouter without a core layouter.
   */
  public ComponentLayouter() {
  }

  /**
   * Creates a component layouter with the given core layouter.
   */
  public ComponentLayouter(Layouter core) {
    super(core);
  }

  /**
   * Sets the style; with the bit 32 set, the components are placed in the order of their
   * positions before the layout (top to bottom, then left to right), otherwise tallest first.
   */
  public void setStyle(byte style) {
    this.style = style;
  }

  /**
   * Returns the grid spacing, 1 by default; a value &lt;= 0 means no grid.
   */
  public double getGridSpacing() {
    return gridSpacing;
  }

  /**
   * Sets the grid spacing; with a value &gt; 0 the components are moved only by multiples of it.
   */
  public void setGridSpacing(double gridSpacing) {
    this.gridSpacing = gridSpacing;
  }

  /**
   * Returns true if there is no core layouter or the core can lay out every component.
   */
  public boolean canLayout(LayoutGraph graph) {
    // Without a core there is nothing to check; components are only moved.
    if (getCoreLayouter() == null) {
      return true;
    }
    NodeList[] nodes = findComponents(graph);
    EdgeList[] edges = componentEdges(graph, nodes);
    // Everything is hidden, then one component at a time is shown, so the core sees only that
    // component.
    hideAll(graph);
    boolean result = true;
    // Stops at the first component the core rejects.
    for (int i = 0; i < nodes.length && result; i++) {
      unhide(graph, nodes[i], edges[i]);
      result = getCoreLayouter().canLayout(graph);
      hide(graph, nodes[i], edges[i]);
    }
    // All nodes and edges come back, also after an early stop, because the lists cover the whole
    // graph.
    unhideAll(graph, nodes, edges);
    return result;
  }

  /**
   * Lays out each component with the core and then places the components in rows, starting at
   * the upper-left corner of the graph before the layout. An empty graph is left alone.
   */
  public void doLayout(LayoutGraph graph) {
    NodeList[] nodes = findComponents(graph);
    // With one component the core runs on the whole graph and nothing is moved. With none, nothing
    // runs.
    if (nodes.length <= 1) {
      if (nodes.length == 1) {
        doLayoutCore(graph);
      }
      return;
    }
    EdgeList[] edges = componentEdges(graph, nodes);
    YRectangle[] oldBoxes = new YRectangle[nodes.length];
    for (int i = 0; i < nodes.length; i++) {
      oldBoxes[i] = calcBox(graph, nodes[i], edges[i]);
    }
    // Placement starts at the top-left corner of the old boxes.
    double startX = Double.MAX_VALUE;
    double startY = Double.MAX_VALUE;
    for (int i = 0; i < nodes.length; i++) {
      startX = Math.min(startX, oldBoxes[i].getX());
      startY = Math.min(startY, oldBoxes[i].getY());
    }

    hideAll(graph);
    YRectangle[] boxes = new YRectangle[nodes.length];
    for (int i = 0; i < nodes.length; i++) {
      unhide(graph, nodes[i], edges[i]);
      // The box after the layout is what gets placed. The old boxes only give the start point and,
      // in sketch style, the order.
      doLayoutCore(graph);
      boxes[i] = calcBox(graph, nodes[i], edges[i]);
      hide(graph, nodes[i], edges[i]);
    }
    unhideAll(graph, nodes, edges);

    arrange(graph, nodes, edges, boxes, oldBoxes, startX, startY);
  }

  // places the components in rows whose width is about the square root of the total area
  private void arrange(LayoutGraph graph, NodeList[] nodes, EdgeList[] edges, YRectangle[] boxes,
                       final YRectangle[] oldBoxes, double startX, double startY) {
    Integer[] order = new Integer[nodes.length];
    double area = 0;
    double maxWidth = 0;
    for (int i = 0; i < nodes.length; i++) {
      order[i] = new Integer(i);
      // The area counts the spacing once per side. An 80 by 80 component adds 100 * 100 = 10000.
      area += (boxes[i].width + COMPONENT_SPACING) * (boxes[i].height + COMPONENT_SPACING);
      maxWidth = Math.max(maxWidth, boxes[i].width);
    }
    final YRectangle[] b = boxes;
    if ((style & STYLE_FROM_SKETCH) != 0) {
      java.util.Arrays.sort(order, new java.util.Comparator() {
        public int compare(Object o1, Object o2) {
          YRectangle r1 = oldBoxes[((Integer) o1).intValue()];
          YRectangle r2 = oldBoxes[((Integer) o2).intValue()];
          int c = Double.compare(r1.getY(), r2.getY());
          return c != 0 ? c : Double.compare(r1.getX(), r2.getX());
        }
      });
    } else {
      // Tallest first. Arrays.sort on objects is stable, so equal heights keep the component
      // order.
      java.util.Arrays.sort(order, new java.util.Comparator() {
        public int compare(Object o1, Object o2) {
          return Double.compare(b[((Integer) o2).intValue()].height, b[((Integer) o1).intValue()].height);
        }
      });
    }
    // The row is at least as wide as the widest component. Four 80 by 80 boxes give sqrt(40000) =
    // 200: the second box ends at 180 and fits, the third would end at 280 and wraps.
    double rowWidth = Math.max(maxWidth, Math.sqrt(area));
    double x = startX;
    double y = startY;
    double rowHeight = 0;
    for (int k = 0; k < order.length; k++) {
      int i = order[k].intValue();
      YRectangle box = boxes[i];
      // A box that would pass the row's right edge starts a new row below the tallest box of the
      // current row.
      if (x > startX && x + box.width > startX + rowWidth) {
        x = startX;
        y += rowHeight + COMPONENT_SPACING;
        rowHeight = 0;
      }
      double tx = x;
      double ty = y;
      if (gridSpacing > 0) {
        // Rounds the shift up to a multiple of the grid, so the component lands at or to the right
        // of x. A box at 3 with x = 10 and grid 4 gives a shift of ceil(7/4) * 4 = 8, so tx = 11.
        tx = box.getX() + Math.ceil((x - box.getX()) / gridSpacing) * gridSpacing;
        ty = box.getY() + Math.ceil((y - box.getY()) / gridSpacing) * gridSpacing;
      }
      setOrigin(graph, nodes[i], edges[i], new YPoint(tx, ty), box);
      x = tx + box.width + COMPONENT_SPACING;
      // The row height includes the grid shift, so the next row clears this box.
      rowHeight = Math.max(rowHeight, ty - y + box.height);
    }
  }

  /**
   * Moves the given nodes and the bends of the given edges so that the upper-left corner of
   * <code>bbox</code> lands on <code>origin</code>.
   */
  protected void setOrigin(LayoutGraph graph, NodeList nodes, EdgeList edges, YPoint origin, YRectangle bbox) {
    // Nodes and edge points move by the same offset, so the component keeps its shape.
    double dx = origin.x - bbox.getX();
    double dy = origin.y - bbox.getY();
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      graph.setLocation(n, graph.getX(n) + dx, graph.getY(n) + dy);
    }
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      EdgeLayout el = graph.getLayout(ec.edge());
      for (int i = 0; i < el.pointCount(); i++) {
        YPoint p = el.getPoint(i);
        el.setPoint(i, p.x + dx, p.y + dy);
      }
    }
  }

  // the box around the nodes and bends of one component
  private static YRectangle calcBox(LayoutGraph graph, NodeList nodes, EdgeList edges) {
    // Each component has at least one node, so the bounds are finite. Bends can widen the box past
    // the nodes.
    double minX = Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      minX = Math.min(minX, graph.getX(n));
      minY = Math.min(minY, graph.getY(n));
      maxX = Math.max(maxX, graph.getX(n) + graph.getWidth(n));
      maxY = Math.max(maxY, graph.getY(n) + graph.getHeight(n));
    }
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      EdgeLayout el = graph.getLayout(ec.edge());
      for (int i = 0; i < el.pointCount(); i++) {
        YPoint p = el.getPoint(i);
        minX = Math.min(minX, p.x);
        minY = Math.min(minY, p.y);
        maxX = Math.max(maxX, p.x);
        maxY = Math.max(maxY, p.y);
      }
    }
    return new YRectangle(minX, minY, maxX - minX, maxY - minY);
  }

  // the node lists of the components, in the order of their first nodes
  private static NodeList[] findComponents(LayoutGraph graph) {
    // Union-find: every node starts as its own root.
    Map parent = new HashMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      parent.put(nc.node(), nc.node());
    }
    DataProvider given = graph.getDataProvider(GIVEN_COMPONENT_ID_DPKEY);
    // Given ids replace edges and grouping entirely. A node with a null id forms a component of
    // its own.
    if (given != null) {
      Map firstOfId = new HashMap();
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Object id = given.get(nc.node());
        if (id != null) {
          Object first = firstOfId.get(id);
          if (first == null) {
            firstOfId.put(id, nc.node());
          } else {
            union(parent, first, nc.node());
          }
        }
      }
    } else {
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        union(parent, ec.edge().source(), ec.edge().target());
      }
      if (Grouping.isGrouped(graph)) {
        Grouping grouping = new Grouping(graph);
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
          Node p = grouping.getParent(nc.node());
          // A parent that is not among the graph's nodes is skipped.
          if (p != null && parent.containsKey(p)) {
            union(parent, p, nc.node());
          }
        }
        grouping.dispose();
      }
    }
    Map listOfRoot = new HashMap();
    List lists = new ArrayList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Object root = find(parent, nc.node());
      NodeList list = (NodeList) listOfRoot.get(root);
      if (list == null) {
        list = new NodeList();
        listOfRoot.put(root, list);
        lists.add(list);
      }
      list.add(nc.node());
    }
    return (NodeList[]) lists.toArray(new NodeList[lists.size()]);
  }

  private static Object find(Map parent, Object x) {
    Object p = parent.get(x);
    while (p != x) {
      Object pp = parent.get(p);
      // Path halving: each visited node is pointed at its grandparent, which shortens later
      // lookups.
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
      parent.put(rb, ra);
    }
  }

  // the edges of each component: those whose source lies in it
  private static EdgeList[] componentEdges(LayoutGraph graph, NodeList[] nodes) {
    Map index = new HashMap();
    EdgeList[] edges = new EdgeList[nodes.length];
    for (int i = 0; i < nodes.length; i++) {
      edges[i] = new EdgeList();
      for (NodeCursor nc = nodes[i].nodes(); nc.ok(); nc.next()) {
        index.put(nc.node(), new Integer(i));
      }
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // Every node is in some list, so the lookup always finds one. An edge between two components
      // goes with its source.
      edges[((Integer) index.get(e.source())).intValue()].add(e);
    }
    return edges;
  }

  private static void hideAll(LayoutGraph graph) {
    // Edges go before nodes, so every edge is hidden while both its ends are still in the graph.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      graph.hide(ec.edge());
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      graph.hide(nc.node());
    }
  }

  // shows the nodes of one component and those of its edges whose ends are both shown
  private static void unhide(LayoutGraph graph, NodeList nodes, EdgeList edges) {
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      graph.unhide(nc.node());
    }
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // An edge whose target lies in another component stays hidden, so the core sees only edges
      // inside the component.
      if (graph.contains(e.source()) && graph.contains(e.target())) {
        graph.unhide(e);
      }
    }
  }

  private static void hide(LayoutGraph graph, NodeList nodes, EdgeList edges) {
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      if (graph.contains(ec.edge())) {
        graph.hide(ec.edge());
      }
    }
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      graph.hide(nc.node());
    }
  }

  private static void unhideAll(LayoutGraph graph, NodeList[] nodes, EdgeList[] edges) {
    // Nodes go before edges, so each edge's ends are back in the graph when the edge is unhidden.
    for (int i = 0; i < nodes.length; i++) {
      for (NodeCursor nc = nodes[i].nodes(); nc.ok(); nc.next()) {
        graph.unhide(nc.node());
      }
    }
    for (int i = 0; i < edges.length; i++) {
      for (EdgeCursor ec = edges[i].edges(); ec.ok(); ec.next()) {
        graph.unhide(ec.edge());
      }
    }
  }
}
