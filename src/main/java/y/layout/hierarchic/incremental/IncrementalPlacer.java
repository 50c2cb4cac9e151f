/*
 * Inserts new nodes and edges into the layers of an existing layered drawing by running
 * shortest-path searches over a grid of position items. Each layer has one item per gap between
 * its nodes: slot i sits before node i, and slot size sits after the last node. Searches may also
 * add temporary node items for route ends, stored directly behind those slots in the same column.
 * A priority queue drives each search, and item flags decide whether a dequeued item expands to
 * the previous layer, the next layer or along its own layer. Costs mostly count the edges a route
 * segment would cross, and an integer stamp marks the current search so that stale items are reset
 * lazily while their score and same-layer costs persist. Positions are picked from these costs,
 * routes become positions for the chain nodes the item factory creates, and every layer's final
 * node order is written back.
 */
package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import y.base.DataAcceptor;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeList;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YList;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;
import y.util.Comparators;
import y.util.Maps;
import y.util.pq.IntObjectPQ;

class IncrementalPlacer
{
  /**
   * Maps each placed node to its cell in layerNodes; set for existing nodes in buildLayerIndex and
   * for inserted nodes in placeNodeAt.
   */
  private NodeMap nodeCells;
  /**
   * Working copy of each layer's node order; placeNodeAt edits it during the run, and it is only
   * copied back into the layers at the end of placeItems.
   */
  private NodeList[] layerNodes;
  private LayoutGraph graph;
  private int layerCount;
  /**
   * Min-priority queue of the current search, keyed by integer cost; dequeueRoute empties it once
   * enough targets are reached.
   */
  private IntObjectPQ queue;
  /**
   * Identifier of the current search. Each new search increments it first, so items carrying an
   * older value count as untouched and getItem resets them before use.
   */
  private int stamp;
  private Layers layers;
  private LayoutDataProvider layoutData;
  /**
   * Zero-based position of each node within its layer, kept in step with layerNodes by
   * placeNodeAt, which shifts the indices of the nodes behind an insertion.
   */
  private Maps.HighPerformanceIntMap nodeIndex;
  private DataProvider edgeInfo;
  /**
   * One column per layer: indices 0 to the layer size are gap slots, and higher indices hold node
   * items that createItemFor adds for the current search, packed directly behind the slots.
   */
  private QueueItem[][] items;
  private ItemFactory itemFactory;
  /**
   * Set to true by placeItems; when true, items created for an edge end take that edge's source or
   * target port constraint from the edge data.
   */
  private boolean hasPortConstraints;

  public IncrementalPlacer() {
  }

  /**
   * Entry point. Nodes are placed first, each in the layer its node data gives (isolated ones last,
   * connected ones at the cheapest place), then remaining edges are routed, and finally each layer's
   * node order is written back.
   * All working state is released in finally even on failure.
   */
  public void placeItems(LayoutGraph graph, Layers layers, LayoutDataProvider ldp, ItemFactory itemFactory, List items, DataProvider edgeInfo) {
    // An empty or null item list returns before any field is set; a null graph is only rejected
    // after that check.
    if (items == null || items.size() < 1)
      return;
    if (graph == null)
      throw new NullPointerException();

    this.layers = layers;
    this.edgeInfo = edgeInfo;
    this.itemFactory = itemFactory;
    this.graph = graph;
    this.layerCount = layers.size();
    this.layoutData = ldp;
    this.hasPortConstraints = true;

    nodeCells = graph.createNodeMap();
    NodeMap nii = graph.createNodeMap();
    // The same node map backs both reads and writes of the index, with 0 for nodes never set.
    nodeIndex = new Maps.HighPerformanceIntMap(nii,nii,0);
    try {
      ItemDataMap qm = new ItemDataMap();
      // Sized for one item per node plus one per layer; qm lets the queue keep its per-item
      // bookkeeping in each item's userData.
      queue = new IntObjectPQ(graph.N() + layerCount,qm,qm);
      // Starts at 1 before buildLayerIndex, whose getItem calls stamp new slots with this value.
      stamp = 1;

      // Must run before any search, because it fills nodeIndex, nodeCells and the item columns
      // that every later step reads.
      buildLayerIndex();
      Map affectedNodes = new HashMap();
      int edgeCount = 0;
      int nodeCount = 0;
      // The first pass registers every node of the list with a null edge list, so the second pass
      // can tell whether an edge end is one of the new nodes regardless of list order.
      for (int i = items.size() - 1; i >= 0; --i) {
        Object o = items.get(i);
        if (o instanceof Node) {
          affectedNodes.put(o,null);
          ++nodeCount;
        }
        if (o instanceof Edge) {
          ++edgeCount;
        }
      }
      List newEdges = new ArrayList(edgeCount);
      List newNodes = new ArrayList(nodeCount);
      // The second pass, also run from the back, sorts edges. An edge joins its source's list if
      // that source is new, otherwise its target's list if that is new, otherwise it is routed on
      // its own after all nodes are placed. Example: for new node n and existing node m, edges
      // n->m and m->n both end up in n's list.
      for (int i = items.size() - 1; i >= 0; --i) {
        Object o = items.get(i);
        boolean isNewNode = (o instanceof Node);
        if (isNewNode) {
          if (!affectedNodes.containsKey(o)) {
            placeNode((Node)o,Collections.EMPTY_LIST, 1);
          } else {
            newNodes.add(o);
          }
        } else if (o instanceof Edge) {
          Edge e = (Edge)o;
          if (affectedNodes.containsKey(e.source())) {
            List outEdges = (List) affectedNodes.get(e.source());
            if (outEdges == null) {
              outEdges = new ArrayList();
              affectedNodes.put(e.source(),outEdges);
            }

            outEdges.add(e);
          } else if (affectedNodes.containsKey(e.target())) {
            List inEdges = (List) affectedNodes.get(e.target());
            if (inEdges == null) {
              inEdges = new ArrayList();
              affectedNodes.put(e.target(),inEdges);
            }
            inEdges.add(e);
          } else {
            newEdges.add(e);
          }
        } else {
          throw new IllegalArgumentException("Don't know how to insert " + o + " incrementally!");
        }
      }
      for (int i = 0; i < newNodes.size(); ++i) {
        Node n = (Node) newNodes.get(i);
        // the layerer gave each new node its layer
        int l = layoutData.getNodeData(n).getLayer();
        // Passing the same layer as both bounds makes placeNodeInRange use placeNode for a node
        // with edges, or append a node without edges at the end of that layer.
        placeNodeInRange(n,(List) affectedNodes.get(n),l,l);
      }
      // Edges between existing nodes are routed only now, so their routes take every newly
      // inserted node into account.
      for (int i = 0; i < newEdges.size(); ++i) {
        Edge e = (Edge) newEdges.get(i);
        routeEdge(e);
      }
      // The layers only see the new order here; until then all positions live in layerNodes and
      // nodeIndex.
      for (int i = 0; i < this.layers.size(); ++i) {
        this.layers.getLayer(i).setNodeOrder(layerNodes[i]);
      }
    } finally {
      // Both node maps belong to the graph and are handed back to it here.
      graph.disposeNodeMap(nodeCells);
      graph.disposeNodeMap(nii);

      nodeIndex = null;
      layerNodes = null;
      queue = null;
      edgeInfo = null;
      layoutData = null;
      this.graph = null;
      this.layers = null;
      this.itemFactory = null;
      nodeIndex = null;
      nodeCells = null;
      items = null;
    }
  }

