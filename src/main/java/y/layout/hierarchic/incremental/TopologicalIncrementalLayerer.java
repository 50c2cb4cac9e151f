package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import y.algo.GraphConnectivity;
import y.algo.RankAssignments;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.layout.LayoutGraph;
import y.layout.hierarchic.WeightedLayerer;
import y.util.GraphPartitionManager;

/**
 * Layerer implementation that uses topological information to incorporate new
 * nodes into an existing layering.
 * <p>
 * Incremental nodes that belong to a connected component containing already
 * layered nodes are placed by a layer assignment of a graph in which each
 * existing layer is represented by a single node. New layers are inserted
 * where this assignment requires them.
 * </p>
 * <p>
 * Components that do not contain any already layered nodes are layered
 * separately using the {@link #getSeparateComponentsLayerer() separateComponentsLayerer}
 * and merged into the layering using the
 * {@link #getLayeredComponentsMerger() layeredComponentsMerger}.
 * </p>
 */
public class TopologicalIncrementalLayerer implements Layerer
{
  private Layerer separateComponentsLayerer;
  private LayeredComponentsMerger layeredComponentsMerger;

  /**
   * Creates a new instance of TopologicalIncrementalLayerer.
   * The standard {@link LayeredComponentsMerger}
   * for this layerer implementation is {@link DefaultLayeredComponentsMerger}.
   */
  public TopologicalIncrementalLayerer()
  {
    // Defaults used for components containing no layered nodes.
    this.separateComponentsLayerer = new OldLayererWrapper(new WeightedLayerer());
    this.layeredComponentsMerger = new DefaultLayeredComponentsMerger();
  }

  // applies the layerer and merger found in the given configuration map
  void applyConfiguration(final Map map)
  {
    // Only values of the right type are taken; missing or mistyped entries keep the current
    // settings.
    Object separateComponentsLayerer = map.get("IncrementalLayerer.separateComponentsLayerer");
    if (separateComponentsLayerer instanceof Layerer)
    {
      setSeparateComponentsLayerer((Layerer) separateComponentsLayerer);
    }
    Object layeredComponentsMerger = map.get("IncrementalLayerer.layeredComponentsMerger");
    if (layeredComponentsMerger instanceof LayeredComponentsMerger)
    {
      setLayeredComponentsMerger((LayeredComponentsMerger) layeredComponentsMerger);
    }
  }
  
