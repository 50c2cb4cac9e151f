package y.layout.partial;

import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.geom.LineSegment;
import y.geom.YPoint;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.Layouter;
import y.layout.router.OrthogonalEdgeRouter;
import y.util.GraphHider;
import y.util.Maps;

/**
 * Partial layout: places the unfixed parts of a graph near its fixed part
 * without overlaps. The partial nodes are those marked true by the node data
 * provider under {@link #PARTIAL_NODES_DPKEY}; all other nodes are fixed and
 * keep their places and sizes. The partial nodes form components (see
 * {@link #setComponentAssignmentStrategy(byte)}); the core layouter, if set,
 * lays out each component on its own, else a component keeps its shape.
 * The components are placed one after the other, those with an edge to the
 * part placed so far first: the layer finder gives the candidate segments of a
 * top-to-bottom layered drawing (its preferred layer line and the lines through
 * the nearest placed neighbours), the component is moved onto the preferred
 * layer line (above or below its placed neighbours) at their mean x, and the
 * component placer moves the centre of its nodes onto the segments, clear of
 * the fixed nodes and the components placed before (the components still to
 * place are no obstacles). A component without an edge to the placed part gets
 * no segments: it keeps its place, or moves to the nearest free spot if it
 * overlaps the placed part. Last, the edges that join different components or
 * a component and the fixed part are routed (see
 * {@link #setEdgeRoutingStrategy(byte)}).
 */
public class PartialLayouter extends AbstractLayoutStage {
  /**
   * Data provider key for a node provider that marks the partial nodes (true).
   */
  public static final Object PARTIAL_NODES_DPKEY = "y.layout.partial.PartialLayouter.PARTIAL_NODES_DPKEY";

  /**
   * Component assignment: partial nodes joined by edges among themselves form
   * one component.
   */
  public static final byte COMPONENT_ASSIGNMENT_STRATEGY_CONNECTED = 0;

  /**
   * Component assignment: each partial node forms a component of its own.
   */
  public static final byte COMPONENT_ASSIGNMENT_STRATEGY_SINGLE = 1;

  /**
   * Edge routing: the routed edges become straight lines.
   */
  public static final byte EDGE_ROUTING_STRATEGY_STRAIGHTLINE = 0;

  /**
   * Edge routing: the routed edges get orthogonal paths around the nodes.
   */
  public static final byte EDGE_ROUTING_STRATEGY_ORTHOGONAL = 1;

  /**
   * Package-wide flag; it stays false unless a caller sets it.
   */
  public static boolean z;

  // marks the edges for the orthogonal router
  private static final Object ROUTED_EDGES_DPKEY = "y.layout.partial.PartialLayouter.ROUTED_EDGES_DPKEY";

  private byte componentAssignmentStrategy = COMPONENT_ASSIGNMENT_STRATEGY_CONNECTED;
  private byte edgeRoutingStrategy = EDGE_ROUTING_STRATEGY_STRAIGHTLINE;
  private int minimalNodeDistance = 15;
  private double layerDistance = Layerfinder.DEFAULT_SPACING;

  /**
   * Creates a partial layouter without a core layouter.
   */
  public PartialLayouter() {
  }

  /**
   * Creates a partial layouter whose core layouter lays out each component.
   */
  public PartialLayouter(Layouter core) {
    super(core);
  }

  /**
   * Returns the component assignment strategy (default
   * {@link #COMPONENT_ASSIGNMENT_STRATEGY_CONNECTED}).
   */
  public byte getComponentAssignmentStrategy() {
    return componentAssignmentStrategy;
  }

  /**
   * Sets the component assignment strategy:
   * {@link #COMPONENT_ASSIGNMENT_STRATEGY_CONNECTED} or
   * {@link #COMPONENT_ASSIGNMENT_STRATEGY_SINGLE}.
   */
  public void setComponentAssignmentStrategy(byte strategy) {
    this.componentAssignmentStrategy = strategy;
  }

  /**
   * Returns the edge routing strategy (default
   * {@link #EDGE_ROUTING_STRATEGY_STRAIGHTLINE}).
   */
  public byte getEdgeRoutingStrategy() {
    return edgeRoutingStrategy;
  }