  /**
   * Position slot i in a layer is the gap before node i; slot size is the gap after the last node.
   * Columns start with twice the node count plus one (an empty layer has one slot) to leave room for
   * node items.
   */
  private void buildLayerIndex() {
    layerNodes = new NodeList[layers.size()];
    items = new QueueItem[layerCount][];
    for (int i = 0; i < layerNodes.length; i++) {
      // Copies each layer's nodes so positions can change without touching the layer until the
      // end, and records each node's index and cell.
      layerNodes[i] = new NodeList(layers.getLayer(i).getList().nodes());
      int idx = 0;
      for (ListCell c = layerNodes[i].firstCell(); c != null; c = c.succ()) {
        final Node n = (Node) c.getInfo();
        nodeIndex.setInt(n,idx++);
        nodeCells.set(n,c);
      }
    }

    for (int i = 0; i < items.length; i++) {
      items[i] = new QueueItem[layerNodes[i].size()*2 + 1];
    }
    // Each layer keeps running sums of its upper and lower same-layer edges. An edge adds 1 at the
    // node whose partner lies further right and subtracts 1 at the node whose partner lies further
    // left, so after node k the sum counts those edges crossing the gap after it. Example: nodes
    // A, B, C with one upper edge A-C listed at both ends give ud 1 after A, 1 after B and 0 after
    // C, so slots 1 and 2 get upperCost 1.
    for (int i = 0; i < layers.size(); ++i) {
      // this layer's up-down buffer
      int ud = 0;
      // this layer's down-up buffer
      int du = 0;
      for (ListCell jj = layerNodes[i].firstCell(); jj != null; jj = jj.succ())
      {
        final Node n = (Node) jj.getInfo();
        for (ListCell cc = layoutData.getNodeData(n).getFirstSameLayerEdgeCell(); cc != null; cc = cc.succ()) {
          final Edge e = (Edge) cc.getInfo();
          Node other = e.opposite(n);
          if (layoutData.getEdgeData(e).isUpperSameLayerEdge()) {
            if (nodeIndex.getInt(other) >= nodeIndex.getInt(n) + 1) {
              ud++;
            } else {
              ud--;
            }
          } else {
            if (nodeIndex.getInt(other) >= nodeIndex.getInt(n) + 1) {
              du ++;
            } else {
              du--;
            }
          }
        }

        // Slot 0 is never written, and gaps where neither sum is positive keep their default of
        // zero.
        if (ud>0 || du>0){
          QueueItem item = getItem(i,nodeIndex.getInt(n) + 1);
          item.upperCost = ud;
          item.lowerCost = du;
        }
      }
    }
  }

  /**
   * Adds one to the upper or lower cost of every gap strictly between the two end nodes of the
   * same-layer edge e: for ends at indices 1 and 4, that is slots 2, 3 and 4.
   */
  private void markEdgeSpan(int layer, Edge e) {
    int src = nodeIndex.getInt(e.source());
    int trg = nodeIndex.getInt(e.target());
    int f = src < trg ? src + 1 : trg + 1;
    int l = src < trg ? trg : src;
    if (layoutData.getEdgeData(e).isUpperSameLayerEdge()) {
      for (int i = f; i<= l; ++i) {
        getItem(layer,i).upperCost++;
      }
    } else {
      for (int i = f; i<= l; ++i) {
        getItem(layer,i).lowerCost++;
      }
    }
  }

  /**
   * Same-layer expansion for items with FLAG_DOWN. It relaxes the slots of the source's layer on
   * both sides of it with the source cost plus the smaller of the summed in-degrees and summed
   * out-degrees of the nodes walked over, leaving out the source's own node.
   */
  private void propagateCosts(QueueItem source) {
    final int l = source.layer;
    final int max = layerNodes[l].size();
    final int idx = source.index;

    // node count, edge count
    int up = 0;
    int down = 0;
    // walker over this layer
    ListCell self;
    // predecessor
    int c = 0;

    final int s = source.node == null ? idx : idx;
    final int e = idx + 1;

    // Moves the walker to the node with the source's index before walking leftwards.
    for (self = layerNodes[l].firstCell(), c = 0; c < s && self != null; ++c, self = self.succ())
    {
      ;
    }

    // up block
    for (c = s; c >= 0; --c) {
      QueueItem dest = getItem(l,c);
      Node cn = (Node) self.getInfo();

      if (cn != source.node) {
        up += cn.inDegree();
        down += cn.outDegree();
      }
      // The degree sums only grow along the walk, so nearer slots get equal or smaller costs.
      relax(source, dest, source.cost + Math.min(up,down));

      self = self.pred();
    }

    // The second walk restarts from the front and ends on the node at the source's index, then
    // relaxes the slots after the source up to the end of the layer.
    for (c = 1, self = layerNodes[source.layer].firstCell(); c < e && self != null; ++c, self = self.succ())
    {
      ;
    }
    up = 0;
    down = 0;

    for (c = e; c <= max; ++c) {
      QueueItem dest = getItem(l,c);
      Node cn = (Node) self.getInfo();

      if (cn != source.node) {
        up += cn.inDegree();
        down += cn.outDegree();
      }

      relax(source, dest, source.cost + Math.min(up,down));

      self = self.succ();
    }
  }

