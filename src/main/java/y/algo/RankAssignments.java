package y.algo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.PriorityQueue;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;

/**
 * Rank assignment by the network simplex method: integer ranks r such that every edge (s,t)
 * satisfies r(t) - r(s) &gt;= minLength(e) and the sum of weight(e) * (r(t) - r(s)) is minimal.
 * Minimum lengths may be negative; self-loops are ignored. Each connected part is solved on its
 * own and its smallest rank is 0.
 */
public class RankAssignments {
  /** Number of negative cut values compared when choosing the leave edge. */
  private static final int SEARCH_SIZE = 30;

  private final Graph graph;
  private final int[] len;
  private final int[] weight;
  /** Current ranks by node index. */
  private final int[] r;
  /** Out-weight minus in-weight by node index. */
  private final long[] balance;
  private final boolean[] treeEdge;
  /** Tree edges by node index. */
  private final ArrayList[] adj;
  private final Edge[] par;
  private final int[] low;
  private final int[] lim;
  /** Sum of balance over the subtree of a node. */
  private final long[] subtree;
  /** Cut values of tree edges by edge index. */
  private final long[] cut;
  /** Nodes of the current part by their lim number. */
  private Node[] nodeAtLim;

  private RankAssignments(Graph graph, DataProvider w, DataProvider minLength) {
    this.graph = graph;
    int n = graph.N();
    int m = graph.E();
    len = new int[m];
    weight = new int[m];
    r = new int[n];
    balance = new long[n];
    treeEdge = new boolean[m];
    adj = new ArrayList[n];
    par = new Edge[n];
    low = new int[n];
    lim = new int[n];
    subtree = new long[n];
    cut = new long[m];
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      len[e.index()] = minLength.getInt(e);
      weight[e.index()] = w.getInt(e);
      if (!e.isSelfLoop()) {
        balance[e.source().index()] += weight[e.index()];
        balance[e.target().index()] -= weight[e.index()];
      }
    }
    for (int i = 0; i < n; i++) {
      adj[i] = new ArrayList();
    }
  }

  /**
   * Computes optimal ranks without a time limit and stores them in rank with setInt.
   *
   * @param w the edge weights, read with getInt
   * @param minLength the minimum edge lengths, read with getInt
   */
  public static void simplex(Graph graph, NodeMap rank, DataProvider w, DataProvider minLength) {
    simplex(graph, rank, w, minLength, Long.MAX_VALUE);
  }

  /**
   * Computes ranks and stores them in rank with setInt. When more than maximalDuration
   * milliseconds have passed, the search stops and the current feasible ranks are stored.
   *
   * @param w the edge weights, read with getInt
   * @param minLength the minimum edge lengths, read with getInt
   */
  public static void simplex(Graph graph, NodeMap rank, DataProvider w, DataProvider minLength,
                             long maximalDuration) {
    long start = System.currentTimeMillis();
    RankAssignments ra = new RankAssignments(graph, w, minLength);
    ra.initRank();
    boolean[] done = new boolean[graph.N()];
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (!done[nc.node().index()]) {
        ArrayList part = ra.feasibleTree(nc.node(), done);
        ra.solve(nc.node(), part, start, maximalDuration);
        ra.normalize(part);
      }
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      rank.setInt(nc.node(), ra.r[nc.node().index()]);
    }
  }

  /**
   * Longest path ranks in topological order; sources get 0. Nodes on cycles (possible with
   * negative lengths) are then relaxed until no constraint is violated.
   */
  private void initRank() {
    int n = graph.N();
    int[] inDeg = new int[n];
    boolean[] set = new boolean[n];
    Node[] queue = new Node[n];
    int tail = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      for (EdgeCursor ec = v.inEdges(); ec.ok(); ec.next()) {
        if (!ec.edge().isSelfLoop()) {
          inDeg[v.index()]++;
        }
      }
      if (inDeg[v.index()] == 0) {
        queue[tail++] = v;
      }
    }
    for (int head = 0; head < tail; head++) {
      Node v = queue[head];
      for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        if (e.isSelfLoop()) {
          continue;
        }
        int t = e.target().index();
        int cand = r[v.index()] + len[e.index()];
        if (!set[t] || cand > r[t]) {
          r[t] = cand;
          set[t] = true;
        }
        if (--inDeg[t] == 0) {
          queue[tail++] = e.target();
        }
      }
    }
    if (tail < n) {
      for (int round = 0; round < n; round++) {
        boolean changed = false;
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
          Edge e = ec.edge();
          int cand = r[e.source().index()] + len[e.index()];
          if (!e.isSelfLoop() && cand > r[e.target().index()]) {
            r[e.target().index()] = cand;
            changed = true;
          }
        }
        if (!changed) {
          break;
        }
      }
    }
  }

  /** Heap entry of the feasible tree search. */
  private static final class Entry {
    final long key;
    final int seq;
    final Edge edge;

    Entry(long key, int seq, Edge edge) {
      this.key = key;
      this.seq = seq;
      this.edge = edge;
    }
  }

  private static final Comparator ENTRY_ORDER = new Comparator() {
    public int compare(Object o1, Object o2) {
      Entry a = (Entry) o1;
      Entry b = (Entry) o2;
      if (a.key != b.key) {
        return a.key < b.key ? -1 : 1;
      }
      return a.seq < b.seq ? -1 : (a.seq > b.seq ? 1 : 0);
    }
  };

  /**
   * Grows a tight spanning tree of the part of start, like Prim's algorithm: the tree always
   * takes the incident edge of least slack and is shifted so that this edge becomes tight. Tree
   * ranks are kept as base + offset. Marks the part's nodes in done and returns them.
   */
  private ArrayList feasibleTree(Node start, boolean[] done) {
    // out: tree node is the source, slack = key - offset; in: tree node is the target,
    // slack = key + offset
    PriorityQueue outQ = new PriorityQueue(11, ENTRY_ORDER);
    PriorityQueue inQ = new PriorityQueue(11, ENTRY_ORDER);
    long[] base = new long[graph.N()];
    ArrayList part = new ArrayList();
    long offset = 0;
    int seq = 0;
    Node v = start;
    base[v.index()] = r[v.index()];
    while (true) {
      done[v.index()] = true;
      part.add(v);
      for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        Node o = e.opposite(v);
        if (done[o.index()]) {
          continue;
        }
        if (e.source() == v) {
          outQ.add(new Entry(r[o.index()] - base[v.index()] - len[e.index()], seq++, e));
        } else {
          inQ.add(new Entry(base[v.index()] - r[o.index()] - len[e.index()], seq++, e));
        }
      }
      while (!outQ.isEmpty() && done[((Entry) outQ.peek()).edge.target().index()]) {
        outQ.poll();
      }
      while (!inQ.isEmpty() && done[((Entry) inQ.peek()).edge.source().index()]) {
        inQ.poll();
      }
      if (outQ.isEmpty() && inQ.isEmpty()) {
        break;
      }
      Edge e;
      if (inQ.isEmpty()
          || !outQ.isEmpty() && ((Entry) outQ.peek()).key - offset <= ((Entry) inQ.peek()).key + offset) {
        Entry en = (Entry) outQ.poll();
        offset += en.key - offset;
        e = en.edge;
        v = e.target();
      } else {
        Entry en = (Entry) inQ.poll();
        offset -= en.key + offset;
        e = en.edge;
        v = e.source();
      }
      base[v.index()] = r[v.index()] - offset;
      treeEdge[e.index()] = true;
      adj[e.source().index()].add(e);
      adj[e.target().index()].add(e);
    }
    for (int i = 0; i < part.size(); i++) {
      Node u = (Node) part.get(i);
      r[u.index()] = (int) (base[u.index()] + offset);
    }
    return part;
  }

  /**
   * Network simplex on the tight tree of one part: replaces tree edges with negative cut value
   * by the non-tree edge of least slack across the same cut, until no cut value is negative or
   * the time is up.
   */
  private void solve(Node root, ArrayList part, long start, long maximalDuration) {
    int size = part.size();
    if (size < 2) {
      return;
    }
    ArrayList treeList = new ArrayList();
    for (int i = 0; i < size; i++) {
      Node v = (Node) part.get(i);
      for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
        if (treeEdge[ec.edge().index()]) {
          treeList.add(ec.edge());
        }
      }
    }
    Edge[] tree = (Edge[]) treeList.toArray(new Edge[treeList.size()]);
    nodeAtLim = new Node[size + 1];
    label(root, null, 1);
    int pos = 0;
    int degenerate = 0;
    while (System.currentTimeMillis() - start <= maximalDuration) {
      // After many pivots without progress Bland's rule (smallest edge index) is used until
      // the ranks change again, which rules out cycling.
      boolean bland = degenerate > size;
      // leave edge: searched cyclically from the last one, the most negative cut value among
      // the next SEARCH_SIZE candidates
      int found = -1;
      int candidates = 0;
      for (int j = 0; j < tree.length && (bland || candidates < SEARCH_SIZE); j++) {
        int idx = (pos + j) % tree.length;
        long cv = cut[tree[idx].index()];
        if (cv < 0) {
          candidates++;
          if (found < 0 || (bland ? tree[idx].index() < tree[found].index() : cv < cut[tree[found].index()])) {
            found = idx;
          }
        }
      }
      if (found < 0) {
        break;
      }
      pos = found;
      Edge e = tree[pos];
      Node c = par[e.source().index()] == e ? e.source() : e.target();
      boolean tailSide = c == e.source();
      // enter edge: least slack among the edges from the head part to the tail part; only the
      // edges at the nodes of the smaller part are scanned
      Edge f = null;
      int best = 0;
      int lo = low[c.index()];
      int hi = lim[c.index()];
      boolean inner = 2 * (hi - lo + 1) <= size;
      for (int x = inner ? lo : 1; x <= (inner ? hi : size); x++) {
        if (!inner && x == lo) {
          x = hi;
          continue;
        }
        Node u = nodeAtLim[x];
        for (EdgeCursor ec = u.edges(); ec.ok(); ec.next()) {
          Edge g = ec.edge();
          if (treeEdge[g.index()] || g.isSelfLoop()) {
            continue;
          }
          boolean sIn = inSubtree(g.source(), c);
          boolean tIn = inSubtree(g.target(), c);
          if (tailSide ? (tIn && !sIn) : (sIn && !tIn)) {
            int slack = r[g.target().index()] - r[g.source().index()] - len[g.index()];
            if (f == null || slack < best || bland && slack == best && g.index() < f.index()) {
              f = g;
              best = slack;
            }
          }
        }
      }
      if (f == null) {
        break;
      }
      degenerate = best == 0 ? degenerate + 1 : 0;
      if (best != 0) {
        int delta = tailSide ? -best : best;
        for (int l = low[c.index()]; l <= lim[c.index()]; l++) {
          r[nodeAtLim[l].index()] += delta;
        }
      }
      Node l = f.source();
      int tl = lim[f.target().index()];
      while (!(low[l.index()] <= tl && tl <= lim[l.index()])) {
        l = par[l.index()].opposite(l);
      }
      treeEdge[e.index()] = false;
      adj[e.source().index()].remove(e);
      adj[e.target().index()].remove(e);
      treeEdge[f.index()] = true;
      adj[f.source().index()].add(f);
      adj[f.target().index()].add(f);
      tree[pos] = f;
      label(l, par[l.index()], low[l.index()]);
    }
  }

  private boolean inSubtree(Node v, Node c) {
    int x = lim[v.index()];
    return low[c.index()] <= x && x <= lim[c.index()];
  }

  /**
   * Numbers the subtree of start in postorder from firstLim on and computes parent edges,
   * subtree balances and the cut values of the parent edges below start.
   */
  private void label(Node start, Edge parentEdge, int firstLim) {
    ArrayList stack = new ArrayList();
    ArrayList iter = new ArrayList();
    int counter = firstLim;
    par[start.index()] = parentEdge;
    stack.add(start);
    iter.add(new int[1]);
    low[start.index()] = counter;
    subtree[start.index()] = balance[start.index()];
    while (!stack.isEmpty()) {
      int top = stack.size() - 1;
      Node v = (Node) stack.get(top);
      int[] it = (int[]) iter.get(top);
      ArrayList list = adj[v.index()];
      if (it[0] < list.size()) {
        Edge e = (Edge) list.get(it[0]++);
        if (e == par[v.index()]) {
          continue;
        }
        Node w = e.opposite(v);
        par[w.index()] = e;
        low[w.index()] = counter;
        subtree[w.index()] = balance[w.index()];
        stack.add(w);
        iter.add(new int[1]);
      } else {
        stack.remove(top);
        iter.remove(top);
        lim[v.index()] = counter;
        nodeAtLim[counter] = v;
        counter++;
        if (v != start) {
          Edge pe = par[v.index()];
          subtree[pe.opposite(v).index()] += subtree[v.index()];
          cut[pe.index()] = pe.source() == v ? subtree[v.index()] : -subtree[v.index()];
        }
      }
    }
  }

  /** Shifts the ranks of a part so that the smallest is 0. */
  private void normalize(ArrayList part) {
    int min = Integer.MAX_VALUE;
    for (int i = 0; i < part.size(); i++) {
      min = Math.min(min, r[((Node) part.get(i)).index()]);
    }
    for (int i = 0; i < part.size(); i++) {
      r[((Node) part.get(i)).index()] -= min;
    }
  }
}
