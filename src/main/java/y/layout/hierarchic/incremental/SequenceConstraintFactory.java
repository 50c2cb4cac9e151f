package y.layout.hierarchic.incremental;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import y.base.DataProvider;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.YList;
import y.layout.LayoutGraph;
import y.util.Comparators;
import y.util.DataProviderAdapter;

/**
 * Collects constraints on the order of nodes within their layer. The factory registers itself at the
 * graph; the layouter then sequences the constrained nodes of a layer as asked (constraints between
 * nodes of different layers are ignored).
 */
public class SequenceConstraintFactory {
  /** Key under which the factory of a graph is registered. */
  static final Object FACTORY_DPKEY = "y.layout.hierarchic.incremental.SequenceConstraintFactory";

  private final Graph graph;
  /**
   * Pair compares its nodes by identity and order, so adding the same constraint twice keeps one
   * entry.
   */
  private final Set pairs = new HashSet();

  SequenceConstraintFactory(Graph graph) {
    this.graph = graph;
    // Registering here lets forGraph find the factory; dispose removes the provider again.
    graph.addDataProvider(FACTORY_DPKEY, new DataProviderAdapter() {
      public Object get(Object dataHolder) {
        return SequenceConstraintFactory.this;
      }
    });
  }

  /** Asks to place <code>before</code> left of <code>reference</code>. */
  public void addPlaceNodeBeforeConstraint(Node reference, Node before) {
    // Stored as (before, reference) so that both add methods share one orientation: left, then
    // right.
    pairs.add(new Pair(before, reference));
  }

  /** Asks to place <code>after</code> right of <code>reference</code>. */
  public void addPlaceNodeAfterConstraint(Node reference, Node after) {
    pairs.add(new Pair(reference, after));
  }

  /** Drops all constraints and unregisters the factory from its graph. */
  public void dispose() {
    pairs.clear();
    graph.removeDataProvider(FACTORY_DPKEY);
  }

  /** Returns the factory registered at the graph, or <code>null</code>. */
  static SequenceConstraintFactory forGraph(Graph graph) {
    DataProvider dp = graph.getDataProvider(FACTORY_DPKEY);
    return dp == null ? null : (SequenceConstraintFactory) dp.get(graph);
  }

  /** Returns a hook that makes a sequencer honour the constraints. */
  SequenceHook createHook() {
    return new Hook();
  }

  private boolean placesBefore(Node first, Node second) {
    // The lookup uses a fresh Pair, which works only because equals and hashCode go by node
    // identity.
    return pairs.contains(new Pair(first, second));
  }

  /**
   * An ordered pair of nodes: <code>left</code> goes before <code>right</code>.
   */
  static final class Pair {
    final Node left;
    final Node right;

    Pair(Node left, Node right) {
      this.left = left;
      this.right = right;
    }

    /** Tells whether both pairs name the same nodes in the same order. */
    public boolean equals(Object o) {
      return o instanceof Pair && ((Pair) o).left == left && ((Pair) o).right == right;
    }

    /** Returns a hash of both nodes. */
    public int hashCode() {
      // Both nodes must be non-null, or this throws NullPointerException.
      return left.hashCode() * 31 + right.hashCode();
    }
  }

  /**
   * Blocks swaps against a constraint and sorts each layer so that every constraint holds, keeping
   * the current order where the constraints leave a choice.
   */
  final class Hook implements SequenceHook {
    /** Blocks the swap of two nodes whose order is asked for. */
    public boolean blocksPair(LayoutGraph g, Node first, Node second) {
      // Only the asked direction blocks. blocksPair(b, a) stays false for a constraint (a, b)
      // unless that pair was added too.
      return placesBefore(first, second);
    }

    /** Does nothing. */
    public void prepareNodes(LayoutGraph g, LayoutDataProvider ldp, boolean incremental) {
    }

    /** Leaves the weights as they are (offset 0, scale 1). */
    public void computeWeights(LayoutGraph g, int[] offset, int[] scale) {
      // The loop runs over scale's length, so offset must be at least as long.
      for (int i = 0; i < scale.length; i++) {
        offset[i] = 0;
        scale[i] = 1;
      }
    }

    /** Returns a comparator by the rank of each node in a constrained order of its layer. */
    public Comparator createComparator(Graph g, YList[] layers, int[] positions) {
      // All layers share one map but each numbers from 0. Ranks are comparable only within a
      // layer, and a node in none of the layers makes compare throw NullPointerException.
      final Map rank = new HashMap();
      for (int i = 0; i < layers.length; i++) {
        rankLayer(layers[i], rank);
      }
      return new Comparator() {
        public int compare(Object o1, Object o2) {
          return Comparators.compare(((Integer) rank.get(o1)).intValue(), ((Integer) rank.get(o2)).intValue());
        }
      };
    }

    /**
     * Ranks the nodes of a layer: repeatedly the first node (in the current order) that no remaining
     * node must precede; on a cycle the first remaining node.
     */
    private void rankLayer(YList layer, Map rank) {
      // The layer is copied so the caller's list is not emptied.
      YList rest = new YList(layer);
      int r = 0;
      while (!rest.isEmpty()) {
        // If no remaining node is free (a cycle), the first remaining node is taken.
        ListCell pick = rest.firstCell();
        for (ListCell c = rest.firstCell(); c != null; c = c.succ()) {
          boolean free = true;
          // For layer [a, b, c] with c before a, a is not free but b is, giving ranks b 0, c 1, a
          // 2. The three nested loops cost up to n cubed steps per layer.
          for (ListCell d = rest.firstCell(); d != null && free; d = d.succ()) {
            // d == c skips a pair whose two nodes are the same, so it never blocks its own node.
            free = d == c || !placesBefore((Node) d.getInfo(), (Node) c.getInfo());
          }
          if (free) {
            pick = c;
            break;
          }
        }
        rank.put(pick.getInfo(), new Integer(r++));
        rest.removeCell(pick);
      }
    }

    /** Does nothing. */
    public void finishNodes(LayoutGraph g, LayoutDataProvider ldp, boolean incremental) {
    }
  }
}