  /**
   * Inserts node node into layer l at the position with the lowest routing costs for the given edges.
   */
  private void placeNode(Node node, List edges, int l) {
    // There is one candidate position per gap, including the one after the last node.
    final int runs = layerNodes[l].size() + 1;

    int bestPos = 0;
    // With more edges than candidate gaps, it runs one search per gap, from that gap to all
    // partner items, and keeps the gap with the lowest summed partner cost; otherwise it runs one
    // search per edge, from the partner to all gaps.
    if (layerNodes[l].size() + 1 < edges.size()) {
      int bestCost = Integer.MAX_VALUE;
      bestPos = -1;
      for (int p = 0; p < runs; ++p) {
        // A fresh stamp per candidate resets the slot items and lets createItemFor reuse the spare
        // column entries.
        ++stamp;

        List sourceSinks = new ArrayList(edges.size());
        for (Iterator it = edges.iterator(); it.hasNext();) {
          final Edge e = (Edge) it.next();
          sourceSinks.add(createItemFor(e,e.opposite(node)));
        }
        // getItem has just reset this gap item, so its flags allow it to expand to both
        // neighbouring layers.
        enqueue(getItem(l,p),0);
        dequeueRoute(edges.size());
        int dc = 0;
        for (Iterator it = sourceSinks.iterator(); it.hasNext();) {
          final QueueItem sourceSink = (QueueItem) it.next();
          dc += sourceSink.cost;
        }
        // The strict comparison keeps the leftmost gap among equal costs.
        if (dc < bestCost) {
          bestCost = dc;
          bestPos = p;
        }
      }
      insertNodeAt(node,l,bestPos, edges);
      return;
    }
    // Each gap of layer l ends a search without expanding, and score, which survives resets,
    // collects that gap's cost from every edge's search.
    ++stamp;

    for (int q = 0; q < runs; ++q) {
      QueueItem tgt = getItem(l,q);
      tgt.flags = QueueItem.FLAG_SKIP | QueueItem.FLAG_TARGET;
      tgt.score = 0;
    }

    for (Iterator it = edges.iterator(); it.hasNext();) {
      final Edge e = (Edge) it.next();
      QueueItem sourceSink = createItem(e,e.opposite(node));
      // The partner only expands towards layer l: a partner in a higher layer moves to lower layer
      // indices (LEFT), and one in a lower layer moves to higher indices (RIGHT).
      sourceSink.flags = l < sourceSink.layer ? QueueItem.FLAG_LEFT : QueueItem.FLAG_RIGHT;
      enqueue(sourceSink,0);

      // The search ends once every gap of layer l has been dequeued.
      dequeueRoute(layerNodes[l].size() + 1);

      for (int q = 0; q < runs; ++q) {
        QueueItem tgt = getItem(l,q);
        tgt.score += tgt.cost;
      }
      // A new stamp makes getItem reset each gap before its flags are restored, so the next edge's
      // search starts from clean costs while the scores stay.
      ++stamp;
      // cleanup
      for (int q = 0; q < runs; ++q) {
        QueueItem tgt = getItem(l,q);
        tgt.flags = QueueItem.FLAG_SKIP | QueueItem.FLAG_TARGET;
      }
    }

    // The lowest total score wins, and ties keep the leftmost gap.
    int bestScore = getItem(l,bestPos).score;
    for (int r = 1; r < runs; ++r) {
      QueueItem check = getItem(l,r);
      if (check.score < bestScore) {
        bestScore = check.score;
        bestPos= r;
      }
    }
    insertNodeAt(node,l,bestPos, edges);
  }

