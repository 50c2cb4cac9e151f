package y.geom;

import java.util.Comparator;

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
import y.base.YCursor;
import y.base.YList;
import y.util.D;

/**
 * Triangulator for sets of points on the plane.
 */
public class Triangulator {

  /**
   * Triangulates a set of points.
   * All nodes of the graph must have coordinates in the map
   * <code>pd</code>. The modified graph will be a triangulation.
   * Coincident points are omitted from the triangulation.
   * @param g the graph with point nodes.
   * @param pd mapping nodes to points.
   * @param reversalEdgeMap the edge map will be set for the reversal
   *                        edges.
   * @return the last created edge.
   */
  public static Edge triangulatePoints(final Graph g, DataProvider pd, EdgeMap reversalEdgeMap) {
    //first, delete ALL edges of g
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      g.removeEdge(ec.edge());
    }
    // Sorting uses YPoint.compareTo, so the sweep in triangulateSorted sees points in that
    // lexicographic order.
    NodeList sortedNodes = new NodeList(g.nodes());
    final DataProvider pdFinal = pd;
    sortedNodes.sort(new Comparator() {
      public int compare(Object o1, Object o2) {
        return ((YPoint)pdFinal.get(o1)).compareTo(pdFinal.get(o2));
      }
    });
    return triangulateSorted(g,sortedNodes, pd, reversalEdgeMap);
  }

  /**
   * Triangulates a set of points.
   * The modified graph will be a triangulation of the points from the list.
   * Coincident points are omitted from the triangulation.
   * @param points the input point set.
   * @param g the graph to be filled; it is cleared first.
   * @param pn a mapping from nodes to points.
   * @param reversalEdgeMap the edge map will be set for the reversal
   *                        edges.
   * @return the last created edge.
   */
  public static Edge triangulatePoints(YList points, Graph g, NodeMap pn, EdgeMap reversalEdgeMap) {
    // Clears all existing nodes as well as edges; the nodes are rebuilt from the sorted points so
    // graph order equals sort order.
    g.clear();
    YList sortPoints = new YList(points.cursor());
    sortPoints.sort();
    for(YCursor c = sortPoints.cursor(); c.ok(); c.next()) {
      pn.set(g.createNode(), c.current());
    }
    return triangulateSorted(g,new NodeList(g.nodes()), pn, reversalEdgeMap);
  }

  /**
   * Delauney Triangulation plus Legalization plus flipping of edges.
   * If a reversalEdgeMap is given, the two reversal edges {u,v} and {v,u}
   * will be mapped to each other.
   * @param g a graph with a point mapping. The modified graph will be a
   *          triangulation.
   * @param pd mapping nodes to points.
   * @param reversalEdgeMap the map for the reversal edges, or null.
   * @return the last created edge or null if no edge was created.
   */
  public static Edge calcDelauneyTriangulation(Graph g, DataProvider pd, EdgeMap reversalEdgeMap) {
    boolean removeEdgeMap = false;
    if (reversalEdgeMap == null) {
      // A temporary map is needed because legalizeEdges navigates purely through reversal pairs.
      reversalEdgeMap = g.createEdgeMap();
      removeEdgeMap = true;
    }
    Edge lastEdge = triangulatePoints(g, pd, reversalEdgeMap);
    if (lastEdge != null) {
      legalizeEdges(g, pd, reversalEdgeMap, lastEdge);
    }
    if (removeEdgeMap) {
      g.disposeEdgeMap(reversalEdgeMap);
    }
    return lastEdge;
  }

  /**
   * Flips edges in the triangulation until no inner edge lies
   * in an illegal position with respect to the circle test.
   * @param g the graph is known to be a triangulation.
   * @param pd mapping nodes to points.
   * @param reversalEdgeMap edgeMap(el) is the reversal edge.
   * @param lastEdge method walks around the border starting here.
   * @return the number of flipped edges.
   **/
  private static int legalizeEdges(Graph g, DataProvider pd, EdgeMap reversalEdgeMap, Edge lastEdge) {
    int flipCounter = 0;
    // With three or fewer points every edge is on the hull, so nothing can be flipped.
    if (g.nodeCount() <= 3) return flipCounter;
    // Indexed by edge index, so this relies on g's edge indices running from 0 to edgeCount-1
    // after triangulation.
    boolean[] markedEdges = new boolean[g.edgeCount()];
    Edge firstEdge = lastEdge;
    // Walks the outer hull once from lastEdge and marks its edges; hull edges have only one
    // adjacent triangle and must never be flipped.
    do {
      markedEdges[lastEdge.index()] = true;
      lastEdge = prevOutEdgeCyclic(lastEdge, reversalEdgeMap);
    } while (firstEdge != lastEdge);

    EdgeList edgesToCheck = new EdgeList(g.edges());
    while (!edgesToCheck.isEmpty()) {
      Edge e1 = edgesToCheck.popEdge();
      Edge e2 = (Edge) reversalEdgeMap.get(e1);
      // An inner edge is skipped when either direction lies on the hull, since a marked hull edge
      // can have its reversal unmarked.
      if (markedEdges[e1.index()]) continue;
      if (markedEdges[e2.index()]) continue;

      // prevE1 and prevE2 are the far edges of the two triangles sharing e1, so p00..p11 are the
      // four corners of the quadrangle around e1.
      Edge prevE1 = prevOutEdgeCyclic(e2, reversalEdgeMap);
      Edge prevE2 = prevOutEdgeCyclic(e1, reversalEdgeMap);

      YPoint p00 = (YPoint) pd.get(prevE1.source());
      YPoint p01 = (YPoint) pd.get(prevE1.target());
      YPoint p10 = (YPoint) pd.get(prevE2.source());
      YPoint p11 = (YPoint) pd.get(prevE2.target());

      //test for illegal creases of triangles at border
      if (!Geom.leftTurn(p11, p00, p01)) continue;
      if (!Geom.leftTurn(p01, p10, p11)) continue;

      // test for illegal hollows of quadrangle
      if (Geom.sideOfCircle(p00, p01, p10, p11) > 0) {
        // flip edge e1
        Edge prevPrevE1 = prevOutEdgeCyclic(prevE1, reversalEdgeMap);
        Edge prevPrevE2 = prevOutEdgeCyclic(prevE2, reversalEdgeMap);

        // The four outer edges of the quadrangle may become illegal after the flip, so they are
        // queued again; duplicates in the list are harmless because each pop re-runs the full
        // test.
        edgesToCheck.push(prevE1);
        edgesToCheck.push(prevPrevE1);
        edgesToCheck.push(prevE2);
        edgesToCheck.push(prevPrevE2);

        // Both directions are moved in place rather than recreated, so the edge objects, their
        // indices and the reversal map entries stay valid.
        g.changeEdge(e1, prevPrevE1, prevE2, 0, 0);
        g.changeEdge(e2, prevPrevE2, prevE1, 0, 0);
        flipCounter++;
      }
    }
    return flipCounter;
  }


  /**
   * Triangulates a set of points.
   * All nodes of the graph must have coordinates in the map <code>pd</code>.
   * The modified graph will be a triangulation.
   * The reversal edges for all edges will be saved in the reversal edge map.
   * @param g The graph without edges is modified to the triangulation.
   * @param vl the List of Nodes of g, sorted by point location as in pd.
   * @param pd mapping nodes to points.
   * @param reversalEdgeMap this EdgeMap will be set for every edge in g.
   *        Edges from v to w will have the edges from w to v as reversal
   *        edges. If null, a temporary map is used.
   * @return the last created edge or null if no edge was created.
   */
  private static Edge triangulateSorted(
    Graph g,
    NodeList vl,
    DataProvider pd,
    EdgeMap reversalEdgeMap) {

    if (g.isEmpty()) return null;
    boolean removeEdgeMap = false;
    if (reversalEdgeMap == null) {
      reversalEdgeMap = g.createEdgeMap();
      removeEdgeMap = true;
    }
    Edge rev;
    Node v0 = vl.popNode();
    YPoint p0 = (YPoint) pd.get(v0);

    //skip points with p.x == p1.x && p.y == p1.y
    while (!vl.isEmpty() && p0.equals(pd.get(vl.first()))) {
      vl.pop();
    }

    Node v1 = null;
    if (!vl.isEmpty()) {
      v1 = vl.popNode();
      YPoint p1 = (YPoint) pd.get(v1);
      // The first two distinct points form a degenerate hull of one edge pair, which the sweep
      // extends.
      Edge e0 = g.createEdge(v0, v1);
      rev = g.createEdge(v1, v0);
      reversalEdgeMap.set(e0, rev);
      reversalEdgeMap.set(rev, e0);
      v0 = v1;
      p0 = p1;
    }

    for (NodeCursor nc = vl.nodes(); nc.ok(); nc.next()) {
      // Taken from the previously inserted point, which is always on the hull because points
      // arrive in sorted order.
      Edge lastCreatedEdge = v0.lastOutEdge();
      v1 = nc.node();
      YPoint p1 = (YPoint) pd.get(v1);
      if (p0.equals(p1)) {
        D.bug("PRECONDITION VIOLATED! Identical points given to Triangulator!");
      }
      else {
        // now, do Graham scan for v1
        v0 = v1;
        p0 = p1;
        Edge testEdge = lastCreatedEdge;
        // First walks forward around the hull from the last inserted point while the new point
        // sees each edge, finding the far end of the visible chain.
        do {
          testEdge = nextOutEdgeCyclic(testEdge, reversalEdgeMap);
        } while (isLeftOfEdge(p1, testEdge, pd));
        // Then walks back, connecting the new point to every hull vertex whose edge it sees, which
        // is the Graham scan step.
        do {
          Edge prevTestEdge = prevOutEdgeCyclic(testEdge, reversalEdgeMap);
          // Inserted right after prevTestEdge in the source's out list so the cyclic out-edge
          // order stays counterclockwise for the helpers.
          Edge e0 = g.createEdge(prevTestEdge.source(), prevTestEdge, v1, null, 0, 0);
          rev = g.createEdge(v1, prevTestEdge.source());
          reversalEdgeMap.set(e0, rev);
          reversalEdgeMap.set(rev, e0);
          testEdge = prevTestEdge;
        } while (isLeftOfEdge(p1, testEdge, pd));
      }
    }
    if (removeEdgeMap) {
      g.disposeEdgeMap(reversalEdgeMap);
    }
    // Null when all points coincided or only one point was given.
    if (g.edgeCount() == 0) return null;
    return g.lastEdge();
  }

  // ********************************************************************
  // ** helpers

  private static Edge nextOutEdgeCyclic(Edge e, DataProvider reversalEdgeMap) {
    Node n = e.source();
    e = e.nextOutEdge();
    if (e == null) {
      e = n.firstOutEdge();
    }
    e = (Edge) reversalEdgeMap.get(e);
    return e;
  }

  /**
   * Walks on the boundary path with outEdges in
   * counterclockwise direction.
   */
  private static Edge prevOutEdgeCyclic(Edge e, DataProvider reversalEdgeMap) {
    // Steps to the reversal's source and takes its cyclic predecessor, wrapping to the last out
    // edge at the list start.
    Edge rev = (Edge) reversalEdgeMap.get(e);
    Edge last = rev.prevOutEdge();
    if (last == null) last = rev.source().lastOutEdge();
    return last;
  }

  /**
   * Strictly positive orientation: collinear points count as not left, which stops the hull walks.
   */
  private static boolean isLeftOfEdge(YPoint p, Edge e, DataProvider pd) {
    return
      Geom.orientation(p,
      (YPoint) pd.get(e.source()),
      (YPoint) pd.get(e.target())) > 0;
  }
}
