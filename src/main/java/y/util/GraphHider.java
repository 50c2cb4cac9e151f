package y.util;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;

/**
 * This class provides an easy way to hide parts of a graph. The user can
 * hide nodes and edges and undo these operations later.
 */
public class GraphHider {
  private y.base.Graph graph;

  /**
   * List containing the hidden edges.
   */
  protected EdgeList hiddenEdges;

  /**
   * List containing the hidden nodes.
   */
  protected NodeList hiddenNodes;

  /**
   * True indicates that nodes and edges are hidden and unhidden through
   * the graph's hide/unhide methods; false indicates that they are
   * removed and reinserted instead.
   */
  private boolean fireGraphEventsEnabled = true;

  /**
   * Creates a new instance of GraphHider for the given graph.
   */
  public GraphHider(y.base.Graph graph) {
    this.graph = graph;
    hiddenEdges = new EdgeList();
    hiddenNodes = new NodeList();
  }
  
  /**
   * Changes the behavior of this class. The events fired by the
   * underlaying graph are necessary to restore the Nodes and Edges. If
   * the events are disabled, the hider needs less memory. But this hint
   * has only an efect on future node and edges.
   *
   * @param b true if `hide' and `unhide' events fired by the underlying graph
   * are collected to save needed informations. This parameter
   * contains not veto but a hint. In future, if your graph does
   * not fire a `hide' or `unhide' event, the hider must
   * remember the deleted nodes and edges. In turn, If this
   * parameter is false but the graph fires this events, the
   * hider must remember the nodes and edges again.
   */
  public void setFireGraphEventsEnabled(boolean b) {
    // The stored flag is the inverse of the argument: passing true makes hide/unhide remove and
    // reinsert elements, passing false makes them use the graph's hide/unhide.
    fireGraphEventsEnabled = !b;
  }

  /**
   * @return is true if `hide' and `unhide' events fired by the underlaying graph
   * are collected to restore Edges and Nodes.
   */
  public boolean isFireGraphEventsEnabled() {
    // Inverts the field again, so this returns exactly the value last passed to the setter.
    return !fireGraphEventsEnabled;
  }

