/*
 * Orders the nodes inside each layer of a layered graph so that edges between neighboring layers
 * cross as little as possible, with port sides, edge weights, swim lanes, groups and an optional
 * sequence hook taken into account. sequenceNodeLayers first replaces every same-layer edge by a
 * temporary dummy node with two edges. It then records per-edge port directions and weights and
 * runs sweeps that sort each layer by a barycenter or median weight taken from its neighbor layer,
 * optionally refined by swapping adjacent nodes. The best order by counted crossings is kept
 * across randomized restarts, limited by a round count and a time budget. The instance fields hold
 * working state for one call only: they are filled at the start of sequenceNodeLayers and cleared
 * in its finally block, so the private helpers depend on being called from inside it. A negative
 * layer index marks a dummy node, and every helper uses it to look through a same-layer route to
 * the node at its other end.
 */
package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import y.algo.AlgorithmAbortedException;
import y.algo.Dfs;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YList;
import y.layout.LayoutGraph;
import y.util.Comparators;
import y.util.YRandom;

/**
 * Sequences the nodes within each layer so that crossings are minimized.
 * It applies a statistical optimization approach.
 * Additionally, the sorting algorithm distinguishes
 * different sides of the node ports.
 */
public class DefaultLayerSequencer implements Sequencer {
  /**
   * Number of extra restarts after the first sweepRounds call. The restart loop also stops early
   * once zero crossings are reached or the time budget is spent.
   */
  private int randomizationRounds = 50;
  /**
   * When true, sweeps swap adjacent nodes inside each layer, unless grouping is active and group
   * transposition is off. A last pass over all layers also runs on the best order found.
   */
  private boolean transpositionEnabled = true;
  /**
   * Read only while grouping support is active. It then decides whether the per-sweep swapping
   * steps run there as well.
   */
  private boolean groupTranspositionEnabled = false;

  /**
   * Budget in milliseconds. It is checked only before each restart, so a single sweepRounds call
   * can run past it.
   */
  private long maximalDuration = 10000L;
  /**
   * Chooses between barycenterPosition and medianPosition inside sortFromAbove and sortFromBelow.
   */
  private byte weightHeuristic = BARYCENTER_HEURISTIC;

  /**
   * Sort key per node index, rewritten by every sweep step. valueComparator keeps the same array
   * reference, so it always reads the current values.
   */
  private float[] nodeWeights;
  /**
   * Scratch space for medianPosition to hold and sort neighbor positions. It is sized from the
   * largest degree seen while the dummies are created.
   */
  private float[] sortBuffer;
  /**
   * Scratch array of nodes for sortLayerBy and applyOrder. It is sized to the node count after the
   * dummies exist, so it can hold any single layer.
   */
  private Node[] nodeBuffer;
  /**
   * Per-node scale and offset supplied by the sequence hook. A normalized sweep weight w becomes w
   * * scale + offset, so the hook can confine nodes to value ranges. They are only allocated when
   * a hook is present.
   */
  private int[] weightScale;
  private int[] weightOffset;
  /**
   * One free list cell per edge index, reused by the crossing count. A cell with null info means
   * its edge is not open in any of the four sweep lists below. Setting info to the edge marks it
   * open.
   */
  private ListCell[] edgeCells;
  /**
   * Open edges during countLayerPairCrossings: sourceList holds edges first met at their lower
   * end, and targetList holds edges first met at their upper end.
   */
  private YList sourceList;
  private YList targetList;
  /**
   * Open same-layer routes during countLayerPairCrossings: blockedList for routes below the upper
   * layer, and blockedTargets for routes above the lower layer.
   */
  private YList blockedList;
  private YList blockedTargets;
  /**
   * Port direction code per edge index at its source and at its target. EdgeSwitchContext fills
   * them, and flipBlockedEdge then adjusts the two halves of each same-layer route.
   */
  private byte[] edgeSourceDirections;
  private byte[] edgeTargetDirections;

  /**
   * Per-edge weights at source and target. A positive weight makes the crossing counter and the
   * edge comparators treat the edge as passing all others in its group.
   */
  private int[] edgeSourceWeights;
  private int[] edgeTargetWeights;

  /**
   * Direction codes. UNDEFINED_DIRECTION = -2 maps to slot 0 of portCounts, and FORWARD_DIRECTION
   * maps to slot 3. The swap counters compare the codes numerically, so their order matters.
   */
  static final byte REVERSE_DIRECTION = -1;
  static final byte NO_DIRECTION = 0;
  static final byte FORWARD_DIRECTION = 1;
  static final byte UNDEFINED_DIRECTION = -2;

  /**
   * Edge comparators made by the EdgeSwitchContext in sequenceNodeLayers. The left and right pair
   * sorts in-edges and out-edges for crossing counting and after upward or downward swaps. down
   * sorts in-edges and up sorts out-edges before swap steps.
   */
  private Comparator leftComparator;
  private Comparator rightComparator;
  private Comparator upComparator;
  private Comparator downComparator;
  private Comparator leftSortComparator;
  private Comparator rightSortComparator;

  /**
   * Set only while the sweep phase of sequenceNodeLayers runs, for use by sortNodeEdges and the
   * hook's blocksPair.
   */
  private LayoutGraph graph;
  /**
   * Working order of each layer. Cells keep their place in the list while their Node info is
   * rewritten, so swapping two nodes never relinks cells.
   */
  private YList[] layerLists;
  /**
   * Layer of each node by index. Dummies get -(layer + 1), so even a dummy on layer 0 gets a
   * negative value (-1), and every negative entry marks a same-layer route node.
   */
  private int[] nodeLayerIndex;
  /**
   * Position of each node within its layer, counted from 0. Dummies hold -1.
   */
  private int[] nodePositions;
  /**
   * Lane index per node, or -1 for a node without a lane descriptor. The array is null when lanes
   * are not in use.
   */
  int[] swimLaneIndices;
  /**
   * Highest lane index for each layer. It is used to place nodes without a lane into a wide weight
   * band spanning all lanes.
   */
  int[] swimLaneLimits;
  Comparator swimLaneComparator;
  /**
   * Optional. Wherever both a hook and swim lanes could apply, the code tests the hook first and
   * ignores lanes while a hook is present.
   */
  private SequenceHook sequenceHook;
  private GroupingSupport groupingSupport;
  /**
   * Node data by node index, filled only when grouping is active. Entries for dummy nodes stay
   * null, and the swap steps treat a null entry as "do not swap".
   */
  private NodeData[] nodeDataArray;
  /**
   * Orders nodes ascending by nodeWeights.
   */
  private Comparator valueComparator;

  /**
   * The only two values setWeightHeuristic accepts.
   */
  public static final byte BARYCENTER_HEURISTIC = 0;
  public static final byte MEDIAN_HEURISTIC = 1;

  // start layer choices of a sweep
  private static final int SWEEP_UPPER_HALF = 0;
  /**
   * See sweepFromRandomLayer for the start-layer range each choice produces.
   */
  private static final int SWEEP_LOWER_HALF = 1;
  private static final int SWEEP_ANY_LAYER = 2;

  // number of ports per direction (index is direction + 2)
  final int[] portCounts = new int[4];

  /**
   * Specifies whether simple transpositions of neighboring nodes will be performed
   * to reduce the number of crossings.
   * Per default, transpositions are turned on.
   * @param transpositionEnabled whether or not additional transposition stage
   *                             is setup
   */
  public void setTranspositionEnabled(boolean transpositionEnabled) {
    this.transpositionEnabled = transpositionEnabled;
  }

  /**
   * Returns whether or not the sequencer conducts simple transpositions
   * of neighboring nodes.
   * @return whether or not the sequencer tries to improve the sequence by
   *         simple transpositions.
   * @see #setTranspositionEnabled(boolean)
   */
  public boolean isTranspositionEnabled() {return this.transpositionEnabled;}

  /**
   * Sets whether or not to apply a slightly more expensive transposition scheme to groups.
   * Per default this option is turned off.
   *
   * @param groupTranspositionEnabled whether or not the more expensive transposition
   * scheme should be applied to groups
   * @see #isGroupTranspositionEnabled()
   * @see #isTranspositionEnabled()
   * @see #setTranspositionEnabled(boolean)
   */
  public void setGroupTranspositionEnabled(boolean groupTranspositionEnabled) {
    this.groupTranspositionEnabled = groupTranspositionEnabled;
  }

  /**
   * Returns whether or not to apply a slightly more expensive transposition scheme to groups.
   * Per default this option is turned off.
   *
   * @return whether or not the more expensive transposition
   * scheme is applied to groups
   * @see #setGroupTranspositionEnabled(boolean)
   * @see #isTranspositionEnabled()
   * @see #setTranspositionEnabled(boolean)
   */
  public boolean isGroupTranspositionEnabled() {return this.groupTranspositionEnabled;}



  /**
   * Sets the algorithm to apply when calculating node weights.
   * Per default this setting is set to <code>BARYCENTER_HEURISTIC</code>.
   *
   * @param heuristic a constant specifying a node weight heuristic
   * @throws IllegalArgumentException if <code>heuristic</code>
   * is neither <code>BARYCENTER_HEURISTIC</code> nor <code>MEDIAN_HEURISTIC</code>
   */
  public void setWeightHeuristic(final byte heuristic) {
    // Any other byte is rejected without a message, and the previous heuristic stays in place.
    if (heuristic != BARYCENTER_HEURISTIC && heuristic != MEDIAN_HEURISTIC) {
      throw new IllegalArgumentException();
    }
    this.weightHeuristic = heuristic;
  }

  /**
   * Returns the currently configured algorithm to apply when calculating node weights.
   *
   * @return the currently configured algorithm to apply when calculating node weights.
   * @see #setWeightHeuristic(byte)
   */
  public byte getWeightHeuristic() {return this.weightHeuristic;}

  /**
   * Returns the maximum time in milliseconds the <code>sequenceNodeLayers</code>
   * method is allowed to run.
   * @return the maximum time in milliseconds
   */
  public long getMaximalDuration() {
    return this.maximalDuration;
  }

  /**
   * Returns the number of randomization rounds this sequencer is
   * configured to conduct.
   * @return the number of randomization rounds this sequencer is
   * configured to conduct
   * @see #setRandomizationRounds(int)
   */
  public int getRandomizationRounds() {
    return this.randomizationRounds;
  }

  /**
   * Sets the number of randomization rounds that are performed to
   * find good employments of the primary algorithm.
   * By default the number of rounds is set to 50.
   */
  public void setRandomizationRounds(final int rounds) {
    // No check is made. Zero or a negative count skips all restarts, because the restart loop
    // requires i < rounds.
    this.randomizationRounds = rounds;
  }

  /**
   * Sets the maximum execution time in milliseconds, that is, the time the
   * <code>sequenceNodeLayers</code> method is allowed to run.
   * By default this value is set to 10 seconds.
   * @param duration the maximum execution time in milliseconds.
   * @see #getMaximalDuration()
   */
  public void setMaximalDuration(final long duration) {
    // No check is made. Zero or a negative value skips all restarts, since elapsed time is never
    // below it.
    this.maximalDuration = duration;
  }