  public void assignLayers(LayoutGraph graph, Layers layers, final LayoutDataProvider incrementalHints)
  {
    final DataProvider incrementalNodes = graph.getDataProvider(HierarchicLayouter.INCREMENTAL_NODES_DPKEY);
    if (incrementalNodes == null) {
      return;  //Nothing to do  
    }
    
    //Create a list to hold the unlayered nodes which shall be managed by this layerer
    ArrayList incrementalNodesArray = new ArrayList(64);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
      if (incrementalNodes.getBool(nc.node()))
        incrementalNodesArray.add(nc.node());

    //compute graph connectivity
    Graph g = new Graph();
    NodeMap componentIds = graph.createNodeMap();
    int componentCount = GraphConnectivity.connectedComponents(graph, componentIds);
    int components[] = new int[componentCount];
    for (int i = 0; i < components.length; i++)
      components[i] = i;

    final Node[] layeredNodes = new Node[graph.N()];

    EdgeMap costsE = g.createEdgeMap();
    EdgeMap minDistE = g.createEdgeMap();
    NodeMap yNM = g.createNodeMap();
    NodeMap isDummyNM = g.createNodeMap();

    // One representative node per existing layer; consecutive representatives are chained with
    // minimum distance 1 so the existing layer order survives the rank assignment.
    final Node[] layerRepres = new Node[layers.size()];
    // Upper bound on the span of the rank assignment (existing layers plus one layer per new node
    // plus slack); used below to make the original direction of each new edge dominate its dummy
    // edge.
    int maxEdgeCost = layers.size() + incrementalNodesArray.size() + 2;
    int maxCost = maxEdgeCost;

    // Components holding layered nodes are relabeled with the component id of the first node of
    // layer 0; with no layers this is -1, which no component id equals, so every component is then
    // handled separately.
    int rootId = layers.size() > 0 ? componentIds.getInt(layers.getLayer(0).getList().firstNode()) : -1;

    // create representator graph, representing current layering
    for (int i = 0; i < layerRepres.length; i++)
    {
      final Node rep = g.createNode();
      layerRepres[i] = rep;
      int sumInDeg = 0;
      for (ListCell lc = layers.getLayer(i).getList().firstCell(); lc != null; lc = lc.succ())
      {
        final Node n = (Node) lc.getInfo();
        sumInDeg += n.inDegree();
        layeredNodes[n.index()] = rep;
        // Overwrites the entry with rootId, so after this loop the array lists only components
        // without layered nodes under their own id.
        components[componentIds.getInt(n)] = rootId;  // mark the components containing layered nodes
      }
      if (i > 0)
      {
        final Edge e = g.createEdge(layerRepres[i - 1], rep);
        minDistE.setInt(e, 1);
        // Weighting the chain edge by the in-degree of layer i discourages stretching layers that
        // many edges enter.
        costsE.setInt(e, sumInDeg);
        maxCost = Math.max(maxCost, sumInDeg);
      }
    }
    
    // join all components containing layered nodes into the root component
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
    {
      // Merges all components touching layered nodes into the single root component, so one rank
      // assignment can place them together.
      if (components[componentIds.getInt(nc.node())] == rootId)
        componentIds.setInt(nc.node(), rootId);
    }

    List uns = new ArrayList(incrementalNodesArray.size() + 32);

    for (Iterator it = incrementalNodesArray.iterator(); it.hasNext();)
    {
      Node node = (Node) it.next();
      if (componentIds.getInt(node) != rootId)  // skip nodes of components without layered nodes
        continue;

      // Each incremental node gets its own representative; edges to nodes already seen (existing
      // layers or earlier incremental nodes) become representative edges, and parallel edges only
      // add 1 to the cost.
      Node rep = g.createNode();
      layeredNodes[node.index()] = rep;

      // add edges to the representator graph, which might be needed
      // for the layering, after the representators have been inserted
      int ec = 0;
      for (Edge e = node.firstInEdge(); e != null; e = e.nextInEdge())
      {
        if (e.isSelfLoop())
          continue;

        ++ec;
        Node oPair = layeredNodes[e.source().index()];
        // Edges to incremental nodes not yet visited are added later from the other end, when that
        // node is processed; edges into separate components have no representative and are
        // ignored.
        if (oPair != null)
        {
          Edge exEdge = oPair.getEdgeTo(rep);
          if (exEdge == null)
          {
            final Edge iE = g.createEdge(oPair, rep);
            uns.add(iE);
            costsE.setInt(iE, 1);
          } else
            costsE.setInt(exEdge, costsE.getInt(exEdge) + 1);
        }
      }
      for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge())
      {
        if (e.isSelfLoop())
          continue;

        ++ec;
        Node oPair = layeredNodes[e.target().index()];
        if (oPair != null)
        {
          Edge exEdge = rep.getEdgeTo(oPair);
          if (exEdge == null)
          {
            final Edge iE = g.createEdge(rep, oPair);
            uns.add(iE);
            costsE.setInt(iE, 1);
          } else
            costsE.setInt(exEdge, costsE.getInt(exEdge) + 1);
        }
      }
    }
    
    final int scaledMaxCost = maxCost;
    // Each collected edge u->v is turned around to dmy->u plus dmy->v with minimum distance 1 on
    // dmy->v. The reversed edge carries maxEdgeCost times more cost, so pulling u up to dmy's rank
    // (which keeps u above v) is usually cheaper than letting v sit at or above u. Example: cost
    // 2, scaledMaxCost 10, maxEdgeCost 8 gives dmy->v 20 and dmy->u 160.
    for (int k = 0; k < uns.size(); k++)
    {
      final Edge e = (Edge) uns.get(k);
      final int cost = costsE.getInt(e) * scaledMaxCost;

      final Node dmy = g.createNode();
      isDummyNM.setBool(dmy, true);
      final Edge dmyE = g.createEdge(dmy, e.target());
      minDistE.setInt(dmyE, 1);
      costsE.setInt(dmyE, cost);
      costsE.setInt(e, maxEdgeCost * cost);
      g.changeEdge(e, dmy, e.source());
    }

