package y.layout.tree;

import java.awt.geom.Rectangle2D;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import y.algo.Trees;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YList;
import y.geom.YPoint;
import y.layout.CanonicMultiStageLayouter;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LayoutGraph;
import y.layout.grouping.Grouping;
import y.layout.grouping.MinimumSizeGroupBoundsCalculator;
import y.util.GraphHider;

/**
 * A tree layouter that leaves the arrangement of the children of each node to a
 * {@link NodePlacer}. The subtrees are laid out bottom-up: each placer moves the finished
 * subtrees of its node's children relative to the node and returns the merged
 * {@link SubtreeShape}. The trees of a forest are placed side by side; the roots keep their
 * vertical position, the first root its place.
 * <p>
 * Per node, these data providers are read: {@link #NODE_PLACER_DPKEY} (the placer; a
 * {@link DefaultNodePlacer} if missing), {@link #CHILD_COMPARATOR_DPKEY} (sorts the out-edges to
 * the children; none keeps their order) and {@link #PORT_ASSIGNMENT_DPKEY} (sets the ports; none
 * puts them at the node centres). If a placer is an {@link AbstractRotatableNodePlacer} with a
 * matrix other than the default, the forest is laid out in that matrix's frame and then turned
 * into the drawing, ports and group contents included; the nodes with other placers get their
 * ports in that frame. The edges are directed away from the root that
 * {@link Trees#directTree(y.base.Graph)} picks while the layout runs, and given back their
 * direction afterwards.
 * </p>
 */
public class GenericTreeLayouter extends CanonicMultiStageLayouter {
  /**
   * Key of the node data provider that gives each node its {@link NodePlacer}.
   */
  public static final Object NODE_PLACER_DPKEY = "y.layout.tree.GenericTreeLayouter.NODE_PLACER_DPKEY";

  /**
   * Key of the node data provider that gives each node the {@link Comparator} of its out-edges.
   */
  public static final Object CHILD_COMPARATOR_DPKEY = "y.layout.tree.GenericTreeLayouter.CHILD_COMPARATOR_DPKEY";

  /**
   * Key of the node data provider that gives each node its {@link PortAssignment}.
   */
  public static final Object PORT_ASSIGNMENT_DPKEY = "y.layout.tree.GenericTreeLayouter.PORT_ASSIGNMENT_DPKEY";

  // distance between the bounding boxes of the trees of a forest
  private static final double TREE_DISTANCE = 20;

  /**
   * The graph being laid out.
   */
  protected LayoutGraph graph;

  private boolean integratedEdgeLabeling;
  private boolean integratedNodeLabeling;
  private boolean groupingSupported;
  private final NodePlacer defaultNodePlacer = new DefaultNodePlacer();

  // the current shape of each node during a layout
  private NodeMap shapes;
  // the group tree while a grouped graph is laid out, otherwise null
  private Grouping grouping;
  // group node -> the edges inside it, while a grouping level is laid out
  private Map groupEdges;

  /**
   * Sets whether the labels of the edge into a node are placed next to the node and kept clear of
   * other subtrees ({@link LabelLayoutKeys#EDGE_LABEL_LAYOUT_KEY} data).
   */
  public void setIntegratedEdgeLabeling(boolean enabled) {
    this.integratedEdgeLabeling = enabled;
  }

  /**
   * Sets whether the node labels ({@link LabelLayoutKeys#NODE_LABEL_LAYOUT_KEY} data) are part of
   * the node shapes.
   */
  public void setIntegratedNodeLabeling(boolean enabled) {
    this.integratedNodeLabeling = enabled;
  }

  /**
   * Sets whether group nodes are laid out with their contents: each group's children as a forest
   * of their own, innermost groups first, the group then fitted around them and laid out as a node
   * of the level above. If not, the group nodes are hidden during the layout.
   */
  public void setGroupingSupported(boolean supported) {
    this.groupingSupported = supported;
    // Grouping support and group node hiding exclude each other: with support on, the group nodes
    // must stay visible so they can be laid out as nodes of their level.
    setGroupNodeHidingEnabled(!supported);
  }