  /**
   * Allocates the four per-edge arrays at the current edge count and stores them in the fields.
   * That count already includes the dummy edges, since this runs after the dummies are created.
   * The arrays are handed to EdgeSwitchContext.create together with the direction constants, and
   * the later sweeps read whatever create stores in them.
   */
  private EdgeSwitchContext createEdgeSwitchContext(
          final LayoutGraph plainGraph,
          final Layers layers,
          final LayoutDataProvider ldp,
          final int[] nodePositions,
          final int[] nodeLayerIndex) {
    edgeSourceDirections = new byte[plainGraph.edgeCount()];
    edgeSourceWeights = new int[plainGraph.edgeCount()];
    edgeTargetDirections = new byte[plainGraph.edgeCount()];
    edgeTargetWeights = new int[plainGraph.edgeCount()];
    return EdgeSwitchContext.create(plainGraph, layers, ldp, nodeLayerIndex, nodePositions,
      edgeSourceDirections, edgeSourceWeights, edgeTargetDirections, edgeTargetWeights,
      FORWARD_DIRECTION, NO_DIRECTION);
  }

  /**
   * Builds the context, then calls flipBlockedEdge twice per edge, first with source directions as
   * primary and then with target directions as primary. The two route edges at each same-layer
   * dummy end up with mirrored direction codes at both ends.
   */
  private EdgeSwitchContext prepareEdgeSwitchContext(
          final LayoutGraph plainGraph,
          final Layers layers,
          final LayoutDataProvider ldp,
          final int[] nodePositions,
          final int[] nodeLayerIndex) {
    EdgeSwitchContext result = createEdgeSwitchContext(plainGraph, layers, ldp, nodePositions,
      nodeLayerIndex);
    for (EdgeCursor ec = plainGraph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      flipBlockedEdge(e, edgeSourceDirections, edgeTargetDirections, nodeLayerIndex);
      flipBlockedEdge(e, edgeTargetDirections, edgeSourceDirections, nodeLayerIndex);
    }
    return result;
  }

  /**
   * Acts only on an edge whose primary code is +1 or -1 and whose target is a dummy. Its partner
   * edge at that dummy gets primary = -p and secondary = p, and the edge itself gets secondary =
   * -p. For example, p = 1 yields edge secondary -1, partner secondary 1 and partner primary -1.
   */
  private static void flipBlockedEdge(
          final Edge e,
          final byte[] primaryDirections,
          final byte[] secondaryDirections,
          final int[] nodeLayerIndex) {
    final int ei = e.index();
    if (Math.abs(primaryDirections[ei]) != FORWARD_DIRECTION) {
      return;
    }
    if (nodeLayerIndex[e.target().index()] < 0) {
      // The dummy's other in-edge is the route's second half, found as the neighbor in the dummy's
      // in-edge list.
      final Edge be = e.nextInEdge() == null ? e.prevInEdge() : e.nextInEdge();
      final int bi = be.index();
      // The rewrite happens only while the partner's secondary code is still UNDEFINED_DIRECTION.
      // Once the pair has been set, meeting the partner edge later returns here, so each pair
      // changes at most once per pass.
      if (secondaryDirections[bi] != UNDEFINED_DIRECTION) {
        return;
      }
      secondaryDirections[ei] = (byte)-primaryDirections[ei];
      secondaryDirections[bi] = primaryDirections[ei];
      primaryDirections[bi] = (byte)-primaryDirections[ei];
    }
  }

