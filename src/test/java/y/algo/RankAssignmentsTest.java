package y.algo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeMap;

public class RankAssignmentsTest {
  private Graph g;
  private EdgeMap weight;
  private EdgeMap minLength;

  private Node[] nodes(int n) {
    Node[] v = new Node[n];
    for (int i = 0; i < n; i++) {
      v[i] = g.createNode();
    }
    return v;
  }

  private Edge edge(Node s, Node t, int w, int len) {
    Edge e = g.createEdge(s, t);
    weight.setInt(e, w);
    minLength.setInt(e, len);
    return e;
  }

  private int[] ranks(NodeMap rank, Node[] v) {
    int[] r = new int[v.length];
    for (int i = 0; i < v.length; i++) {
      r[i] = rank.getInt(v[i]);
    }
    return r;
  }

  private void setUp() {
    g = new Graph();
    weight = g.createEdgeMap();
    minLength = g.createEdgeMap();
  }

  @Test
  public void heavyEdgePullsNode() {
    // chain a -> b -> c -> d; x hangs between a (weight 1) and d (weight 3), so it is pulled
    // from its longest-path rank 1 to rank 2; the two sources e, f join their successors
    setUp();
    Node[] v = nodes(7);
    edge(v[0], v[1], 1, 1);
    edge(v[1], v[2], 1, 1);
    edge(v[2], v[3], 1, 1);
    edge(v[0], v[4], 1, 1);
    edge(v[4], v[3], 3, 1);
    // f must lie 2 above d, at rank 1, and the edge of length 0 lets the second source share c's
    // rank 2.
    edge(v[5], v[3], 1, 2);
    edge(v[6], v[2], 2, 0);
    NodeMap rank = g.createNodeMap();
    RankAssignments.simplex(g, rank, weight, minLength);
    // x at rank 2 costs 1*2 + 3*1 = 5, and at rank 1 it costs 1*1 + 3*2 = 7.
    assertArrayEquals(new int[]{0, 1, 2, 3, 2, 1, 2}, ranks(rank, v));
  }

  @Test
  public void negativeLengthsAndSeparateParts() {
    // p -> q may be 2 shorter than 0, and the weight pulls q up to that; the second part r -> s
    // with a 2-cycle s -> r of length -3 is ranked on its own from 0
    setUp();
    Node[] v = nodes(4);
    edge(v[0], v[1], 1, -2);
    edge(v[2], v[3], 1, 1);
    edge(v[3], v[2], 5, -3);
    NodeMap rank = g.createNodeMap();
    RankAssignments.simplex(g, rank, weight, minLength);
    // s - r may lie from 1 to 3; s -> r, of weight 5, gains from the largest gap, so s is 3.
    assertArrayEquals(new int[]{2, 0, 0, 3}, ranks(rank, v));
  }

  @Test
  public void noTimeLeftKeepsFeasibleRanks() {
    setUp();
    Node[] v = nodes(30);
    for (int i = 0; i < 30; i++) {
      // j always exceeds i, so the graph is acyclic; the step of at least 1 ends the loop.
      for (int j = i + 1; j < 30; j += 1 + (i * j) % 7) {
        // Weights run from 1 to 5 and minimum lengths from -1 to 2.
        edge(v[i], v[j], 1 + (i + j) % 5, (i * 3 + j) % 4 - 1);
      }
    }
    NodeMap rank = g.createNodeMap();
    // With a time limit of 0 there is no time to improve, yet every minimum length must still
    // hold.
    RankAssignments.simplex(g, rank, weight, minLength, 0L);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      assertTrue(rank.getInt(e.target()) - rank.getInt(e.source()) >= minLength.getInt(e));
    }
  }
}
