package y.layout.hierarchic.incremental;

import java.util.Comparator;

import y.base.Graph;
import y.base.Node;
import y.base.YList;
import y.layout.LayoutGraph;

/**
 * Lets a sequencer honour constraints on the order of the nodes in a layer.
 */
public interface SequenceHook {
  /** Tells whether the two nodes of a layer must not be swapped. */
  boolean blocksPair(LayoutGraph graph, Node first, Node second);

  /** Called before the sequencing. */
  void prepareNodes(LayoutGraph graph, LayoutDataProvider ldp, boolean incremental);

  /** Writes an offset and a scale per node index for the node weights. */
  void computeWeights(LayoutGraph graph, int[] offset, int[] scale);

  /** Returns a comparator for the nodes of one layer. */
  Comparator createComparator(Graph graph, YList[] layers, int[] positions);

  /** Called after the sequencing. */
  void finishNodes(LayoutGraph graph, LayoutDataProvider ldp, boolean incremental);
}