  /**
   * Returns whether the graph can be laid out: it must be a forest when edge directions are
   * ignored. With grouping support on a grouped graph, this must hold on each grouping level
   * (the children of one group, with the edges between their contents), and no edge may join a
   * node and a group containing it.
   */
  public static boolean canLayout(LayoutGraph graph, boolean groupingSupported) {
    // Ungrouped or flat: one union-find over all edges. A self-loop or a second edge between the
    // same two nodes finds both ends in one set already, so the graph is rejected.
    if (!groupingSupported || !Grouping.isGrouped(graph) || Grouping.isFlat(graph)) {
      Map parent = new HashMap();
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        if (!union(parent, ec.edge().source(), ec.edge().target())) {
          return false;
        }
      }
      return true;
    }
    // Disposed in the finally block, so also on the early returns.
    Grouping grouping = new Grouping(graph);
    try {
      // One union-find per grouping level, indexed by the group's node index; the top level uses
      // topParent.
      Map[] parents = new Map[graph.N()];
      Map topParent = new HashMap();
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        // Such an edge has no level on which its ends are two different children.
        if (isInside(grouping, e.source(), e.target()) || isInside(grouping, e.target(), e.source())) {
          return false;
        }
        // the level of the edge is the innermost group that contains both ends
        Node level = grouping.getParent(e.source());
        while (level != null && !isInside(grouping, e.target(), level)) {
          level = grouping.getParent(level);
        }
        Map parent = topParent;
        if (level != null) {
          if (parents[level.index()] == null) {
            parents[level.index()] = new HashMap();
          }
          parent = parents[level.index()];
        }
        // Both ends are represented by the children of the level that contain them. For a
        // self-loop both representatives are the same child, so union fails.
        if (!union(parent, grouping.getRepresentative(e.source(), level),
            grouping.getRepresentative(e.target(), level))) {
          return false;
        }
      }
      return true;
    } finally {
      grouping.dispose();
    }
  }

  // whether v lies (at any depth) inside the group
  private static boolean isInside(Grouping grouping, Node v, Node group) {
    for (Node p = grouping.getParent(v); p != null; p = grouping.getParent(p)) {
      if (p == group) {
        return true;
      }
    }
    return false;
  }

  // joins the sets of a and b; false if they were in one set already
  private static boolean union(Map parent, Object a, Object b) {
    Object ra = find(parent, a);
    Object rb = find(parent, b);
    if (ra == rb) {
      return false;
    }
    // The root of b's set is hung below the root of a's set.
    parent.put(rb, ra);
    return true;
  }

  /**
   * Nodes never joined have no entry and are their own root. The second loop points every node on
   * the path straight at the root.
   */
  private static Object find(Map parent, Object x) {
    Object root = x;
    for (Object p = parent.get(root); p != null; p = parent.get(root)) {
      root = p;
    }
    while (x != root) {
      Object next = parent.get(x);
      parent.put(x, root);
      x = next;
    }
    return root;
  }

  /**
   * Returns whether the graph can be laid out, see {@link #canLayout(LayoutGraph, boolean)}.
   */
  protected boolean canLayoutCore(LayoutGraph graph) {
    return canLayout(graph, groupingSupported);
  }

  /**
   * Lays out the forest (with its groups if grouping is supported).
   */
  protected void doLayoutCore(LayoutGraph graph) {
    this.graph = graph;
    // layoutForest needs at least one root, or its forest shape would stay null.
    if (graph.isEmpty()) {
      return;
    }
    if (groupingSupported && Grouping.isGrouped(graph) && !Grouping.isFlat(graph)) {
      grouping = new Grouping(graph);
      NodeList order = grouping.getDescendants(null);
      // Reversed so that inner groups come before the groups that contain them. A group must have
      // its final size before the level that holds it is laid out.
      order.reverse();
      for (NodeCursor nc = order.nodes(); nc.ok(); nc.next()) {
        if (grouping.hasChildren(nc.node())) {
          layoutLevel(nc.node());
        }
      }
      // The top level comes last, after every group has been fitted.
      layoutLevel(null);
      grouping.dispose();
      grouping = null;
    } else {
      layoutForest();
    }
  }

  // lays out the children of a group (null: the top level) with the edges between their
  // contents, which are represented by temporary edges between the children; then fits the group
  private void layoutLevel(Node group) {
    NodeList children = grouping.getChildren(group);
    Set childSet = new HashSet(children);
    EdgeList allEdges = new EdgeList(graph.edges());
    groupEdges = new HashMap();
    for (NodeCursor nc = children.nodes(); nc.ok(); nc.next()) {
      if (grouping.hasChildren(nc.node())) {
        groupEdges.put(nc.node(), new EdgeList());
      }
    }
    Map originals = new LinkedHashMap();
    for (EdgeCursor ec = allEdges.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Node s = grouping.getRepresentative(e.source(), group);
      Node t = grouping.getRepresentative(e.target(), group);
      // A null representative means an end lies outside this group, so the edge is not on this
      // level.
      if (s == null || t == null) {
        continue;
      }
      // Both ends are in one child. If that child is a group, the edge belongs to its contents and
      // is turned and moved with it; otherwise it is left out.
      if (s == t) {
        if (groupEdges.containsKey(s)) {
          ((EdgeList) groupEdges.get(s)).add(e);
        }
      } else if (s != e.source() || t != e.target()) {
        originals.put(e, new Node[]{s, t});
      }
    }
    GraphHider hider = new GraphHider(graph);
    // Copied because hiding changes the graph's node set during the loop.
    for (NodeCursor nc = new NodeList(graph.nodes()).nodes(); nc.ok(); nc.next()) {
      if (!childSet.contains(nc.node())) {
        hider.hide(nc.node());
      }
    }
    Map proxies = new LinkedHashMap();
    for (Iterator it = originals.keySet().iterator(); it.hasNext(); ) {
      Edge e = (Edge) it.next();
      Node[] ends = (Node[]) originals.get(e);
      // Created after the hiding, so the proxies stay visible while the originals, whose ends are
      // hidden, do not.
      proxies.put(e, graph.createEdge(ends[0], ends[1]));
    }

    layoutForest();

    // Unhidden first, because the original edges must be back in the graph to take their paths.
    hider.unhideAll();
    for (Iterator it = proxies.keySet().iterator(); it.hasNext(); ) {
      Edge e = (Edge) it.next();
      Edge p = (Edge) proxies.get(e);
      // the original edge runs from its end inside a group to the group's port (unless that
      // lies inside the group), then along the route of the proxy
      YList path = graph.getPointList(p);
      YPoint ps = graph.getSourcePointAbs(p);
      YPoint pt = graph.getTargetPointAbs(p);
      if (p.source() == e.source() || !containsPoint(p.source(), ps)) {
        // Added before the centre, which addFirst then puts in front of it.
        path.addFirst(ps);
      }
      if (p.source() != e.source()) {
        path.addFirst(graph.getCenter(e.source()));
      }
      if (p.target() == e.target() || !containsPoint(p.target(), pt)) {
        path.addLast(pt);
      }
      if (p.target() != e.target()) {
        path.addLast(graph.getCenter(e.target()));
      }
      graph.setPath(e, path);
      // Once every proxy is removed, the graph has its original edge set again.
      graph.removeEdge(p);
    }
    groupEdges = null;
    if (group != null) {
      // The fitted box is what the enclosing level sees when it is laid out.
      Rectangle2D r = new MinimumSizeGroupBoundsCalculator().calculateBounds(graph, group, children);
      graph.setSize(group, r.getWidth(), r.getHeight());
      graph.setLocation(group, r.getX(), r.getY());
    }
  }

  // whether the point lies strictly inside the node's box
  private boolean containsPoint(Node v, YPoint p) {
    // Strict, so a port on the border counts as outside and is kept as a bend.
    return p.x > graph.getX(v) && p.x < graph.getX(v) + graph.getWidth(v)
        && p.y > graph.getY(v) && p.y < graph.getY(v) + graph.getHeight(v);
  }

  // lays out all trees of the visible graph
  private void layoutForest() {
    // The edges that directTree reversed are turned back at the end, together with their paths.
    EdgeList reversed = Trees.directTree(graph);
    DataProvider comparators = graph.getDataProvider(CHILD_COMPARATOR_DPKEY);
    DataProvider ports = graph.getDataProvider(PORT_ASSIGNMENT_DPKEY);
    DataProvider placers = graph.getDataProvider(NODE_PLACER_DPKEY);
    AbstractRotatableNodePlacer.Matrix matrix = AbstractRotatableNodePlacer.Matrix.DEFAULT;
    NodeList roots = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      Object placer = placers == null ? null : placers.get(v);
      // The first rotatable placer, in node order, whose matrix is not the default sets the frame
      // for the whole forest. Matrices found later are ignored.
      if (placer instanceof AbstractRotatableNodePlacer && matrix == AbstractRotatableNodePlacer.Matrix.DEFAULT) {
        matrix = ((AbstractRotatableNodePlacer) placer).getModificationMatrix();
      }
      Comparator c = comparators == null ? null : (Comparator) comparators.get(v);
      if (c != null) {
        v.sortOutEdges(c);
      }
      if (v.inDegree() == 0) {
        roots.add(v);
      }
    }
    // the group contents turn with their groups
    NodeList content = new NodeList();
    EdgeList contentEdges = new EdgeList();
    // The contents of the groups on this level are hidden, so graph.nodes() misses them. They are
    // turned separately to stay in place inside their groups.
    for (Iterator it = groupEdges == null ? null : groupEdges.keySet().iterator(); it != null && it.hasNext(); ) {
      Node group = (Node) it.next();
      content.addAll(grouping.getDescendants(group).nodes());
      contentEdges.addAll(((EdgeList) groupEdges.get(group)).edges());
    }
    // a rotatable placer's node gets its ports in its frame before the forest is turned into it,
    // a node with another placer in the turned forest
    assignPorts(ports, placers, true);
    matrix.turn(graph, graph.nodes(), graph.edges(), true, false);
    matrix.turn(graph, content.nodes(), contentEdges.edges(), true, false);
    assignPorts(ports, placers, false);
    // Created after the turn, because the shapes read the turned coordinates.
    shapes = graph.createNodeMap();
    SubtreeShape forest = null;
    for (NodeCursor nc = roots.nodes(); nc.ok(); nc.next()) {
      SubtreeShape shape = layoutRoot(nc.node());
      if (forest == null) {
        forest = shape;
      } else {
        // For example, if the forest so far ends at maxX 100 and the new tree starts at minX 30,
        // it moves by 100 + 20 - 30 = 90 to start at 120. Its root moves onto the first root's y.
        shape.move(forest.maxX + TREE_DISTANCE - shape.minX, forest.rootY - shape.rootY);
        forest.append(shape);
      }
    }
    // The moves are collected in the shapes and applied once. forest is not null, because a
    // non-empty forest has a node of in-degree 0.
    forest.applyMoves();
    graph.disposeNodeMap(shapes);
    shapes = null;
    matrix.turn(graph, graph.nodes(), graph.edges(), false, true);
    matrix.turn(graph, content.nodes(), contentEdges.edges(), false, false);

    for (EdgeCursor ec = reversed.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      YList path = graph.getPathList(e);
      // The path is reversed with the edge, so the drawing stays the same.
      graph.reverseEdge(e);
      path.reverse();
      graph.setPath(e, path);
    }
  }

  // sets the ports of the nodes whose placer is rotatable, or of the others; without a port
  // assignment they go to the node centres
  private void assignPorts(DataProvider ports, DataProvider placers, boolean rotatable) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      if ((placers != null && placers.get(v) instanceof AbstractRotatableNodePlacer) != rotatable) {
        continue;
      }
      PortAssignment pa = ports == null ? null : (PortAssignment) ports.get(v);
      if (pa != null) {
        pa.assignPorts(graph, v);
      } else {
        // In the directed tree each node has at most one in-edge.
        if (v.inDegree() > 0) {
          graph.setTargetPointRel(v.firstInEdge(), new YPoint());
        }
        for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
          graph.setSourcePointRel(ec.edge(), new YPoint());
        }
      }
    }
  }

  /**
   * Returns the shape of a single node at its current place: its box, and its labels if
   * integrated node labeling is on.
   */
  protected SubtreeShape getNodeShape(Node node) {
    SubtreeShape shape = new SubtreeShape(graph, node);
    DataProvider labels = graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY);
    if (integratedNodeLabeling && labels != null && labels.get(node) != null) {
      LabelLayoutData[] data = (LabelLayoutData[]) labels.get(node);
      for (int i = 0; i < data.length; i++) {
        double[] b = SubtreeShape.bounds(data[i].getBounds());
        shape.addBox(b[0], b[1], b[2], b[3]);
      }
    }
    return shape;
  }

  /**
   * Lays out the tree below the given root: the shapes of all its nodes first, then, from the
   * leaves up, the children of each inner node with its placer. The root keeps its place. Returns
   * the shape of the tree.
   */
  protected SubtreeShape layoutRoot(Node root) {
    // Breadth-first order, sized to all nodes: every parent comes before its children.
    Node[] order = new Node[graph.N()];
    int size = 0;
    order[size++] = root;
    for (int i = 0; i < size; i++) {
      for (EdgeCursor ec = order[i].outEdges(); ec.ok(); ec.next()) {
        order[size++] = ec.edge().target();
      }
    }
    for (int i = 0; i < size; i++) {
      Node v = order[i];
      SubtreeShape shape = getNodeShape(v);
      if (integratedEdgeLabeling) {
        // The in-edge labels are placed against the node's own shape, before any placer moves it.
        new IntegratedLabelHelper(v, graph).apply(shape, (byte) 0, 0);
      }
      if (groupEdges != null && groupEdges.containsKey(v)) {
        shape.addContent(grouping.getDescendants(v), (EdgeList) groupEdges.get(v));
      }
      shapes.set(v, shape);
    }
    DataProvider placers = graph.getDataProvider(NODE_PLACER_DPKEY);
    // Backwards, so each placer finds the finished shapes of its children in the map.
    for (int i = size - 1; i >= 0; i--) {
      Node v = order[i];
      if (v.outDegree() > 0) {
        NodePlacer placer = placers == null ? null : (NodePlacer) placers.get(v);
        if (placer == null) {
          placer = defaultNodePlacer;
        }
        // The merged shape replaces the node's own shape, and the node's parent reads it from the
        // map.
        shapes.set(v, placer.placeSubtree(shapes, graph, v));
      }
    }
    return (SubtreeShape) shapes.get(root);
  }
}
