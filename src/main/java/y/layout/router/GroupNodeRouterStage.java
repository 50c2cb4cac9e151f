/*
 * Wraps a layouter chain that contains an OrthogonalEdgeRouter so that edges at group nodes are
 * routed in a separate pass from the rest of the graph. For a graph with groups, doLayout hides
 * every group node and runs the core once for the remaining edges. It then unhides group nodes and
 * their edges in conflict-free batches, runs the core again for each batch, and parks each routed
 * edge on small temporary end nodes. At the end it restores the original ends and paths and
 * removes every helper node. canLayout reuses doLayout with a CoreLayouterProbe put in place of
 * the core, so the real core is only asked whether it can handle each intermediate graph.
 */
package y.layout.router;

import java.util.HashSet;
import java.util.Set;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YList;
import y.geom.YPoint;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.Layouter;
import y.layout.NodeLayout;
import y.layout.grouping.Grouping;
import y.layout.grouping.GroupingKeys;
import y.util.DataProviderAdapter;

public class GroupNodeRouterStage extends AbstractLayoutStage {
	
  boolean groupingFlagUnused;
  static final Object groupBorderNodeDpKey;
  boolean useGroupBorderNodes;
  
  public GroupNodeRouterStage() {
    groupingFlagUnused = false;
    useGroupBorderNodes = true;
  }
  
  public GroupNodeRouterStage(Layouter layouter) {
	  super(layouter);
    groupingFlagUnused = false;
    useGroupBorderNodes = true;
  }
  
  public boolean canLayout(LayoutGraph graph) {
    if(getCoreLayouter() == null) return true;
    // The probe makes itself this stage's core layouter, so the doLayout call below sends every
    // core invocation to the probe instead of laying out.
    CoreLayouterProbe probe = new CoreLayouterProbe(this);
    doLayout(graph);
    return probe.canLayout(graph);
  }

