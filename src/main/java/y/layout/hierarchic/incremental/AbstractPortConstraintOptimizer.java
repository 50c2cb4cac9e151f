/*
 * Lets hierarchic port constraint optimizers handle same-layer edges and order edges at nodes
 * after sequencing. optimizeAfterSequencing replaces each same-layer edge by a new dummy node
 * joined to both endpoints by two dummy edges. It then builds a left and a right edge comparator
 * from an EdgeSwitchContext, breaking ties by averaged port candidate x offsets. Next it hands
 * each node of NodeData type 0 to the subclass's per-node step, then copies the port constraints
 * and port points the dummy edges received back onto the original edges and deletes the dummies.
 * Subclasses supply the after-layering step and the per-node step.
 */
package y.layout.hierarchic.incremental;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

import y.base.DataProvider;
import y.base.Edge;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.layout.LayoutGraph;
import y.layout.PortCandidate;
import y.util.Comparators;
import y.util.Maps;

/**
 * Contains common functionality for concrete implementations of
 * <code>PortConstraintOptimizer</code>
 */
public abstract class AbstractPortConstraintOptimizer implements PortConstraintOptimizer {

  /**
   * Orientation and mask are read only when the comparators are built, so a change takes effect on
   * the next optimizeAfterSequencing call.
   */
  private byte layoutOrientation = 0;
  private int mirrorMask = 4;

  /**
   * Restates the field defaults, orientation 0 and mask 4.
   */
  protected AbstractPortConstraintOptimizer() {
    this.layoutOrientation = 0;
    this.mirrorMask = 4;
  }

  /**
   * Returns the mask that determines the mirroring of x port offsets.
   * @return the mirror mask
   */
  public int getMirrorMask() {
    return mirrorMask;
  }

  /**
   * The value is not checked; it is passed unchanged to PortOffsetComparator and
   * PortCandidate.getXOffsetForLayoutOrientation.
   */
  public void setMirrorMask(int mirrorMask) {
    this.mirrorMask = mirrorMask;
  }

  /**
   * Sets the desired layout orientation to account for when calculating
   * x offsets for ports.
   * @param orientation the desired layout orientation to account for
   */
  public void setLayoutOrientation(byte orientation) {
    this.layoutOrientation = orientation;
  }

  /**
   * Returns the active layout orientation used for calculating x port offsets.
   * @return the layout orientation used for port offset computation.
   */
  public byte getLayoutOrientation() {
    return layoutOrientation;
  }

  /**
   * Optimizes port assignments after the layering phase.
   */
  public abstract void optimizeAfterLayering(LayoutGraph graph, Layers layers, LayoutDataProvider providers, ItemFactory itemFactory);

  /**
   * The order matters: the comparators are built after the dummies exist, because their arrays are
   * sized from the current node and edge counts and the dummy nodes are marked in them. The
   * removal step runs last, so the subclass works on the graph with the dummies in place.
   */
  public void optimizeAfterSequencing(LayoutGraph graph, Layers layers, LayoutDataProvider providers, ItemFactory itemFactory) {
    SameLayerData sameLayerData = insertSameLayerStructures(graph, layers, providers, itemFactory);
    Comparator[] comparators = createComparators(sameLayerData, graph, layers, providers);
    optimizeAfterSequencing(comparators[0], comparators[1], graph, layers, providers, itemFactory);
    removeSameLayerStructures(sameLayerData, graph, providers, itemFactory);
  }

  /**
   * Changes the port assignments and edge orders according to the results of the optimization step.
   */
  protected void optimizeAfterSequencing(Comparator leftComparator, Comparator rightComparator, LayoutGraph graph, Layers layers, LayoutDataProvider providers, ItemFactory itemFactory) {
    // Walks the layers in index order and each layer's nodes in list order, so nodes are optimized
    // in that sequence; only nodes whose NodeData type is 0 are passed on.
    for (int i = 0; i < layers.size(); ++i) {
      for (ListCell listCell = layers.getLayer(i).getList().firstCell(); listCell != null; listCell = listCell.succ()) {
        Node n = (Node) listCell.getInfo();
        NodeData nodeData = providers.getNodeData(n);
        if (nodeData.getType() == 0) {
          optimizeAfterSequencing(n, leftComparator, rightComparator, graph, providers, itemFactory);
        }
      }
    }
  }

  /**
   * Changes the port assignments and edge orders according to some optimization strategy.
   */
  protected abstract void optimizeAfterSequencing(Node node, Comparator leftComparator, Comparator rightComparator, final LayoutGraph graph, LayoutDataProvider layoutDataProvider, ItemFactory itemFactory);