  /**
   * Places node in the best gap of any layer from af to at. Scores combine each edge's route cost,
   * weighted to dominate, with per-layer direction costs that penalize edges pointing backwards
   * more than sharing the partner's layer, and that more than extra length.
   */
  private void placeNodeInRange(Node node, List edges, int af, int at) {
    // A node without edges simply goes after the last node of layer af.
    if (edges == null || edges.size() < 1) {
      graph.unhide(node);
      layers.getLayer(af).add(node);
      placeNodeAt(node,af,layerNodes[af].size()+1);
      return;
    }
    if (af == at) {
      placeNode(node,edges,af);
      return;
    } else if (af > at) {
      // swap lower and upper bound
      placeNodeInRange(node,edges,at,af);
      return;
    }
    final int edgeDirCost = 1;
    final int skipCost = 1;
    final int stretchCost = 1;

    final int gn = edges.size() + 1;
    final int gl = at - af + 1;

    // Example: two edges over three layers give gn 3 and gl 3, so nodeWeight 9, skipWeight 81 and
    // stretchWeight 729, each weight a factor gn*gl larger than the one before.
    final int nodeWeight = edgeDirCost * gn * gl;
    final int skipWeight = skipCost * gn * gl * nodeWeight;
    final int stretchWeight = stretchCost * gn * gl * skipWeight;

    int maxY = 0;
    int totalY = 0;

    // Scores of every gap in the range start at zero, and the searches below only add to them;
    // totalY counts all gaps in the range and is the number of targets each search waits for.
    for (int l = af; l <= at; ++l) {
      maxY = Math.max(maxY,layerNodes[l].size() + 1);
      totalY += layerNodes[l].size() + 1;
      for (int i = 0,max = layerNodes[l].size() + 1; i < max; ++i) {
        getItem(l, i).score = 0;
      }
    }
    ++stamp;

    // per-layer costs of the edge directions
    int[] dirCosts = new int[at - af + 1];

    Iterator edgeIt = edges.iterator();
    while (edgeIt.hasNext()) {
      Edge e = (Edge)edgeIt.next();
      // stepping to the layer of the partner...
      Node source = e.opposite(node);

      int tgtLayer = layoutData.getNodeData(source).getLayer();
      boolean useTarget = source == e.source();
      // assumedLayer is the layer the edge would ideally reach: just after a partner that is the
      // source, or just before a partner that is the target, clamped to one layer outside the
      // range.
      int assumedLayer = 0;
      if (useTarget) {
        assumedLayer = tgtLayer + 1;
      } else {
        assumedLayer = tgtLayer - 1;
      }
      if (assumedLayer < af) {
        assumedLayer = af - 1;
      } else if (assumedLayer > at) {
        assumedLayer = at + 1;
      }

      // Example: a source partner in layer 2 with range 1 to 5 gives assumedLayer 3. Layer 1 gets
      // skipWeight+2 for an edge pointing backwards, layer 2 gets nodeWeight for sharing the
      // partner's layer, layer 3 gets nothing, and layers 4 and 5 get 1 and 2 for the extra
      // length.
      for (int l = af, lastLayer = 0; l <= at; ++l) {
        lastLayer = l;
        int dist = l - assumedLayer;

        if (lastLayer == tgtLayer) {
          dirCosts[l - af] += nodeWeight;
        } else {
          if (dist < 0) {
            // too short
            if (useTarget)
              dirCosts[l - af] -= (dist - skipWeight);
            else {
              dirCosts[l - af] -= (dist * skipCost);
            }
          }
          if (dist > 0) {
            if (useTarget) {
              dirCosts[l - af] += dist * skipCost;
            } else {
              dirCosts[l - af] += dist + skipWeight;
            }
          }
        }
      }
    }

    edgeIt = edges.iterator();
    while (edgeIt.hasNext()) {
      Edge e = (Edge)edgeIt.next();
      // stepping to the layer of the partner...
      Node source = e.opposite(node);

      // Each edge gets its own partner item and its own search.
      QueueItem sourceSink = createItem(e,source);

      int tgtLayer = sourceSink.layer;

      int minL = af;
      int maxL = at;

      for (int l = minL; l <= maxL; ++l) {
        // Layers beyond the partner expand to higher indices and layers before it to lower ones,
        // while the partner's own layer does not expand; all of them are targets. The first and
        // last range layers also stop expanding unless the partner lies outside the range on that
        // side, where the search enters.
        int skip = (l == minL && tgtLayer >= af) || (l == maxL && tgtLayer <= at) ? QueueItem.FLAG_SKIP : 0;
        byte dbf = (byte) (l > tgtLayer ? QueueItem.FLAG_TARGET | QueueItem.FLAG_RIGHT : l < tgtLayer ? QueueItem.FLAG_TARGET | QueueItem.FLAG_LEFT : QueueItem.FLAG_TARGET | QueueItem.FLAG_SKIP);
        for (int p = 0, max = layerNodes[l].size() + 1; p < max; ++p) {
          QueueItem tgt = getItem(l,p);
          tgt.flags = (byte) (dbf | skip);
        }
      }
      // The partner expands towards the range, or to every side when it lies inside it.
      if (tgtLayer < minL) {
        sourceSink.flags = QueueItem.FLAG_RIGHT;
      } else if (tgtLayer > maxL) {
        sourceSink.flags = QueueItem.FLAG_LEFT;
      } else {
        sourceSink.flags = QueueItem.FLAG_ANY_MOVE;
      }
      enqueue(sourceSink,0);

      // The search waits until every gap in the range has been dequeued.
      dequeueRoute(totalY);

      for (int l = minL; l <= maxL; ++l) {
        int nAf = 0;
        int nAt = layerNodes[l].size() + 1;

        for (int p = nAf; p < nAt; ++p) {
            QueueItem tgt = getItem(l,p);
            if (tgt.cost == Integer.MAX_VALUE) {
              // not reachable from the traced path...
              // so this pos is forever illegal!
              tgt.score = Integer.MAX_VALUE;
              continue;
            }
            // A gap found unreachable in an earlier edge's search stays excluded.
            if (tgt.score == Integer.MAX_VALUE) {
              continue;
            }

            // common cost layer
            if (tgt.layer == tgtLayer) {
              // Within the partner's layer, gaps left of the partner or more than one right of it
              // pay their distance. Example: for a partner at index 3, gaps 3 and 4 pay nothing,
              // gap 1 pays 2 and gap 6 pays 2.
              if (tgt.index < sourceSink.index) {
                tgt.score += (sourceSink.index - tgt.index) * skipCost;
              } else if (tgt.index > sourceSink.index + 1) {
                tgt.score += (tgt.index - (sourceSink.index + 1)) * skipCost;
              }
            }

            // The route cost is scaled by the largest weight so that it outranks the other terms.
            tgt.score += (tgt.cost * stretchWeight);
          }
      }
      // A new stamp before the next edge means its search starts from reset items while the scores
      // remain.
      ++stamp;

    }
    // Direction costs are added once per gap here, and the first gap with the lowest total wins,
    // scanning lower layers and lower positions first.
    int bestScore = Integer.MAX_VALUE;
    int bestPos = 0;
    int bestLayer = 0;
    for (int l = af; l <= at; ++l) {
      for (int p = 0, max = layerNodes[l].size() + 1; p < max; ++p) {
        QueueItem tgt = getItem(l,p);
        if (tgt.score != Integer.MAX_VALUE) {
          tgt.score += dirCosts[l - af];
        } else {
          continue;
        }
        if (tgt.score < bestScore) {
          bestScore = tgt.score;
          bestPos = p;
          bestLayer = l;
        }
      }
    }
    insertNodeAt(node,bestLayer,bestPos, edges);
  }

  /**
   * Inserts node at gap p of layer l, then searches from the node to the partners of its edges in
   * other layers and turns each found route into positions for the edge's chain nodes.
   */
  private void insertNodeAt(Node node, int l, int p, List edges) {
    graph.unhide(node);
    layers.getLayer(l).add(node);
    placeNodeAt(node,l,p);

    Map sourceSinks = new HashMap();
    ++stamp;
    // creating a new item for the new node
    QueueItem nodeItem = createItem(null,node);
    enqueue(nodeItem, 0);
    // Flags are set after enqueue but only read when the item is dequeued, so the node expands to
    // both neighbouring layers.
    nodeItem.flags = QueueItem.FLAG_LEFT | QueueItem.FLAG_RIGHT;

    int gn = 0;
    for (Iterator it = edges.iterator(); it.hasNext();) {
      final Edge e = (Edge) it.next();
      Node other = e.opposite(node);
      // Edges to partners in the same layer get no search target and are assigned without a route
      // below.
      if (layoutData.getNodeData(other).getLayer() == l) continue;
      QueueItem sourceSink = createItemFor(e,other);
      ++gn;
      sourceSinks.put(other,sourceSink);
    }
    // A single search collects routes to all gn partners.
    if (gn > 0) {
      dequeueRoute(gn);
    }

    // Routes are assigned in comparator order. Each assignment inserts chain nodes, and a later
    // insertion at an occupied slot lands before the node already there, so this order fixes the
    // side-by-side order of the chains.
    Comparators.sort(edges, new EdgeOrderComparator(node, l, sourceSinks));
    Iterator it = edges.iterator();
    while (it.hasNext()) {
      Edge e = (Edge) it.next();
      QueueItem partnerItem = (QueueItem) sourceSinks.get(e.opposite(node));
      if (partnerItem != null) {
        assignEdgeRoute(e, collectRoute(partnerItem));
      } else {
        assignEdgeRoute(e, (YList) null);
      }
    }
  }

  /**
   * Routes an edge between two placed nodes: endpoints more than one layer apart get a searched
   * route from the lower-index layer to the higher one, while neighbouring or equal layers are
   * handed to the item factory directly.
   */
  private void routeEdge(Edge e) {
    edgeInfo.get(e);
    // Edges with an endpoint outside the graph are left alone.
    if (!(graph.contains(e.source()) && graph.contains(e.target()))) 
      return;
    Node s = e.source();
    Node t = e.target();

    int trgLay = layoutData.getNodeData(t).getLayer();
    int srcLay = layoutData.getNodeData(s).getLayer();

    // Example: a source in layer 1 and a target in layer 4 give dist 3 and a route searched from
    // the source; the reverse layers give dist -3 and a route searched from the target.
    int dist = trgLay - srcLay;
    if (dist > 1) {
      assignEdgeRoute(e,createRouteBetween(e,s,t));
      return;
    } else if (dist == 1) {
      itemFactory.insertEdge(e);
      return;
    } else if (dist == 0) {
      itemFactory.insertEdge(e);
      return;
    } else if (dist == -1) {
      itemFactory.insertEdge(e);
      return;
    }
    if (dist < 0) {
      assignEdgeRoute(e,createRouteBetween(e,t,s));
      return;
    }
    return;
  }