  public void doLayout(LayoutGraph graph) {
  	
    // Looks through the core chain; without such a router, or on a flat graph, the else branch
    // just delegates to the core.
    OrthogonalEdgeRouter octr = findOrthogonalRouter();
    final DataProvider groupDP = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
    if(!Grouping.isFlat(graph) && octr != null) {
      boolean groupingFlag = useGroupBorderNodes;
      if(octr.getCrossingCost() <= 0.0D) groupingFlag = false;
      
      // first step: collapse nodes...
      final EdgeMap origSourceMap = graph.createEdgeMap();
      final EdgeMap origTargetMap = graph.createEdgeMap();
      final EdgeList groupedEdges = new EdgeList();
      final NodeList groupedNodes = new NodeList();
      final NodeMap groupBorderMap = graph.createNodeMap();
      // The provider is added before any flag is set, so the map is in place for the first core
      // run.
      if(groupingFlag) graph.addDataProvider(groupBorderNodeDpKey, groupBorderMap);
      Grouping grouping = new Grouping(graph);
      HashSet vec = new HashSet();
      
      for(NodeCursor nc= graph.nodes();nc.ok();nc.next()) {
        Node node = nc.node();
        if(groupDP.getBool(node)) {
          for(EdgeCursor ec= node.edges();ec.ok();ec.next()) {
            Edge edge = ec.edge();
            if(vec.add(edge)) groupedEdges.add(edge);
          }
          groupedNodes.add(node);
          if(groupingFlag) {
            // small stand-in node whose self loop traces the border of the hidden group node
            Node collapseNode = graph.createNode();
            NodeLayout nodeLayout = graph.getLayout(node);
            graph.setSize(collapseNode, octr.getMinimumDistance(), octr.getMinimumDistance());
            graph.setCenter(collapseNode, nodeLayout.getX(), nodeLayout.getY());
            YList polyline = new YList();
            polyline.add(new YPoint(nodeLayout.getX() + nodeLayout.getWidth(), nodeLayout.getY()));
            polyline.add(new YPoint(nodeLayout.getX() + nodeLayout.getWidth(), nodeLayout.getY() + nodeLayout.getHeight()));
            polyline.add(new YPoint(nodeLayout.getX(), nodeLayout.getY() + nodeLayout.getHeight()));
            Edge edge = graph.createEdge(collapseNode, collapseNode);
            graph.setPoints(edge, polyline);
            groupBorderMap.setBool(collapseNode, true);
          }
          // The node is hidden only after its edges are collected, because hiding removes them
          // from node.edges().
          graph.hide(node);
        }
      }

      final Object key = octr.getSelectedEdgesDpKey();
      final DataProvider origDP = graph.getDataProvider(key);
      final DataProvider origNodesDP = graph.getDataProvider(octr.getSelectedNodesDpKey());
      // The original sphere of action and providers are captured so the filters below can keep
      // honouring them and the end of doLayout can restore them.
      final byte origSOA = octr.getSphereOfAction();
      DataProviderAdapter dpa = new DataProviderAdapter() {
        public boolean getBool(Object dataHolder) {
          Edge edge = (Edge)dataHolder;
          if(origSOA == 2 && !origDP.getBool(edge)) return false;
          else if(origSOA == 4) {
            if(!origNodesDP.getBool(edge.source()) && !origNodesDP.getBool(edge.target())) return false;
          } else if(groupBorderMap.getBool(edge.source())) return false;
          return true;
        }
      };
      // Value 2 makes the router consult the provider under the selected-edges key, which is
      // replaced by dpa right after.
      octr.setSphereOfAction((byte)2);
      graph.addDataProvider(key, dpa);
      getCoreLayouter().doLayout(graph);
      // from now on only the edges at group nodes are routed
      graph.addDataProvider(key, new DataProviderAdapter() {
        public boolean getBool(Object dataHolder) {
          Edge edge = (Edge)dataHolder;
          if(origSOA == 2 && !origDP.getBool(edge)) return false;
          else if(origSOA == 4) {
            if(!origNodesDP.getBool(edge.source()) && !origNodesDP.getBool(edge.target())) return false;
          } else if(groupBorderMap.getBool(edge.source())) return false;
          if(groupDP.getBool(edge.source()) || groupDP.getBool(edge.target())) return true;
          return false;
        }
      });

      // route the group edges in batches whose group hierarchies do not interfere
      EdgeList lobs1 = new EdgeList(groupedEdges.edges());
      // cobs collects nodes locked for the current batch. When an end is a hidden group node, its
      // ancestors and descendants are locked. For example, once an edge at group G is taken, an
      // edge at a child C of G waits for a later round.
      Set cobs = new HashSet();
      EdgeList list = new EdgeList();
      while(true) {
        list.clear();
        cobs.clear();
        for(ListCell listCell = lobs1.firstCell();listCell != null;listCell = listCell.succ()) {
          Edge gte = (Edge)listCell.getInfo();
          if(!cobs.contains(gte.source()) && !cobs.contains(gte.target())) {
            if(!graph.contains(gte.source())) {
              for(Node gn= grouping.getParent(gte.source());gn != null;gn = grouping.getParent(gn)) {
                cobs.add(gn);
              }
              cobs.addAll(grouping.getDescendants(gte.source()));
            }
            if(!graph.contains(gte.target())) {
              for(Node gn= grouping.getParent(gte.target());gn != null;gn = grouping.getParent(gn)) {
                cobs.add(gn);
              }
              cobs.addAll(grouping.getDescendants(gte.target()));
            }
            list.add(gte);
            // Taken edges leave lobs1, so each group edge is routed in exactly one batch; an empty
            // batch means lobs1 is exhausted.
            lobs1.removeCell(listCell);
          }
        }
        if(list.isEmpty()) {
          // all batches done: restore group nodes and original edge ends
          for(NodeCursor nc= groupedNodes.nodes();nc.ok();nc.next()) {
            if(!graph.contains(nc.node())) graph.unhide(nc.node());
          }
          for(EdgeCursor ec= groupedEdges.edges();ec.ok();ec.next()) {
            Edge edge = ec.edge();
            Node source = (Node) origSourceMap.get(edge);
            Node tempSource = null;
            Node tempTarget = null;
            // A null map entry means that end was never replaced by a temporary node, so the
            // current end is already the original.
            if(source == null) source = edge.source();
            else tempSource = edge.source();
            Node target = (Node) origTargetMap.get(edge);
            if(target == null) target = edge.target();
            else tempTarget = edge.target();

            YList polyline = graph.getPathList(edge);
            // changeEdge may reset the bends, so the path is read first and reapplied to keep the
            // routed geometry.
            graph.changeEdge(edge, source, target);
            graph.setPath(edge, polyline);
            if(tempSource != null) graph.removeNode(tempSource);
            // The check avoids a second removal when both ends were the same temporary node.
            if(tempTarget != null && tempTarget != tempSource) {
              graph.removeNode(tempTarget);
            }
          }
          for(NodeCursor nc= graph.nodes();nc.ok();nc.next()) {
            if(groupBorderMap.getBool(nc.node())) {
              graph.removeNode(nc.node());
            }
          }
          octr.setSphereOfAction(origSOA);
          graph.removeDataProvider(key);
          // When no provider was registered originally, the key stays removed.
          if(origDP != null) graph.addDataProvider(key, origDP);
          graph.disposeEdgeMap(origSourceMap);
          graph.disposeEdgeMap(origTargetMap);
          graph.disposeNodeMap(groupBorderMap);
          grouping.dispose();
          return;
        }
        // A group end is unhidden; unhiding an edge needs both its ends present, so ends come
        // first.
        for(EdgeCursor ec= list.edges();ec.ok();ec.next()) {
          Edge edge = ec.edge();
          if(!graph.contains(edge.source())) {
            graph.unhide(edge.source());
          }
          if(!graph.contains(edge.target())) {
            graph.unhide(edge.target());
          }
          if(!graph.contains(edge)) {
            graph.unhide(edge);
          }
        }
        getCoreLayouter().doLayout(graph);
        // detach the routed edges from their group nodes by attaching them to small temporary nodes
        for(EdgeCursor ec= list.edges();ec.ok();ec.next()) {
          Edge edge = ec.edge();
          // A 5×5 temporary node at the path's first point takes the group's place. The group can
          // then be hidden again without losing this routed edge, and later batches see the edge
          // as an ordinary obstacle.
          if(groupDP.getBool(edge.source())) {
            Node temp = graph.createNode();
            graph.setSize(temp, 5D, 5D);
            YList p = graph.getPathList(edge);
            graph.setCenter(temp, (YPoint)p.first());
            Node old = edge.source();
            graph.changeEdge(edge, temp, edge.target());
            graph.setPath(edge, p);
            origSourceMap.set(edge, old);
          }
          if(groupDP.getBool(edge.target())) {
            Node temp = graph.createNode();
            graph.setSize(temp, 5D, 5D);
            YList p = graph.getPathList(edge);
            graph.setCenter(temp, (YPoint)p.last());
            Node old = edge.target();
            graph.changeEdge(edge, edge.source(), temp);
            graph.setPath(edge, p);
            origTargetMap.set(edge, old);
          }
        }
        // Re-hides the groups unhidden for this batch so the next batch starts from the collapsed
        // state.
        for(NodeCursor nc= groupedNodes.nodes();nc.ok();nc.next()) {
          if(graph.contains(nc.node())) {
            graph.hide(nc.node());
          }
        }
      }
    } else {
      getCoreLayouter().doLayout(graph);
    }
  }

