package y.algo;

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
  /** Source and target node index by edge index. */
  private final int[] src;
  private final int[] tgt;
  private final int[] len;
  /** Current ranks by node index. */
  private final int[] r;
  /** Out-weight minus in-weight by node index. */
  private final long[] balance;
  /** The edges at node v (self-loops left out) are inc[incOff[v]] to inc[incOff[v + 1] - 1]. */
  private final int[] incOff;
  private final int[] inc;
  /** The tree edges at node v are tadj[incOff[v]] to tadj[incOff[v] + tdeg[v] - 1]. */
  private final int[] tadj;
  private final int[] tdeg;
  private final boolean[] treeEdge;
  /** Parent tree edge by node index, -1 at the root. */
  private final int[] par;
  private final int[] low;
  private final int[] lim;
  /** Sum of balance over the subtree of a node. */
  private final long[] subtree;
  /** Position of a tree edge in tree by edge index. */
  private final int[] treePos;
  /** Tree edges of the current part, and their cut values by position. */
  private int[] tree;
  private long[] cut;
  /** Nodes of the current part by their lim number, and a copy from before a relabeling. */
  private final int[] nodeAtLim;
  private final int[] before;
  /** Nodes of the parts in the order they were reached, part after part. */
  private final int[] order;
  /** Work arrays of the depth first search. */
  private final int[] stack;
  private final int[] iter;

  private RankAssignments(Graph graph, DataProvider w, DataProvider minLength) {
    this.graph = graph;
    int n = graph.N();
    int m = graph.E();
    src = new int[m];
    tgt = new int[m];
    len = new int[m];
    r = new int[n];
    balance = new long[n];
    incOff = new int[n + 1];
    tdeg = new int[n];
    treeEdge = new boolean[m];
    par = new int[n];
    low = new int[n];
    lim = new int[n];
    subtree = new long[n];
    treePos = new int[m];
    nodeAtLim = new int[n + 1];
    before = new int[n + 1];
    order = new int[n];
    stack = new int[n];
    iter = new int[n];
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      int i = e.index();
      src[i] = e.source().index();
      tgt[i] = e.target().index();
      len[i] = minLength.getInt(e);
      // Self-loops add no weight to balance, matching their absence from the incidence lists.
      if (!e.isSelfLoop()) {
        int wi = w.getInt(e);
        balance[src[i]] += wi;
        balance[tgt[i]] -= wi;
      }
    }
    int k = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      // Offsets are assigned in graph order, so incOff[v + 1] starts the next node's block only
      // when nodes come in index order.
      incOff[v.index()] = k;
      for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
        if (!ec.edge().isSelfLoop()) {
          k++;
        }
      }
    }
    incOff[n] = k;
    inc = new int[k];
    tadj = new int[k];
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      int j = incOff[v.index()];
      for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
        if (!ec.edge().isSelfLoop()) {
          inc[j++] = ec.edge().index();
        }
      }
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
    int n = graph.N();
    boolean[] done = new boolean[n];
    long[] base = new long[n];
    int first = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (!done[nc.node().index()]) {
        // A part is everything connected to the node, ignoring edge directions; its nodes go to
        // order[first..end).
        int end = ra.feasibleTree(nc.node().index(), done, base, first);
        // All parts share one start time and deadline, so later parts may get no pivots and keep
        // their feasible tree ranks.
        ra.solve(first, end, start, maximalDuration);
        ra.normalize(first, end);
        first = end;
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
        // The first candidate is taken even if it is below 0, so negative lengths may give
        // negative ranks; normalize shifts them later.
        if (!set[t] || cand > r[t]) {
          r[t] = cand;
          set[t] = true;
        }
        if (--inDeg[t] == 0) {
          queue[tail++] = e.target();
        }
      }
    }
    // Some nodes never reached in-degree 0 because they lie on or behind a cycle. When all
    // constraints can be met, n rounds reach a fixpoint.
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
    final int edge;

    Entry(long key, int seq, int edge) {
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
      // seq breaks ties in insertion order, since PriorityQueue leaves the order of equal keys
      // open.
      return a.seq < b.seq ? -1 : (a.seq > b.seq ? 1 : 0);
    }
  };

  /**
   * Grows a tight spanning tree of the part of start, like Prim's algorithm: the tree always
   * takes the incident edge of least slack and is shifted so that this edge becomes tight. Tree
   * ranks are kept as base + offset. Marks the part's nodes in done, puts them into order from
   * first on and returns the index after the last one.
   */
  private int feasibleTree(int start, boolean[] done, long[] base, int first) {
    // out: tree node is the source, slack = key - offset; in: tree node is the target,
    // slack = key + offset
    PriorityQueue outQ = new PriorityQueue(11, ENTRY_ORDER);
    PriorityQueue inQ = new PriorityQueue(11, ENTRY_ORDER);
    int next = first;
    long offset = 0;
    int seq = 0;
    int v = start;
    base[v] = r[v];
    while (true) {
      done[v] = true;
      order[next++] = v;
      for (int j = incOff[v]; j < incOff[v + 1]; j++) {
        int e = inc[j];
        if (src[e] == v) {
          if (!done[tgt[e]]) {
            outQ.add(new Entry(r[tgt[e]] - base[v] - len[e], seq++, e));
          }
        } else if (!done[src[e]]) {
          inQ.add(new Entry(base[v] - r[src[e]] - len[e], seq++, e));
        }
      }
      // Stale entries, whose other end joined the tree later, are dropped only when they reach the
      // top.
      while (!outQ.isEmpty() && done[tgt[((Entry) outQ.peek()).edge]]) {
        outQ.poll();
      }
      while (!inQ.isEmpty() && done[src[((Entry) inQ.peek()).edge]]) {
        inQ.poll();
      }
      if (outQ.isEmpty() && inQ.isEmpty()) {
        break;
      }
      int e;
      // Takes the least slack of both queues, preferring out-edges on a tie. Moving the tree by
      // that slack makes the chosen edge tight and keeps every other edge leaving the tree at
      // slack 0 or more.
      if (inQ.isEmpty()
          || !outQ.isEmpty() && ((Entry) outQ.peek()).key - offset <= ((Entry) inQ.peek()).key + offset) {
        Entry en = (Entry) outQ.poll();
        // The offset becomes key, so the out slack key - offset drops to 0. Example: key 5, offset
        // 2: the slack is 3 and the tree ranks rise by 3.
        offset += en.key - offset;
        e = en.edge;
        v = tgt[e];
      } else {
        Entry en = (Entry) inQ.poll();
        // The offset becomes -key, so the in slack key + offset drops to 0 and the tree ranks fall
        // by the old slack.
        offset -= en.key + offset;
        e = en.edge;
        v = src[e];
      }
      base[v] = r[v] - offset;
      treeEdge[e] = true;
      tadj[incOff[src[e]] + tdeg[src[e]]++] = e;
      tadj[incOff[tgt[e]] + tdeg[tgt[e]]++] = e;
    }
    for (int i = first; i < next; i++) {
      r[order[i]] = (int) (base[order[i]] + offset);
    }
    return next;
  }

  /**
   * Network simplex on the tight tree of the part order[first] to order[end - 1]: replaces tree
   * edges with negative cut value by the non-tree edge of least slack across the same cut, until
   * no cut value is negative or the time is up.
   */
  private void solve(int first, int end, long start, long maximalDuration) {
    int size = end - first;
    if (size < 2) {
      return;
    }
    tree = new int[size - 1];
    cut = new long[size - 1];
    int k = 0;
    for (int i = first; i < end; i++) {
      int v = order[i];
      for (int j = incOff[v]; j < incOff[v + 1]; j++) {
        int e = inc[j];
        if (src[e] == v && treeEdge[e]) {
          treePos[e] = k;
          tree[k++] = e;
        }
      }
    }
    int root = order[first];
    // low is still 0 for every node of this part, so the whole tree is numbered afresh with lim
    // 1..size.
    label(root, -1, 1);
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
      // The scan wraps around from pos and stops after SEARCH_SIZE negative cut values; under
      // Bland's rule it looks at every tree edge.
      for (int j = 0, idx = pos; j < tree.length && (bland || candidates < SEARCH_SIZE); j++, idx++) {
        if (idx == tree.length) {
          idx = 0;
        }
        long cv = cut[idx];
        if (cv < 0) {
          candidates++;
          if (found < 0 || (bland ? tree[idx] < tree[found] : cv < cut[found])) {
            found = idx;
          }
        }
      }
      if (found < 0) {
        break;
      }
      pos = found;
      int e = tree[pos];
      // c is the lower end of e; its subtree is the lim range low[c]..lim[c], and tailSide tells
      // whether that subtree holds e's source.
      int c = par[src[e]] == e ? src[e] : tgt[e];
      boolean tailSide = c == src[e];
      // enter edge: least slack among the edges from the head part to the tail part; only the
      // edges at the nodes of the smaller part are scanned
      int f = -1;
      int best = 0;
      int lo = low[c];
      int hi = lim[c];
      // A crossing edge has one end on each side, so scanning one side finds all such edges.
      // Outside the subtree, the loop jumps from lo straight past hi.
      boolean inner = 2 * (hi - lo + 1) <= size;
      for (int x = inner ? lo : 1; x <= (inner ? hi : size); x++) {
        if (!inner && x == lo) {
          x = hi;
          continue;
        }
        int u = nodeAtLim[x];
        for (int j = incOff[u]; j < incOff[u + 1]; j++) {
          int g = inc[j];
          if (treeEdge[g]) {
            continue;
          }
          int ls = lim[src[g]];
          int lt = lim[tgt[g]];
          boolean sIn = lo <= ls && ls <= hi;
          boolean tIn = lo <= lt && lt <= hi;
          if (tailSide ? (tIn && !sIn) : (sIn && !tIn)) {
            int slack = r[tgt[g]] - r[src[g]] - len[g];
            if (f < 0 || slack < best || bland && slack == best && g < f) {
              f = g;
              best = slack;
            }
          }
        }
      }
      if (f < 0) {
        break;
      }
      degenerate = best == 0 ? degenerate + 1 : 0;
      if (best != 0) {
        // only relative ranks matter, so the smaller side is moved
        int delta = tailSide ? -best : best;
        if (inner) {
          for (int x = lo; x <= hi; x++) {
            r[nodeAtLim[x]] += delta;
          }
        } else {
          for (int x = 1; x <= size; x++) {
            if (x == lo) {
              x = hi;
            } else {
              r[nodeAtLim[x]] -= delta;
            }
          }
        }
      }
      // the tree path between the ends of f closes the cycle; its nodes below the common
      // ancestor l get new subtrees and are labeled again, the rest keeps its numbers
      int l = src[f];
      int tl = lim[tgt[f]];
      // l climbs from f's source until its lim range holds f's target, ending at the common
      // ancestor; e lies on this cycle.
      while (!(low[l] <= tl && tl <= lim[l])) {
        low[l] = 0;
        l = src[par[l]] == l ? tgt[par[l]] : src[par[l]];
      }
      // l's subtree keeps the same nodes, so it is numbered again from its old low.
      int lcaLow = low[l];
      for (int u = tgt[f]; u != l; u = src[par[u]] == u ? tgt[par[u]] : src[par[u]]) {
        low[u] = 0;
      }
      treeEdge[e] = false;
      removeTreeEdge(src[e], e);
      removeTreeEdge(tgt[e], e);
      treeEdge[f] = true;
      tadj[incOff[src[f]] + tdeg[src[f]]++] = f;
      tadj[incOff[tgt[f]] + tdeg[tgt[f]]++] = f;
      tree[pos] = f;
      treePos[f] = pos;
      label(l, par[l], lcaLow);
    }
  }

  /** Removes e from the tree edges of v, keeping the order of the others. */
  private void removeTreeEdge(int v, int e) {
    int from = incOff[v];
    int last = from + tdeg[v] - 1;
    int j = from;
    while (tadj[j] != e) {
      j++;
    }
    System.arraycopy(tadj, j + 1, tadj, j, last - j);
    tdeg[v]--;
  }

  /**
   * Numbers the subtree of start in postorder from firstLim on and computes parent edges,
   * subtree balances and the cut values of the parent edges below start. A subtree that hangs
   * at the same parent edge as before is unchanged: its numbers are only shifted. Nodes whose
   * subtree changed must have low 0.
   */
  private void label(int start, int parentEdge, int firstLim) {
    // On a relabel, the old nodeAtLim of the range is saved in before, because shifted blocks are
    // read from there while nodeAtLim is overwritten.
    if (low[start] != 0) {
      System.arraycopy(nodeAtLim, firstLim, before, firstLim, lim[start] - firstLim + 1);
    }
    int counter = firstLim;
    int sp = 0;
    par[start] = parentEdge;
    low[start] = counter;
    subtree[start] = balance[start];
    iter[start] = 0;
    stack[sp++] = start;
    while (sp > 0) {
      int v = stack[sp - 1];
      if (iter[v] < tdeg[v]) {
        int e = tadj[incOff[v] + iter[v]++];
        if (e == par[v]) {
          continue;
        }
        int w = src[e] == v ? tgt[e] : src[e];
        // Here w hangs at the same edge with an intact subtree. Instead of descending, its block
        // is moved by d, and its subtree sum and the cut values of its parent edge and below stay
        // valid.
        if (par[w] == e && low[w] != 0) {
          int d = counter - low[w];
          if (d != 0) {
            for (int x = low[w], to = lim[w]; x <= to; x++) {
              int u = before[x];
              low[u] += d;
              lim[u] += d;
              nodeAtLim[x + d] = u;
            }
          }
          counter = lim[w] + 1;
          subtree[v] += subtree[w];
          continue;
        }
        par[w] = e;
        low[w] = counter;
        subtree[w] = balance[w];
        iter[w] = 0;
        stack[sp++] = w;
      } else {
        sp--;
        // Postorder numbering: the subtree of v is exactly the lim range low[v]..lim[v].
        lim[v] = counter;
        nodeAtLim[counter] = v;
        counter++;
        if (v != start) {
          int pe = par[v];
          subtree[src[pe] == v ? tgt[pe] : src[pe]] += subtree[v];
          // subtree[v] is the weight leaving v's subtree minus the weight entering it, since inner
          // edges cancel; the sign follows the edge's direction. Example: one edge s->t of weight
          // 3 with root s gives subtree[t] = -3 and cut 3.
          cut[treePos[pe]] = src[pe] == v ? subtree[v] : -subtree[v];
        }
      }
    }
  }

  /** Shifts the ranks of the part order[first] to order[end - 1] so that the smallest is 0. */
  private void normalize(int first, int end) {
    int min = Integer.MAX_VALUE;
    for (int i = first; i < end; i++) {
      min = Math.min(min, r[order[i]]);
    }
    for (int i = first; i < end; i++) {
      r[order[i]] -= min;
    }
  }
}