  /**
   * Lets the item factory insert the edge. When it returns a chain of edges, it walks the chain
   * and the route backwards together, placing the source node of every chain edge except the first
   * at the route item's layer and gap. Example: chain s->d1->d2->t with route items r1, r2 places
   * d2 at r2 and d1 at r1.
   */
  private void assignEdgeRoute(Edge e, YList path) {
    EdgeList obligationParents = itemFactory.insertEdge(e);
    // A null result means there are no chain nodes to position.
    if (obligationParents == null) return;
    // path Cell
    ListCell c = path.lastCell();
    // obligParent Cell
    ListCell oc = obligationParents.lastCell();
    while (oc != obligationParents.firstCell()) {
      Node n = ((Edge) oc.getInfo()).source();
      QueueItem item = (QueueItem) c.getInfo();
      placeNodeAt(n,item.layer,item.index);
      // iterate backwards!
      oc = oc.pred();
      c = c.pred();
    }
  }

  /**
   * Searches from node towards layer tl and returns the route to the first gap of tl that is
   * dequeued.
   */
  private YList createRouteToLayer(Edge e, Node node, int tl) {
    // enqueue a search to the right layer...
    ++stamp;
    QueueItem nodeItem = createItem(e,node);

    enqueue(nodeItem, 0);

    for (int i = 0, l = layerNodes[tl].size() + 1; i < l; ++i) {
      QueueItem tgt = getItem(tl,i);
      tgt.flags = QueueItem.FLAG_SKIP | QueueItem.FLAG_TARGET;
    }
    nodeItem.flags = nodeItem.layer < tl ? QueueItem.FLAG_RIGHT : QueueItem.FLAG_LEFT;

    QueueItem result = dequeueRoute(1);

    return collectRoute(result);
  }

  /**
   * Searches from sourceNode to a node item for targetNode and returns the gaps in between in
   * layer order.
   */
  private YList createRouteBetween(Edge e, Node sourceNode, Node targetNode) {
    // enqueue a search to the right layer...
    ++stamp;
    QueueItem sourceNodeItem = createItem(e,sourceNode);
    QueueItem targetNodeItem = createItemFor(e,targetNode);
    int tl = targetNodeItem.layer;

    // Gaps of the target layer are not expanded; the target node item, stored behind them in the
    // same column, is reached directly from the adjacent layer through computeCost.
    for (int i = 0, l = layerNodes[tl].size() + 1; i < l; ++i) {
      QueueItem tgt = getItem(tl,i);
      tgt.flags = QueueItem.FLAG_SKIP;
    }
    sourceNodeItem.flags = tl < sourceNodeItem.layer ? QueueItem.FLAG_LEFT : QueueItem.FLAG_RIGHT;

    enqueue(sourceNodeItem, 0);

    dequeueRoute(1);

    // Only targetNodeItem carries the target flag, so the search stops exactly when it is
    // dequeued.
    return collectRoute(targetNodeItem);
  }

  private void clearNode(Node node) {
  }

  /**
   * Inserts node at index p of layer l, shifting later nodes and the same-layer costs of later
   * gaps one step right. Example: in [A, B, C] with p 1, C becomes 3 and B becomes 2, slot 3 takes
   * slot 2's costs and slot 2 takes slot 1's, and node goes after A with index 1, so slots 1 and 2
   * both carry the old slot 1 costs.
   */
  private void placeNodeAt(Node node, int l, int p) {
    // p is the position of node after the insertion
    YList layer = layerNodes[l];
    int offset = layer.size();
    // After insertion the layer holds size+1 nodes and needs size+2 gap slots; ensureCapacity
    // doubles that figure.
    if (items[l].length < layer.size() + 2) {
      ensureCapacity(l,layer.size() + 2);
    }
    // if (p >= offset) => will be added at the end
    // if (p < offset) => will be inserted at [p]
    final QueueItem[] column = items[l];
    if (p >= offset) {
      nodeCells.set(node,layer.addLast(node));
      nodeIndex.setInt(node,offset);
      return;
    } else {
      ListCell c;
      // Walks back from the last node over every node at index p or higher, stopping when offset
      // reaches p.
      for (c = layer.lastCell(); p < offset; offset--, c = c.pred()) {
        nodeIndex.setInt(c.getInfo(),offset);
        // shift queueitems up
        if (offset > 0 && column[offset - 1] != null) {
          QueueItem src = column[offset - 1];
          QueueItem tgt = getItem(l,offset);
          tgt.upperCost = src.upperCost;
          tgt.lowerCost = src.lowerCost;
        }
      }
      // c is the node just before index p, or null when p is 0.
      if (c == null) {
        nodeCells.set(node,layer.addFirst(node));
      } else {
        nodeCells.set(node,layer.insertAfter(node,c));
      }
    }
    nodeIndex.setInt(node,p);
  }

  /**
   * Returns a node item for n, placed in n's column directly behind the gaps at the first entry
   * not yet used by the current search. propagateCosts scans that area until the first null or
   * stale entry, so the item is found there. The item is a target that is never expanded and
   * starts unreached.
   */
  private QueueItem createItemFor(Edge e, Node n) {
    int l = layoutData.getNodeData(n).getLayer();
    int i = layerNodes[l].size() + 1;
    // skip the spare slots behind the layer that the current search already uses
    for (QueueItem[] qis = items[l]; i < qis.length; ++i) {
      if (qis[i] == null || qis[i].stamp != stamp) {
        break;
      }
    }
    QueueItem item;
    // An entry left over from an older search is reused after reset; its layer is set again
    // explicitly.
    if (i < items[l].length && items[l][i] != null) {
      item = items[l][i];
      item.reset();
      item.node = n;
      item.stamp = stamp;
      item.layer = l;
      item.index = nodeIndex.getInt(n);
      item.cost = Integer.MAX_VALUE;
      item.flags = QueueItem.FLAG_SKIP | QueueItem.FLAG_TARGET;
      if (e != null && this.hasPortConstraints) {
        item.portConstraint = e.source() == n ? layoutData.getEdgeData(e).getSPC() : layoutData.getEdgeData(e).getTPC();
      }
    } else {
      item = createItem(null,n);
      item.stamp = stamp;
      item.cost = Integer.MAX_VALUE;
      item.flags = QueueItem.FLAG_SKIP | QueueItem.FLAG_TARGET;

      // Grows the column to at least twice i+3 before storing the new item at i.
      if (i >= items[l].length)
        ensureCapacity(l,i+3);
      items[l][i] = item;

      if (e != null && this.hasPortConstraints) {
        item.portConstraint = e.source() == n ? layoutData.getEdgeData(e).getSPC() : layoutData.getEdgeData(e).getTPC();
      }
    }
    return item;
  }