  /**
   * Inserts temporary edges and dummy nodes that help the algorithm to handle same layer edges.
   */
  protected SameLayerData insertSameLayerStructures(LayoutGraph
          graph, Layers layers, LayoutDataProvider layoutDataProvider, ItemFactory itemFactory) {
   // Each dummy is recorded with its same-layer edge so removeSameLayerStructures can map the
   // dummy's edges back to it.
   SameLayerData result = new SameLayerData();
    for (int i = 0; i < layers.size(); ++i) {
      for (ListCell listCell = layers.getLayer(i).getList().firstCell(); listCell != null; listCell = listCell.succ()) {
        Node n = (Node) listCell.getInfo();
        NodeData nodeData = layoutDataProvider.getNodeData(n);
        int sameLayerDegree = nodeData.sameLayerEdgeCount();
        if (sameLayerDegree > 0) {
          ListCell sameLayerEdgeCell = nodeData.getFirstSameLayerEdgeCell();
          while (sameLayerEdgeCell != null) {
            Edge sameLayerEdge = (Edge) sameLayerEdgeCell.getInfo();
            // A same-layer edge is listed at both of its endpoints, so acting only at its source
            // builds exactly one dummy per edge.
            if (sameLayerEdge.source().equals(n)) {
              Node dummy = graph.createNode();

              result.addDummyNode(dummy, sameLayerEdge);

              EdgeData edgeData = layoutDataProvider.getEdgeData(sameLayerEdge);
              // For an upper same-layer edge both dummy edges start at the dummy, so the dummy has
              // out-edges only; a lower one gets two edges ending at the dummy.
              // removeSameLayerStructures tells the two cases apart by the dummy's out-degree.
              if (edgeData.isUpperSameLayerEdge()) {
                itemFactory.createReverseDummyEdge(dummy, n, sameLayerEdge, false, true);
                itemFactory.createDummyEdge(dummy, sameLayerEdge.target(), sameLayerEdge, false, true);
              } else {
                itemFactory.createDummyEdge(n, dummy, sameLayerEdge, true, false);
                itemFactory.createReverseDummyEdge(sameLayerEdge.target(), dummy, sameLayerEdge, true, false);
              }
            }
            sameLayerEdgeCell = sameLayerEdgeCell.succ();
          }
        }
      }
    }
    return result;
  }