  /**
   * Sets the edge routing strategy: {@link #EDGE_ROUTING_STRATEGY_STRAIGHTLINE}
   * or {@link #EDGE_ROUTING_STRATEGY_ORTHOGONAL}.
   */
  public void setEdgeRoutingStrategy(byte strategy) {
    this.edgeRoutingStrategy = strategy;
  }

  /**
   * Returns the minimal distance between a placed component and the other
   * nodes (default 15).
   */
  public int getMinimalNodeDistance() {
    return minimalNodeDistance;
  }

  /**
   * Sets the minimal distance between a placed component and the other nodes;
   * it is the margin of the component placer.
   */
  public void setMinimalNodeDistance(int distance) {
    this.minimalNodeDistance = distance;
  }

  /**
   * Returns the distance between a component and the layer of its placed
   * neighbours (default 30).
   */
  public double getLayerDistance() {
    return layerDistance;
  }

  /**
   * Sets the distance between a component and the layer of its placed
   * neighbours; it is the layer distance of the layer finder.
   */
  public void setLayerDistance(double layerDistance) {
    this.layerDistance = layerDistance;
  }

  /**
   * Returns true if there is no core or the core can lay out the graph.
   */
  public boolean canLayout(LayoutGraph graph) {
    return getCoreLayouter() == null || getCoreLayouter().canLayout(graph);
  }