    // get layer assignments
    RankAssignments.simplex(g, yNM, costsE, minDistE);

    // Dummy nodes are left out of the minimum so that the topmost real node lands at depth 0.
    int yBase = Integer.MAX_VALUE;
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next())
      if (!isDummyNM.getBool(nc.node()))
        yBase = Math.min(yBase, yNM.getInt(nc.node()));

    int layerOffset = 0;

    // create appropriate layers
    for (int i = 0; i < layerRepres.length; i++)
    {
      // add new layers
      final int newDepth = yNM.getInt(layerRepres[i]) - yBase;
      // Inserts empty layers until existing layer i reaches its computed depth; layerOffset then
      // steps past it. Example: depths 0, 2 insert one layer before the second existing layer.
      while (newDepth > layerOffset)
        layers.insert((byte) 0, layerOffset++);
      layerOffset++;
    }
    
    // add the unlayered nodes to their corresponding layers
    for (Iterator it = incrementalNodesArray.iterator(); it.hasNext();)
    {
      Node n = (Node) it.next();
      if (componentIds.getInt(n) != rootId)  // skip nodes of components without layered nodes
        continue;
      Node pair = layeredNodes[n.index()];
      // Only nodes outside the root component lack a representative, and those are skipped above,
      // so this branch is a guard that falls back to layer 0.
      if (pair == null)
      {
        if (layers.size() == 0)
          layers.insert((byte) 0, 0);
        layers.getLayer(0).add(n);
      } else
      {
        int nm = yNM.getInt(pair) - yBase;
        // New nodes may rank below the last existing layer, so layers are appended at the end as
        // needed.
        while (nm >= layers.size())
          layers.insert((byte) 0, layers.size());
        layers.getLayer(nm).add(n);
      }
    }
    
    // layer connected components separate and merge them back to gather
    GraphPartitionManager partitionManager = new GraphPartitionManager(graph, componentIds);
    for (int i = 0; i < components.length; i++)
    {
      int id = components[i];
      if (id == rootId)
        continue;
      // Hides every other component so that the separate layerer sees only this one; unhideAll
      // afterwards restores the full graph.
      partitionManager.displayPartition(new Integer(id));
      Layers tmpLayers = layers.createInstance();
      separateComponentsLayerer.assignLayers(graph, tmpLayers, incrementalHints);
   
      layeredComponentsMerger.merge(graph, incrementalHints, tmpLayers, layers);
    }
    partitionManager.unhideAll();
    graph.disposeNodeMap(componentIds);
  }

  /**
   * This layerer heuristic relies on layered graph components to be
   * processed in a special way. This layerer instance is used when handling
   * layered components that have been identified to not provide already
   * placed nodes that belong to the unlayered nodes that should be processed.
   * @return a Layerer instance used for layering fully unlayered components.
   */
  public Layerer getSeparateComponentsLayerer()
  {
    return separateComponentsLayerer;
  }

  /**
   * Sets the Layerer that should be used as separateComponentsLayerer.
   * @param separateComponentsLayerer the Layerer to set.
   * @see #getSeparateComponentsLayerer()
   */
  public void setSeparateComponentsLayerer(Layerer separateComponentsLayerer)
  {
    // Null is rejected so that assignLayers can always call the layerer without a check.
    if (separateComponentsLayerer == null)
      throw new NullPointerException();
    this.separateComponentsLayerer = separateComponentsLayerer;
  }

  /**
   * This layerer heuristic relies on layered graph components to be
   * processed in a special way. This instance is used to merge the layered
   * components generated by the {@link #getSeparateComponentsLayerer()
   * separateComponentsLayerer} into the global layering.
   * @return a LayeredComponentsMerger instance used to merge layered
   * components into a global layering.
   */
  public LayeredComponentsMerger getLayeredComponentsMerger()
  {
    return layeredComponentsMerger;
  }

  /**
   * Sets the fully layered components merger.
   * @param layeredComponentsMerger the LayeredComponentsMerger to set.
   */
  public void setLayeredComponentsMerger(LayeredComponentsMerger layeredComponentsMerger)
  {
    // Null is rejected so that assignLayers can always call the merger without a check.
    if (layeredComponentsMerger == null)
      throw new NullPointerException();
    this.layeredComponentsMerger = layeredComponentsMerger;
  }
}