  /**
   * Removes all auxiliary structures inserted using {@link #insertSameLayerStructures(y.layout.LayoutGraph, y.layout.hierarchic.incremental.Layers, y.layout.hierarchic.incremental.LayoutDataProvider, y.layout.hierarchic.incremental.ItemFactory)}.
   */
  protected void removeSameLayerStructures(SameLayerData sameLayerData, LayoutGraph graph, LayoutDataProvider layoutDataProvider, ItemFactory
          itemFactory) {
    // First pass: for every dummy, read the constraints and points of its two edges and store them
    // on the original edge; the edge is unhidden for the update and hidden again at the end.
    NodeCursor dummyIt = sameLayerData.getDummyNodes().nodes();
    for (; dummyIt.ok(); dummyIt.next()) {
      Node dummy = dummyIt.node();
      Edge originalEdge = sameLayerData.getOriginalEdge(dummy);
      graph.unhide(originalEdge);
      EdgeData originalEdgeData = layoutDataProvider.getEdgeData(originalEdge);
      // Example for an upper edge u->v with dummy d and edges d->u and d->v: when the first
      // out-edge ends at u, its target constraint and target point become the source side of u->v,
      // and the second edge's become the target side. The else branch handles the opposite edge
      // order.
      if (dummy.outDegree() > 0) {
        Edge dummyEdge1 = dummy.firstOutEdge();
        Edge dummyEdge2 = dummy.lastOutEdge();
        EdgeData dummyEdge1Data = layoutDataProvider.getEdgeData(dummyEdge1);
        EdgeData dummyEdge2Data = layoutDataProvider.getEdgeData(dummyEdge2);
        if (dummyEdge1.target() == originalEdge.source()) {
          // Constraints are compared by reference, and a temporary constraint is set only when the
          // object differs.
          if (dummyEdge1Data.getTPC() != originalEdgeData.getSPC()) {
            itemFactory.setTemporaryPortConstraint(originalEdge, true, dummyEdge1Data.getTPC());
          }
          if (dummyEdge2Data.getTPC() != originalEdgeData.getTPC()) {
            itemFactory.setTemporaryPortConstraint(originalEdge, false, dummyEdge2Data.getTPC());
          }
          graph.setSourcePointRel(originalEdge, graph.getTargetPointRel(dummyEdge1));
          graph.setTargetPointRel(originalEdge, graph.getTargetPointRel(dummyEdge2));
        } else {
          if (dummyEdge2Data.getTPC() != originalEdgeData.getSPC()) {
            itemFactory.setTemporaryPortConstraint(originalEdge, true, dummyEdge2Data.getTPC());
          }
          if (dummyEdge1Data.getTPC() != originalEdgeData.getTPC()) {
            itemFactory.setTemporaryPortConstraint(originalEdge, false, dummyEdge1Data.getTPC());
          }
          graph.setSourcePointRel(originalEdge, graph.getTargetPointRel(dummyEdge2));
          graph.setTargetPointRel(originalEdge, graph.getTargetPointRel(dummyEdge1));
        }
      } else {
        // the dummy has incoming edges only
        Edge dummyEdge1 = dummy.firstInEdge();
        Edge dummyEdge2 = dummy.lastInEdge();
        EdgeData dummyEdge1Data = layoutDataProvider.getEdgeData(dummyEdge1);
        EdgeData dummyEdge2Data = layoutDataProvider.getEdgeData(dummyEdge2);
        if (dummyEdge1.source() == originalEdge.source()) {
          if (dummyEdge1Data.getSPC() != originalEdgeData.getSPC()) {
            itemFactory.setTemporaryPortConstraint(originalEdge, true, dummyEdge1Data.getSPC());
          }
          if (dummyEdge2Data.getSPC() != originalEdgeData.getTPC()) {
            itemFactory.setTemporaryPortConstraint(originalEdge, false, dummyEdge2Data.getSPC());
          }
          graph.setSourcePointRel(originalEdge, graph.getSourcePointRel(dummyEdge1));
          graph.setTargetPointRel(originalEdge, graph.getSourcePointRel(dummyEdge2));
        } else {

          if (dummyEdge2Data.getSPC() != originalEdgeData.getSPC()) {
            itemFactory.setTemporaryPortConstraint(originalEdge, true, dummyEdge2Data.getSPC());
          }
          if (dummyEdge1Data.getSPC() != originalEdgeData.getTPC()) {
            itemFactory.setTemporaryPortConstraint(originalEdge, false, dummyEdge1Data.getSPC());
          }
          graph.setSourcePointRel(originalEdge, graph.getSourcePointRel(dummyEdge2));
          graph.setTargetPointRel(originalEdge, graph.getSourcePointRel(dummyEdge1));
        }
      }
      graph.hide(originalEdge);
    }
    // Second pass: removing a dummy node also removes its dummy edges; this runs only after the
    // first pass has read every dummy edge.
    dummyIt = sameLayerData.getDummyNodes().nodes();
    for (; dummyIt.ok(); dummyIt.next()) {
      graph.removeNode(dummyIt.node());
    }
  }

  /**
   * Builds the pair used by optimizeAfterSequencing: element 0 orders edges on the left side and
   * element 1 on the right.
   */
  private Comparator[] createComparators(SameLayerData sameLayerData, LayoutGraph graph, Layers layers, LayoutDataProvider providers) {
    // Arrays are sized from graph.N() and graph.E() at this point, so they include the dummy nodes
    // and edges made by insertSameLayerStructures.
    int[] nodeIndexes = new int[graph.N()];
    EdgeSwitchContext context = EdgeSwitchContext.create(graph, layers, providers,
            nodeIndexes, new int[graph.N()], new byte[graph.E()],
            new int[graph.E()], new byte[graph.E()],
            new int[graph.E()],
            (byte) 1, (byte) 0);
    // mark dummy nodes
    NodeCursor dummyIt = sameLayerData.getDummyNodes().nodes();
    while (dummyIt.ok()) {
      Node dummy = dummyIt.node();
      // Every dummy node's entry in the index array handed to the context is set to -1.
      nodeIndexes[dummy.index()] = -1;
      dummyIt.next();
    }
    Comparator leftComperator = context.comparatorFor(true);
    // A PortOffsetComparator is wrapped around the existing fallback only when the context returns
    // the side-specific comparator type; otherwise the comparator is returned unchanged. The left
    // side uses target candidate lists and the right side uses source candidate lists.
    if (leftComperator instanceof EdgeSwitchContext.TargetSideComparator) {
      EdgeSwitchContext.TargetSideComparator tpcComperator = (EdgeSwitchContext.TargetSideComparator) leftComperator;
      tpcComperator.setFallbackComparator(
              new PortOffsetComparator(
                      graph.getDataProvider(PortCandidate.TARGET_PCLIST_DPKEY),
                      tpcComperator.getFallbackComparator(),
                      layoutOrientation, mirrorMask));
    }
    Comparator rightComperator = context.comparatorFor(false);
    if (rightComperator instanceof EdgeSwitchContext.SourceSideComparator) {
      EdgeSwitchContext.SourceSideComparator spcComperator = (EdgeSwitchContext.SourceSideComparator) rightComperator;
      spcComperator.setFallbackComparator(
              new PortOffsetComparator(
                      graph.getDataProvider(PortCandidate.SOURCE_PCLIST_DPKEY),
                      spcComperator.getFallbackComparator(),
                      layoutOrientation, mirrorMask));
    }
    // The first element is the left comparator and the second the right one. This
    // matches how optimizeAfterSequencing passes comparators[0] as left and comparators[1] as
    // right.
    return new Comparator[]{leftComperator, rightComperator};
  }