  /**
   * Assigns each node a random integer weight. Each in-edge list is then sorted by source weight
   * and each out-edge list by target weight, so every node's edge order is shuffled by the same
   * random node ranking.
   */
  private void randomizeNodeWeights(final Graph graph, final YRandom rnd) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      this.nodeWeights[nc.node().index()] = rnd.nextInt();
    }
    graph.sortEdges(new Comparator() {
      public int compare(Object o, Object o1) {
        return Comparators.compare(
                (int) nodeWeights[((Edge)o).source().index()],
                (int) nodeWeights[((Edge)o1).source().index()]);
      }
    },
    new Comparator() {
      public int compare(Object o, Object o1) {
        return Comparators.compare(
                (int) nodeWeights[((Edge)o).target().index()],
                (int) nodeWeights[((Edge)o1).target().index()]);
      }
    });
  }


  /**
   * Counts the number of crossings between edges going from one layer
   * to another.
   *
   * @return the number of crossings for this layering
   */
  private int countCrossings() {
    // resort the edges according to the current node order
    sortGraphEdges(this.graph, leftSortComparator, rightSortComparator);
    int sum = 0;
    // Adds the count of every adjacent layer pair. With fewer than two layers the loop does not
    // run and the result is 0.
    for (int i = this.layerLists.length - 1; i > 0; --i) {
      sum += this.countLayerPairCrossings(this.layerLists[i - 1], this.layerLists[i]);
    }
    return sum;
  }

  /**
   * Counts the number of crossings between the edges connecting the upper
   * and the lower node layer.
   *
   * @return the number of crossings between the two layers
   */
  private int countLayerPairCrossings(final YList upper, final YList lower) {
    // Walks both layers in lockstep, handling upper node k and then lower node k. An edge is
    // opened at whichever end is reached first and closed at the other end, where it is compared
    // with the edges still open. Example: upper u0,u1; lower l0,l1; edges u0->l1, u1->l0. Step 0
    // opens u0->l1 in targetList and u1->l0 in sourceList. Step 1 closes u1->l0, which adds
    // targetList.size() = 1, then closes u0->l1, which adds 0. The total is 1.
    ListCell sc = upper.firstCell();
    ListCell tc = lower.firstCell();
    // The shared lists start empty for every layer pair. Leftover order from the previous pair
    // would otherwise be compared against this pair's edges.
    this.sourceList.clear();
    this.targetList.clear();
    this.blockedList.clear();
    this.blockedTargets.clear();
    int crossings = 0;
    while (sc != null && tc != null) {
      crossings += this.countOutgoingCrossings((Node) sc.getInfo(), this.sourceList, this.blockedList, this.targetList) + this.countIncomingCrossings((Node) tc.getInfo(), this.targetList, this.blockedTargets, this.sourceList);
      sc = sc.succ();
      tc = tc.succ();
    }
    // Once the shorter layer runs out, the remaining nodes of the longer one still close the edges
    // opened toward them.
    while (sc != null) {
      crossings += this.countOutgoingCrossings((Node) sc.getInfo(), this.sourceList, this.blockedList, this.targetList);
      sc = sc.succ();
    }
    while (tc != null) {
      crossings += this.countIncomingCrossings((Node) tc.getInfo(), this.targetList, this.blockedTargets, this.sourceList);
      tc = tc.succ();
    }
    return crossings;
  }

  /**
   * Returns the crossings caused by the outgoing edges of <code>n</code>
   * while sweeping over the current layer pair.
   */
  private int countOutgoingCrossings(final Node n,
                                     final YList sourceList,
                                     final YList blockedList,
                                     final YList targetList) {
    // n is reached at step n_pos, so an edge still open from below whose upper end has a larger
    // position is still to the right of n.
    final int n_pos = this.nodePositions[n.index()];
    // Reset per node. The counts cover only the out-edges this node opened in this call, by port
    // direction.
    this.portCounts[FORWARD_DIRECTION + 2] = this.portCounts[NO_DIRECTION + 2] = this.portCounts[UNDEFINED_DIRECTION + 2] = this.portCounts[REVERSE_DIRECTION + 2] = 0;
    int crossings = 0;
    for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
      int ei = e.index();
      ListCell ec = this.edgeCells[ei];
      // A null info means the edge is seen for the first time, here at its upper end.
      if (ec.getInfo() == null) {
        // For a route into a same-layer dummy, the partner edge's cell goes into blockedList. The
        // route is then closed when the other end of the same-layer edge is reached.
        if (this.nodeLayerIndex[e.target().index()] < 0) {
          Edge be = e.nextInEdge() == null ? e.prevInEdge() : e.nextInEdge();
          ListCell bec = this.edgeCells[be.index()];
          blockedList.addLastCell(bec);
          bec.setInfo(be);
        } else {
          // A normal edge opened now passes under every same-layer route that is still open, so
          // each such route counts as one crossing.
          crossings += blockedList.size();
          targetList.addLastCell(ec);
          ec.setInfo(e);
        }
        // This count includes edges routed to dummies, indexed by direction + 2.
        ++this.portCounts[edgeSourceDirections[ei] + 2];
        continue;
      }
      // Closing a same-layer route. Every route opened after it that is still open lies behind it
      // in blockedList and counts as one crossing.
      if (this.nodeLayerIndex[e.target().index()] < 0) {
        blockedList.removeCell(ec);
        ec.setInfo(null);
        ListCell suc = ec.succ();
        while (suc != null) {
          ++crossings;
          suc = suc.succ();
        }
        continue;
      }
      // The edge was opened earlier from its lower end and is closed now.
      sourceList.removeCell(ec);
      ec.setInfo(null);
      // A weighted edge counts every edge opened before it from below, without checking positions
      // or ports.
      if (this.edgeSourceWeights[ei] > 0) {
        // weighted edge: crosses all preceding routes
        ListCell prev = ec.pred();
        while (prev != null) {
          ++crossings;
          prev = prev.pred();
        }
        crossings += targetList.size() + blockedList.size();
      } else {
        final byte portDirection = this.edgeSourceDirections[ei];
        // An earlier open edge counts as a crossing when its upper end lies right of n. It also
        // counts when n's port code is defined and the other edge's source code is larger.
        for (ListCell prev = ec.pred(); prev != null; prev = prev.pred()) {
          final Edge pre = (Edge) prev.getInfo();
          final int pre_pos = this.nodePositions[pre.source().index()];
          if (n_pos < pre_pos || portDirection != UNDEFINED_DIRECTION
                  && this.edgeSourceDirections[pre.index()] > portDirection) {
            ++crossings;
          }
        }
        // The closed edge also crosses each edge opened from above and each open route.
        crossings += targetList.size()
                + blockedList.size();
        // n's own earlier out-edges with the same port direction sit in targetList, but they are
        // taken back off here. Edges with an undefined direction get no such deduction.
        switch (portDirection) {
          case REVERSE_DIRECTION:
            crossings -= this.portCounts[REVERSE_DIRECTION + 2];
            break;
          case NO_DIRECTION:
            crossings -= this.portCounts[NO_DIRECTION + 2];
            break;
          case FORWARD_DIRECTION:
            crossings -= this.portCounts[FORWARD_DIRECTION + 2];
            break;
          default:
            break;
        }
      }
    }
    return crossings;
  }

  /**
   * Mirror of countOutgoingCrossings for a lower-layer node. It uses in-edges, target-side
   * directions and weights, and blockedTargets for same-layer routes above the lower layer. Edges
   * opened here wait in sourceList, and edges opened from above are closed out of targetList.
   */
  private int countIncomingCrossings(final Node n,
                                     final YList targetList,
                                     final YList blockedTargets,
                                     final YList sourceList) {
    final int n_pos = this.nodePositions[n.index()];
    this.portCounts[FORWARD_DIRECTION + 2] = this.portCounts[NO_DIRECTION + 2] = this.portCounts[UNDEFINED_DIRECTION + 2] = this.portCounts[REVERSE_DIRECTION + 2] = 0;
    int crossings = 0;
    for (Edge e = n.firstInEdge(); e != null; e = e.nextInEdge()) {
      int ei = e.index();
      ListCell ec = this.edgeCells[ei];
      if (ec.getInfo() == null) {
        if (this.nodeLayerIndex[e.source().index()] < 0) {
          Edge be = e.nextOutEdge() == null ? e.prevOutEdge() : e.nextOutEdge();
          ListCell bec = this.edgeCells[be.index()];
          blockedTargets.addLastCell(bec);
          bec.setInfo(be);
        } else {
          crossings += blockedTargets.size();
          sourceList.addLastCell(ec);
          ec.setInfo(e);
        }
        ++this.portCounts[edgeTargetDirections[ei] + 2];
        continue;
      }
      if (this.nodeLayerIndex[e.source().index()] < 0) {
        blockedTargets.removeCell(ec);
        ec.setInfo(null);
        ListCell suc = ec.succ();
        while (suc != null) {
          ++crossings;
          suc = suc.succ();
        }
        continue;
      }
      targetList.removeCell(ec);
      ec.setInfo(null);
      if (this.edgeTargetWeights[ei] > 0) {
        // weighted edge: crosses all preceding routes
        ListCell prev = ec.pred();
        while (prev != null) {
          ++crossings;
          prev = prev.pred();
        }
        crossings += sourceList.size() + blockedTargets.size();
      } else {
        final byte portDirection = this.edgeTargetDirections[ei];
        for (ListCell prev = ec.pred(); prev != null; prev = prev.pred()) {
          final Edge pe = (Edge) prev.getInfo();
          final int pos = this.nodePositions[pe.target().index()];
          if (n_pos < pos || portDirection != UNDEFINED_DIRECTION
                  && this.edgeTargetDirections[pe.index()] > portDirection) {
            ++crossings;
          }
        }
        crossings += sourceList.size()
                + blockedTargets.size();
        switch (portDirection) {
          case REVERSE_DIRECTION:
            crossings -= this.portCounts[REVERSE_DIRECTION + 2];
            break;
          case NO_DIRECTION:
            crossings -= this.portCounts[NO_DIRECTION + 2];
            break;
          case FORWARD_DIRECTION:
            crossings -= this.portCounts[FORWARD_DIRECTION + 2];
            break;
          default:
            break;
        }
      }
    }
    return crossings;
  }

  /**
   * Runs the swap passes over every layer from the first to the last.
   */
  private byte sweepAllLayers(final int[] tempNodePositions) {
    return sweepLayerRange(0, this.layerLists.length - 1, tempNodePositions);
  }

  /**
   * Repeats a pass over the layers between fromIdx and toIdx, in either direction. The counter
   * starts at 20 and is pre-decremented, so at most 19 passes run. The result ORs the flags of
   * every swapInLayer call.
   */
  private byte sweepLayerRange(int fromIdx, int toIdx, final int[] tempNodePositions) {
    byte result = NO_DIRECTION;
    boolean swapped = true;
    int cnt = 20;
    if (fromIdx <= toIdx) {
      // swapped is reassigned for each layer, so another pass starts only when the last layer
      // handled in this pass reports FLAG_CHANGED.
      for (int i = fromIdx; swapped && --cnt > 0; i = fromIdx) {
        swapped = false;
        for (;i <= toIdx;) {
          final YList list = this.layerLists[i];
          // The swap counters need both edge lists of every node sorted by the current positions,
          // so the edges are sorted right before swapping.
          this.sortLayerEdges(list, this.downComparator, this.upComparator);
          final byte tempResult = this.swapInLayer(list, true, true, tempNodePositions);
          swapped = (tempResult & FLAG_CHANGED) != 0;
          result |= tempResult;
          ++i;
        }
      }
    } else {
      for (int i = fromIdx; swapped && --cnt > 0; i = fromIdx) {
        swapped = false;
        for (;i >= toIdx;) {
          YList list = this.layerLists[i];
          this.sortLayerEdges(list, this.downComparator, this.upComparator);
          final byte tempResult = this.swapInLayer(list, true, true, tempNodePositions);
          swapped = (tempResult & FLAG_CHANGED) != 0;
          result |= tempResult;
          --i;
        }
      }
    }
    return result;
  }

  private byte swapInLayer(final YList layer,
                           final boolean up,
                           final boolean down,
                           final int[] workPositions) {
    // The bitwise OR ensures that the backward pass always runs after the forward pass, even when
    // the forward pass changed nothing.
    return (byte)(swapForward(layer, up, down, workPositions) | swapBackward(layer, up, down, workPositions));
  }

  /**
   * Compares each adjacent pair left to right, with u on the left and v on the right, and swaps
   * them when that lowers the crossings toward the neighbor layers. The flag up counts in-edges
   * and down counts out-edges. The returned bits report whether positions changed and whether any
   * swapped node has out-edges or in-edges.
   */
  private byte swapForward(final YList layer,
                           final boolean up,
                           final boolean down,
                           final int[] workPositions) {
    // preprocessing:
    // the references to n, n->outEdges, n->inEdges must be sorted!
    boolean nodePositionsChanged = false;
    boolean outEdges = false;
    boolean inEdges = false;
    ListCell uCell = layer.firstCell();
    for (int i = 0; i < layer.size() - 1; ++i) {
      ListCell vCell = uCell;
      uCell = uCell.succ();
      Node u = (Node) vCell.getInfo();
      Node v = (Node) uCell.getInfo();
      // Pairs are never swapped when the hook forbids it or, without a hook, when both nodes have
      // lanes and the lanes differ.
      if (sequenceHook != null) {
        if (sequenceHook.blocksPair(graph, u, v)) {
          continue;
        }
      } else if (swimLaneIndices != null) {
        final int uLane = swimLaneIndices[u.index()];
        final int vLane = swimLaneIndices[v.index()];
        if (uLane >= 0 && vLane >= 0 && uLane != vLane) {
          continue;
        }
      }
      // With grouping, only nodes of the same group node with non-null data can swap. Nodes of the
      // two listed types are excluded.
      if (groupingSupport.isActive()) {
        if (nodeDataArray[v.index()] == null
                || nodeDataArray[u.index()] == null
                || nodeDataArray[u.index()].getGroupNode() != nodeDataArray[v.index()].getGroupNode()) {
          continue;
        }
        final byte ut = nodeDataArray[u.index()].getType();
        final byte vt = nodeDataArray[v.index()].getType();
        // nodes of these two types are never swapped
        if (ut == 12 || ut == 13
                || vt == 12 || vt == 13) {
          continue;
        }
      }
      // uw counts crossings for the current order (u left of v) and vw for the swapped order. When
      // the order has no crossings on a one-sided check, vw is skipped and stays 0.
      int uw = 0, vw = 0;
      if (up) {
        uw = this.countInCrossingBenefit(u, v, workPositions);
        if (down || uw > 0) {
          vw = this.countInCrossingBenefit(v, u, workPositions);
        }
      }
      if (down) {
        uw += this.countOutCrossingBenefit(u, v, workPositions);
        if (up || uw > 0) {
          vw += this.countOutCrossingBenefit(v, u, workPositions);
        }
      }
      // A strict gain swaps u and v. A tie is settled by the side counts of same-layer routes in
      // countSwapBenefit.
      if (uw >= vw) {
        if (uw > vw) {
          nodePositionsChanged = true;
          // The positions are exchanged and the cell infos rewritten so that the list order
          // matches the new positions.
          final int dummy = workPositions[u.index()];
          workPositions[u.index()] = workPositions[v.index()];
          workPositions[v.index()] = dummy;
          vCell.setInfo(v);
          uCell.setInfo(u);
          outEdges |= (u.outDegree() > 0) | (v.outDegree() > 0);
          inEdges |= (u.inDegree() > 0) | (v.inDegree() > 0);
          // After a swap, the edges of u and v are relinked until both ends of each sorted edge
          // list are in order again. The counters for the following pairs depend on that order.
          this.sortNodeEdges(u, up ? this.downComparator : null,
            down ? this.upComparator : null, true);
          this.sortNodeEdges(v, up ? this.downComparator : null,
            down ? this.upComparator : null, false);
          continue;
        }
        // Tie break: swap when v would have fewer route partners on its right than u, or on an
        // equal count when both sides are checked. Such tie swaps do not set nodePositionsChanged,
        // so they never make sweepLayerRange start another pass.
        final int ranks = this.countSwapBenefit(u, v, true, true, workPositions);
        final int rank = this.countSwapBenefit(v, u, true, true, workPositions);
        if (rank < ranks || rank == ranks && up && down) {
          final int dummy = workPositions[u.index()];
          workPositions[u.index()] = workPositions[v.index()];
          workPositions[v.index()] = dummy;
          vCell.setInfo(v);
          uCell.setInfo(u);
          outEdges |= (u.outDegree() > 0) | (v.outDegree() > 0);
          inEdges |= (u.inDegree() > 0) | (v.inDegree() > 0);
          this.sortNodeEdges(u, up ? this.downComparator : null,
            down ? this.upComparator : null, true);
          this.sortNodeEdges(v, up ? this.downComparator : null,
            down ? this.upComparator : null, false);
        }
      }
    }
    // The flags are combined as bits: FLAG_CHANGED only on a strict gain, FLAG_OUTGOING and
    // FLAG_INCOMING from the degrees of swapped nodes.
    return (byte)(FLAG_CHANGED * (nodePositionsChanged ? 1 : 0)
            | FLAG_OUTGOING * (outEdges ? 1 : 0)
            | FLAG_INCOMING * (inEdges ? 1 : 0));
  }

  /**
   * Mirror of swapForward that walks pairs from right to left. u is still the left node and v the
   * right one, so the same benefit rules and tie breaks apply.
   */
  private byte swapBackward(final YList layer,
                            final boolean up,
                            final boolean down,
                            final int[] workPositions) {
    // preprocessing:
    // the references to n, n->outEdges, n->inEdges must be sorted!
    boolean nodePositionsChanged = false;
    boolean outEdges = false;
    boolean inEdges = false;
    ListCell vCell = layer.lastCell();
    for (int i = layer.size() - 2; i >= 0; --i) {
      ListCell uCell = vCell;
      vCell = vCell.pred();
      Node u = (Node) vCell.getInfo();
      Node v = (Node) uCell.getInfo();
      if (sequenceHook != null) {
        if (sequenceHook.blocksPair(graph, u, v)) {
          continue;
        }
      } else if (swimLaneIndices != null) {
        final int uLane = swimLaneIndices[u.index()];
        final int vLane = swimLaneIndices[v.index()];
        if (uLane >= 0 && vLane >= 0 && uLane != vLane) {
          continue;
        }
      }
      if (groupingSupport.isActive()) {
        if (nodeDataArray[v.index()] == null
                || nodeDataArray[u.index()] == null
                || nodeDataArray[v.index()].getGroupNode() != nodeDataArray[u.index()].getGroupNode()) {
          continue;
        }
        final byte ut = nodeDataArray[u.index()].getType();
        final byte vt = nodeDataArray[v.index()].getType();
        // nodes of these two types are never swapped
        if (ut == 12 || ut == 13
                || vt == 12 || vt == 13) {
          continue;
        }
      }
      int uw = 0, vw = 0;
      if (up) {
        uw = this.countInCrossingBenefit(u, v, workPositions);
        if (down || uw > 0) {
          vw = this.countInCrossingBenefit(v, u, workPositions);
        }
      }
      if (down) {
        uw += this.countOutCrossingBenefit(u, v, workPositions);
        if (up || uw > 0) {
          vw += this.countOutCrossingBenefit(v, u, workPositions);
        }
      }
      if (uw >= vw) {
        if (uw > vw) {
          nodePositionsChanged = true;
          final int dummy = workPositions[u.index()];
          workPositions[u.index()] = workPositions[v.index()];
          workPositions[v.index()] = dummy;
          uCell.setInfo(u);
          vCell.setInfo(v);
          outEdges |= (u.outDegree() > 0) | (v.outDegree() > 0);
          inEdges |= (u.inDegree() > 0) | (v.inDegree() > 0);
          this.sortNodeEdges(u, up ? this.downComparator : null,
            down ? this.upComparator : null, true);
          this.sortNodeEdges(v, up ? this.downComparator : null,
            down ? this.upComparator : null, false);
          continue;
        }
        final int ranks = this.countSwapBenefit(u, v, true, true, workPositions);
        final int rank = this.countSwapBenefit(v, u, true, true, workPositions);
        if (rank < ranks || rank == ranks && up && down) {
          final int dummy = workPositions[u.index()];
          workPositions[u.index()] = workPositions[v.index()];
          workPositions[v.index()] = dummy;
          uCell.setInfo(u);
          vCell.setInfo(v);
          outEdges |= (u.outDegree() > 0) | (v.outDegree() > 0);
          inEdges |= (u.inDegree() > 0) | (v.inDegree() > 0);
          this.sortNodeEdges(u, up ? this.downComparator : null,
            down ? this.upComparator : null, true);
          this.sortNodeEdges(v, up ? this.downComparator : null,
            down ? this.upComparator : null, false);
        }
      }
    }
    return (byte)(FLAG_CHANGED * (nodePositionsChanged ? 1 : 0)
            | FLAG_OUTGOING * (outEdges ? 1 : 0)
            | FLAG_INCOMING * (inEdges ? 1 : 0));
  }

  // moves the last (or first) edge of the node until the first and the last edge are in order
  private void sortNodeEdges(final Node node,
                             final Comparator incoming,
                             final Comparator outgoing,
                             final boolean startAtFirst) {
    // With startAtFirst, the first edge stays fixed while the current last edge is relinked.
    // Otherwise the last edge stays fixed and the first edge is moved. The loop ends once the
    // comparator no longer ranks the first edge above the last.
    if (startAtFirst) {
      if (incoming != null && node.inDegree() > 1) {
        final Edge min = node.firstInEdge();
        Edge max = node.lastInEdge();
        while (incoming.compare(min, max) > 0) {
          // changeEdge needs a reference edge at the far end. The edge's own neighbor there is
          // passed (next, or previous when it is last), so it stays beside the same edge at that
          // end.
          final Edge act = max.nextOutEdge();
          if (act != null) {
            this.graph.changeEdge(max, max.nextOutEdge(), min, FORWARD_DIRECTION, FORWARD_DIRECTION);
          } else {
            this.graph.changeEdge(max, max.prevOutEdge(), min, NO_DIRECTION, FORWARD_DIRECTION);
          }
          max = node.lastInEdge();
        }
      }
      if (outgoing != null && node.outDegree() > 1) {
        final Edge min = node.firstOutEdge();
        Edge max = node.lastOutEdge();
        while (outgoing.compare(min, max) > 0) {
          final Edge act = max.nextInEdge();
          if (act != null) {
            this.graph.changeEdge(max, min, max.nextInEdge(), FORWARD_DIRECTION, FORWARD_DIRECTION);
          } else {
            this.graph.changeEdge(max, min, max.prevInEdge(), FORWARD_DIRECTION, NO_DIRECTION);
          }
          max = node.lastOutEdge();
        }
      }
    } else {
      if (incoming != null && node.inDegree() > 1) {
        final Edge max = node.lastInEdge();
        Edge min = node.firstInEdge();
        while (incoming.compare(min, max) > 0) {
          final Edge act = min.nextOutEdge();
          if (act != null) {
            this.graph.changeEdge(min, min.nextOutEdge(), max, FORWARD_DIRECTION, NO_DIRECTION);
          } else {
            this.graph.changeEdge(min, min.prevOutEdge(), max, NO_DIRECTION, NO_DIRECTION);
          }
          min = node.firstInEdge();
        }
      }
      if (outgoing != null && node.outDegree() > 1) {
        final Edge max = node.lastOutEdge();
        Edge min = node.firstOutEdge();
        while (outgoing.compare(min, max) > 0) {
          final Edge act = min.nextInEdge();
          if (act != null) {
            this.graph.changeEdge(min, max, min.nextInEdge(), NO_DIRECTION, FORWARD_DIRECTION);
          } else {
            this.graph.changeEdge(min, max, min.prevInEdge(), NO_DIRECTION, NO_DIRECTION);
          }
          min = node.firstOutEdge();
        }
      }
    }
  }

  /**
   * The result is positive when more of first's same-layer partners lie right of first than left
   * of it, ignoring second. Example: first at 2 with partners at 4 and 0 gives +1 - 1 = 0.
   */
  private int countSwapBenefit(final Node first,
                               final Node second,
                               final boolean useIncoming,
                               final boolean useOutgoing,
                               final int[] workPositions) {
    int rank = 0;
    // sums the relative positions of the nodes that first is connected to
    // through same-layer dummies
    if (useIncoming) {
      rank = this.countInEdgeBenefit(first, second, workPositions);
    }
    if (useOutgoing) {
      rank += this.countOutEdgeBenefit(first, second, workPositions);
    }
    return rank;
  }

  /**
   * Looks only at in-edges from dummies, that is, routes of same-layer edges drawn above the
   * layer. The partner is the other node reached from the dummy. Each route adds the sign of the
   * partner's position minus first's position.
   */
  private int countInEdgeBenefit(final Node first,
                                 final Node second,
                                 final int[] workPositions) {
    int rank = 0;
    final int firstPos = workPositions[first.index()];
    for (Edge ce = first.firstInEdge(); ce != null; ce = ce.nextInEdge()) {
      if (this.nodeLayerIndex[ce.source().index()] >= 0) {
        continue;
      }
      Node targetCandidate = ce.nextOutEdge() == null ? ce.prevOutEdge().target() : ce.nextOutEdge().target();
      if (targetCandidate != second) {
        int candidatePos = workPositions[targetCandidate.index()] - firstPos;
        rank += candidatePos > 0 ? 1 : (candidatePos < 0 ? -1 : 0);
      }
    }
    return rank;
  }

  /**
   * Same as countInEdgeBenefit for out-edges into dummies, which are routes drawn below the layer.
   * The partner is the other source of the dummy.
   */
  private int countOutEdgeBenefit(final Node first,
                                  final Node second,
                                  final int[] workPositions) {
    int rank = 0;
    final int firstPos = workPositions[first.index()];
    for (Edge ce = first.firstOutEdge(); ce != null; ce = ce.nextOutEdge()) {
      if (this.nodeLayerIndex[ce.target().index()] >= 0) {
        continue;
      }
      Node targetCandidate = ce.nextInEdge() == null ? ce.prevInEdge().source() : ce.nextInEdge().source();
      if (targetCandidate != second) {
        int candidatePos = workPositions[targetCandidate.index()] - firstPos;
        rank += candidatePos > 0 ? 1 : (candidatePos < 0 ? -1 : 0);
      }
    }
    return rank;
  }

  /**
   * Counts crossings among the out-edges of first and second with first placed left of second.
   * Both sorted edge lists are merged: when first's current edge ends before second's, it crosses
   * every second edge passed so far (crossingCounter). Otherwise second advances. Example: first's
   * target at 3, second's at 1 and 2, so the counter reaches 2 and the leftover loop adds 2.
   */
  private int countOutCrossingBenefit(final Node first,
                                      final Node second,
                                      final int[] workPositions) {
    Edge fCell = first.firstOutEdge();
    Edge sCell = second.firstOutEdge();
    int crossingBenefit = 0;
    // number of edges of second that are passed so far
    int crossingCounter = 0;
    while (fCell != null && sCell != null) {
      boolean benefit = true;
      // first's edge is a route into a dummy. Its position is taken from the partner node on the
      // same layer, and routes between first and second are skipped.
      if (this.nodeLayerIndex[fCell.target().index()] < 0) {
        Edge fe = fCell.nextInEdge() == null ? fCell.prevInEdge() : fCell.nextInEdge();
        Node fCandidate = fe.source();
        if (fCandidate != second) {
          // true when the partner lies at a smaller position than first.
          boolean first_above = workPositions[fCandidate.index()] < workPositions[first.index()];
          if (this.nodeLayerIndex[sCell.target().index()] < 0) {
            Edge se = sCell.nextInEdge() == null ? sCell.prevInEdge() : sCell.nextInEdge();
            Node sCandidate = se.source();
            if (sCandidate != first) {
              boolean second_above = workPositions[sCandidate.index()] < workPositions[second.index()];
              // When both routes have their partners on the same side, the partners' positions
              // decide. Equal positions fall back to the source port codes and then to the
              // weights.
              if (first_above == second_above) {
                int diff = workPositions[fCandidate.index()] - workPositions[sCandidate.index()];
                if (diff == 0) {
                  final byte firstDirection = this.edgeSourceDirections[fe.index()];
                  final byte secondDirection = this.edgeSourceDirections[se.index()];
                  if (firstDirection == UNDEFINED_DIRECTION || secondDirection == UNDEFINED_DIRECTION) {
                    benefit = true;
                  } else if (firstDirection < secondDirection) {
                    benefit = false;
                  } else if (firstDirection == secondDirection) {
                    int fw = this.edgeSourceWeights[fe.index()];
                    int sw = this.edgeSourceWeights[se.index()];
                    if (fw != 0 && sw != 0 && fw < sw) {
                      benefit = false;
                    }
                  }
                } else {
                  benefit = diff > 0;
                }
              } else {
                // When the partners lie on opposite sides, first's route counts as ending first
                // exactly when its partner is at a smaller position.
                benefit = first_above;
              }
            } else {
              sCell = sCell.nextOutEdge();
              continue;
            }
          } else {
            benefit = first_above;
          }
        } else {
          fCell = fCell.nextOutEdge();
          continue;
        }
      } else if (this.nodeLayerIndex[sCell.target().index()] < 0) {
        Edge se = sCell.nextInEdge() == null ? sCell.prevInEdge() : sCell.nextInEdge();
        Node sCandidate = se.source();
        if (sCandidate != first) {
          // Only second's edge is a route. first's edge counts as ending first when second's
          // partner is not left of first.
          benefit = (workPositions[sCandidate.index()] >= workPositions[first.index()]);
        } else {
          sCell = sCell.nextOutEdge();
          continue;
        }
      } else {
        // Both are normal edges. Target positions decide, and on a shared target the target port
        // codes and then the weights break the tie.
        int diff = workPositions[fCell.target().index()]
                - workPositions[sCell.target().index()];
        if (diff == 0) {
          final byte firstDirection = this.edgeTargetDirections[fCell.index()];
          final byte secondDirection = this.edgeTargetDirections[sCell.index()];
          if (firstDirection != UNDEFINED_DIRECTION && secondDirection != UNDEFINED_DIRECTION) {
            if (firstDirection > secondDirection) {
              benefit = false;
            } else if (firstDirection == secondDirection) {
              int fw = this.edgeTargetWeights[fCell.index()];
              int sw = this.edgeTargetWeights[sCell.index()];
              if (fw != 0 && sw != 0 && fw > sw) {
                benefit = false;
              }
            }
          }
        } else {
          benefit = diff < 0;
        }
      }
      // A benefit means first's edge crosses every second edge already passed. Otherwise second's
      // edge is passed and the counter grows.
      if (benefit) {
        crossingBenefit += crossingCounter;
        fCell = fCell.nextOutEdge();
      } else {
        ++crossingCounter;
        sCell = sCell.nextOutEdge();
      }
    }
    // Each first edge left over after second's list runs out crosses all counted second edges,
    // except routes that lead to second itself.
    if (crossingCounter > 0) {
      for (; fCell != null; fCell = fCell.nextOutEdge()) {
        if (this.nodeLayerIndex[fCell.target().index()] >= 0) {
          crossingBenefit += crossingCounter;
        } else if ((fCell.nextInEdge() == null ? fCell.prevInEdge().source() : fCell.nextInEdge().source()) != second) {
          crossingBenefit += crossingCounter;
        }
      }
    }
    return crossingBenefit;
  }

  /**
   * Mirror of countOutCrossingBenefit on in-edges. Partners of routes come from dummies above the
   * layer, and source positions decide for normal edges. The result is the in-edge crossing count
   * with first placed left of second.
   */
  private int countInCrossingBenefit(final Node first,
                                     final Node second,
                                     final int[] workPositions) {
    // the references to first and second node must be sorted!
    Edge fCell = first.firstInEdge();
    Edge sCell = second.firstInEdge();
    int crossingBenefit = 0;
    // number of edges of second that are passed so far
    int crossingCounter = 0;
    while (fCell != null && sCell != null) {
      boolean benefit = true;
      if (this.nodeLayerIndex[fCell.source().index()] < 0) {
        Edge fe = fCell.nextOutEdge() == null ? fCell.prevOutEdge() : fCell.nextOutEdge();
        Node fCandidate = fe.target();
        if (fCandidate != second) {
          boolean first_above = workPositions[fCandidate.index()] < workPositions[first.index()];
          if (this.nodeLayerIndex[sCell.source().index()] < 0) {
            Edge se = sCell.nextOutEdge() == null ? sCell.prevOutEdge() : sCell.nextOutEdge();
            Node sCandidate = se.target();
            if (sCandidate != first) {
              boolean second_above = workPositions[sCandidate.index()] < workPositions[second.index()];
              if (first_above == second_above) {
                int diff = workPositions[fCandidate.index()] - workPositions[sCandidate.index()];
                if (diff == 0) {
                  final byte firstDirection = this.edgeTargetDirections[fe.index()];
                  final byte secondDirection = this.edgeTargetDirections[se.index()];
                  if (firstDirection == UNDEFINED_DIRECTION || secondDirection == UNDEFINED_DIRECTION) {
                    benefit = true;
                  } else if (firstDirection < secondDirection) {
                    benefit = false;
                  } else if (firstDirection == secondDirection) {
                    int fw = this.edgeTargetWeights[fe.index()];
                    int sw = this.edgeTargetWeights[se.index()];
                    if (fw != 0 && sw != 0 && fw < sw) {
                      benefit = false;
                    }
                  }
                } else {
                  benefit = diff > 0;
                }
              } else {
                benefit = first_above;
              }
            } else {
              sCell = sCell.nextInEdge();
              continue;
            }
          } else {
            benefit = first_above;
          }
        } else {
          fCell = fCell.nextInEdge();
          continue;
        }
      } else if (this.nodeLayerIndex[sCell.source().index()] < 0) {
        Edge se = sCell.nextOutEdge() == null ? sCell.prevOutEdge() : sCell.nextOutEdge();
        Node sCandidate = se.target();
        if (sCandidate != first) {
          benefit = (workPositions[sCandidate.index()] >= workPositions[first.index()]);
        } else {
          sCell = sCell.nextInEdge();
          continue;
        }
      } else {
        int diff = workPositions[fCell.source().index()]
                - workPositions[sCell.source().index()];
        if (diff == 0) {
          final byte firstDirection = this.edgeSourceDirections[fCell.index()];
          final byte secondDirection = this.edgeSourceDirections[sCell.index()];
          if (firstDirection != UNDEFINED_DIRECTION && secondDirection != UNDEFINED_DIRECTION) {
            if (firstDirection > secondDirection) {
              benefit = false;
            } else if (firstDirection == secondDirection) {
              int fw = this.edgeSourceWeights[fCell.index()];
              int sw = this.edgeSourceWeights[sCell.index()];
              if (fw != 0 && sw != 0 && fw > sw) {
                benefit = false;
              }
            }
          }
        } else {
          benefit = diff < 0;
        }
      }
      if (benefit) {
        crossingBenefit += crossingCounter;
        fCell = fCell.nextInEdge();
      } else {
        ++crossingCounter;
        sCell = sCell.nextInEdge();
      }
    }
    if (crossingCounter > 0) {
      for (; fCell != null; fCell = fCell.nextInEdge()) {
        if (this.nodeLayerIndex[fCell.source().index()] >= 0) {
          crossingBenefit += crossingCounter;
        } else if ((fCell.nextOutEdge() == null ? fCell.prevOutEdge().target() : fCell.nextOutEdge().target()) != second) {
          crossingBenefit += crossingCounter;
        }
      }
    }
    return crossingBenefit;
  }

  /**
   * Replaces same-layer edges by dummies, sets up per-edge ports, and builds a first order. It
   * then runs sweepRounds and randomized restarts, keeps the best order, and writes it back to the
   * layers. The finally block removes the dummies and clears all working state even when an abort
   * exception escapes.
   */
  public void sequenceNodeLayers(final LayoutGraph graph,
                                 final Layers layers,
                                 final LayoutDataProvider ldp,
                                 final ItemFactory itemFactory) {
    // Both data providers must be registered on the graph. The grouping support must be non-null
    // because it is used without checks, while the hook may be null.
    groupingSupport = (GroupingSupport)graph.getDataProvider(HierarchicLayouter.groupingKey).get(graph);
    sequenceHook = (SequenceHook)graph.getDataProvider(HierarchicLayouter.sequenceHookKey).get(graph);
    layerLists = new YList[layers.size()];
    int maxRank = 0;
    // Compute maximum possible number of dummy nodes required for same-layer edges
    // (needed to initialize int arrays with correct size)
    final List dummys = new ArrayList(); // Nodes
    // One dummy is created per same-layer edge, at its source. The node arrays get N plus half the
    // summed same-layer counts of all nodes.
    int maxSameLayerEdges = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      maxSameLayerEdges += ldp.getNodeData(nc.node()).sameLayerEdgeCount();
    }
    nodeLayerIndex = new int[graph.N() + maxSameLayerEdges/2];
    nodePositions = new int[graph.N() + maxSameLayerEdges/2];
    if (groupingSupport.isActive()) {
      nodeDataArray = new NodeData[graph.N() + maxSameLayerEdges/2];
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        NodeData ld = ldp.getNodeData(nc.node());
        nodeDataArray[nc.node().index()] = ld;
      }
    }

    for (int i = 0; i < layers.size(); i++) {
      layerLists[i] = new YList();
      int pos = 0;
      // pos counts the node's place in the input layer and becomes its starting position.
      for (ListCell cell = layers.getLayer(i).getList().firstCell(); cell != null; cell = cell.succ(), ++pos) {
        Node n = (Node) cell.getInfo();
        NodeData ld = ldp.getNodeData(n);
        int sameRank = ld.sameLayerEdgeCount();
        if (sameRank > 0) {
          // Replace each same-layer-edge by a dummy node and two "real" edges
          // (If two nodes on the same layer are connected by two edges, two dummy
          // nodes will be inserted)
          ListCell c = ld.getFirstSameLayerEdgeCell();
          while (c != null) {
            Edge e = (Edge) c.getInfo();
            EdgeData eData = ldp.getEdgeData(e);
            Node s = e.source();
            // Only the edge's source creates the dummy, so the edge is replaced once. For an upper
            // edge the dummy gets edges out to both ends, and otherwise edges come in from both
            // ends.
            if (s == n) {
              Node dummy = graph.createNode();
              dummys.add(dummy);
              if (eData.isUpperSameLayerEdge()) {
                itemFactory.createReverseDummyEdge(dummy, n, e, false, true);
                itemFactory.createDummyEdge(dummy, e.target(), e, false, true);
                maxRank = Math.max(maxRank, e.target().inDegree());
              } else {
                itemFactory.createDummyEdge(n, dummy, e, true, false);
                itemFactory.createReverseDummyEdge(e.target(), dummy, e, true, false);
                maxRank = Math.max(maxRank, e.target().outDegree());
              }

              // Keeps maxRank at least 2, which sizes sortBuffer to at least 4.
              maxRank = Math.max(2, maxRank);
              nodePositions[dummy.index()] = -1;
              // The dummy is marked by position -1 and layer -(i + 1) but is never added to a
              // layer list.
              nodeLayerIndex[dummy.index()] = -(i + 1);
            }
            c = c.succ();
          }
        }
        maxRank = Math.max(maxRank, Math.max(n.inDegree(), n.outDegree()));
        layerLists[i].addLast(n);
        nodePositions[n.index()] = pos;
        nodeLayerIndex[n.index()] = i;
      }
    }
    // The allocations below come after the dummies exist, so their sizes include dummy nodes and
    // edges.
    sourceList = new YList();
    targetList = new YList();
    blockedList = new YList();
    blockedTargets = new YList();
    nodeBuffer = new Node[graph.nodeCount()];
    nodeWeights = new float[graph.nodeCount()];
    edgeCells = new ListCell[graph.E()];
    YList dummyList = new YList();
    // Each cell is made through a scratch list and taken off it again, which leaves a free cell
    // with null info for edge index i.
    for (int i = graph.E() - 1; i >= 0; --i) {
      edgeCells[i] = dummyList.addFirst(null);
      dummyList.pop();
    }
    sortBuffer = new float[maxRank + 2];
    valueComparator = new NodeValueComparator(nodeWeights);
    // determine the port directions and weights of the edges
    final EdgeSwitchContext context = prepareEdgeSwitchContext(graph, layers, ldp, nodePositions,
      nodeLayerIndex);
    // preprocessing: order the nodes of each layer by their port directions
    sortPortsInLayers(graph, layerLists, nodePositions);
    // A hook, if present, computes its weight scales and offsets and sorts every layer by its
    // comparator. Otherwise swim lanes, if any are assigned, sort every layer by lane.
    if (sequenceHook != null) {
      weightScale = new int[graph.nodeCount()];
      weightOffset = new int[graph.nodeCount()];
      sequenceHook.prepareNodes(graph, ldp, false);
      sequenceHook.computeWeights(graph, weightOffset, weightScale);
      final Comparator hookComparator = sequenceHook.createComparator(graph, layerLists, nodePositions);
      for (int i = 0; i < layerLists.length; ++i) {
        this.sortLayerBy(layerLists[i], nodePositions, hookComparator);
      }
    } else if (assignSwimLanes(graph, layerLists, ldp)) {
      swimLaneComparator = new EdgeSwitchContext.SwimLaneComparator(swimLaneIndices);
      for (int i = 0; i < layerLists.length; ++i) {
        this.sortLayerBy(layerLists[i], nodePositions, swimLaneComparator);
      }
    }
    this.graph = graph;
    // The finally block must run even when AlgorithmAbortedException leaves sweepRounds, so that
    // the dummies are removed from the caller's graph.
    try {
      // sweep down and up for best ordering
      leftComparator = context.createSourceComparator(false);
      rightComparator = context.createSourceComparator(true);
      upComparator = context.createTargetComparator(true);
      downComparator = context.createTargetComparator(false);
      leftSortComparator = leftComparator;
      rightSortComparator = rightComparator;
      long startTime = System.currentTimeMillis();

      // try to find a good node order guided by a heuristic
      YRandom rnd = new YRandom(666);
      // A null random source builds a first order by depth-first search without shuffling.
      randomizeLayers(graph, layerLists, nodePositions, null);

      groupingSupport.sortLayers(layerLists, nodePositions, true);
      // Holds the positions of the best order found over all rounds.
      int[] tempNodePositions = new int[nodePositions.length];
      int cnum = sweepRounds(rnd);
      copyArray(nodePositions, tempNodePositions);
      // Restarts run only while time remains and crossings are above zero.
      if (System.currentTimeMillis() - startTime < maximalDuration && cnum > 0) {
        for (int i = 0; i < randomizationRounds && cnum > 0; ++i) {
          if (System.currentTimeMillis() - startTime >= maximalDuration) {
            break;
          }
          int tempCnum;
          // (i & 3) < 2 picks a new DFS order for rounds 0, 1, 4, 5, … and random weights for
          // rounds 2, 3, 6, 7, … For example, i = 5 gives 1, so a DFS order.
          if ((i & 3) < 2) {
            randomizeLayers(graph, layerLists, nodePositions, rnd);
          } else {
            if (swimLaneIndices == null && sequenceHook == null) {
              // Without lanes or a hook, every node gets a plain random weight in [0, 1).
              for (int j = 0; j < nodeWeights.length; ++j) {
                nodeWeights[j] = rnd.nextFloat();
              }
            } else if (swimLaneIndices != null) {
              for (int l = 0; l < layerLists.length; ++l) {
                YList layer = layerLists[l];
                for (ListCell ditt = layer.firstCell(); ditt != null; ditt = ditt.succ()) {
                  final int j = ((Node) ditt.getInfo()).index();
                  if (swimLaneIndices[j] < 0) {
                    nodeWeights[j] = rnd.nextFloat() * (swimLaneLimits[l] + 1) * 2.0f;
                  } else {
                    nodeWeights[j] = rnd.nextFloat() + (swimLaneIndices[j] + 1) * 2;
                  }
                }
              }
            } else {
              // Hook weights are mapped into each node's range by scale and offset.
              for (int j = 0; j < nodeWeights.length; ++j) {
                nodeWeights[j] = rnd.nextFloat() * weightScale[j] + weightOffset[j];
              }
            }
            for (int j = 0; j < layerLists.length; ++j) {
              // sort layers according to node weight
              sortLayerBy(layerLists[j], nodePositions, valueComparator);
            }
          }
          groupingSupport.sortLayers(layerLists, nodePositions, true);
          tempCnum = sweepRounds(rnd);
          // Only a strict improvement replaces the stored best order.
          if (tempCnum < cnum) {
            copyArray(nodePositions, tempNodePositions);
            cnum = tempCnum;
          }
        }
        restoreBestOrder(tempNodePositions);
      }
      // A final pass of swaps runs over the best order, even with grouping active. Its crossing
      // count is not measured.
      if (transpositionEnabled) {
        sweepAllLayers(nodePositions);
      }
    } finally {
      // The hook or lane order is enforced again on the final sequence before the hook is
      // released.
      if (sequenceHook != null) {
        final Comparator hookComparator = sequenceHook.createComparator(graph, layerLists, nodePositions);
        for (int i = 0; i < layerLists.length; ++i) {
          this.sortLayerBy(layerLists[i], nodePositions, hookComparator);
        }
        sequenceHook.finishNodes(graph, ldp, false);
      } else if (swimLaneComparator != null) {
        for (int i = 0; i < layerLists.length; ++i) {
          this.sortLayerBy(layerLists[i], nodePositions, swimLaneComparator);
        }
      }

      // Removing the dummies also drops the route edges attached to them.
      for (int i = 0; i < dummys.size(); ++i) {
        graph.removeNode((Node) dummys.get(i));
      }
      // Clears the per-call state so that no graph data is held between calls.
      this.graph = null;
      this.nodePositions = this.nodeLayerIndex = null;
      this.blockedList = this.blockedTargets = this.sourceList = this.targetList = null;
      this.nodeWeights = null;
      this.edgeCells = null;
      this.sortBuffer = null;
      this.nodeBuffer = null;
      this.edgeSourceDirections = this.edgeTargetDirections = null;
      this.valueComparator = null;
      this.edgeSourceWeights = this.edgeTargetWeights = null;
      this.leftComparator = null;
      this.rightComparator = null;
      this.upComparator = null;
      this.downComparator = null;
      this.leftSortComparator = null;
      this.rightSortComparator = null;
      this.swimLaneComparator = null;
      this.swimLaneIndices = null;
    }
    // The working orders are written back to the layers, and the grouping support then computes
    // coordinates from them.
    if (this.layerLists != null) {
      for (int i = 0; i < layers.size(); ++i) {
        final Layer layer = layers.getLayer(i);
        layer.setNodeOrder(layerLists[i]);
      }
      groupingSupport.computeLayerCoordinates(layers);
    }
    this.layerLists = null;
    this.groupingSupport = null;
  }

  /**
   * Sorts the nodes on each layer according to the directions of the ports
   * of their edges: nodes having only forward directed ports come first,
   * followed by nodes without directed ports or with ports of both directions,
   * followed by nodes having only reverse directed ports.
   *
   * @param graph the graph to process
   */
  private void sortPortsInLayers(final LayoutGraph graph,
                                 final YList[] lists,
                                 final int[] nodePositions) {
    // dir ends as 1 for forward-only ports, -1 for reverse-only, 0 for none, and -3 for both,
    // where the loop stops early. nodePorts maps -3 to 0. Example: a forward edge then a reverse
    // edge gives 1, then -3, stored as 0.
    int[] nodePorts = new int[nodePositions.length];
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      int dir = 0;
      for (EdgeCursor ce = node.edges(); ce.ok() && dir > -3; ce.next()) {
        Edge edge = ce.edge();
        byte tdir = edge.source() == node ? edgeSourceDirections[edge.index()] : edgeTargetDirections[edge.index()];
        if (tdir == REVERSE_DIRECTION) {
          dir = (dir == 1) ? -3 : -1;
        }
        if (tdir == FORWARD_DIRECTION) {
          dir = (dir == -1) ? -3 : 1;
        }
      }
      nodePorts[node.index()] = (dir < -1 ? 0 : dir);
    }
    // Compares r2 against r1, so nodes with larger codes (forward, 1) sort first.
    Comparator c = new Comparator() {
      public int compare(final Object o1, final Object o2) {
        final Node node1 = (Node) o1;
        final Node node2 = (Node) o2;
        final int r1 = nodePorts[node1.index()];
        final int r2 = nodePorts[node2.index()];
        return Comparators.compare(r2, r1);
      }
    };
    for (int i = 0; i < lists.length; ++i) {
      sortLayerBy(lists[i], nodePositions, c);
    }
  }

  /**
   * Collects the computed lane of each node with a descriptor and returns true only when at least
   * one node has one and the highest lane index exceeds 0. If every node sits in lane 0, lanes are
   * switched off. Every layer gets the same limit, which the grouping support may then adjust.
   */
  boolean assignSwimLanes(Graph g, YList[] layers, LayoutDataProvider ldp) {
    final int[] nodesToSwimLane = new int[g.N()];
    for (int i = 0; i < nodesToSwimLane.length; ++i) {
      nodesToSwimLane[i] = -1;
    }
    int cnt = 0;
    int limit = -1;
    for (int i = 0; i < layers.length; ++i) {
      YList layer = layers[i];
      for (ListCell ditt = layer.firstCell(); ditt != null; ditt = ditt.succ()) {
        Node node = (Node) ditt.getInfo();
        SwimLaneDescriptor sld = ldp.getNodeData(node).getSwimLaneDescriptor();
        if (sld != null) {
          ++cnt;
          int laneIndex = sld.getComputedLaneIndex();
          nodesToSwimLane[node.index()] = laneIndex;
          limit = Math.max(limit, laneIndex);
        }
      }
    }
    if (cnt > 0 && limit > 0) {
      swimLaneIndices = nodesToSwimLane;
      swimLaneLimits = new int[layers.length];
      for (int i = 0; i < swimLaneLimits.length; ++i) {
        swimLaneLimits[i] = limit;
      }
      if (groupingSupport != null && groupingSupport.isActive()) {
        groupingSupport.computeSwimLaneOrder(layers, nodesToSwimLane, swimLaneLimits);
      }
      return true;
    } else {
      swimLaneIndices = null;
      swimLaneLimits = null;
      return false;
    }
  }


  /**
   * Builds a layer order by undirected depth-first search. Each visited node moves to the end of
   * its layer, so each layer lists its nodes in discovery order. With a random source, the root
   * and the edge order are randomized first.
   */
  void randomizeLayers(final Graph g,
                       final YList[] layers,
                       final int[] nodePositions,
                       final YRandom rnd) {
    Node root = null;
    final ListCell[] cells = new ListCell[g.N()];
    // Layer numbers are stored plus one, so 0 marks nodes that are in no layer, such as the
    // dummies, and preVisit skips them.
    final int[] layerIndex = new int[g.N()];
    for (int i = 0; i < layers.length; ++i) {
      YList layer = layers[i];
      if (root == null) {
        root = (Node)layer.first();
      }
      for (ListCell ditt = layer.firstCell(); ditt != null; ditt = ditt.succ()) {
        Node node = (Node) ditt.getInfo();
        cells[node.index()] = ditt;
        layerIndex[node.index()] = i + 1;
      }
    }
    if (rnd != null) {
      // off counts down from a random value in [0, N), which picks the node at that place in the
      // node cursor as the root.
      int off = rnd.nextInt(g.N());
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next(), --off) {
        Node nd = nc.node();
        if (off == 0) {
          root = nd;
          break;
        }
      }

      randomizeNodeWeights(g, rnd);
      // The positions are zeroed before comparators read them, so no order from the previous round
      // leaks into this one.
      Arrays.fill(nodePositions, 0);
    }
    // Edges are sorted by port directions before the search, which steers the visit order of
    // neighbors.
    g.sortEdges(
      new EdgeSwitchContext.EdgeComparator(edgeTargetDirections),
      new EdgeSwitchContext.EdgeComparator(edgeSourceDirections));
    Dfs dfs = new Dfs() {
      protected void preVisit(final Node node, final int depth) {
        ListCell ditt = cells[node.index()];
        int layerIdx = layerIndex[node.index()] - 1;
        if (layerIdx >= 0) {
          YList targetLayer = layers[layerIdx];
          targetLayer.removeCell(ditt);
          targetLayer.addLastCell(ditt);
        }
      }
    };
    dfs.setDirectedMode(false);
    dfs.setLookFurtherMode(true);
    dfs.start(g, root);
    // With a hook or lanes, their comparator sets the final layer order and positions, and the
    // method returns early. Otherwise the positions simply follow the DFS order.
    if (sequenceHook != null) {
      final Comparator hookComparator = sequenceHook.createComparator(g, layers, nodePositions);
      for (int j = 0; j < layers.length; ++j) {
        this.sortLayerBy(layers[j], nodePositions, hookComparator);
      }
      return;
    } else if (swimLaneComparator != null) {
      for (int i = 0; i < layers.length; ++i) {
        this.sortLayerBy(layers[i], nodePositions, swimLaneComparator);
      }
      return;
    }
    for (int i = 0; i < layers.length; ++i) {
      final YList layer = layers[i];
      assignIndices(layer, nodePositions);
    }
  }


  /**
   * Executes a number of straight forward sweeps over the graph and stops sweeping
   * if no positive effect could be achieved for several rounds.
   * The best sequence is stored in the <code>nodePositions</code> array.
   *
   * @return the best crossing number found
   */
  private int sweepRounds(YRandom rnd) {
    AlgorithmAbortedException.check();
    // remember number of crossings before
    int minCrossings = Integer.MAX_VALUE;
    // Both counts start at Integer.MAX_VALUE, so the loop body always runs at least once and the
    // first round always counts as better.
    int newCrossings = Integer.MAX_VALUE;
    // remember best node order
    boolean better = false;
    int[] bestOrder = new int[nodePositions.length];
    // randomly choose initial direction.
    int dir = rnd.nextInt(2);
    int setback = 0;
    int worseRounds = 0;
    // bail out if maximum setback is exceeded.
    while (worseRounds < 2 && setback < 6 && minCrossings > 0) {
      // sweep from a random layer towards both ends of the layering
      newCrossings = sweepFromRandomLayer(dir, rnd);
      // see how many crossings could be achieved
      if (newCrossings < minCrossings) {
        better = true;
        minCrossings = newCrossings;
        // if so remember state.
        copyArray(nodePositions, bestOrder);
      } else if (newCrossings > minCrossings) {
        ++worseRounds;
      } else {
        ++setback;
      }
      // change sweep direction.
      dir = ++dir % 2;
    }
    // The best order is restored only when the final round ended worse than the best. After an
    // equal round, the current order is kept.
    if (better) {
      if (newCrossings > minCrossings) {
        restoreBestOrder(bestOrder);
      }
      return minCrossings;
    }
    return minCrossings;
  }

  /**
   * Sorts the in-edges and/or out-edges of each node of one layer. A null comparator leaves that
   * side untouched.
   */
  private void sortLayerEdges(final YList layer,
                                     final Comparator incoming,
                                     final Comparator outgoing) {
    if (incoming != null || outgoing != null) {
      for (ListCell cell = layer.firstCell(); cell != null; cell = cell.succ()) {
        Node n = (Node) cell.getInfo();
        if (incoming != null) {
          n.sortInEdges(incoming);
        }
        if (outgoing != null) {
          n.sortOutEdges(outgoing);
        }
      }
    }
  }

  private void sortGraphEdges(final Graph graph,
                                     final Comparator incoming,
                                     final Comparator outgoing) {
    if (incoming != null || outgoing != null) {
      graph.sortEdges(incoming, outgoing);
    }
  }

  /**
   * Picks a start layer mid and orders the layers above it from below and the layers below it from
   * above, while mid itself keeps its order. Example with 5 layers: SWEEP_UPPER_HALF gives mid 0
   * to 2, and SWEEP_LOWER_HALF gives (5 + 0..4) / 2 = 2 to 4.
   */
  private int sweepFromRandomLayer(final int dir,
                                   final Random rnd) {
    int mid = 0;
    if (dir == SWEEP_UPPER_HALF) {
      mid = rnd.nextInt(layerLists.length) / 2;
    }
    if (dir == SWEEP_LOWER_HALF) {
      mid = (layerLists.length + rnd.nextInt(layerLists.length)) / 2;
    }
    if (dir == SWEEP_ANY_LAYER) {
      mid = rnd.nextInt(layerLists.length);
    }
    groupingSupport.invalidateLayers(mid);
    int l = mid;
    for (--l; l >= 0; --l) {
      sortFromBelow(layerLists, l, nodePositions);
    }

    l = mid;
    for (++l; l < layerLists.length; ++l) {
      sortFromAbove(layerLists, l, nodePositions);
    }
    // Swapping runs only where sortFromAbove and sortFromBelow also allow it.
    if (transpositionEnabled && (!groupingSupport.isActive() || groupTranspositionEnabled)) {
      sweepAllLayers(nodePositions);
    }
    return countCrossings();
  }


  /**
   * Orders layer i by the positions of layer i-1 and writes the new positions into ranks. Each
   * node's weight comes from its in-edges and is then adjusted for lanes or hook ranges before the
   * layer is sorted.
   */
  void sortFromAbove(YList[] layerLists,
                             final int i,
                             final int[] ranks) {
    final YList nlist = layerLists[i - 1];
    final YList clist = layerLists[i];
    int aSize = nlist.size();
    int rSize = clist.size();
    float max = 1.0f;
    for (ListCell ditt = clist.firstCell(); ditt != null; ditt = ditt.succ()) {
      final Node n = (Node) ditt.getInfo();
      final int nidx = n.index();
      switch (weightHeuristic) {
        case BARYCENTER_HEURISTIC:
          nodeWeights[nidx] = barycenterPosition(n, rSize, false, aSize, ranks);
          break;
        case MEDIAN_HEURISTIC:
          nodeWeights[nidx] = medianPosition(n, rSize, false, aSize, ranks);
          break;
      }
      // A small term from the current position keeps equal weights in their present order.
      // Example: with an anchor layer of 5 nodes, a node at position 3 gains 3/1000.
      nodeWeights[nidx] += (float) ranks[nidx] / (aSize * 200);
      if (swimLaneIndices != null) {
        final int lane = swimLaneIndices[nidx];
        if (lane < 0) {
          // Unlaned nodes are stretched across all lane bands, while laned nodes are moved into
          // the band of their lane.
          nodeWeights[nidx] = 2.0f * nodeWeights[nidx] * (swimLaneLimits[i] + 1);
        } else {
          nodeWeights[nidx] += (lane + 1) * ((aSize + 1) * 2);
        }
      }
      // max starts at 1.0, so hook scaling never enlarges weights below 1.
      max = max < nodeWeights[nidx] ? nodeWeights[nidx] : max;
    }
    if (sequenceHook != null) {
      for (ListCell ditt = clist.firstCell(); ditt != null; ditt = ditt.succ()) {
        final int nidx = ((Node)ditt.getInfo()).index();
        nodeWeights[nidx] = nodeWeights[nidx] / max * weightScale[nidx] + weightOffset[nidx];
      }
    }
    if (groupingSupport.isActive()) {
      groupingSupport.sortListWithCoords(clist, i, nodeWeights, ranks, true);
    } else {
      sortLayerBy(clist, ranks, valueComparator);
    }
    // After the sort, only in-edges matter for the swaps. The anchor layer's out-edges are then
    // re-sorted because the target positions have changed.
    if (transpositionEnabled && (!groupingSupport.isActive() || groupTranspositionEnabled)) {
      sortLayerEdges(clist, downComparator, null);
      swapInLayer(clist, true, false, ranks);
      sortLayerEdges(nlist, null, rightComparator);
    }
  }

  /**
   * Mirror of sortFromAbove that orders layer i by the positions of layer i+1 through out-edges.
   * The swaps use out-edges only, and afterwards the in-edges of layer i+1 are re-sorted.
   */
  void sortFromBelow(YList[] layerLists,
                             final int i,
                             final int[] ranks) {
    final YList nlist = layerLists[i + 1];
    final YList clist = layerLists[i];
    int aSize = nlist.size();
    int rSize = clist.size();
    float max = 1.0f;
    for (ListCell ditt = clist.firstCell(); ditt != null; ditt = ditt.succ()) {
      final Node n = (Node)ditt.getInfo();
      final int nidx = n.index();
      switch (weightHeuristic) {
        case BARYCENTER_HEURISTIC:
          nodeWeights[nidx] = barycenterPosition(n, rSize, true, aSize, ranks);
          break;
        case MEDIAN_HEURISTIC:
          nodeWeights[nidx] = medianPosition(n, rSize, true, aSize, ranks);
          break;
      }
      nodeWeights[nidx] += (float) ranks[nidx] / (aSize * 200);
      if (swimLaneIndices != null) {
        final int lane = swimLaneIndices[nidx];
        if (lane < 0) {
          nodeWeights[nidx] = 2.0f * nodeWeights[nidx] * (swimLaneLimits[i] + 1);
        } else {
          nodeWeights[nidx] += (lane + 1) * ((aSize + 1) * 2);
        }
      }
      max = max < nodeWeights[nidx] ? nodeWeights[nidx] : max;
    }
    if (sequenceHook != null) {
      for (ListCell ditt = clist.firstCell(); ditt != null; ditt = ditt.succ()) {
        final int nidx = ((Node)ditt.getInfo()).index();
        nodeWeights[nidx] = nodeWeights[nidx] / max * weightScale[nidx] + weightOffset[nidx];
      }
    }
    if (groupingSupport.isActive()) {
      groupingSupport.sortListWithCoords(clist, i, nodeWeights, ranks, false);
    } else {
      sortLayerBy(clist, ranks, valueComparator);
    }
    if (transpositionEnabled && (!groupingSupport.isActive() || groupTranspositionEnabled)) {
      sortLayerEdges(clist, null, upComparator);
      swapInLayer(clist, false, true, ranks);
      sortLayerEdges(nlist, leftComparator, null);
    }
  }


  /**
   * Takes the median of the neighbor positions in the anchor layer, shifted by ±0.3 for the port
   * direction and by 0.01 per weight unit. When incoming is true, the out-edges are read.
   */
  private float medianPosition(final Node n,
                               final int currentLayerSize,
                               final boolean incoming,
                               final int anchorLayerSize,
                               final int[] nodePositions) {
    int enumr = 0;
    float median = 0.0f;
    if (incoming) {
      // count outgoing edges
      for (Edge ce = n.firstOutEdge(); ce != null; ce = ce.nextOutEdge(), ++enumr) {
        float nolh = nodePositions[ce.target().index()];
        if (this.edgeTargetDirections != null) {
          switch (edgeTargetDirections[ce.index()]) {
            case REVERSE_DIRECTION:
              nolh -= 0.3f;
              break;
            case FORWARD_DIRECTION:
              nolh += 0.3f;
              break;
            default:
              break;
          }
          nolh += 0.01f * edgeTargetWeights[ce.index()];
        }
        sortBuffer[enumr] = nolh;
      }
    } else {
      // count incoming edges
      for (Edge ce = n.firstInEdge(); ce != null; ce = ce.nextInEdge(), ++enumr) {
        final int nix = ce.source().index();
        final int lix = nodeLayerIndex[nix];
        if (lix < 0) {
          // route through a same-layer dummy: use the position of the opposite node
          float nolh = nodePositions[(ce.nextOutEdge() == null ? ce.prevOutEdge().target() : ce.nextOutEdge().target()).index()];
          if (this.edgeSourceDirections != null) {
            switch (edgeSourceDirections[ce.index()]) {
              case REVERSE_DIRECTION:
                nolh -= 0.3f;
                break;
              case FORWARD_DIRECTION:
                nolh += 0.3f;
                break;
              default:
                break;
            }
            nolh += 0.01f * edgeSourceWeights[ce.index()];
          }
          sortBuffer[enumr] = nolh;
        } else {
          float nolh = nodePositions[nix];
          if (this.edgeSourceDirections != null) {
            switch (edgeSourceDirections[ce.index()]) {
              case REVERSE_DIRECTION:
                nolh -= 0.3f;
                break;
              case FORWARD_DIRECTION:
                nolh += 0.3f;
                break;
              default:
                break;
            }
            nolh += 0.01f * edgeSourceWeights[ce.index()];
          }
          sortBuffer[enumr] = nolh;
        }
      }
    }
    // A node without neighbors keeps its own position, scaled to the anchor layer's range.
    // Example: anchor size 5, layer size 3, position 1 gives 4 * 1 / 2 = 2.
    if (enumr == 0) {
      return (float) ((anchorLayerSize - 1)
              * nodePositions[n.index()]) / (currentLayerSize - 1);
    }
    Arrays.sort(sortBuffer, 0, enumr);
    int mid = enumr >> 1;
    if (enumr % 2 == 1) {
      // uneven, take mid
      median = sortBuffer[mid];
    } else if (enumr == 2) {
      // simply take mean
      median = (sortBuffer[0] + sortBuffer[1]) * 0.5f;
    } else {
      // distribute weights according to spread!
      final float left = sortBuffer[mid - 1] - sortBuffer[0];
      // For an even count above 2, the result leans toward the tighter side. Example: [0,1,2,8]
      // gives left 1 and right 6, so (1*6 + 2*1) / 7 ≈ 1.14.
      final float right = sortBuffer[enumr - 1] - sortBuffer[mid];
      if (left == 0 && right == 0) {
        median = (sortBuffer[mid - 1] + sortBuffer[mid]) * 0.5f;
      } else {
        median = (sortBuffer[mid - 1] * right
                + sortBuffer[mid] * left) / (left + right);
      }
    }
    return median;
  }


  // average position of the adjacent nodes in the anchor layer, adjusted by the port directions
  private float barycenterPosition(final Node n,
                                          final int currentLayerSize,
                                          final boolean incoming,
                                          final int anchorLayerSize,
                                          final int[] nodePositions) {
    // The mean of neighbor positions, each shifted by ±0.3 for the port and 0.01 per weight unit.
    // Example: neighbors at 1 (forward) and 4 (no direction) give (1.3 + 4) / 2 = 2.65.
    float barycenter = 0.0f;
    int enumr = incoming ? n.outDegree() : n.inDegree();
    if (enumr == 0) {
      return (float) ((anchorLayerSize - 1)
              * nodePositions[n.index()]) / (currentLayerSize - 1);
    }
    if (incoming) {
      // count outgoing edges
      for (Edge ce = n.firstOutEdge(); ce != null; ce = ce.nextOutEdge()) {
        final int nix = ce.target().index();
        if (nodeLayerIndex[nix] < 0) {
          // route through a same-layer dummy: use the position of the opposite node
          final Edge be = ce.nextInEdge() == null ? ce.prevInEdge() : ce.nextInEdge();
          // The partner of a route lies on the current layer, so its position is rescaled to the
          // anchor layer's range. The port shift is applied with the opposite sign. Example:
          // anchor size 5, layer size 3, partner at 2 gives 4.
          barycenter += (float) ((anchorLayerSize - 1) * nodePositions[be.source().index()]) / (currentLayerSize - 1);
          if (edgeSourceDirections != null) {
            switch (edgeSourceDirections[be.index()]) {
              case REVERSE_DIRECTION:
                barycenter += 0.3f;
                break;
              case FORWARD_DIRECTION:
                barycenter -= 0.3f;
                break;
              default:
                break;
            }
            barycenter -= 0.01f * edgeSourceWeights[be.index()];
          }
        } else {
          barycenter += (float) nodePositions[nix];
          if (edgeTargetDirections != null) {
            switch (edgeTargetDirections[ce.index()]) {
              case REVERSE_DIRECTION:
                barycenter -= 0.3f;
                break;
              case FORWARD_DIRECTION:
                barycenter += 0.3f;
                break;
              default:
                break;
            }
            barycenter += 0.01f * edgeTargetWeights[ce.index()];
          }
        }
      }
      barycenter /= enumr;
      return barycenter;
    }
    for (Edge ce = n.firstInEdge(); ce != null; ce = ce.nextInEdge()) {
      final int nix = ce.source().index();
      if (nodeLayerIndex[nix] < 0) {
        // route through a same-layer dummy: use the position of the opposite node
        final Edge be = ce.nextOutEdge() == null ? ce.prevOutEdge() : ce.nextOutEdge();
        barycenter += (float) ((anchorLayerSize - 1) * nodePositions[be.target().index()]) / (currentLayerSize - 1);
        if (edgeTargetDirections != null) {
          switch (edgeTargetDirections[be.index()]) {
            case REVERSE_DIRECTION:
              barycenter += 0.3f;
              break;
            case FORWARD_DIRECTION:
              barycenter -= 0.3f;
              break;
            default:
              break;
          }
          barycenter -= 0.01f * edgeTargetWeights[be.index()];
        }
      } else {
        barycenter += (float) nodePositions[nix];
        if (edgeSourceDirections != null) {
          switch (edgeSourceDirections[ce.index()]) {
            case REVERSE_DIRECTION:
              barycenter -= 0.3f;
              break;
            case FORWARD_DIRECTION:
              barycenter += 0.3f;
              break;
            default:
              break;
          }
          barycenter += 0.01f * edgeSourceWeights[ce.index()];
        }
      }
    }
    barycenter /= enumr;
    return barycenter;
  }


  /**
   * Numbers the nodes 0, 1, … in list order.
   */
  private final void assignIndices(final YList layer, final int[] nodePositions) {
    int index = 0;
    for (ListCell ditt = layer.firstCell(); ditt != null; ditt = ditt.succ()) {
      nodePositions[((Node) ditt.getInfo()).index()] = index++;
    }
  }

  /**
   * The whole first array is copied, so the second array must be at least as long.
   */
  private final void copyArray(final int[] oneArray, final int[] anotherArray) {
    System.arraycopy(oneArray, 0, anotherArray, 0, oneArray.length);
  }

  /**
   * Restores the best node sequence found in
   * the examined rounds. The sequence is stored in the
   * <code>nodePositions</code> array.
   */
  private final void restoreBestOrder(final int[] nodePositions) {
    // The saved positions are copied first, because applyOrder then reads them from the field.
    copyArray(nodePositions, this.nodePositions);
    for (int currentLayer = 0; currentLayer < this.layerLists.length; ++currentLayer) {
      applyOrder(this.layerLists[currentLayer], this.nodePositions);
    }
  }

  /**
   * Reorders the nodes of the given list so that each node is placed at the
   * position stored for it in the given array.
   */
  private final void applyOrder(final YList nodeSequence,
                                final int[] order) {
    // Places each node at its stored position in nodeBuffer. The positions of the layer's nodes
    // must be exactly 0 to size - 1, or entries would collide or overflow. Example: positions b=0,
    // a=1 turn the list [a,b] into [b,a].
    ListCell c = nodeSequence.firstCell();
    while (c != null) {
      Node n = (Node) c.getInfo();
      nodeBuffer[order[n.index()]] = n;
      c = c.succ();
    }
    int i = 0;
    c = nodeSequence.firstCell();
    while (c != null) {
      c.setInfo(nodeBuffer[i++]);
      c = c.succ();
    }
  }

  /**
   * Sorts the nodes of one layer with the comparator, writes them back in order into the same
   * cells, and records each new position in sequence.
   */
  private final void sortLayerBy(final YList layer,
                                 final int[] sequence,
                                 final Comparator comparator) {
    int cur = 0;
    Node nh;
    for (ListCell ditt = layer.firstCell(); ditt != null; ditt = ditt.succ()) {
      nh = (Node) ditt.getInfo();
      nodeBuffer[cur++] = nh;
    }
    y.util.Comparators.sort(nodeBuffer, 0, layer.size(), comparator);
    cur = 0;
    for (ListCell ditt = layer.firstCell(); ditt != null; ditt = ditt.succ()) {
      sequence[(nh = nodeBuffer[cur++]).index()] = cur - 1;
      ditt.setInfo(nh);
    }
  }

  /**
   * Shares the weight array passed in, so it always compares the latest weights, ascending.
   */
  static final class NodeValueComparator implements Comparator {
    final float[] nodeWeights;

    NodeValueComparator(final float[] nodeWeights) {
      this.nodeWeights = nodeWeights;
    }

    public int compare(final Object o, final Object o1) {
      return Comparators.compare(this.nodeWeights[((Node)o).index()], this.nodeWeights[((Node)o1).index()]);
    }

  }

  /**
   * Orders edges by primary direction code, then puts edges with a positive primary weight first
   * in ascending weight order. Next come source position, secondary direction code and secondary
   * weight. A result compared against NO_DIRECTION is simply tested for non-zero.
   */
  static class ForwardEdgeComparator implements Comparator {
    final byte[] secondaryDirections;
    final byte[] primaryDirections;
    final int[] secondaryWeights;
    final int[] primaryWeights;
    final int[] nodePositions;

    ForwardEdgeComparator(final int[] nodePositions, final byte[] cdirs, int[] cweights, final byte[] sdirs, final int[] sweights) {
      this.nodePositions = nodePositions;
      this.secondaryDirections = cdirs;
      this.primaryDirections = sdirs;
      this.secondaryWeights = cweights;
      this.primaryWeights = sweights;
    }

    public int compare(final Object o1, final Object o2) {
      Edge eI = (Edge)o1;
      Edge eT = (Edge)o2;
      int res = Comparators.compare(this.primaryDirections[eI.index()], this.primaryDirections[eT.index()]);
      if (res != NO_DIRECTION) {
        return res;
      }
      int primaryWeightIndex = this.primaryWeights[eI.index()];
      int primaryWeighttarget = this.primaryWeights[eT.index()];
      if (primaryWeightIndex > 0) {
        if (primaryWeighttarget > 0) {
          return Comparators.compare(primaryWeightIndex, primaryWeighttarget);
        }
        return -1;
      } else if (primaryWeighttarget > 0) {
        return 1;
      }
      res = Comparators.compare(this.nodePositions[eI.source().index()], this.nodePositions[eT.source().index()]);
      if (res != NO_DIRECTION) {
        return res;
      }
      res = Comparators.compare(this.secondaryDirections[eI.index()], this.secondaryDirections[eT.index()]);
      if (res != NO_DIRECTION) {
        return res;
      }

      int crossWeightIndex = this.secondaryWeights[eI.index()];
      int crossWeighttarget = this.secondaryWeights[eT.index()];
      if (crossWeightIndex > 0) {
        if (crossWeighttarget > 0) {
          return Comparators.compare(crossWeightIndex, crossWeighttarget);
        }
        return -1;
      } else if (crossWeighttarget > 0) {
        return 1;
      }
      return 0;
    }
  }

  /**
   * Same key order as ForwardEdgeComparator, except that the target position takes the place of
   * the source position.
   */
  final static class BackwardEdgeComparator implements Comparator {
    final byte[] primaryDirections;
    final byte[] secondaryDirections;
    final int[] primaryWeights;
    final int[] secondaryWeights;
    final int[] nodePositions;

    BackwardEdgeComparator(final int[] nodePositions, final byte[] pdirs, int[] pweights, final byte[] sdirs, final int[] sweights) {
      this.nodePositions = nodePositions;
      this.primaryDirections = pdirs;
      this.secondaryDirections = sdirs;
      this.primaryWeights = pweights;
      this.secondaryWeights = sweights;
    }

    public int compare(final Object o1, final Object o2) {
      Edge eI = (Edge) o1;
      Edge eT = (Edge) o2;
      int res = Comparators.compare(this.primaryDirections[eI.index()], this.primaryDirections[eT.index()]);
      if (res != NO_DIRECTION) {
        return res;
      }
      int primaryWeightIndex = this.primaryWeights[eI.index()];
      int primaryWeighttarget = this.primaryWeights[eT.index()];
      if (primaryWeightIndex > 0) {
        if (primaryWeighttarget > 0) {
          return Comparators.compare(primaryWeightIndex, primaryWeighttarget);
        }
        return -1;
      } else if (primaryWeighttarget > 0) {
        return 1;
      }
      res = Comparators.compare(this.nodePositions[eI.target().index()], this.nodePositions[eT.target().index()]);
      if (res != NO_DIRECTION) {
        return res;
      }
      res = Comparators.compare(this.secondaryDirections[eI.index()], this.secondaryDirections[eT.index()]);
      if (res != NO_DIRECTION) {
        return res;
      }
      int crossWeightIndex = this.secondaryWeights[eI.index()];
      int crossWeighttarget = this.secondaryWeights[eT.index()];
      if (crossWeightIndex > 0) {
        if (crossWeighttarget > 0) {
          return Comparators.compare(crossWeightIndex, crossWeighttarget);
        }
        return -1;
      } else if (crossWeighttarget > 0) {
        return 1;
      }
      return 0;
    }
  }


  // result flags of the swap methods.
  private static final byte FLAG_BOTH = 3;
  /**
   * Single-bit values ORed by the swap methods. FLAG_CHANGED marks a strict improvement and is the
   * bit that sweepLayerRange tests.
   */
  private static final byte FLAG_OUTGOING = 1;
  private static final byte FLAG_INCOMING = 2;
  private static final byte FLAG_CHANGED = 4;
}
