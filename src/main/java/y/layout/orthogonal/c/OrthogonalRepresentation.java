package y.layout.orthogonal.c;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeMap;
import y.layout.LayoutGraph;
import y.layout.planar.PlanarInformation;

/**
 * An orthogonal representation of a planar graph whose edges come in pairs of an edge and its
 * reverse. Each edge has a shape string read from its source: <code>^</code> and <code>_</code>
 * are segments leaving the upper and the lower side, <code>+</code> a segment whose side is
 * open, <code>&lt;</code> and <code>&gt;</code> left and right bends. The shape of the reverse
 * edge is the reversed string with the sides and the bends swapped. Some nodes are crossings;
 * {@link #createBendNodes()} turns every bend into a bend node.
 */
public class OrthogonalRepresentation {
  private final LayoutGraph graph;
  private final PlanarInformation planar;
  private final DataProvider crossings;
  private final EdgeMap reverse;
  private final EdgeMap shapes;
  private final NodeMap bends;
  private EdgeMap weights;
  private Edge referenceEdge;
  private ShapeMode mode = ShapeMode.DEFAULT;

  /**
   * Creates a representation of the graph without shapes.
   * @param reverseEdges gives the reverse of every edge
   * @param crossings gives true for the nodes that are crossings
   */
  public OrthogonalRepresentation(LayoutGraph graph, PlanarInformation planar,
                                  DataProvider reverseEdges, DataProvider crossings) {
    this.graph = graph;
    this.planar = planar;
    this.crossings = crossings;
    // Reverse links are copied once into a map of its own, so later changes to the provider are
    // not seen; createBendNodes rewires this map.
    this.reverse = graph.createEdgeMap();
    this.shapes = graph.createEdgeMap();
    this.bends = graph.createNodeMap();
    // reverseEdges must give a reverse for every edge, since the pair loops call index() on it.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      reverse.set(ec.edge(), reverseEdges.get(ec.edge()));
    }
  }

  /**
   * Returns the graph.
   */
  public Graph getGraph() {
    return graph;
  }

  /**
   * Returns the planar information.
   */
  public Object getPlanarInformation() {
    return planar;
  }

  /**
   * Returns the shape of the edge, or null.
   */
  public String getShape(Edge e) {
    return (String) shapes.get(e);
  }

  /**
   * Sets the shape of the edge.
   */
  public void setShape(Edge e, String shape) {
    shapes.set(e, shape);
  }

  /**
   * Returns the reverse of the edge.
   */
  public Edge getReverse(Edge e) {
    return (Edge) reverse.get(e);
  }

  /**
   * Returns true if the node is a crossing.
   */
  public boolean isCrossing(Node n) {
    return crossings.getBool(n);
  }

  /**
   * Returns true if the node was made for a bend.
   */
  public boolean isBendNode(Node n) {
    return bends.getBool(n);
  }

  /**
   * Gives the reverse edge the reversed shape of the edge.
   */
  public void mirrorShape(Edge e) {
    shapes.set(getReverse(e), reverseShape(getShape(e)));
  }

  /**
   * Sets the int shape weights of the edges, the edge whose shape is never changed and the mode.
   */
  public void setShapeWeights(EdgeMap weights, Edge referenceEdge, ShapeMode mode) {
    this.weights = weights;
    this.referenceEdge = referenceEdge;
    this.mode = mode;
  }

  /**
   * Orthogonalizes: edge pairs without a shape get <code>+</code>; pairs lighter than the mode's
   * keep weight lose their jogs (a bend followed, after segments only, by the opposite bend),
   * and their repeated segments are merged. The reference edge keeps its shape.
   */
  public void orthogonalize() {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Edge r = getReverse(e);
      // Each pair is handled once, from its edge of lower index; the reference edge's pair is
      // skipped whole, so it keeps even a null shape.
      if (e.index() > r.index() || e == referenceEdge || r == referenceEdge) {
        continue;
      }
      String shape = getShape(e);
      if (shape == null) {
        shape = "+";
      } else if (weights == null || weights.getInt(e) < mode.keepWeight) {
        shape = removeJogs(shape);
      }
      setShape(e, shape);
      mirrorShape(e);
    }
  }

  /**
   * Jog removal, e.g. "^<^>_" loses both bends to give "^^_", and merging gives "^_"; "<<>>" loses
   * all bends and so becomes "+".
   */
  private static String removeJogs(String shape) {
    StringBuffer buffer = new StringBuffer(shape);
    // Index of the most recent bend; segments between bends do not reset it.
    int last = -1;
    for (int i = 0; i < buffer.length(); i++) {
      char c = buffer.charAt(i);
      if (c == '<' || c == '>') {
        if (last >= 0 && buffer.charAt(last) != c) {
          // The later character goes first so that last still points at the earlier one; the scan
          // then restarts, since a removal can make two older bends adjacent.
          buffer.deleteCharAt(i);
          buffer.deleteCharAt(last);
          i = -1;
          last = -1;
        } else {
          last = i;
        }
      }
    }
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < buffer.length(); i++) {
      char c = buffer.charAt(i);
      // Bends are always kept; a segment is dropped only when it repeats the character just
      // appended.
      if (c == '<' || c == '>' || result.length() == 0 || result.charAt(result.length() - 1) != c) {
        result.append(c);
      }
    }
    return result.length() == 0 ? "+" : result.toString();
  }

  /**
   * Finishes the representation: every bend of every edge pair becomes a bend node, so all
   * shapes are straight afterwards.
   */
  public void createBendNodes() {
    // Edges are taken in advance because subdivision adds edges while the loop runs; the new
    // pieces are reached through e = next instead.
    Edge[] edges = new Edge[graph.E()];
    int count = 0;
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      edges[count++] = ec.edge();
    }
    for (int k = 0; k < count; k++) {
      Edge e = edges[k];
      Edge r = getReverse(e);
      String shape = getShape(e);
      // Pairs without a shape are left alone, and each pair is split from its edge of lower index
      // only.
      if (shape == null || e.index() > r.index()) {
        continue;
      }
      int turn = firstTurn(shape);
      while (turn >= 0) {
        // The rewiring expects the new node's first out-edge to continue e and its last out-edge
        // to be the reverse of e; afterwards the pairs are (e, nextReverse) and (next, r).
        Node v = planar.subdivide(e, r);
        bends.setBool(v, true);
        Edge next = v.firstOutEdge();
        Edge nextReverse = v.lastOutEdge();
        reverse.set(e, nextReverse);
        reverse.set(nextReverse, e);
        reverse.set(next, r);
        reverse.set(r, next);
        // The part before the turn stays on e and the rest moves to the next piece, e.g. "^<_"
        // gives "^" and "_"; an empty part becomes "+", so "<^" gives "+" and "^".
        setShape(e, straight(shape.substring(0, turn)));
        mirrorShape(e);
        shape = shape.substring(turn + 1);
        e = next;
        setShape(e, straight(shape));
        mirrorShape(e);
        turn = firstTurn(shape);
      }
    }
  }

  /**
   * Index of the first '<' or '>', or -1 if the shape has neither.
   */
  private static int firstTurn(String shape) {
    int left = shape.indexOf('<');
    int right = shape.indexOf('>');
    return left < 0 ? right : (right < 0 ? left : Math.min(left, right));
  }

  private static String straight(String shape) {
    return shape.length() == 0 ? "+" : shape;
  }

  /**
   * Returns the shape of the reverse edge: the reversed string with <code>^</code> and
   * <code>_</code> and with <code>&lt;</code> and <code>&gt;</code> swapped; null for null.
   */
  public static String reverseShape(String shape) {
    if (shape == null) {
      return null;
    }
    StringBuffer result = new StringBuffer(shape.length());
    for (int i = shape.length() - 1; i >= 0; i--) {
      char c = shape.charAt(i);
      // E.g. "^<_" becomes "^>_"; '+' and any other character stay as they are.
      result.append(c == '^' ? '_' : c == '_' ? '^' : c == '<' ? '>' : c == '>' ? '<' : c);
    }
    return result.toString();
  }
}
