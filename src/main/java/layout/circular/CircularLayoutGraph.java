package layout.circular;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import y.algo.Bfs;
import y.algo.GraphConnectivity;
import y.algo.Groups;
import y.algo.Paths;
import y.algo.SpanningTrees;
import y.algo.Trees;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.layout.DefaultLayoutGraph;
import y.util.D;
import y.util.GraphHider;
import y.util.GraphPartitionManager;
import y.util.Maps;

/**
 * Wraps the graph to be layouted and provides methods and data structures to
 * handle the different set and grouping operations.
 */

class CircularLayoutGraph extends DefaultLayoutGraph {

  static final byte GROUPING_NONE = 0x00;

  static final byte GROUPING_BICONNECTED = 0x01;

  static final byte GROUPING_CUSTOM = 0x02;

  static final Object CUSTOM_GROUPS_KEY =
      "y.layout.circular.CircularLayouter.CIRCULAR_CUSTOM_GROUPS_DPKEY";

  private NodeMap groupNodes;

  private NodeMap internalEdges;

  private NodeMap groupOf;

  private NodeMap clusterNodes;

  private NodeMap visited;

  private EdgeMap edgeGroups;

  private Graph graph;

  private EdgeMap edgeOrder;

  private Map virtualEdges;

  byte groupingMode;

  byte styleMode;

  private Node root;

  private GraphHider hider;

  private GraphPartitionManager partitionManager;

  private EdgeList removedEdges;

  public CircularLayoutGraph(Graph graph) {
    this.graph = graph;
    groupNodes = createNodeMap();
    edgeGroups = createEdgeMap();
  }

  NodeList getGroupNodes(Node group) {
    return (NodeList) groupNodes.get(group);
  }

  void setGroupNodes(Node group, NodeList nodes) {
    groupNodes.set(group, nodes);
  }

  NodeList getClusterNodes(Node node) {
    return (NodeList) clusterNodes.get(node);
  }

  /**
   * Computes the internal edges from the edge groups
   */
  public void computeInternalEdges() {
    if (internalEdges == null) {
      internalEdges = createNodeMap();
    }
    NodeCursor nc, nc2;
    EdgeCursor ec2;
    NodeList nl;
    int group;
    // Indexed by original-graph node index; 0 is left as "no group", which is why counting starts
    // at 1 and the array stays all zero for unreached nodes.
    int id[] = new int[graph.nodeCount() + 1];
    int counter = 1;
    for (nc = nodes(); nc.ok(); nc.next()) {
      // for all cluster nodes
      nl = getGroupNodes(nc.node());
      // set group number
      for (nc2 = nl.nodes(); nc2.ok(); nc2.next()) {
        id[nc2.node().index()] = counter;
      }
      EdgeList internal = new EdgeList();
      for (nc2 = nl.nodes(); nc2.ok(); nc2.next()) {
        Node node = nc2.node();
        group = id[node.index()];
        for (ec2 = node.outEdges(); ec2.ok(); ec2.next()) {
          Edge edge = ec2.edge();
          // Only out-edges are scanned, so each internal edge is collected once, not from both
          // ends.
          if (id[edge.target().index()] == group) {
            // if my partner is in the same group then save the edge
            internal.push(edge);
          }
        }
      }
      // Group numbers come from the iteration order of nodes(), so a group's id is only meaningful
      // within this call.
      internalEdges.set(nc.node(), internal);
      counter++;
    }
  }