  /**
   * Replaces column l with one of length 2*i that holds the old entries; callers only call it when
   * the column is shorter than i.
   */
  private void ensureCapacity(int l, int i) {
    QueueItem[] atl = new QueueItem[i * 2];
    System.arraycopy(items[l],0,atl,0,items[l].length);
    items[l] = atl;
  }

  static final  class RouteFlags {
    static final int  FLAG_UPPER = 1;
    static final int  FLAG_SAME = 1 << 1;

    int value;
  }

  /**
   * A search node, either a gap slot or a node item, holding its tentative cost, route parent and
   * expansion flags.
   */
  final static class QueueItem
  {
    /**
     * In dequeueRoute, LEFT expands to layer-1, RIGHT to layer+1 and DOWN along the item's own
     * layer; SKIP items are dequeued but not expanded, and TARGET items count towards the number
     * of targets a search waits for.
     */
    static final byte FLAG_LEFT = 1;
    static final byte FLAG_RIGHT = 1 << 1;
    static final byte FLAG_DOWN = 1 << 2;
    static final byte FLAG_BOTH_SIDES = FLAG_LEFT | FLAG_RIGHT;
    static final byte FLAG_ANY_MOVE = FLAG_BOTH_SIDES | FLAG_DOWN;
    static final byte FLAG_SKIP = 1 << 3;
    static final byte FLAG_TARGET = 1 << 4;

    static final byte KIND_NONE = 0;
    static final byte KIND_LEFT = 1;
    static final byte KIND_RIGHT = 1 << 1;

    // stamp of the search that last touched this item
    int stamp;

    // planned flags for this item
    byte flags = FLAG_BOTH_SIDES;

    // queue state of this item
    byte state = 0;

    // costs of same-layer edges spanning this position
    int upperCost;
    int lowerCost;

    // identification of source (layer + position will do...)
    int layer;
    int index;

    // the node associated with the item, null for plain positions
    Node node;

    // the predecessor on the route
    QueueItem parent;

    // the port constraint of the edge assigned to "node"
    PortConstraint portConstraint;

    // the offset to the base costs
    int offset;

    /**
     * Tentative route cost in the current search; Integer.MAX_VALUE means not reached.
     */
    int cost;

    /**
     * Sum of costs over several searches during one placement; reset leaves it untouched.
     */
    int score;

    /**
     * Storage used by the priority queue through ItemDataMap.
     */
    Object   userData;

    /**
     * Clears the search state but keeps stamp, layer, index, score and the same-layer costs, which
     * callers set or rely on separately.
     */
    public void reset() {
      parent = null;
      flags = FLAG_BOTH_SIDES;
      state = 0;
      cost = Integer.MAX_VALUE;
      offset = 0;
      portConstraint = null;
      node = null;
      userData = null;
    }

    public String toString() {
      return "QueueItem [" + layer + ":" + index + "] costs: " + cost + " score: " + score;
    }

  }

  /**
   * Lets the priority queue store and read its bookkeeping object in each item's userData; the
   * int, boolean and double accessors store nothing.
   */
  static final class ItemDataMap implements DataAcceptor, DataProvider
  {

    public int  getInt(Object dataHolder) {
      return 0;
    }

    public boolean  getBool(Object dataHolder) {
      return false;
    }

    public double  getDouble(Object dataHolder) {
      return 0;
    }

    public Object  get(Object dataHolder) {
      return ((QueueItem) dataHolder).userData;
    }

    public void  setInt(Object dataHolder, int value) {  }

    public void  setBool(Object dataHolder, boolean value) {  }

    public void  setDouble(Object dataHolder, double value) {  }

    public void  set(Object dataHolder, Object value) {
      ((QueueItem) dataHolder).userData = value;
    }
  }

  /**
   * Returns the item for gap i of layer l, creating it on first use or resetting it when an older
   * search last touched it; i must lie inside the column.
   */
  private QueueItem getItem(int l, int i) {
    QueueItem item = items[l][i];
    if (item == null) {
      item = new QueueItem();
      item.reset();
      item.layer = l;
      item.index = i;
      item.stamp = stamp;
      items[l][i] = item;
    } else if (item.stamp != stamp) {
      // reset necessary!
      item.reset();
      item.index = i;
      item.stamp = stamp;
    }
    return item;
  }

  /**
   * Creates an item that is stored in no column, so searches can start from it but never reach it;
   * its index and layer come from the node's current position.
   */
  private QueueItem createItem(Edge e, Node n) {
    QueueItem item = new QueueItem();
    item.reset();

    item.node = n;
    item.index = nodeIndex.getInt(n);
    item.layer = layoutData.getNodeData(n).getLayer();
    item.stamp = stamp;

    if (e != null && this.hasPortConstraints) {
      item.portConstraint = e.source() == n ? layoutData.getEdgeData(e).getSPC() : layoutData.getEdgeData(e).getTPC();
    }
    return item;
  }

  /**
   * Relaxation step of the search: an item still in the queue takes the new cost and parent only
   * if they are cheaper, an item already dequeued is left alone, and any other item is queued with
   * the new cost.
   */
  private void relax(QueueItem parent, QueueItem source, int newCost) {
    if (isQueued(source)) {
      if (newCost >= source.cost) {
        return;
      } else {
        decreaseCost(source,newCost);
        source.parent = parent;
        return;
      }

    }
    if (source.state == STATE_FEASIBLE) {
      return;
    }
    enqueue(source,newCost);
    // we did not get here yet! Check positional information!
    if ((source.flags & QueueItem.FLAG_BOTH_SIDES) == QueueItem.FLAG_BOTH_SIDES) {
      // On first reach, an item allowed to go both ways is narrowed to the direction of travel.
      // Coming from a lower layer index it continues right, from a higher one left, and along the
      // same layer it keeps the parent's direction; other flag bits are kept, so routes keep
      // moving through the layers one way.
      source.flags &= ~QueueItem.FLAG_BOTH_SIDES;
      int h = source.layer - parent.layer;
      source.flags |= (h < 0 ? QueueItem.FLAG_LEFT
                              : (h > 0 ? QueueItem.FLAG_RIGHT : (parent.flags & QueueItem.FLAG_BOTH_SIDES)));

    }
    source.parent = parent;
  }

