package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.layout.LayoutGraph;
import y.layout.grouping.Grouping;
import y.layout.grouping.GroupingKeys;
import y.util.Comparators;
import y.util.Maps;

/**
 * The root of the group hierarchy the {@link GroupingSupport} works with; it holds all group infos
 * and maps the group nodes to them. (Twin of {@link GroupHierarchy}, on {@link u} items.)
 */
class q extends u {
  /**
   * All group infos, the root first.
   */
  ArrayList jb;

  /**
   * Maps each group node (and null, for the root) to its group info.
   */
  NodeMap mb;

  private LayoutGraph layoutGraph;
  private LayoutDataProvider layoutDataProvider;
  private boolean hasGroups = true;

  /**
   * Builds the hierarchy of the graph's groups from the grouping keys; without all three keys, or
   * without a group that has children, the hierarchy is flat.
   */
  q(GroupingSupport support, LayoutGraph graph, LayoutDataProvider dataProvider) {
    super(support, null);
    layoutGraph = graph;
    layoutDataProvider = dataProvider;
    jb = new ArrayList();
    numberLanes();

    DataProvider groupDP = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
    DataProvider nodeIdDP = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
    DataProvider parentIdDP = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
    if (groupDP == null || nodeIdDP == null || parentIdDP == null) {
      hasGroups = false;
      return;
    }

    mb = Maps.createHashedNodeMap();
    Grouping grouping = new Grouping(graph);
    HashMap itemById = new HashMap();
    jb.add(this);
    mb.set(null, this);

    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      Object nodeId = nodeIdDP.get(node);
      if (grouping.isGroupNode(node) && !grouping.getChildren(node).isEmpty()) {
        u item = new u(support, node);
        itemById.put(nodeId, item);
        jb.add(item);
        mb.set(node, item);
      } else {
        itemById.put(nodeId, node);
      }
    }

    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      Object item = itemById.get(nodeIdDP.get(node));
      Object parentItem = itemById.get(parentIdDP.get(node));
      if (parentItem == null) {
        parentItem = this;
      }
      u ip = (u) parentItem;
      HierarchicLayouter.HierarchicNodeData data = (HierarchicLayouter.HierarchicNodeData) dataProvider.getNodeData(node);
      data.setGroupNode(ip.g);
      b(item, ip);
    }

    if (jb.size() <= 1) {
      hasGroups = false;
    }
    grouping.dispose();
  }

  /**
   * Gives the swim lanes of the graph's nodes their computed indices 0, 1, ... in the order of
   * their client objects (equal ones in node order); lanes without nodes keep -1.
   */
  private void numberLanes() {
    if (!support.hasSwimLaneProvider()) {
      return;
    }
    ArrayList lanes = new ArrayList();
    HashSet seen = new HashSet();
    for (NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
      SwimLaneDescriptor lane = layoutDataProvider.getNodeData(nc.node()).getSwimLaneDescriptor();
      if (lane != null && seen.add(lane)) {
        lanes.add(lane);
      }
    }
    Comparators.sort(lanes, null);
    for (int k = 0; k < lanes.size(); k++) {
      ((SwimLaneDescriptor) lanes.get(k)).d(k);
    }
  }

  /**
   * Returns whether the graph has at least one group with children.
   */
  boolean h() {
    return hasGroups;
  }

  /**
   * Returns the innermost group node that holds both nodes (a node that holds the other is
   * returned as given), or null if only the root holds both or one of them is null.
   */
  Node b(Node source, Node target) {
    if (source == target) {
      return source;
    }
    if (source == null || target == null) {
      return null;
    }
    int[] counting = new int[source.getGraph().N()];
    YList sa = ancestors(source);
    YList ta = ancestors(target);
    counting[source.index()]++;
    for (YCursor sc = sa.cursor(); sc.ok(); sc.next()) {
      Node n = ((u) sc.current()).g;
      if (n != null) {
        counting[n.index()]++;
      }
    }
    if (counting[target.index()] > 0) {
      return source;
    }
    for (YCursor tc = ta.cursor(); tc.ok(); tc.next()) {
      Node n = ((u) tc.current()).g;
      if (n != null && counting[n.index()] > 0) {
        return n;
      }
    }
    return null;
  }

  /**
   * Returns the parent group info of a node or a group info; null for the root.
   *
   * @throws IllegalStateException if the item has no parent
   */
  u c(Object o) {
    if (o instanceof u) {
      o = ((u) o).g;
      if (o == null) {
        return null;
      }
    }
    if (o instanceof Node) {
      u parentItem = support.getGroupInfo(layoutDataProvider.getNodeData((Node) o).getGroupNode());
      if (parentItem != null) {
        return parentItem;
      }
    }
    throw new IllegalStateException("Item has no parent");
  }

  /**
   * Returns the group infos that hold the node, the innermost first and the root last.
   */
  private YList ancestors(Object o) {
    YList result = new YList();
    for (u a = c(o); a != null; a = c(a)) {
      result.add(a);
    }
    return result;
  }

  /**
   * Adds a node or a group info to the items of the given group.
   */
  void b(Object o, u group) {
    group.addItem(o);
  }

  /**
   * Sets the group node of the node to the given group's node.
   */
  void b(Node node, u group) {
    ((HierarchicLayouter.HierarchicNodeData) layoutDataProvider.getNodeData(node)).setGroupNode(group.g);
  }

  /**
   * Clamps the swim lane of a node to the range of lanes of the given group.
   */
  void b(Node group, HierarchicLayouter.HierarchicNodeData nd) {
    SwimLaneDescriptor sld = nd.getSwimLaneDescriptor();
    SwimLaneDescriptor min = support.getMinSwimLane(group);
    SwimLaneDescriptor max = support.getMaxSwimLane(group);
    if (sld != null) {
      int idx = sld.getComputedLaneIndex();
      if (min != null && min.getComputedLaneIndex() > idx) {
        nd.setSwimLaneDescriptor(min);
      }
      if (max != null && max.getComputedLaneIndex() < idx) {
        nd.setSwimLaneDescriptor(max);
      }
    }
  }

  /**
   * Records for each group its first and last layer and its first and last inner layer, from the
   * layers of its nodes that are not excluded (a null map excludes none); groups take the ranges
   * of their child groups.
   */
  void b(Layers layers, NodeMap excludedNodes) {
    for (Iterator it = jb.iterator(); it.hasNext();) {
      u info = (u) it.next();
      info.gb = null;
      info.e = null;
      info.n = null;
      info.d = null;
    }
    for (int k = 0; k < layers.size(); ++k) {
      Layer layer = layers.getLayer(k);
      for (ListCell cell = layer.getList().firstCell(); cell != null; cell = cell.succ()) {
        Node node = (Node) cell.getInfo();
        if (excludedNodes == null || !excludedNodes.getBool(node)) {
          u info = c(node);
          if (info == null) {
            info = support.getGroupInfo(layoutDataProvider.getNodeData(node).getGroupNode());
          }
          if (info.gb == null) {
            info.gb = layer;
          }
          if (info.n == null && layer.getType() != 2 && layer.getType() != 3) {
            info.n = layer;
          }
          if (layer.getType() != 2 && layer.getType() != 3) {
            info.d = layer;
          }
          info.e = layer;
        }
      }
    }
    g();
  }

  /**
   * Sets the inner layers of each group in the subtree of the given group to the first and last
   * layer of its range that is no in-between layer (types 2 and 3).
   */
  void b(Layers layers, LayoutDataProvider data, u group) {
    for (Iterator it = group.children.iterator(); it.hasNext();) {
      Object o = it.next();
      if (o instanceof u) {
        b(layers, data, (u) o);
      }
    }
    if (group.gb == null || group.e == null) {
      return;
    }
    group.n = null;
    group.d = null;
    for (int k = group.gb.getIndex(); k <= group.e.getIndex(); k++) {
      Layer layer = layers.getLayer(k);
      if (layer.getType() != 2 && layer.getType() != 3) {
        if (group.n == null) {
          group.n = layer;
        }
        group.d = layer;
      }
    }
    group.firstInnerLayer = group.n;
    group.lastInnerLayer = group.d;
  }

  /**
   * Fills the items of every group per layer from the layers: each node goes to its group, and
   * each group with items in a layer to its parent group in that layer.
   */
  void b(Layers layers, ItemFactory itemFactory) {
    c(layers, layoutDataProvider);
  }

  /**
   * Refills the items of every group per layer from the current layers.
   */
  void c(Layers layers, LayoutDataProvider data) {
    for (int k = 0, size = jb.size(); k < size; ++k) {
      ((u) jb.get(k)).reset();
    }
    for (int k = 0, size = layers.size(); k < size; ++k) {
      for (ListCell cell = layers.getLayer(k).getList().firstCell(); cell != null; cell = cell.succ()) {
        Object item = cell.getInfo();
        u parent = c(item);
        while (parent != null && !parent.c(k).contains(item)) {
          parent.c(k).add(item);
          item = parent;
          parent = c(parent);
        }
      }
    }
  }

  /**
   * Assigns the nodes of chains (type 1) to the innermost group that holds both ends of their
   * edge, or to a group of one end that spans the chain node's layer.
   */
  void c(LayoutDataProvider data) {
    boolean considerSwimLanes = support.hasSwimLaneProvider();
    NodeMap processedChains = Maps.createIndexNodeMap(new boolean[layoutGraph.N()]);
    for (NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      HierarchicLayouter.HierarchicNodeData nd = (HierarchicLayouter.HierarchicNodeData) data.getNodeData(node);
      if (nd.getType() != 1) {
        continue;
      }
      Edge e = nd.getAssociatedEdge();
      if (processedChains.getBool(node) || node.firstInEdge().source() != e.source()) {
        continue;
      }
      processedChains.setBool(node, true);
      // the edge now ends at the first chain node; its real target is the end of the chain
      Node target = node;
      while (data.getNodeData(target).getType() == 1) {
        target = target.firstOutEdge().target();
      }
      for (; nd.getType() == 1; node = node.firstOutEdge().target(), nd = (HierarchicLayouter.HierarchicNodeData) data.getNodeData(node)) {
        YList sa = ancestors(e.source());
        YList ta = ancestors(target);
        u groupNode = this;
        while (!sa.isEmpty() && !ta.isEmpty() && sa.last() == ta.last()) {
          groupNode = (u) sa.popLast();
          ta.popLast();
        }
        nd.setGroupNode(groupNode.g);
        int layer = nd.getLayer();
        for (ListCell cell = sa.firstCell(); cell != null; cell = cell.succ()) {
          u a = (u) cell.getInfo();
          if (a.e.getIndex() >= layer) {
            nd.setGroupNode(a.g);
            break;
          }
        }
        for (ListCell cell = ta.firstCell(); cell != null; cell = cell.succ()) {
          u a = (u) cell.getInfo();
          if (a.gb.getIndex() <= layer) {
            nd.setGroupNode(a.g);
            break;
          }
        }
      }
    }
    for (NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      NodeData nd = data.getNodeData(node);
      if (nd.getType() == 1) {
        c(node).b(node);
        if (considerSwimLanes) {
          b(nd.getGroupNode(), (HierarchicLayouter.HierarchicNodeData) nd);
        }
      }
    }
  }

  /**
   * Drops the group border nodes (types 12 and 13) from the items of all groups.
   */
  void b(LayoutDataProvider data) {
    for (Iterator it = jb.iterator(); it.hasNext();) {
      u info = (u) it.next();
      for (Iterator items = info.children.iterator(); items.hasNext();) {
        Object o = items.next();
        if (o instanceof Node) {
          byte type = data.getNodeData((Node) o).getType();
          if (type == 12 || type == 13) {
            items.remove();
          }
        }
      }
      info.reset();
    }
  }

  /**
   * Moves the end nodes of edges at group boundaries (types 8 and 9) into the group that fits the
   * layers of both ends.
   */
  void b(Layers layers, LayoutDataProvider data) {
    for (EdgeCursor ec = layoutGraph.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      if (routeEdgeToGroup(edge, data)) {
        continue;
      }
      Node source = edge.source();
      Node target = edge.target();
      NodeData nd1 = data.getNodeData(source);
      NodeData nd2 = data.getNodeData(target);
      if (nd2.getType() == 9) {
        Node group = nd2.getAssociatedNode();
        NodeData gp = data.getNodeData(group);
        u parentItem = c(c(group));
        if (gp.getType() == 15 && nd1.getType() == 8
            && nd1.getLayer() >= parentItem.gb.getIndex() && nd1.getLayer() <= parentItem.e.getIndex()) {
          b(target, parentItem);
          b(source, parentItem);
          parentItem.b(target);
          b(parentItem.g, (HierarchicLayouter.HierarchicNodeData) nd1);
          parentItem.b(source);
          b(parentItem.g, (HierarchicLayouter.HierarchicNodeData) nd2);
          continue;
        }
        u parent;
        if (nd1.getType() == 8) {
          group = nd1.getAssociatedNode();
          gp = data.getNodeData(group);
          if (gp.getType() == 15) {
            parent = c(c(group));
          } else {
            parent = c(nd1.getAssociatedNode());
          }
          b(source, parent);
          parent.b(source);
          b(parent.g, (HierarchicLayouter.HierarchicNodeData) nd1);
        } else {
          parent = c(source);
        }
        u p = parent;
        int layer = nd2.getLayer();
        while (p != this && p.e.getIndex() < layer) {
          p = c(p);
        }
        b(target, p);
        p.b(target);
        b(p.g, (HierarchicLayouter.HierarchicNodeData) nd2);
        continue;
      }
      if (nd1.getType() == 8) {
        u p = c(target);
        int layer = nd1.getLayer();
        while (p != this && p.gb.getIndex() > layer) {
          p = c(p);
        }
        b(source, p);
        p.b(source);
        b(p.g, (HierarchicLayouter.HierarchicNodeData) nd1);
      }
    }
  }

  /**
   * Moves an end node of type 8 or 9 next to a proxy (type 15) into the parent of the proxy's group
   * when the other end lies in that group; returns whether it did.
   */
  private boolean routeEdgeToGroup(Edge edge, LayoutDataProvider data) {
    Node source = edge.source();
    Node target = edge.target();
    NodeData nd1 = data.getNodeData(source);
    NodeData nd2 = data.getNodeData(target);
    u parentGroup = null;
    if (nd2.getType() == 9) {
      Node group = nd2.getAssociatedNode();
      if (data.getNodeData(group).getType() == 15) {
        u parent = c(group);
        Node ds = nd1.getType() == 8 ? nd1.getAssociatedNode() : source;
        if (support.isDescendant(ds, parent.g)) {
          parentGroup = c(parent);
        }
      }
    }
    if (parentGroup == null && nd1.getType() == 8) {
      Node group = nd1.getAssociatedNode();
      if (data.getNodeData(group).getType() == 15) {
        u parent = c(group);
        Node dt = nd2.getType() == 9 ? nd2.getAssociatedNode() : target;
        if (support.isDescendant(dt, parent.g)) {
          parentGroup = c(parent);
        }
      }
    }
    if (parentGroup == null) {
      return false;
    }
    if (nd2.getType() == 9) {
      b(target, parentGroup);
      parentGroup.b(target);
      b(parentGroup.g, (HierarchicLayouter.HierarchicNodeData) nd2);
    }
    if (nd1.getType() == 8) {
      b(source, parentGroup);
      parentGroup.b(source);
      b(parentGroup.g, (HierarchicLayouter.HierarchicNodeData) nd1);
    }
    return true;
  }

  /**
   * Assigns the port and bend dummies (type 10) to a group derived from their neighbours.
   */
  void d(Layers layers, LayoutDataProvider data) {
    for (NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      NodeData nd = data.getNodeData(node);
      if (nd.getType() != 10) {
        continue;
      }
      Node source = node.firstInEdge().source();
      NodeData nd1 = data.getNodeData(source);
      NodeData nd2 = data.getNodeData(node.firstOutEdge().target());
      u parent = c(source);
      if (nd1.getType() == 15 && nd2.getType() == 15) {
        if (support.isDescendant(nd1.getGroupNode(), nd2.getGroupNode())) {
          parent = c(nd2.getGroupNode());
        } else if (support.isDescendant(nd2.getGroupNode(), nd1.getGroupNode())) {
          parent = c(nd1.getGroupNode());
        } else if (nd2.getGroupNode() == nd1.getGroupNode()) {
          parent = c(nd1.getGroupNode());
        }
      } else if (nd1.getType() == 15) {
        parent = c(nd1.getGroupNode());
      } else if (nd2.getType() == 15) {
        parent = c(nd2.getGroupNode());
      }
      b(node, parent);
      parent.b(node);
      b(parent.g, (HierarchicLayouter.HierarchicNodeData) nd);
    }
  }

  /**
   * Lets each group among the layer items of the root order its layer items by the positions of
   * their nodes.
   */
  void e(Layers layers, LayoutDataProvider data) {
    for (int k = 0; k < layers.size(); ++k) {
      for (ListCell cell = c(k).firstCell(); cell != null; cell = cell.succ()) {
        if (cell.getInfo() instanceof u) {
          ((u) cell.getInfo()).layoutLayerItems(layers, k, data);
        }
      }
    }
  }

  /**
   * Assigns the boundary nodes (type 6 in the layer after a boundary, type 7 before it) to the group
   * that best fits their neighbours.
   */
  void b(Layers layers) {
    for (int k = 0, size = layers.size(); k < size; ++k) {
      Layer layer = layers.getLayer(k);
      for (ListCell cell = layer.getList().firstCell(); cell != null; cell = cell.succ()) {
        Node node = (Node) cell.getInfo();
        NodeData data = layoutDataProvider.getNodeData(node);
        if (data.getType() == 6 || data.getType() == 7) {
          u il = findBoundaryItem(k, node, data.getType() == 6);
          ((HierarchicLayouter.HierarchicNodeData) data).setGroupNode(il.g);
          b((Object) node, il);
          b(il.g, (HierarchicLayouter.HierarchicNodeData) data);
        }
      }
    }
  }

  /**
   * Returns the group spanning the layer that holds all neighbours on the given side, or else the
   * innermost group spanning the layer that holds neighbours (preferring those met from both
   * sides); null if no group spans the layer.
   */
  private u findBoundaryItem(int layerNumber, Node node, boolean up) {
    int upFix = up ? 0 : 1;
    int downFix = up ? 1 : 0;
    HashMap protectionMap = new HashMap();
    HashSet processedGroups = new HashSet();
    NodeList adX = collectAdjacentNodes(node, true);
    HashMap matchMapUp = new HashMap();
    YList matchesUp = new YList();
    for (NodeCursor nc = adX.nodes(); nc.ok(); nc.next()) {
      Node x = nc.node();
      count(matchMapUp, c(x));
      YList chain = ancestors(x);
      int value = chain.size();
      for (ListCell cell = chain.firstCell(); cell != null; cell = cell.succ()) {
        u a = (u) cell.getInfo();
        if (spans(a, layerNumber, upFix, downFix) && !processedGroups.contains(a)) {
          matchesUp.add(a);
          processedGroups.add(a);
          protectionMap.put(a, new Integer(value));
        }
        --value;
      }
    }
    if (up) {
      for (YCursor yc = matchesUp.cursor(); yc.ok(); yc.next()) {
        Object a = yc.current();
        if (matchMapUp.containsKey(a) && ((Integer) matchMapUp.get(a)).intValue() == adX.size()) {
          return (u) a;
        }
      }
    }
    NodeList adY = collectAdjacentNodes(node, false);
    YList matchesDown = new YList();
    YList matchesBottom = new YList();
    processedGroups.clear();
    HashMap matchMapDown = new HashMap();
    for (NodeCursor nc = adY.nodes(); nc.ok(); nc.next()) {
      Node y = nc.node();
      count(matchMapDown, c(y));
      YList chain = ancestors(y);
      int value = chain.size();
      for (ListCell cell = chain.firstCell(); cell != null; cell = cell.succ()) {
        u a = (u) cell.getInfo();
        if (spans(a, layerNumber, upFix, downFix)) {
          if (!processedGroups.contains(a)) {
            matchesDown.add(a);
            processedGroups.add(a);
            if (protectionMap.containsKey(a)) {
              matchesBottom.add(a);
            } else {
              matchesUp.add(a);
              protectionMap.put(a, new Integer(value));
            }
          }
          --value;
        }
      }
    }
    if (!up) {
      for (YCursor yc = matchesDown.cursor(); yc.ok(); yc.next()) {
        Object a = yc.current();
        if (matchMapDown.containsKey(a) && ((Integer) matchMapDown.get(a)).intValue() == adY.size()) {
          return (u) a;
        }
      }
    }
    YList allMatches = matchesBottom.isEmpty() ? matchesUp : matchesBottom;
    if (allMatches.isEmpty()) {
      return null;
    }
    u best = (u) allMatches.first();
    int metric = ((Integer) protectionMap.get(best)).intValue();
    for (YCursor yc = allMatches.cursor(); yc.ok(); yc.next()) {
      u a = (u) yc.current();
      int v = ((Integer) protectionMap.get(a)).intValue();
      if (metric < v) {
        best = a;
        metric = v;
      }
    }
    return best;
  }

  /**
   * Returns whether the group's layer range, widened by the fixes, holds the layer.
   */
  private static boolean spans(u a, int layer, int upFix, int downFix) {
    return a.e.getIndex() + downFix >= layer && a.gb.getIndex() - upFix <= layer;
  }

  /**
   * Counts one more neighbour for the given parent group.
   */
  private static void count(HashMap map, u parent) {
    if (parent != null) {
      Integer old = (Integer) map.get(parent);
      map.put(parent, new Integer(old == null ? 1 : old.intValue() + 1));
    }
  }

  /**
   * Collects the predecessors (topDown) or successors of the node, stepping through boundary nodes
   * (types 6 and 7) along their successors.
   */
  private NodeList collectAdjacentNodes(Node node, boolean topDown) {
    NodeList visited = new NodeList();
    NodeList boundaries = new NodeList();
    boundaries.addAll(topDown ? node.predecessors() : node.successors());
    while (!boundaries.isEmpty()) {
      Node b = boundaries.popNode();
      NodeData data = layoutDataProvider.getNodeData(b);
      if (data.getType() == 6 || data.getType() == 7) {
        boundaries.addAll(b.successors());
      } else {
        visited.add(b);
      }
    }
    return visited;
  }

  /**
   * Sorts the items of every group in the layer by the given positions of their nodes (a group by
   * the mean position of its nodes); the sort is stable. The order provider is applied by
   * {@link #b(int, boolean, DataProvider)}; priorityOnly is not used.
   */
  void b(int layer, float[] positions, DataProvider order, LayoutDataProvider data, boolean priorityOnly) {
    sortItems(this, layer, positions);
  }

  /**
   * Sorts the items of the group in the layer by position and returns the sum and count of the
   * positions of its nodes there.
   */
  private double[] sortItems(u group, int layer, float[] positions) {
    final HashMap keys = new HashMap();
    double sum = 0;
    int count = 0;
    for (ListCell cell = group.c(layer).firstCell(); cell != null; cell = cell.succ()) {
      Object o = cell.getInfo();
      double[] sc;
      if (o instanceof u) {
        sc = sortItems((u) o, layer, positions);
      } else {
        sc = new double[]{positions[((Node) o).index()], 1};
      }
      keys.put(o, new Double(sc[1] > 0 ? sc[0] / sc[1] : 0));
      sum += sc[0];
      count += sc[1];
    }
    Comparators.sort(group.c(layer), new Comparator() {
      public int compare(Object o1, Object o2) {
        return Comparators.compare(((Double) keys.get(o1)).doubleValue(), ((Double) keys.get(o2)).doubleValue());
      }
    });
    group.ib = layer;
    return new double[]{sum, count};
  }

  /**
   * Applies the node order provider, if any, to the sorted items of every group in the layer: the
   * nodes that it gives an int for are put in that order among the places the nodes of the group
   * hold, the other items keep theirs. priorityOnly is not used.
   */
  void b(int layer, boolean priorityOnly, DataProvider order) {
    if (order != null) {
      applyOrder(this, layer, order);
    }
  }

  private void applyOrder(u group, int layer, final DataProvider order) {
    n items = group.c(layer);
    ArrayList ordered = new ArrayList();
    for (ListCell cell = items.firstCell(); cell != null; cell = cell.succ()) {
      Object o = cell.getInfo();
      if (o instanceof u) {
        applyOrder((u) o, layer, order);
      } else if (order.get(o) != null) {
        ordered.add(o);
      }
    }
    Comparators.sort(ordered, new Comparator() {
      public int compare(Object o1, Object o2) {
        return Comparators.compare(order.getInt(o1), order.getInt(o2));
      }
    });
    int k = 0;
    for (ListCell cell = items.firstCell(); cell != null; cell = cell.succ()) {
      if (!(cell.getInfo() instanceof u) && order.get(cell.getInfo()) != null) {
        cell.setInfo(ordered.get(k++));
      }
    }
  }

  /**
   * Marks the cached item orders of all groups that reach the given layer or below as invalid.
   */
  void b(int startLayer) {
    for (Iterator it = jb.iterator(); it.hasNext();) {
      u info = (u) it.next();
      if (info.e == null || info.e.getIndex() >= startLayer) {
        info.ib = -1;
      }
    }
  }

  /**
   * Clears the geometry of all groups: their bounds, the space above and below and the recorded
   * border values.
   */
  void f() {
    for (Iterator it = jb.iterator(); it.hasNext();) {
      u info = (u) it.next();
      info.l = null;
      info.h = 0;
      info.u_2 = 0;
      info.m = 0;
      info.s = 0;
    }
  }

  /**
   * Records in the borders the span of each group whose begin border node (type 12) is in the layer,
   * from its begin to its end border node, at the layer's bottom (isDown) or top, moved by the given
   * distance away from the layer.
   */
  void b(i borders, Layer layer, boolean isDown, double distance) {
    HashMap begins = new HashMap();
    for (ListCell cell = layer.getList().firstCell(); cell != null; cell = cell.succ()) {
      Node a = (Node) cell.getInfo();
      NodeData ad = layoutDataProvider.getNodeData(a);
      if (ad.getType() == 12) {
        begins.put(ad.getGroupNode(), a);
      } else if (ad.getType() == 13 && begins.containsKey(ad.getGroupNode())) {
        Node begin = (Node) begins.get(ad.getGroupNode());
        double value = isDown
            ? layoutGraph.getY(begin) + layoutGraph.getHeight(begin) + distance
            : layoutGraph.getY(begin) - distance;
        borders.b(support.getGroupInfo(ad.getGroupNode()), layoutGraph.getX(begin),
            layoutGraph.getX(a) + layoutGraph.getWidth(a), value);
      }
    }
  }
}