  void assignNodesToGroups() {
    clusterNodes = createNodeMap();
    visited = graph.createNodeMap();
    // create clusterNodes map
    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
      clusterNodes.set(nc.node(), new NodeList());
    }
    for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
      EdgeList el = getEdgeGroup(ec.edge());
      for (EdgeCursor gec = el.edges(); gec.ok(); gec.next()) {
        Edge graphEdge = gec.edge();
        Node s = graphEdge.source();
        Node t = graphEdge.target();
        if (!visited.getBool(s)) {
          // A node joins the cluster list of its own group the first time any group edge touching
          // it is seen; nodes with no edges between groups never get a cluster entry.
          getClusterNodes((Node) groupOf.get(s)).add(s);
          visited.setBool(s, true);
        }
        if (!visited.getBool(t)) {
          getClusterNodes((Node) groupOf.get(t)).add(t);
          visited.setBool(t, true);
        }
      }
    }
  }

  EdgeList getInternalEdges(Node group) {
    return (EdgeList) internalEdges.get(group);
  }

  EdgeList getEdgeGroup(Edge edge) {
    return (EdgeList) edgeGroups.get(edge);
  }

  void setEdgeGroup(Edge edge, EdgeList edgeGroup) {
    edgeGroups.set(edge, edgeGroup);
  }

  public void setGroupingMode(byte groupingMode) {
    this.groupingMode = groupingMode;
    groupOf = graph.createNodeMap();
    switch (groupingMode) {
    // With no grouping the biconnected component ids are still used as custom groups, so the group
    // graph is reduced to a spanning tree like for custom groups.
    case GROUPING_NONE:
      NodeMap customGroups = graph.createNodeMap();
      Groups.biconnectedComponentGrouping(graph, customGroups);
      applyCustomGroups(customGroups);
      graph.disposeNodeMap(customGroups);
      break;
    case GROUPING_BICONNECTED:
      groupByBiconnected();
      break;
    case GROUPING_CUSTOM:
      applyCustomGroups(graph.getDataProvider(CUSTOM_GROUPS_KEY));
      break;
    default:
      break;
    }
    // Must be created after groupOf is filled by the grouping step, and before connectGroupPaths,
    // which initializes its partitions.
    partitionManager = new GraphPartitionManager(graph, groupOf);
    // Order matters: cluster nodes and internal edges need the group edges, and the rooted tree
    // needs the spanning tree made by applyCustomGroups or the tree shape built by biconnected
    // grouping.
    assignNodesToGroups();
    connectGroupPaths();
    computeInternalEdges();
    setupRootedTree();
  }

  protected void applyCustomGroups(DataProvider customGroups) {
    groupNodesByData(customGroups);
    hideNonTreeEdges();
  }

  void groupNodesByData(DataProvider customGroups) {
    // assign each group a representative node
    Node representative, next;
    NodeList nl;
    Object group;
    HashMap groupIds = new HashMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      group = customGroups.get(n);
      if (group != null) {
        // The first node seen with a given group value creates the representative; later nodes
        // with an equal value (by equals/hashCode) join it.
        if (!groupIds.containsKey(group)) {
          representative = createNode();
          groupIds.put(group, representative);
          nl = new NodeList();
          groupNodes.set(representative, nl);
          nl.add(n);
          groupOf.set(n, representative); // assign initial group mapping.
        } else {
          representative = (Node) groupIds.get(group);
          ((NodeList) groupNodes.get(representative)).add(n);
          groupOf.set(n, representative);
        }
      } else {
        // nodes without a group get a group of their own
        representative = createNode();
        nl = new NodeList();
        groupNodes.set(representative, nl);
        nl.add(n);
        groupOf.set(n, representative);
      }
    }

    EdgeCursor ec2;
    Edge edge, e;
    EdgeList el;
    for (ec2 = graph.edges(); ec2.ok(); ec2.next()) {
      edge = ec2.edge();
      representative = (Node) groupOf.get(edge.source());
      next = (Node) groupOf.get(edge.target());
      // Edges inside one group get no group edge; they are found later as internal edges.
      if (representative != next) {
        // Reuses an existing group edge in either direction, so at most one group edge joins any
        // two groups and parallel graph edges collect in its list.
        e = representative.getEdge(next);
        if (e == null) {
          // create groupEdge Edge to save the groupEdges
          e = createEdge(representative, next);
          // create groupEdges for the graphEdges
          el = new EdgeList();
          el.add(edge);
          setEdgeGroup(e, el);

        } else {
          // retrieve groupEdges for the graphEdges
          getEdgeGroup(e).add(edge);
        }
      }
    }
  }

  protected void hideNonTreeEdges() {
    EdgeList graphEdges;
    Edge circEdge;
    EdgeMap h = createEdgeMap();
    for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
      circEdge = ec.edge();
      graphEdges = getEdgeGroup(circEdge);
      // groups joined by more edges get lower costs,
      // so they are preferred as tree edges
      int f = graphEdges.size();
      // Cost is 1/f², so a group edge bundling 3 graph edges costs about 0.11 against 1.0 for a
      // single edge; f is never 0 because every group edge is created holding at least one graph
      // edge.
      h.setDouble(circEdge, (1.0 / (f * f)));
    }
    EdgeList minSpanTree = SpanningTrees.minimum(this, h);
    // Sized by E() while the MST edges are still all visible, so every index is in range.
    boolean[] inTree = new boolean[E()];
    removedEdges = new EdgeList();
    for (EdgeCursor ec = minSpanTree.edges(); ec.ok(); ec.next()) {
      inTree[ec.edge().index()] = true;
    }
    for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
      circEdge = ec.edge();
      if (!inTree[circEdge.index()]) {
        removedEdges.add(circEdge);
      }
    }
    hider = new GraphHider(this);
    // Non-tree edges are hidden, not removed, so computeChildOrder can show them again and hide
    // the same list afterwards.
    hider.hide(removedEdges);
    disposeEdgeMap(h);
  }

  void groupByBiconnected() {
    NodeMap components = graph.createNodeMap();
    EdgeMap compIds = Maps.createIndexEdgeMap(new int[graph.E()]);
    int numberOfComps =
        GraphConnectivity.biconnectedComponents(graph, compIds, components);
    EdgeList biconnectedComponents[] =
        GraphConnectivity.toEdgeListArray(graph, compIds, numberOfComps);

    HashMap biconnectedComponentGroups = new HashMap();
    // Marks non-separator nodes already put into a component group, so each such node belongs to
    // exactly one group.
    boolean gN[] = new boolean[graph.nodeCount()];
    // every separator node gets a group of its own
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      // In this map a true value marks a separator node, used as such throughout this method.
      if (components.getBool(node)) {
        Node representant = createNode();
        NodeList nl = new NodeList();
        nl.add(node);
        groupNodes.set(representant, nl);
        biconnectedComponentGroups.put(node, representant);
        groupOf.set(node, representant);
      }
    }
    // a single edge component between two separators only becomes a group
    // edge, every other component gets a group with its non-separator nodes
    for (int i = 0; i < biconnectedComponents.length; i++) {
      EdgeList edgeList = biconnectedComponents[i];
      // A bridge between two separators is kept only as a group edge between their separator
      // groups.
      if (edgeList.size() == 1) {
        Edge o = edgeList.firstEdge();
        if (components.getBool(o.source()) && components.getBool(o.target())) {
          // two separators, no group node needed
          Edge e =
              createEdge(
                  (Node) biconnectedComponentGroups.get(o.source()),
                  (Node) biconnectedComponentGroups.get(o.target()));
          EdgeList nl = new EdgeList();
          nl.add(o);
          setEdgeGroup(e, nl);
          // the current component contains no other node or edge
          continue;
        }
      }
      Node node = createNode();
      NodeList nl = new NodeList();
      EdgeCursor ec = edgeList.edges();
      for (; ec.ok(); ec.next()) {
        Edge e = ec.edge();
        Node nn = e.source();
        boolean contains = gN[nn.index()];
        if (!contains && !components.getBool(nn)) {
          nl.add(nn);
          gN[nn.index()] = true;
          groupOf.set(nn, node);
        }
        nn = e.target();
        contains = gN[nn.index()];
        if (!contains && !components.getBool(nn)) {
          nl.add(nn);
          gN[nn.index()] = true;
          groupOf.set(nn, node);
        }
      }
      groupNodes.set(node, nl);
      biconnectedComponentGroups.put(edgeList, node);
    }
    // Maps each graph edge index to its component list, used to pick the separator edges that lead
    // into the current component.
    EdgeList nEls[] = new EdgeList[graph.edgeCount()];
    Node n2[] = new Node[2];
    for (int i = 0; i < biconnectedComponents.length; i++) {
      EdgeList curBCEL = biconnectedComponents[i];
      Node cBCELGroupNode = (Node) biconnectedComponentGroups.get(curBCEL);
      if (cBCELGroupNode != null) {
        EdgeCursor ec = curBCEL.edges();
        for (; ec.ok(); ec.next()) {
          nEls[ec.edge().index()] = curBCEL;
        }
        // connect the component's group with the group of each of its
        // separators; the group edge holds the separator's edges that lead
        // into the component
        for (ec = curBCEL.edges(); ec.ok(); ec.next()) {
          n2[0] = ec.edge().source();
          n2[1] = ec.edge().target();
          for (int j = 0; j < 2; j++) {
            Node bG = n2[j];
            Node oBG = (Node) biconnectedComponentGroups.get(bG);
            boolean bIsSep = components.getBool(bG);
            // Checks for an existing group edge so a separator touching the component through
            // several edges gets one group edge.
            if (bIsSep && oBG.getEdge(cBCELGroupNode) == null) {
              EdgeList myGroupedEdges = new EdgeList();
              // now iterate edges of bG
              EdgeCursor cec = bG.edges();
              for (; cec.ok(); cec.next()) {
                Edge cEdge = cec.edge();
                Node opi = cEdge.opposite(bG);
                boolean oppS = components.getBool(opi);
                // Edges to other separators are left out; they belong to separator-to-separator
                // group edges.
                if (!oppS && nEls[cEdge.index()] == curBCEL) {
                  myGroupedEdges.add(cEdge);
                }
              }
              setEdgeGroup(createEdge(cBCELGroupNode, oBG), myGroupedEdges);
            }
          }
        }
      }
    }
    graph.disposeNodeMap(components);
  }

  /**
   * For biconnected grouping, links the end nodes of the edges held by each
   * group edge with more than one edge by a path of virtual edges in the
   * original graph. Afterwards the partitions are initialized.
   */
  void connectGroupPaths() {
    EdgeCursor ec, gec;
    Node m, n, u;
    Edge edge, tmp;
    virtualEdges = new HashMap();
    if (groupingMode == GROUPING_BICONNECTED) {
      for (ec = edges(); ec.ok(); ec.next()) {
        edge = ec.edge();
        // Group edges with a single graph edge need no path; a longer list gets consecutive end
        // nodes chained so the component stays together.
        if (getEdgeGroup(edge).size() > 1) {
          gec = getEdgeGroup(edge).edges();
          // m is the separator of the target group; the opposite ends of its grouped edges are
          // chained in list order.
          m = getGroupNodes(edge.target()).firstNode();
          n = gec.edge().opposite(m);
          for (gec.next(); gec.ok(); gec.next()) {
            u = gec.edge().opposite(m);
            tmp = n.getEdge(u);
            // Virtual edges are created only where no edge exists yet, and they are recorded so
            // removeVirtualEdges can take exactly them out again.
            if (tmp == null) {
              Edge virtualEdge = graph.createEdge(n, u);
              virtualEdges.put(virtualEdge, Boolean.TRUE);
            }
            n = u;
          }
        }
      }
    }
    partitionManager.initPartitions(groupOf);
  }

  void printGraph() {
    D.bug("   Nodes " + new NodeList(graph.nodes()));
    D.bug("   Edges " + new EdgeList(graph.edges()));
  }

  // Removes the virtual edges from the original graph.
  void removeVirtualEdges() {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // Removing the edge under the cursor is allowed here because graph edge cursors in this
      // library stay valid for the next step.
      if (virtualEdges.containsKey(e))
        graph.removeEdge(ec.edge());
    }
  }

  EdgeList findLargestEdgeList(NodeMap componentNumbers, EdgeList[] edgeLists) {
    EdgeList largestEdgeList = null;
    int cS = -1;
    for (int i = 0; i < edgeLists.length; i++) {
      EdgeList curEL = edgeLists[i];
      int myS = curEL.size();
      // Strict comparison keeps the first of equally large lists; an empty array yields null.
      if (myS > cS) {
        largestEdgeList = curEL;
        cS = curEL.size();
      }
    }
    return largestEdgeList;
  }

  void printSubgraphs() {
    NodeList gL;
    NodeCursor nc, gh;
    EdgeCursor ec, gn;
    EdgeList eL;
    for (nc = nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      D.bu("node " + n + ", " + "subnodes-> [");
      gL = getGroupNodes(n);
      for (gh = gL.nodes(); gh.ok(); gh.next()) {
        D.bu(" " + gh.node());
      }
      D.bug("]");
    }
    for (ec = edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      D.bu("edge " + e + ", " + "subedges-> [");
      eL = getEdgeGroup(e);
      for (gn = eL.edges(); gn.ok(); gn.next()) {
        D.bu(" " + gn.edge());
      }
      D.bug("]");
    }
  }

  /**
   * Removes the virtual edges from the original graph and frees the node maps
   * that were created on it.
   */
  void dispose() {
    removeVirtualEdges();
    graph.disposeNodeMap(groupOf);
    graph.disposeNodeMap(visited);
  }

  protected void findRootNode() {
    int cS = -1;
    Node root = null;
    NodeList groupNodes;
    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
      Node curGroup = nc.node();
      groupNodes = getGroupNodes(curGroup);
      int myS = groupNodes.size();
      // Strict comparison keeps the first largest group; the root is null only if there are no
      // group nodes.
      if (myS > cS) {
        root = curGroup;
        cS = getGroupNodes(curGroup).size();
      }
    }
    this.root = root;
  }

  public Node getRoot() {
    return root;
  }

  /**
   * Calculates an implicit tree structure from the layout groups.
   */
  void setupRootedTree() {
    findRootNode();
    // Directs all group edges away from the largest group, which computeChildOrder requires to be
    // a rooted tree.
    Trees.directTree(this, root);
  }

  void sortEdgesByOrder() {
    sortEdges(null, new Comparator() {
      public int compare(Object arg0, Object arg1) {
        Edge e1 = (Edge) arg0;
        Edge e2 = (Edge) arg1;
        int o1 = edgeOrder.getInt(e1);
        int o2 = edgeOrder.getInt(e2);
        // Explicit comparisons avoid overflow that subtracting two ints could cause.
        if (o1 > o2) {
          return 1;
        } else if (o1 < o2) {
          return -1;
        } else {
          return 0;
        }
      }
    });
  }

  /**
   * Computes in a top-down fashion a good order for the edges.
   */
  private void computeChildOrder() {
    // Requires the tree edges from setupRootedTree; it is called before hidden edges are restored.
    if (!Trees.isRootedTree(this))
      throw new IllegalArgumentException("Graph must be rooted tree!");

    // Map containing the parent of each node
    NodeMap parents = createNodeMap();
    // store for each node the parent
    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
      Node c = nc.node();
      if (c != root) {
        // In a rooted tree every non-root node has exactly one predecessor, its parent.
        parents.set(c, c.predecessors().node());
      }
    }

    // layer number of each node
    NodeMap layerNumber = createNodeMap();

    // store in the nodelist result for each node the nodes that are in the
    // specific level
    NodeList[] result = Bfs.getLayers(this, new NodeList(root), layerNumber);

    NodeList allNodes = new NodeList(nodes());

    D.bug("Now calculating child order:");
    // show the graph, first restore the graph hider
    hider.unhideAll();

    // use a GraphPartitionManager to hide one after the other sub-graph
    GraphPartitionManager pm = new GraphPartitionManager(this, parents);

    edgeOrder = createEdgeMap();

    NodeMap orderNumberMap = createNodeMap();

    // for each level compute the order
    for (int i = 0; i < result.length; i++) {
      for (NodeCursor nc = result[i].nodes(); nc.ok(); nc.next()) {
        // show the current node and its children
        pm.displayPartition(nc.node());
        D.bug("   Visiting node " + nc.node());
        D.bug("   Current partition ");
        printSubgraphs();
        D.bug("-----------------------------------");
        // reorder now the children
        reorderChildren(orderNumberMap);
      }
    }
    // show the final graph, with the calculated results
    pm.unhideAll();
    // hide the non-tree edges again
    hider.hide(removedEdges);
    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
      Node c = nc.node();
      // set for each edge the order
      for (Edge e = c.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        // Each edge takes the order number of its target, so sorting by edgeOrder orders the
        // children.
        edgeOrder.setInt(e, orderNumberMap.getInt(e.target()));
      }
    }
    disposeNodeMap(orderNumberMap);
  }

  /**
   * Method to assign to each child its real ordering number within the parent's
   * children.
   * 
   * Precondition : rooted tree
   * 
   * @param orderMap
   *          not initialized map. The method will store for each children a
   *          number (starting with 0) that can be used to order the children
   *          edges.
   */
  private void reorderChildren(NodeMap orderMap) {
    // The order should be assigned only to one partition of the current group
    // each time, since the group graph may not be connected. To this end a map
    // from node to partition number is created.
    NodeMap partition = createNodeMap();
    int formerOrderedNodes = 0;
    // initialize the partition map
    int numberOfComponents = GraphConnectivity.connectedComponents(this, partition);
    D.bug("    - Reordering children");
    // process each partition
    GraphPartitionManager pm = new GraphPartitionManager(this, partition);
    for (int i = 0; i < numberOfComponents; i++) {
      pm.displayPartition(new Integer(i));
      D.bug("    - Current Component " + i);
      printSubgraphs();
      D.bug("---------------------------");
      // now calculate positions for the current partition
      assignPositions(orderMap, formerOrderedNodes);
      // N() counts only the nodes of the displayed component, so each component's order numbers
      // continue where the previous one stopped and never overlap.
      formerOrderedNodes += N();
    }
    pm.unhideAll();
    printSubgraphs();
    this.disposeNodeMap(partition);
  }

  /**
   * Greedy method that tries to assign the best position to each node in the
   * current graph.
   * 
   * @param orderMap
   *          stores for each node in this graph the order value.
   * @param offset
   *          starting value for the order in respect to the former calculated
   *          components.
   */
  private void assignPositions(NodeMap orderMap, int offset) {
    NodeList longestPath = Paths.constructNodePath(Paths.findLongPath(this));
    D.bug(3, "      - Found path " + longestPath);
    NodeList newOrder = new NodeList();
    // keeps for each node if it is already placed
    boolean[] nodePlaced = new boolean[N()];
    // keeps for each node its temporary position
    int[] nodePos = new int[N()];
    int count = 0;
    // first place all the nodes of the longest path
    for (NodeCursor nc = longestPath.nodes(); nc.ok(); nc.next()) {
      Node c = nc.node();
      nodePlaced[c.index()] = true;
      // node gets its position along the path
      nodePos[c.index()] = count;
      count++;
    }
    // now assign positions to the nodes not yet placed
    // the free positions are given by start and stop
    int start = -1;
    int stop = longestPath.size();
    boolean found = false;
    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
      Node c = nc.node();
      found = nodePlaced[c.index()];
      if (!found) {
        D.bug(4, "      - Augmenting node " + c);
        int left = 0, right = 0;
        // put this node in front or at the back, whichever is closer to its
        // placed neighbors
        for (NodeCursor nc2 = c.neighbors(); nc2.ok(); nc2.next()) {
          Node n = nc2.node();
          if (nodePlaced[n.index()]) {
            // Distances are measured to the next free slot at each end, so start and stop must be
            // updated after every placement for later nodes to be weighed correctly.
            left += nodePos[n.index()] - start;
            right += stop - nodePos[n.index()];
          }
        }
        D.bug("       + Weight for front is " + left);
        D.bug("       + Weight for back is " + right);
        // Ties go to the back, so a node with no placed neighbours (both sums 0) is always
        // appended after the path.
        if (left < right) {
          nodePos[c.index()] = start--;
        } else {
          nodePos[c.index()] = stop++;
        }
        D.bug("       + Set to position " + nodePos[c.index()]);
        nodePlaced[c.index()] = true;
        D.bug("       + Free positions at " + start + " and " + stop);
      }
    }
    // process through all the nodes
    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
      Node c = nc.node();
      // Positions run from start+1 to stop-1 and may be negative; subtracting start+1 shifts them
      // to begin at 0, then offset moves them past earlier components. Example: start=-3 after two
      // front placements gives positions -2..n, mapped to 0..n+2.
      orderMap.setInt(c, nodePos[c.index()] - start - 1 + offset);
      D.bug("      - Current order for " + c + " is " + orderMap.getInt(c));
    }
  }

  public void hideAllPartitions() {
    partitionManager.hideAll();
  }

  public void showAllPartitions() {
    partitionManager.unhideAll();
  }

  public void showPartition(Node group) {
    partitionManager.unhidePartition(group);
  }

  public void hidePartition(Node group) {
    partitionManager.hidePartition(group);
  }

  public Node getGroupRepresentative(Node node) {
    return (Node) groupOf.get(node);
  }
}