  /**
   * Hides all nodes of the Graph. Although hiding the nodes results in hiding edges that are 
   * necessarily incident to the nodes, you may also want to hide the edges.
   *
   * @see #hideEdges()
   */
  public void hideAll() {
    for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      hide(nc.node());
    }
  }

  /**
   * Hides all edges of the graph.
   */
  public void hideEdges() {
    for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      hide(ec.edge());
    }
  }

  /**
   * Hides all self-loops of the graph.
   *
   * @see #simplifyGraph ()
   */
  public void hideSelfLoops() {
    for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if(ec.edge().isSelfLoop()) {
    	hide(ec.edge());
      }
    }
  }

  /**
   * Calls hideSelfLoops() and  hideMultipleEdges().
   *
   * @see #hideSelfLoops()
   * @see #hideMultipleEdges()
   */
  public void simplifyGraph() {
    hideSelfLoops();
    hideMultipleEdges();
  }

  /**
   * Hides all multiple edges of the graph.
   *
   * @see #simplifyGraph ()
   */
  public void hideMultipleEdges() {
    NodeMap nm = graph.createNodeMap();
    for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {    	
  	  Node n = nc.node();
      Edge previousParallelEdge = null;
	  for(EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {
	    Edge e = ec.edge();
	    Node opp = e.opposite(n);
	    // The map holds, per neighbour, the first edge seen from the current node; any later edge
	    // to the same neighbour is hidden as a duplicate. For edges a-b, a-b and b-a at node a,
	    // the first is kept and the other two are hidden.
	    Edge anotherParallelEdge = (Edge)nm.get(opp);
	    previousParallelEdge = anotherParallelEdge;
      	// A self-loop shows up twice in n.edges(), and on its second visit the map entry is the
      	// edge itself; this test keeps it from being hidden as its own duplicate.
      	if(previousParallelEdge != e) {
        	if (anotherParallelEdge == null) {
          		nm.set(opp,e);
        	} else {
          		hide(e);
        	}
      	}
      }
      // reset the map entries of the remaining neighbors
      for(EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {        	
        // Only edges still in the graph are visited here, which is enough because every neighbour
        // with a map entry still has its kept edge; clearing the entries lets the next node start
        // with an empty map.
        previousParallelEdge = ec.edge();
        nm.set(previousParallelEdge.opposite(n),null);
      }
    }
    // The map is taken from the graph and must be handed back once the pass is done.
    graph.disposeNodeMap(nm);
  }

  /**
   * Unhides all nodes and edges.
   */
  public void unhideAll() {
    // Nodes are restored first, because an edge can only return once both of its end nodes are in
    // the graph.
    unhideNodes();
    unhideEdges();
  }

  /**
   * Unhides all nodes.
   */
  public void unhideNodes() {
    while(!hiddenNodes.isEmpty()) {
      Node node = hiddenNodes.popNode();
      //check if node was reinserted
      if(!graph.contains(node)) {
        unhide(node);
      }
    }
  }

  /**
   * Unhides all edges.
   */
  public void unhideEdges() {
    while(!hiddenEdges.isEmpty()) {
      Edge e = hiddenEdges.popEdge();
      //check if e was reinserted
      if(!graph.contains(e)) {
        unhide(e);
      }
    } 
  }

  /**
   * Hides a node. Hiding the node results in hiding all incident edges. These edges will 
   * be marked as incident to the node and will be automatically unhidden when the node gets unhidden.
   *
   * @param node the node to hide. If the specified node is already hidden then nothing happens.
   *
   * @see #unhide(y.base.Node)
   * @see #unhide(y.base.Edge)
   */
  public void hide(Node node) {
    if(!graph.contains(node)) {
      return;
    }
    //hide in edges
    for(Edge e = node.firstInEdge(); e != null; ) {
      // The successor is read before the edge leaves the graph, because a hidden or removed edge
      // no longer links to the next incoming edge.
      Edge help = e;
      e = e.nextInEdge();
      // Each incident edge is recorded so that unhideNodes and unhideEdges can restore it later;
      // edges must be gone before the node itself is hidden or removed.
      hiddenEdges.push(help);
      if(fireGraphEventsEnabled) {
        graph.hide(help);
      } else {
        graph.removeEdge(help);
      }      
    }
    //hide out edges
    for(Edge e = node.firstOutEdge(); e != null;) {
      Edge help = e;
      e = e.nextOutEdge();
      hiddenEdges.push(help);
      if(fireGraphEventsEnabled) {
        graph.hide(help);
      } else {
        graph.removeEdge(help);
      } 
    }
    //hide node
    hiddenNodes.push(node);
    // The same flag picks the graph operation here and in unhide, so hiding and restoring stay
    // paired as long as the flag does not change in between.
    if(fireGraphEventsEnabled) {
      graph.hide(node);
    } else {
      graph.removeNode(node);
    }
  }
  
  /**
   * Hides an edge. Hidden edges will  automatically get unhidden when at least one of the 
   * incident nodes gets unhidden. 
   *
   * @param edge the edge to hide.
   *
   * @see #unhide(y.base.Node)
   * @see #unhide(y.base.Edge)
   */
  public void hide(Edge edge) {
    hiddenEdges.push(edge); 
    if(fireGraphEventsEnabled) { 
      graph.hide(edge);
    } else {
      graph.removeEdge(edge);
    }
  }

  /**
   * Hides all edges in the specified edge list. Hidden edges 
   * will  automatically get unhidden when at least one of the 
   * incident nodes gets unhidden. 
   *
   * @param edges the edges to hide.
   *
   * @see #unhide(y.base.Node)
   * @see #unhide(y.base.Edge)
   */
  public void hide(EdgeList edges) {
  	for(ListCell lc = edges.firstCell(); lc != null; lc = lc.succ()) {
      hide((Edge)lc.getInfo());      	
    }
  }

  /**
   * Hides all nodes in the specified node list. Hiding the nodes 
   * results in hiding all incident edges. These edges will be marked 
   * as incident to the nodes and will be automatically unhidden 
   * when at least one of the nodes gets unhidden.
   *
   * @param nodes the nodes to hide.
   *
   * @see #unhide(y.base.Node)
   * @see #unhide(y.base.Edge)
   */
  public void hide(NodeList nodes) {
  	for(ListCell lc = nodes.firstCell(); lc != null; lc = lc.succ()) {
      hide((Node)lc.getInfo());
    }
  }

  /**
   * Hides all edges through the specified edge cursor. Hidden edges will  
   * automatically get unhidden when at least one of the incident nodes 
   * gets unhidden. 
   *
   * @param ec the cursor which designates the edges to hide.
   *
   * @see #unhide(y.base.Node)
   * @see #unhide(y.base.Edge)
   */
  public void hide(EdgeCursor ec) {
    for(; ec.ok(); ec.next()) {
      hide(ec.edge());
    }
  }
 
  /**
   * Hides all nodes through the specified node cursor. Hiding the nodes 
   * results in hiding all incident edges. These edges will be marked 
   * as incident to the nodes and will be automatically unhidden 
   * when at least one of the nodes gets unhidden.
   *
   * @param nc the cursor which designates the nodes to hide.
   *
   * @see #unhide(y.base.Node)
   * @see #unhide(y.base.Edge)
   */
  public void hide(NodeCursor nc) {
    for(; nc.ok(); nc.next()) {
      hide(nc.node());
    }
  }

  /**
   * Hides all nodes and edges through the specified cursor. Hiding a node 
   * results in hiding all incident edges. These edges will be marked 
   * as incident to the node and will be automatically unhidden 
   * when at least one of the nodes gets unhidden.
   *
   * @param gc the cursor which designates the nodes/edges to hide.
   *
   * @throws ClassCastException if the cursor contains neither nodes 
   *         nor edges.
   * @see #unhide(y.base.Node)
   * @see #unhide(y.base.Edge)
   */
  public void hide(YCursor gc) {
    for(; gc.ok(); gc.next()) {
      // Nodes and edges may be mixed in one cursor, and each is handled in the order the cursor
      // gives them.
      Object node_or_edge = gc.current();
      if(node_or_edge instanceof Node) {
      	hide((Node)node_or_edge);
      } else if(node_or_edge instanceof Edge) {
      	hide((Edge)node_or_edge);
      } else {
        throw new ClassCastException("Node or Edge expected");
      }
    }
  }
  
  /**
   * Unhides all nodes and edges contained in the designated subgraph.
   *
   * @param graph the graph that contains the subgraph to "uncover".
   * @param subgraphDesignator points to a set of edges inducing a subgraph within the graph.
   *
   * @see #hideSubgraph (y.base.Graph, y.base.EdgeCursor)
   */
  public static void unhideSubgraph(y.base.Graph graph, y.base.EdgeCursor subgraphDesignator) {
  	// The cursor is rewound, so it is walked from the start whatever its position. The end nodes
  	// are restored before the edge that needs them.
  	for(subgraphDesignator.toFirst(); subgraphDesignator.ok(); subgraphDesignator.next()) {
  	  Edge e = subgraphDesignator.edge();
  	  if(!graph.contains(e.source())) {
  	  	graph.unhide(e.source());
  	  }
  	  if(!graph.contains(e.target())) {
  	  	graph.unhide(e.target());
  	  }
  	  if(!graph.contains(e)) {
  	  	graph.unhide(e);
  	  }
  	}
  }

  /**
   * Hides all nodes and edges contained in the designated subgraph.
   *
   * @param graph the graph that contains the subgraph to hide.
   * @param subgraphDesignator points to a set of edges inducing a subgraph within the graph.
   *
   * @see #unhideSubgraph (y.base.Graph, y.base.EdgeCursor)
   */
  public static void hideSubgraph(y.base.Graph graph, y.base.EdgeCursor subgraphDesignator) {
  	for(subgraphDesignator.toFirst(); subgraphDesignator.ok(); subgraphDesignator.next()) {
  	  Edge e = subgraphDesignator.edge();
  	  // An edge that is already hidden is skipped, but its end nodes are still checked.
  	  if(graph.contains(e)) {
  		graph.hide(e);
  	  }
  	  //we have to remove the source and target node if they are isolated
  	  if(e.source().degree() == 0) {
  	  	graph.hide(e.source());
  	  }
  	  if(e.target().degree() == 0) {
        graph.hide(e.target());
      }
  	}
  }

  /**
   * @return the graph.
   */
  public y.base.Graph getGraph() {
    return graph;
  }
  
  /**
   * Unhides the given edge. 
   */
  protected void unhide(Edge e) {
    if(fireGraphEventsEnabled) {
      graph.unhide(e);
    } else {
      graph.reInsertEdge(e);
    }
  }

  /**
   * Unhide the given edge. This method handles previously 
   * removed edges correctly.
   */
  public void unhideEdge(Edge e) {
    // A hidden or removed edge has no graph. Restoring an edge that is still in the graph is
    // skipped, but its list entry is dropped either way.
    if(e.getGraph() == null) {
      unhide(e);
    }
    //must be done second
    hiddenEdges.remove(e);
  }
  
  /**
   * Unhides the edges of the <code>EdgeList</code>. This method
   * correctly handles previously 
   * removed edges.
   */
  public void unhideEdges(EdgeList el) {
    EdgeList unhiddenEdges = new EdgeList();
    Graph realGraph;
    for (ListCell lc = el.firstCell(); lc != null; lc = lc.succ()) {
      Edge e = (Edge) lc.getInfo();
      realGraph = e.getGraph();
      if (realGraph == null) {
        // e was hidden
        unhide(e);
        unhiddenEdges.add(e);
      }
    }
    // The flags are indexed by edge index, with one slot per edge of the graph after the edges
    // above have been restored.
    EdgeMap em = Maps.createIndexEdgeMap(new boolean[graph.E()]);
    for (ListCell lc = unhiddenEdges.firstCell(); lc != null; lc = lc.succ()) {
      em.setBool(lc.getInfo(), true);
    }
    // The successor is read only after removeCell; this relies on the removed cell still linking
    // to the next one.
    for (ListCell lc = hiddenEdges.firstCell(); lc != null; ) {
      Edge e = (Edge) lc.getInfo();
      // Only edges that came back in this call are removed from the list; restored edges of other
      // hiders stay out of the comparison.
      if (e.getGraph() == graph && em.getBool(e)) {
        hiddenEdges.removeCell(lc);
      }
      lc = lc.succ();
    }
  }

  /**
   * Unhides the nodes of the <code>NodeList</code>. This method
   * correctly handles previously 
   * removed nodes.
   */
  public void unhideNodes(NodeList nl, boolean keepEdges) {
    NodeList unhiddenNodes = new NodeList();
    Graph realGraph;
    for (ListCell lc = nl.firstCell(); lc != null; lc = lc.succ()) {
      Node n = (Node) lc.getInfo();
      realGraph = n.getGraph();
      if (realGraph == null) {
        // n was hidden
        unhide(n);
        unhiddenNodes.add(n);
      }
    }
    // Flags mark the nodes restored in this call, so that only hidden edges touching one of them
    // come back.
    NodeMap nm = Maps.createIndexNodeMap(new boolean[graph.N()]);
    for (ListCell lc = unhiddenNodes.firstCell(); lc != null; lc = lc.succ()) {
      nm.setBool(lc.getInfo(), true);
    }
    for (ListCell lc = hiddenNodes.firstCell(); lc != null; ) {
      Node n = (Node) lc.getInfo();
      realGraph = n.getGraph();
      // Every node in the list that is now in the graph is removed from the list, including nodes
      // restored earlier by other means.
      if (realGraph == graph) {
        hiddenNodes.removeCell(lc);
      }
      lc = lc.succ();
    }      
    if (keepEdges) {
      for (ListCell lc = hiddenEdges.firstCell(); lc != null; ) {
        Edge e = (Edge) lc.getInfo();
        Node source = e.source();
        Node target = e.target();
        // An edge returns only when both ends are in the graph, since a graph cannot hold an edge
        // with a missing end.
        if ((source.getGraph() == graph) && (target.getGraph() == graph)) {
          if (nm.getBool(target) || nm.getBool(source)) {
            hiddenEdges.removeCell(lc);
            unhide(e);
          }
        }
        lc = lc.succ();
      }        
    }
  }

  /**
   * Unhides a node.
   */
  public void unhideNode(Node node, boolean keepEdges) {
    // The node is restored only if it is currently out of any graph; the list entry is removed
    // after that in either case.
    if (node.getGraph() == null) {
      unhide(node);
    }
    //must be done second
    hiddenNodes.remove(node);
    if (keepEdges) {
      // reinsert all hidden edges that are incident to node and whose
      // other end is in the graph
      for (ListCell lc = hiddenEdges.firstCell(); lc != null; ) {
        Edge e = (Edge) lc.getInfo();
        // An incident edge returns only when its other end is already in this graph, so edges
        // toward nodes still hidden stay on the list.
        if ((e.source() == node &&  e.target().getGraph() == graph) ||
            (e.target() == node &&  e.source().getGraph() == graph)) {
          hiddenEdges.removeCell(lc);
          unhide(e);
        }
        lc = lc.succ();
      }
    }
  }

  /**
   * Reinserts a previously hidden node.
   */
  protected void unhide(Node node) {
    if (fireGraphEventsEnabled) {
      graph.unhide(node);
    } else {
      graph.reInsertNode(node);
    }
  }

  /**
   * A node cursor containing the currently hidden nodes.
   */
  public NodeCursor hiddenNodes() {
    return hiddenNodes.nodes();
  }
  
  /**
   * An edge cursor containing the currently hidden edges.
   */
  public EdgeCursor hiddenEdges() {
    return hiddenEdges.edges();
  }
}