  /**
   * Expands source into the adjacent layer l. It relaxes every gap of l with the source cost, the
   * crossings the segment would cause and the same-layer costs at both ends, then relaxes every
   * node item of the current search stored behind the gaps.
   */
  private void propagateCosts(QueueItem source, int l) {
    if (l < 0 || l >= items.length) {
      return;
    }
    int x = source.layer;
    int y = l;
    // upper means the search moves to lower layer indices; then the out-edges of layer l's nodes
    // are counted, otherwise their in-edges.
    boolean upper = y < x;

    int orig = source.index;

    // offsets caused by edges passing the source position
    int ku = 0;
    int kd = 0;

    int i = 0;

    // ku counts edges ending left of the source; after ku is added below, each gap's offset is the
    // number of edges the segment from the source to that gap would cross. Example: source gap 1,
    // with A (edge to index 0) and B (edge to index 2) in layer l, gives offsets 0, -1, 0 and ku
    // 1, so gaps 0, 1 and 2 end with 1, 0 and 1.
    getItem(l,i++).offset = ku;
    for (ListCell c = layerNodes[l].firstCell(); c != null;)
    {
      Node node = (Node) c.getInfo();

      if (upper) {
        for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          int j = nodeIndex.getInt(e.target()) - orig;
          if (j < 0) {
            ++ku;
            --kd;
          } else if(j > 0 || source.node == null) {
            ++kd;
          } else if (hasPortConstraints) {
            int o = 0;
            if (o < 0) {
              ++ku;
              --kd;
            } else if(o > 0) {
              ++kd;
            }
          }
        }
      } else {
        for (Edge e = node.firstInEdge(); e != null; e = e.nextInEdge()) {
          int j = nodeIndex.getInt(e.source()) - orig;
          if (j < 0) {
            ++ku;
            --kd;
          } else if(j > 0 || source.node == null) {
            ++kd;
          } else if (hasPortConstraints) {
            int o = 0;
            if (o < 0) {
              ++ku;
              --kd;
            } else if(o > 0) {
              ++kd;
            }
          }
        }
      }
      getItem(l,i++).offset = kd;
      c = c.succ();
    }
    int max = layerNodes[l].size();
    ++max;
    i = 0;
    // propagate, upOffset, overwrite costs...
    while (i < max) {
      QueueItem tgt  = getItem(l,i++);
      tgt.offset += ku;
      // Going up adds the source's upper same-layer cost and the gap's lower one; going down does
      // the reverse.
      if (l < source.layer) {
        // up:
        relax(source, tgt, tgt.offset + source.cost + source.upperCost + tgt.lowerCost);
      } else {
        // down:
        relax(source, tgt, tgt.offset + source.cost + source.lowerCost + tgt.upperCost);
      }
    }
    // Node items follow the gaps for as long as their stamp is current, and createItemFor keeps
    // them contiguous.
    QueueItem[] targets = items[l];
    i = max;
    // the node items of the current search behind the layer positions
    while (i < targets.length && targets[i] != null
            && (targets[i].stamp == stamp)) {
      QueueItem tgt  = targets[i++];
      int cost = computeCost(source, tgt);
      relax(source, tgt,source.cost+cost);
    }
  }

  private int computePortCost(Node node, Edge e, int i, PortConstraint pc) {
    boolean src = node == e.source();
    int j = nodeIndex.getInt(src ? e.target() : e.source());
    if (i == j) {
      i = -1;
    } else {
      i -= j;
    }
    PortConstraint edgePC = src ? layoutData.getEdgeData(e).getSPC() : layoutData.getEdgeData(e).getTPC();

    int portDisturbance = 0;
    if (portDisturbance != 0) {
      if (portDisturbance > 0) {
        if (i > 0) {
          return 0;
        } else {
          return -1;
        }
      } else {
        if (i < 0) {
          return 0;
        } else {
          return 1;
        }
      }
    }
    return 0;
  }

  /**
   * Cost of the segment from source to the node item target: it counts the edges of target's layer
   * that would cross the segment, plus the source's same-layer cost on that side. target.node must
   * be in layerNodes[target.layer], since the walk stops only on it.
   */
  private int computeCost(QueueItem source, QueueItem target) {
    boolean up = target.layer < source.layer;
    int Y = source.index;
    int u = 0;
    int d = 0;

    // walker on target layer up to the target's node
    ListCell g = layerNodes[target.layer].firstCell();
    // Nodes before the target's node add one for each edge ending at or right of the source index,
    // while the d and u steps cancel for edges ending left of it.
    while (g.getInfo() != target.node) {
      Node wireObj = (Node) g.getInfo();

      if (up) {
        for (Edge e = wireObj.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          int j = nodeIndex.getInt(e.target());
          if (j < Y) {
            d++;
            u--;
          } else {
            u++;
          }
        }
      } else {
        for (Edge e = wireObj.firstInEdge(); e != null; e = e.nextInEdge()) {
          int j = nodeIndex.getInt(e.source());
          if (j < Y) {
            d++;
            u--;
          } else {
            u++;
          }
        }
      }
      g = g.succ();
    }

    // port costs of the edges at the target's node
    if (this.hasPortConstraints) {
      Node wireObj = (Node) g.getInfo();

      if (up) {
        for (Edge e = wireObj.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          if (computePortCost(e.source(),e,source.index, target.portConstraint) != 0) {
            d++;
          }
        }
      } else {
        for (Edge e = wireObj.firstInEdge(); e != null; e = e.nextInEdge()) {
          if (computePortCost(e.target(),e,source.index, target.portConstraint) != 0) {
            d++;
          }
        }
      }
    }

    // nodes behind the target's node
    for (ListCell h = g.succ(); h != null; h = h.succ())
    {
      // Nodes after the target's node add one for each edge ending left of the source index.
      Node wireObj = (Node) h.getInfo();

      if (up) {
        for (Edge e = wireObj.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          if (nodeIndex.getInt(e.target()) < Y) {
            d++;
          }
        }
      } else {
        for (Edge e = wireObj.firstInEdge(); e != null; e = e.nextInEdge()) {
          if (nodeIndex.getInt(e.source()) < Y) {
            d++;
          }
        }
      }
    }

    int result = d + u;
    result += up ? source.upperCost : source.lowerCost ;
    return result;
  }

  /**
   * An item's state is 0 when unseen in this search, then queued, then dequeued with a final cost.
   */
  private static final int STATE_QUEUED = 1;
  private static final int STATE_FEASIBLE = 2;

  private final boolean isQueueEmpty() {
    return queue.isEmpty();
  }

  private final boolean isQueued(QueueItem i) {
    return queue.contains(i);
  }

  /**
   * Also stamps the item, so later lookups treat it as part of the current search.
   */
  private final QueueItem enqueue(QueueItem i, int cost) {
    queue.add(i,cost);
    i.stamp = stamp;
    i.state = STATE_QUEUED;
    i.cost = cost;

    return i;
  }

  /// changes the priority of an item already in the queue
  private final QueueItem decreaseCost(QueueItem i, int cost) {
    i.cost = cost;
    queue.decreasePriority(i,cost);

    return i;
  }

  /**
   * Removes the cheapest item and marks its cost as final, so relax ignores it afterwards.
   */
  private final QueueItem dequeueMin() {
    QueueItem i = (QueueItem) queue.removeMin();
    i.state = STATE_FEASIBLE;
    return i;
  }

  /**
   * Builds the list of gap items on the route ending at target, leaving out the start item and
   * leaving out target itself when it is a node item. For routes moving in one direction, the list
   * runs from the lowest to the highest layer index. Throws IllegalStateException if the chain
   * holds items of an older search or a node item in between; target must have a parent.
   */
  private YList collectRoute(QueueItem target) {
    // travels backwards along the parents of the route
    YList result;

    boolean up = target.layer > target.parent.layer;

    result = new YList();

    if (target.node == null) {
      if (target.stamp != stamp) {
        throw new IllegalStateException();
      }
      if (up) {
        result.addFirst(target);
      } else {
        result.addLast(target);
      }
    }
    target = target.parent;

    while (target != null && target.parent != null)
    {
      if (target.stamp != stamp) {
        throw new IllegalStateException();
      }
      if (target.node != null) {
        throw new IllegalStateException();
      }
      if (up) {
        result.addFirst(target);
      } else {
        result.addLast(target);
      }
      target = target.parent;
      if (target.stamp != stamp) {
        throw new IllegalStateException();
      }
    }
    return result;
  }

  /**
   * Runs the search until cnt target items have been dequeued, then clears the queue and returns
   * the last of them; throws IllegalStateException if the queue runs empty first. Items flagged
   * SKIP are not expanded, and the rest expand by their DOWN, RIGHT and LEFT flags.
   */
  private QueueItem dequeueRoute(int cnt) {
    while (!isQueueEmpty()) {
      QueueItem item = dequeueMin();

      if ((item.flags & QueueItem.FLAG_TARGET) == QueueItem.FLAG_TARGET) {
        if (--cnt <= 0) {
          // Leftover items keep their queued state; the next search increments the stamp, so they
          // are reset before reuse.
          queue.clear();
          return item;
        }
      }
      // skip items are not expanded
      if ((item.flags & QueueItem.FLAG_SKIP) == QueueItem.FLAG_SKIP) continue;
      if ((item.flags & QueueItem.FLAG_DOWN) == QueueItem.FLAG_DOWN)
      {
        propagateCosts(item);
      }
      if ((item.flags & QueueItem.FLAG_RIGHT) == QueueItem.FLAG_RIGHT) {
        propagateCosts(item,item.layer + 1);
      }
      if ((item.flags & QueueItem.FLAG_LEFT) == QueueItem.FLAG_LEFT) {
        propagateCosts(item,item.layer - 1);
      }
    }
    if (cnt > 0) {
      throw new IllegalStateException("Could not find route to " + cnt + " items!");
    }
    return null;
  }

  /**
   * These accessors return null and read no state.
   */
  public Object  graphData(int dataIndex) { return null; }

  public Object  edgeData(int dataIndex) { return null; }

  public Object  portData(int dataIndex, int portIndex) { return null; }

  public Object  graphData() { return null; }

  public Object  layoutInfo() { return null; }

  /**
   * Orders the edges of a newly inserted node. Edges whose partner has no route come last, and
   * partners in layers before the node's layer come before those after it. The remaining routes
   * are compared gap by gap from the node's side, with the higher gap index first.
   */
  final class EdgeOrderComparator implements Comparator
  {
    /**
     * Each edge's key is computed once and reused.
     */
    private final Map cache = new HashMap();

    private final Node sourceNode;
    private final Map itemsByNode;
    private final int layer;

    EdgeOrderComparator(Node sourceNode, int l, Map itemsByNode) {
      this.itemsByNode = itemsByNode;
      this.layer = l;
      this.sourceNode = sourceNode;
    }

    public int  compare(Object o1, Object o2) {
      final Edge e1 = (Edge) o1;
      final Edge e2 = (Edge) o2;
      final Node n1 = e1.opposite(sourceNode);
      final Node n2 = e2.opposite(sourceNode);

      QueueItem i1 = (QueueItem) itemsByNode.get(n1);
      QueueItem i2 = (QueueItem) itemsByNode.get(n2);
      if (i1 == null) {
        if (i2 == null) {
          return 0;
        } else {
          return 1;
        }
      } else if (i2 == null) {
        return -1;
      }

      boolean frontside1 = i1.layer < layer;
      boolean frontside2 = i2.layer < layer;

      if (frontside1 != frontside2) {
        return frontside1 ? -1 : 1;
      }

      // from here on, all items will either be bottom or top...
      int[] p1 = (int[]) cache.get(e1);
      if (p1 == null) {
        cache.put(e1,p1 = edgeKey(e1));
      }

      int[] p2 = (int[]) cache.get(e2);
      if (p2 == null) {
        cache.put(e2,p2 = edgeKey(e2));
      }

      // When one key is a prefix of the other, the edge with the shorter key comes first.
      int j = 0;
      for (;j < p1.length && j < p2.length && p1[j] == p2[j]; ++j)
        ;
      if (j < p1.length) {
        if (j < p2.length)
          return Comparators.compare(p2[j],p1[j]);
        else
          return 1;
      } else if (j < p2.length) {
        return -1;
      }
      return 0;
    }

    /**
     * Gap indices along the route, running from the gap next to the node's layer up to the
     * partner's own index. The array length is the layer distance, and it is filled from the back
     * while walking from the partner item to the start item. Example: a layer distance of 3 gives
     * the two gaps in between, followed by the partner's index.
     */
    private final int[] edgeKey(Edge e) {
      Node x = e.opposite(sourceNode);
      final int[] p = new int[Math.abs(layoutData.getNodeData(sourceNode).getLayer() - layoutData.getNodeData(x).getLayer())];

      QueueItem i = (QueueItem) itemsByNode.get(e.opposite(sourceNode));
      int c = p.length - 1;

      while (i.parent != null) {
        p[c] = i.index;
        i = i.parent;
        c--;
      }
      return p;
    }

  }

}