  /**
   * Lays out the partial nodes of the graph; does nothing without them.
   */
  public void doLayout(LayoutGraph graph) {
    DataProvider partialDP = graph.getDataProvider(PARTIAL_NODES_DPKEY);
    // Without the provider no node is partial, so the graph is left as it is.
    if (partialDP == null) {
      return;
    }
    //assign the partial nodes to components
    NodeMap componentMap = Maps.createHashedNodeMap();
    YList components = new YList();
    NodeList placedNodes = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      if (!partialDP.getBool(n)) {
        placedNodes.add(n);
      } else if (componentMap.get(n) == null) {
        NodeList component = new NodeList();
        NodeList stack = new NodeList(n);
        // Each node is mapped before it is pushed, so it enters the stack at most once and appears
        // in one component only once.
        componentMap.set(n, component);
        while (!stack.isEmpty()) {
          Node v = stack.popNode();
          component.add(v);
          // With the single strategy the stack holds only the seed, so each partial node becomes
          // its own component.
          if (componentAssignmentStrategy == COMPONENT_ASSIGNMENT_STRATEGY_CONNECTED) {
            for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
              Node w = ec.edge().opposite(v);
              // Fixed nodes never join a component; the search stops at them.
              if (partialDP.getBool(w) && componentMap.get(w) == null) {
                componentMap.set(w, component);
                stack.add(w);
              }
            }
          }
        }
        components.add(component);
      }
    }
    // No partial nodes means no core call and no routing, so every edge keeps its path.
    if (components.isEmpty()) {
      return;
    }

    //lay out each component on its own
    if (getCoreLayouter() != null) {
      for (YCursor c = components.cursor(); c.ok(); c.next()) {
        NodeList others = new NodeList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
          // Fixed nodes map to null, so they are hidden too; the core sees only this component and
          // its inner edges.
          if (componentMap.get(nc.node()) != c.current()) {
            others.add(nc.node());
          }
        }
        GraphHider hider = new GraphHider(graph);
        hider.hide(others);
        doLayoutCore(graph);
        // Unhiding here lets the next component start from the full graph.
        hider.unhideAll();
      }
    }

    //place the components, those joined to the placed part first
    NodeMap placed = Maps.createHashedNodeMap();
    for (NodeCursor nc = placedNodes.nodes(); nc.ok(); nc.next()) {
      placed.setBool(nc.node(), true);
    }
    Layerfinder finder = new Layerfinder();
    finder.setLayerDistance(layerDistance);
    ComponentPlacer placer = new ComponentPlacer();
    placer.setMargin(minimalNodeDistance);
    while (!components.isEmpty()) {
      NodeList component = (NodeList) components.first();
      EdgeList edges = new EdgeList();
      // The loop checks edges before each step, so it stops on the first component with an edge to
      // the placed part.
      for (YCursor c = components.cursor(); c.ok() && edges.isEmpty(); c.next()) {
        component = (NodeList) c.current();
        // Recomputed on each pass because the placed part grows after every placement.
        edges = placedEdges(component, placed);
      }
      if (edges.isEmpty()) {
        // With no such component the cursor ends on the last one, so the first is taken instead
        // and keeps its place.
        component = (NodeList) components.first();
      }
      // One component leaves the list per pass, so the outer loop ends.
      components.remove(component);

      SortedSet segments = null;
      if (!edges.isEmpty()) {
        //the mean x of the placed neighbours
        double x = 0;
        for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
          Edge e = ec.edge();
          // Each listed edge has exactly one placed end, the one opposite the component. A
          // neighbour counts once per edge: neighbours at x 100 and 200, with two edges to the
          // first, give (100+100+200)/3 ≈ 133.3.
          x += graph.getCenterX(placed.getBool(e.source()) ? e.source() : e.target());
        }
        // The list is not empty here, so there is no division by zero.
        x /= edges.size();
        Map subgraphEdges = new HashMap();
        subgraphEdges.put(component, edges);
        Rectangle2D box = LayoutTool.getBoundingBox(graph, component.nodes());
        segments = finder.computeCandidateSegments(graph, component, placedNodes, placed,
            subgraphEdges, new YPoint(x, box.getCenterY()), true, null,
            Maps.createHashedNodeMap(), null);
        //start the placement at the preferred point on the preferred layer line
        double y = ((LineSegment) segments.first()).getFirstEndPoint().getY();
        // Moves by the difference between the target point and the box centre: centre (40, 50)
        // with x 133 and y 200 moves by (93, 150).
        LayoutTool.moveSubgraph(graph, component.nodes(), x - box.getCenterX(), y - box.getCenterY());
      }
      //only the placed nodes are obstacles, not the components still to place
      placer.placeNodeList(graph, placed, null, component, null, segments, false);
      // Marked only after placement, so later components treat these nodes as obstacles and as
      // placed neighbours.
      for (NodeCursor nc = component.nodes(); nc.ok(); nc.next()) {
        placed.setBool(nc.node(), true);
        placedNodes.add(nc.node());
      }
    }

    //route the edges between different components and the fixed part
    EdgeList routed = new EdgeList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // Fixed nodes all map to null, so edges between fixed nodes and edges inside one component
      // are not routed.
      if (componentMap.get(e.source()) != componentMap.get(e.target())) {
        routed.add(e);
      }
    }
    if (edgeRoutingStrategy == EDGE_ROUTING_STRATEGY_ORTHOGONAL) {
      OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
      router.setSphereOfAction((byte) 2);
      EdgeMap selected = Maps.createHashedEdgeMap();
      for (EdgeCursor ec = routed.edges(); ec.ok(); ec.next()) {
        selected.setBool(ec.edge(), true);
      }
      // Registered only for this router run and removed right after it, so the key does not stay
      // on the graph.
      graph.addDataProvider(ROUTED_EDGES_DPKEY, selected);
      router.setSelectedEdgesDpKey(ROUTED_EDGES_DPKEY);
      router.doLayout(graph);
      graph.removeDataProvider(ROUTED_EDGES_DPKEY);
    } else {
      for (EdgeCursor ec = routed.edges(); ec.ok(); ec.next()) {
        LayoutTool.resetPath(graph, ec.edge());
      }
    }
  }

  // the edges between the component and the placed nodes
  private static EdgeList placedEdges(NodeList component, NodeMap placed) {
    EdgeList edges = new EdgeList();
    for (NodeCursor nc = component.nodes(); nc.ok(); nc.next()) {
      for (EdgeCursor ec = nc.node().edges(); ec.ok(); ec.next()) {
        if (placed.getBool(ec.edge().opposite(nc.node()))) {
          edges.add(ec.edge());
        }
      }
    }
    return edges;
  }
}