  OrthogonalEdgeRouter findOrthogonalRouter() {
    Layouter layouter = getCoreLayouter();
    // Only LayoutStage instances expose a further core, so the search stops at the first plain
    // layouter; that includes a CoreLayouterProbe put in place as core.
    for(;layouter instanceof LayoutStage;layouter = ((LayoutStage)layouter).getCoreLayouter()) {
      if(layouter instanceof OrthogonalEdgeRouter) return (OrthogonalEdgeRouter)layouter;
    }
    return null;
  }

  static 
  {
    groupBorderNodeDpKey = "GroupNodeRouterStage#GROUP_BORDER_NODE_DBKEY";
  }

  static class CoreLayouterProbe extends AbstractLayoutStage {
	  
    boolean coreCanLayout = true;
    Layouter savedCoreLayouter;
    LayoutStage owningStage;
    
    /**
     * Links itself between the owning stage and that stage's former core, which it keeps for its
     * own checks and for restoring later.
     */
    CoreLayouterProbe(LayoutStage stage) {
      savedCoreLayouter = stage.getCoreLayouter();
      owningStage = stage;
      setCoreLayouter(savedCoreLayouter);
      stage.setCoreLayouter(this);
    }

    public void doLayout(LayoutGraph graph) {
      // A single rejection sticks; later calls cannot set coreCanLayout back to true.
      if(!getCoreLayouter().canLayout(graph)) coreCanLayout = false;
    }

    /**
     * Must be called after the probing doLayout: it puts the saved core back on the owning stage
     * and reports the result, ignoring the graph argument.
     */
    public boolean canLayout(LayoutGraph graph) {
      owningStage.setCoreLayouter(savedCoreLayouter);
      return coreCanLayout;
    }
  }
}