  /**
   * Orders two items first by an optional fallback comparator, then by the mean x offset of their
   * port candidate lists for the given orientation and mirror mask.
   */
  static class PortOffsetComparator implements Comparator, Comparators.PartialOrder {
    private final DataProvider candidateListProvider;
    private final Comparator fallbackComparator;
    private final byte layoutOrientation;
    private final int mirrorMask;

    PortOffsetComparator(DataProvider tcpCandidateListProvider, Comparator fallbackComparator, byte orientation, int mirroringMask) {
      this.candidateListProvider = tcpCandidateListProvider;
      this.fallbackComparator = fallbackComparator;
      this.mirrorMask = mirroringMask;
      this.layoutOrientation = orientation;
    }

    public int compare(Object o1, Object o2) {
      // A nonzero fallback result always wins; the x-offset comparison only breaks its ties.
      if (fallbackComparator != null && fallbackComparator.compare(o1, o2) != 0) {
        return fallbackComparator.compare(o1, o2);
      }
      if (candidateListProvider == null) {
        return 0;
      }
      Collection c1 = (Collection) candidateListProvider.get(o1);
      Collection c2 = (Collection) candidateListProvider.get(o2);
      // An item without a candidate list sorts before one that has a list, and two items without
      // lists are equal.
      if (c1 == null && c2 == null) {
        return 0;
      } else if (c1 == null) {
        return -1;
      } else if (c2 == null) {
        return +1;
      } else {
        double o1AverageX = 0;
        for (Iterator iterator = c1.iterator(); iterator.hasNext();) {
          PortCandidate candidate = (PortCandidate) iterator.next();
          o1AverageX += candidate.getXOffsetForLayoutOrientation(layoutOrientation, mirrorMask);
        }
        // An empty collection divides 0 by 0, which gives NaN; the final int cast then turns the
        // result into 0.
        o1AverageX = o1AverageX / c1.size();
        double o2AverageX = 0;
        for (Iterator iterator = c2.iterator(); iterator.hasNext();) {
          PortCandidate candidate = (PortCandidate) iterator.next();
          o2AverageX += candidate.getXOffsetForLayoutOrientation(layoutOrientation, mirrorMask);
        }
        o2AverageX = o2AverageX / c2.size();
        // The difference is scaled by 100 and truncated, so means closer than 0.01 count as equal.
        // Example: means 1.5 and 1.0 give 50; means 1.004 and 1.0 give (int) 0.4 = 0.
        return (int) (100 * (o1AverageX - o2AverageX));
      }
    }
  }

  /**
   * Keeps the dummy nodes in creation order and a hashed map from each dummy to the same-layer
   * edge it replaces; it is filled during insertion and read during removal.
   */
  public static class SameLayerData {
    private final NodeList dummyNodes;
    private final NodeMap originalEdges;

    public SameLayerData() {
      dummyNodes = new NodeList();
      originalEdges = Maps.createHashedNodeMap();
    }

    public void addDummyNode(Node dummy, Edge originalEdge) {
      dummyNodes.add(dummy);
      originalEdges.set(dummy, originalEdge);
    }

    public NodeList getDummyNodes() {
      return dummyNodes;
    }

    public Edge getOriginalEdge(Node dummy) {
      return (Edge) originalEdges.get(dummy);
    }
  }
}
