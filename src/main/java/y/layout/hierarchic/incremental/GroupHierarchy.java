package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.layout.LayoutGraph;
import y.layout.grouping.Grouping;
import y.layout.grouping.GroupingKeys;
import y.util.Comparators;
import y.util.Maps;

/**
 * Extension of {@link GroupInfo} to represent the top level of the grouping data.
 */
class GroupHierarchy extends GroupInfo
{
  ArrayList items;
  Graph graph;
  LayoutGraph layoutGraph;
  LayoutDataProvider layoutDataProvider;
  NodeMap itemByNode;
  boolean hasGroups = true;

  /**
   * Creates a new instance of GroupHierarchy.
   */
  GroupHierarchy(GroupingSupport support_, LayoutGraph graph_,
                 LayoutDataProvider dataProvider_)
  {
    // The root item has no node; getParentItem relies on that null to end ancestor chains.
    super(support_, null);

    layoutGraph = graph_;
    layoutDataProvider = dataProvider_;

    items = new ArrayList();

    DataProvider groupDP = graph_.getDataProvider(GroupingKeys.GROUP_DPKEY);
    DataProvider nodeIdDP = graph_.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
    DataProvider parentIdDP = graph_.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);

    // Without all three grouping keys the instance stays flat: nothing is added to items and
    // itemByNode stays null.
    if ((groupDP == null) || (nodeIdDP == null) || (parentIdDP == null))
    {
      hasGroups = false;

      return;
    }

    itemByNode = Maps.createHashedNodeMap();

    // create items
    Grouping grouping = new Grouping(graph_);
    HashMap itemById = new HashMap();

    items.add(this);
    itemByNode.set(null, this);

    for (NodeCursor nc = graph_.nodes(); nc.ok(); nc.next())
    {
      Node node = nc.node();

      Object nodeId = nodeIdDP.get(node);

      // Only group nodes with at least one child become items. Empty groups are mapped by id to
      // the node itself, like plain nodes.
      if (grouping.isGroupNode(node) && !grouping.getChildren(node).isEmpty())
      {
        // create group item
        GroupInfo item = new GroupInfo(support_, node);
        itemById.put(nodeId, item);
        items.add(item);
        itemByNode.set(node, item);
      }
      else
      {
        itemById.put(nodeId, node);
      }
    }

    // find parent id not contained in graph
    Object topItemId = null;

    for (NodeCursor nc = graph_.nodes(); nc.ok(); nc.next())
    {
      Node node = nc.node();

      Object parentId = parentIdDP.get(node);

      if (itemById.containsKey(parentId) == false)
      {
        topItemId = parentId;

        break;
      }
    }

    for (NodeCursor nc = graph_.nodes(); nc.ok(); nc.next())
    {
      Node node = nc.node();

      Object nodeId = nodeIdDP.get(node);
      Object parentId = parentIdDP.get(node);
      Object item = itemById.get(nodeId);
      Object parentItem = itemById.get(parentId);

      // A parent id that names no node, as for top-level nodes, falls back to the root. The cast
      // needs every parent id found to map to a group item.
      if (parentItem == null)
      {
        parentItem = this;
      }

      GroupInfo ip = (GroupInfo)parentItem;

      HierarchicLayouter.HierarchicNodeData data = (HierarchicLayouter.HierarchicNodeData)dataProvider_.getNodeData(node);
      // The group node is stored in the node data, which getParentItem later reads.
      data.setGroupNode(ip.node);
      addItem(item, ip);
    }

    // Only the root is present, so no non-empty group exists.
    if (items.size() <= 1)
    {
      hasGroups = false;
    }

    grouping.dispose();
  }

  void assignLayerItems(Layers layers, ItemFactory itemFactory)
  {
    for (int i = 0; i < layers.size(); ++i)
    {
      Layer layer = layers.getLayer(i);
      addLayerItems(layer, layer.getList().firstCell(), itemFactory, this);
    }
  }

  /**
   * Updates for each GroupInfo the ranks/layers of its minLayer/maxLayer/firstInnerLayer/lastInnerLayer.
   */
  void recordLayerExtents(Layers layers, NodeMap excludedNodes)
  {
    // first reset all group layer extents
    for (Iterator iterator = items.iterator(); iterator.hasNext();)
    {
      GroupInfo groupInfo = (GroupInfo)iterator.next();

      // Extents are cleared so groups without nodes in this run keep none from an earlier run.
      groupInfo.minLayer = null;
      groupInfo.maxLayer = null;

      groupInfo.firstInnerLayer = null;
      groupInfo.lastInnerLayer = null;
    }

    for (int i = 0; i < layers.size(); ++i)
    {
      Layer layer = layers.getLayer(i);
      NodeList items = layer.getList();

      for (ListCell cell = items.firstCell(); cell != null; cell = cell.succ())
      {
        Node node = (Node)cell.getInfo();
        // A null map means no node is excluded.
        if(excludedNodes==null|| !excludedNodes.getBool(node))
        {
          GroupInfo groupInfo = getParentItem(node);
          if (groupInfo == null)
          {
            NodeData nodeData = layoutDataProvider.getNodeData(node);
            groupInfo = support.getGroupInfo(nodeData.getGroupNode());
          }


          // Layers are visited in ascending order, so the first hit is the minimum and the last
          // assignment to maxLayer is the maximum.
          if (groupInfo.minLayer == null)
          {
            groupInfo.minLayer = layer;
          }

          // layer types 2 and 3 do not count as inner layers
          if ((groupInfo.firstInnerLayer == null) && (layer.getType() != 2) && (layer.getType() != 3))
          {
            groupInfo.firstInnerLayer = layer;
          }

          if ((layer.getType() != 2) && (layer.getType() != 3))
          {
            groupInfo.lastInnerLayer = layer;
          }

          groupInfo.maxLayer = layer;
        }

      }
    }
    updateBounds();

  }

  /**
   * Resolves the grouping of the chain nodes of type 1 and assigns
   * these nodes to their groups.
   */
  void resolveChainGroups(LayoutDataProvider data)
  {
    // To determine whether we have to consider swim lanes or not.
    boolean considerSwimLanes = support.hasSwimLaneProvider();

    // Indexed by node index, so node indices must not change during this call.
    NodeMap processedChains = Maps.createIndexNodeMap(new boolean[layoutGraph.N()]);

    // process each chain once, starting at the node next to the source of its associated edge
    for (NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next())
    {
      Node node = nc.node();
      HierarchicLayouter.HierarchicNodeData nd = (HierarchicLayouter.HierarchicNodeData)data.getNodeData(node);

      if (nd.getType() == 1)
      {
        Edge e = nd.getAssociatedEdge();

        // Only the first node of a chain passes the next check, which requires its in-edge to come
        // from the source of the associated edge. The walk then follows first out-edges while the
        // type stays 1, all with that same edge.
        if (processedChains.getBool(node))
        {
          continue;
        }
        else if (node.firstInEdge().source() != e.source())
        {
          // not the first node of the chain
          continue;
        }

        else
        {
          processedChains.setBool(node, true);

          // walk along the chain
          for (; nd.getType() == 1; node = node.firstOutEdge().target(), nd = (HierarchicLayouter.HierarchicNodeData)data.getNodeData(node))
          {
            Node source = e.source();
            Node target = e.target();
            // the layouter leads the edge to the first chain node; the chain ends at its real target
            while (data.getNodeData(target).getType() == 1)
            {
              target = target.firstOutEdge().target();
            }
            YList sa = ancestorChain(source);
            YList ta = ancestorChain(target);

            // Ancestor chains run innermost first and end at the root, so popping the equal tails
            // leaves the innermost common group. For sa [A, B, root] and ta [C, B, root], root and
            // B are popped, groupNode becomes B, and sa [A] and ta [C] remain.
            GroupInfo groupNode = this;

            // strip the common ancestors, the innermost one is the default group
            while (!sa.isEmpty() && !ta.isEmpty() && (sa.last() == ta.last()))
            {
              groupNode = (GroupInfo)sa.popLast();
              ta.popLast();
            }

            nd.setGroupNode(groupNode.node);

            // The source-side search below may override the common group, and the target-side
            // search runs after it, so a target-side match wins when both match. Both read
            // minLayer and maxLayer, so recordLayerExtents must have run first.
            int layer = nd.getLayer();

            // prefer a source side group that still spans the layer
            for (ListCell c = sa.firstCell(); c != null; c = c.succ())
            {
              GroupInfo d = (GroupInfo)c.getInfo();

              if (d.maxLayer.getIndex() >= layer)
              {
                nd.setGroupNode(d.node);

                break;
              }
            }

            // then a target side group that already spans the layer
            for (ListCell c = ta.firstCell(); c != null; c = c.succ())
            {
              GroupInfo d = (GroupInfo)c.getInfo();

              if (d.minLayer.getIndex() <= layer)
              {
                nd.setGroupNode(d.node);

                break;
              }
            }
          }
        }
      }
    }

    // add each chain node to the item of its parent group
    for (NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next())
    {
      Node node = nc.node();

      NodeData nd = data.getNodeData(node);

      // Items are added in a second pass, only after every chain node's group node has been
      // settled.
      if (nd.getType() == 1)
      {
        getParentItem(node).addItem(node);

        // To consider swim lane hint during moving node from one to another group.
        if (considerSwimLanes)
        {
          clampSwimLane(nd.getGroupNode(), (HierarchicLayouter.HierarchicNodeData)nd);
        }

      }
    }
  }

  /**
   * Clamps a node's swim lane to the swim lane range of the given group.
   */
  void clampSwimLane(Node group, HierarchicLayouter.HierarchicNodeData nd)
  {
    SwimLaneDescriptor sld = nd.getSwimLaneDescriptor();

    SwimLaneDescriptor min = support.getMinSwimLane(group); // GroupInfo's min swim lane hint.
    SwimLaneDescriptor max = support.getMaxSwimLane(group); // GroupInfo's max swim lane hint.

    // A node without a lane is left alone, and a missing bound leaves that side open. For lane 5
    // with bounds 2 and 4 the node gets the max lane; for lane 1 it gets the min lane.
    if (sld != null)
    {
      int idx = sld.getComputedLaneIndex();

      if (min != null)
      {
        if (min.getComputedLaneIndex() > idx)
        {
          nd.setSwimLaneDescriptor(min);
        }
      }

      if (max != null)
      {
        if (max.getComputedLaneIndex() < idx)
        {
          nd.setSwimLaneDescriptor(max);
        }
      }
    }
  }

  /**
   * Returns all groups on the ancestor chain of the given graph node.
   * Starts with parent of the given graph node.
   */
  YList ancestorChain(Node node)
  {
    YList result = new YList();

    // The loop ends only at the root, whose getParentItem is null, so the root is always the last
    // element.
    for (GroupInfo a = getParentItem(node); a != null; a = getParentItem(a))
    {
      result.add(a);
    }

    return result;
  }

  /**
   * Sets the current group node for the given graph node.
   */
  void setGroupOf(Node node, GroupInfo groupInfo)
  {
    HierarchicLayouter.HierarchicNodeData nd = (HierarchicLayouter.HierarchicNodeData)layoutDataProvider.getNodeData(node);

    nd.setGroupNode(groupInfo.node);
  }

  /**
   * Returns the parent group item of a node or group item.
   *
   * @param o
   *          an instance of either Node or GroupInfo
   */
  GroupInfo getParentItem(Object o)
  {
    // The root returns null; any other item, or an object that is neither Node nor GroupInfo,
    // without a known parent throws IllegalStateException.
    if (o instanceof GroupInfo)
    {
      o = ((GroupInfo)o).node;

      if (o == null)
      {
        // root has no parent
        return null;
      }
    }

    if (o instanceof Node)
    {
      Node node = (Node)o;

      NodeData nd = layoutDataProvider.getNodeData(node);

      Node parentNode = nd.getGroupNode();

      GroupInfo parentItem = support.getGroupInfo(parentNode);

      if (parentItem != null)
      {
        return parentItem;
      }
    }

    throw (new IllegalStateException("Item has no parent"));
  }

  /**
   * Associates the given item with a parent item
   */
  void addItem(Object o, GroupInfo groupInfo)
  {
    groupInfo.addItem(o);
  }

  /**
   * False when a grouping key is missing or no group has children.
   */
  public boolean hasGroups()
  {
    return hasGroups;
  }

  /**
   * Checks if the source/target of the given edge is at the border side of one of its
   * connected groups and assigns the source/target to the parent of that group.
   */
  boolean routeEdgeToGroup(Edge edge, LayoutDataProvider data)
  {
    Node source = edge.source();
    Node target = edge.target();

    NodeData nd1 = data.getNodeData(source);
    NodeData nd2 = data.getNodeData(target);

    GroupInfo parentGroup = null;

    // target is boundary node
    if (nd2.getType() == 9)
    {
      // If the end node's own group is the root, getParentItem(parent) is null and nothing is
      // rerouted.
      Node group = nd2.getAssociatedNode();

      if (data.getNodeData(group).getType() == 15)
      {
        GroupInfo parent = getParentItem(group);

        // source is connected to the group
        Node ds = source;

        if (nd1.getType() == 8)
        {
          ds = nd1.getAssociatedNode();
        }

        if (support.isDescendant(ds, parent.node))
        {
          parentGroup = getParentItem(parent);
        }
      }
    }
    // source is boundary node
    if ((parentGroup == null) && (nd1.getType() == 8))
    {
      Node group = nd1.getAssociatedNode();

      if (data.getNodeData(group).getType() == 15)
      {
        GroupInfo parent = getParentItem(group);

        // target is connected to the group
        Node dt = target;

        if (nd2.getType() == 9)
        {
          dt = nd2.getAssociatedNode();
        }

        if (support.isDescendant(dt, parent.node))
        {
          parentGroup = getParentItem(parent);
        }
      }
    }

    // check if nodes are routed to a group
    if (parentGroup != null)
    {
      // Only end nodes of types 9 and 8 move; a true result makes the caller skip the edge.
      if (nd2.getType() == 9)
      {
        setGroupOf(target, parentGroup);
        parentGroup.addItem(target);

        // To handle swim lanes.
        clampSwimLane(parentGroup.node, (HierarchicLayouter.HierarchicNodeData)nd2);
      }

      if (nd1.getType() == 8)
      {
        setGroupOf(source, parentGroup);
        parentGroup.addItem(source);

        // To handle swim lanes.
        clampSwimLane(parentGroup.node, (HierarchicLayouter.HierarchicNodeData)nd1);
      }

      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Assigns the end nodes of type 8 and 9 of the edges that are not handled by
   * {@link #routeEdgeToGroup(Edge, LayoutDataProvider)} to a group spanning their layer.
   */
  public void assignBoundaryEdgeGroups(Layers layers, LayoutDataProvider data)
  {
    for (EdgeCursor ec = layoutGraph.edges(); ec.ok(); ec.next())
    {
      Edge edge = ec.edge();

      if (routeEdgeToGroup(edge, data) == true)
      {
        continue;
      }

      Node source = edge.source();
      Node target = edge.target();

      NodeData nd1 = data.getNodeData(source);
      NodeData nd2 = data.getNodeData(target);

      // The loop runs once; the breaks only choose which branch applies. When the target is of
      // type 9, the source is handled in that branch and the upward branch is skipped.
      while (true)
      {
        // downwards edge boundary cross edges to groups
        if (nd2.getType() == 9)
        {
          Node group = nd2.getAssociatedNode();
          NodeData gp = data.getNodeData(group);
          GroupInfo parentItem = getParentItem(getParentItem(group));
          boolean atRoot = (parentItem == null);
          if (atRoot)
          {
            parentItem = this;
          }
          // Both ends go to the group enclosing the target's group, but only if the source layer
          // lies inside that group's extents; the root counts as spanning every layer.
          if ((gp.getType() == 15) &&
              (nd1.getType() == 8) &&
              (atRoot || ((nd1.getLayer() >= parentItem.minLayer.getIndex()) && (nd1.getLayer() <= parentItem.maxLayer.getIndex()))))
          {
            setGroupOf(target, parentItem);
            setGroupOf(source, parentItem);
            parentItem.addItem(target);
            clampSwimLane(parentItem.node, (HierarchicLayouter.HierarchicNodeData)nd1);
            parentItem.addItem(source);
            clampSwimLane(parentItem.node, (HierarchicLayouter.HierarchicNodeData)nd2);
            break;
          }


          GroupInfo parent;

          if (nd1.getType() == 8)
          {
            group = nd1.getAssociatedNode();
            gp = data.getNodeData(group);
                       if(gp.getType() == 15)
            parent = getParentItem(getParentItem(group));
            else
              parent = getParentItem(nd1.getAssociatedNode());
            setGroupOf(source, parent);
            parent.addItem(source);
            clampSwimLane(parent.node, (HierarchicLayouter.HierarchicNodeData)nd1);
          }
          else
          {
            parent = getParentItem(source);
          }

          GroupInfo p = parent;
          int layer = nd2.getLayer();

          // The target climbs outward from the source's group until a group reaches its layer. The
          // root stops the climb without checking its extents. For a group spanning layers 2 to 4
          // and a target in layer 6, the climb continues past it.
          while (p != this)
          {
            if (p.maxLayer.getIndex() < layer)
            {
              p = getParentItem(p);
            }
            else
            {
              break;
            }
          }

          setGroupOf(target, p);
          p.addItem(target);

          // To handle swim lanes.
          clampSwimLane(p.node, (HierarchicLayouter.HierarchicNodeData)nd2);

          break;
        }

        // upwards edge boundary cross edges to groups
        if (nd1.getType() == 8)
        {
          GroupInfo parent = getParentItem(target);

          GroupInfo p = parent;
          int layer = nd1.getLayer();

          // Mirror case: the search starts at the target's group and climbs until a group starts
          // at or above the source layer.
          while (p != this)
          {
            if (p.minLayer.getIndex() > layer)
            {
              p = getParentItem(p);
            }
            else
            {
              break;
            }
          }

          setGroupOf(source, p);
          p.addItem(source);

          // To handle swim lanes.
          clampSwimLane(p.node, (HierarchicLayouter.HierarchicNodeData)nd1);
        }

        break;
      }
    }
  }

  /**
   * Assigns the nodes of type 10 to a group derived from their neighbors.
   */
  public void assignPortGroups(Layers layers, LayoutDataProvider data)
  {
    for (NodeCursor nc1 = layoutGraph.nodes(); nc1.ok(); nc1.next())
    {
      Node n = nc1.node();
      NodeData nd = data.getNodeData(n);
      if (nd.getType() == 10)
      {
        // Nodes of type 10 need at least one in-edge and one out-edge.
        Node source = n.firstInEdge().source();
        NodeData nd1 = data.getNodeData(source);
        NodeData nd2 = data.getNodeData(n.firstOutEdge().target());

        // by default the group of the predecessor
        GroupInfo parent = getParentItem(source);

        if ((nd1.getType() == 15) &&
            (nd2.getType() == 15))
        {
          // both neighbors are of type 15: use the inner group if one contains the other
          if (support.isDescendant(nd1.getGroupNode(), nd2.getGroupNode()))
          {
            // When one neighbor's group lies inside the other's, the item enclosing the outer
            // group is taken. Equal groups take the item enclosing that group, and unrelated
            // groups keep the predecessor's group.
            parent = getParentItem(nd2.getGroupNode());
          }
          else if (support.isDescendant(nd2.getGroupNode(), nd1.getGroupNode()))
          {
            parent = getParentItem(nd1.getGroupNode());
          }
          else if (nd2.getGroupNode() == nd1.getGroupNode())
          {
            parent = getParentItem(nd1.getGroupNode());
          }
        }

        // otherwise the group of the neighbor of type 15
        else if (nd1.getType() == 15)
        {
          parent = getParentItem(nd1.getGroupNode());
        }

        else if (nd2.getType() == 15)
        {
          parent = getParentItem(nd2.getGroupNode());
        }

        setGroupOf(n, parent);
        parent.addItem(n);
        clampSwimLane(parent.node, (HierarchicLayouter.HierarchicNodeData)nd);
      }
    }
  }

  /**
   * Lets each group item among the layer items of this group lay out its layer items.
   */
  public void layoutItems(Layers layers, LayoutDataProvider data)
  {
    for (int i = 0; i < layers.size(); ++i)
    {
      for (ListCell cell = layerItems(i).firstCell(); cell != null; cell = cell.succ())
      {
        if (cell.getInfo() instanceof GroupInfo)
        {
          GroupInfo ii = (GroupInfo)cell.getInfo();

          ii.layoutLayerItems(layers, i, data);
        }
      }
    }
  }

  // consulting the neighbor list of the given item and returns the best matching group.
  // a "best" match is either a group containing all neighbors or the group
  // with the highest protection value.
  private GroupInfo findBoundaryItem(int layerNumber, Node node, boolean up)
  {
    // The two fixes widen a group's span by one layer toward the side being searched. For example,
    // with up true and layerNumber 5, a group spanning layers 2 to 4 passes because 4 + 1 >= 5 and
    // 2 <= 5.
    int upFix = up ? 0 : 1;
    int downFix = up ? 1 : 0;

    HashMap protectionMap = new HashMap();
    HashSet processedGroups = new HashSet();

    // This collects predecessors whatever the value of up; adY below always holds the successors.
    NodeList adX = collectAdjacentNodes(node, true);

    HashMap matchMapUp = new HashMap();
    YList matchesUp = new YList();

    // for all adjacent nodes
    // prepare possible matches and protection counting.
    for (NodeCursor nc = adX.nodes(); nc.ok(); nc.next())
    {
      Node x = nc.node();

      GroupInfo parent = getParentItem(x);

      // count the neighbors per parent group
      if (parent != null)
      {
        if (matchMapUp.containsKey(parent))
        {
          int i = ((Integer)matchMapUp.get(parent)).intValue();
          matchMapUp.put(parent, new Integer(i + 1));
        }
        else
        {
          matchMapUp.put(parent, new Integer(1));
        }
      }

      // PROTECTION COUNTING, i.e. i decreases even if the group is skipped for matches
      YList ancestors = ancestorChain(x);
      // The protection value starts at the chain length and drops by one per ancestor, so inner
      // groups score higher. For a chain [A, B, root], A gets 3, B gets 2 and root gets 1. Here it
      // drops for every ancestor, even ones that fail the span test.
      int i = ancestors.size();

      for (ListCell cell = ancestors.firstCell(); cell != null; cell = cell.succ())
      {
        GroupInfo a = (GroupInfo)cell.getInfo();

        // the group should span the given layer number (otherwise it is
        // not suitable as a match at all)
        if (((a.maxLayer.getIndex() + downFix >= layerNumber) && a.minLayer.getIndex() - upFix <= layerNumber) &&
            !processedGroups.contains(a))
        {
          // A group met through several neighbors keeps the value from the first neighbor that
          // reached it.
          matchesUp.add(a);
          processedGroups.add(a);
          protectionMap.put(a, new Integer(i));
        }

        --i;
      }
    }

    // A complete match means every neighbor has this group as its direct parent. It is checked
    // only on the side given by up, and an empty neighbor list never matches.
    if (up)
    {
      YCursor yc = matchesUp.cursor();

      // check for a group containing all neighbors
      for (; yc.ok(); yc.next())
      {
        GroupInfo i = (GroupInfo)yc.current();

        // indicates a complete match.
        if (matchMapUp.containsKey(i) &&
            (((Integer)matchMapUp.get(i)).intValue() == adX.size()))
        {
          return i;
        }
      }
    }

    NodeList adY = collectAdjacentNodes(node, false);
    YList matchesDown = new YList();
    YList matchesBottom = new NodeList();
    processedGroups.clear();
    HashMap matchMapDown = new HashMap();

    // same for the adjacent nodes in the other direction
    for (NodeCursor nc = adY.nodes(); nc.ok(); nc.next())
    {
      Node y = nc.node();

      GroupInfo parent = getParentItem(y);

      // count the neighbors per parent group
      if (parent != null)
      {
        if (matchMapDown.containsKey(parent))
        {
          int i = ((Integer)matchMapDown.get(parent)).intValue();
          matchMapDown.put(parent, new Integer(i + 1));
        }
        else
        {
          matchMapDown.put(parent, new Integer(1));
        }
      }

      YList ancestors = ancestorChain(y);
      // In this pass the value only drops for ancestors that span the layer.
      int i = ancestors.size();

      for (ListCell cell = ancestors.firstCell(); cell != null; cell = cell.succ())
      {
        GroupInfo a = (GroupInfo)cell.getInfo();

        // the group should span the given layer number (otherwise it is
        // not suitable as a match at all)
        if (((a.maxLayer.getIndex() + downFix >= layerNumber) && a.minLayer.getIndex() - upFix <= layerNumber))
        {
          if (!processedGroups.contains(a))
          {
            matchesDown.add(a);
            processedGroups.add(a);

            // A group reached from both predecessors and successors goes to matchesBottom.
            // Otherwise it joins matchesUp, so matchesUp then holds candidates from either side.
            if (protectionMap.containsKey(a))
            {
              // matched from both directions
              matchesBottom.add(a);
            }
            else
            {
              matchesUp.add(a);

              // PROTECTION COUNTING AGAIN
              protectionMap.put(a, new Integer(i));
            }
          }

          --i;
        }
      }
    }

    if (!up)
    {
      // check for a group containing all neighbors
      for (YCursor yc = matchesDown.cursor(); yc.ok(); yc.next())
      {
        GroupInfo i = (GroupInfo)yc.current();

        // indicates a complete match.
        if (matchMapDown.containsKey(i) &&
            (((Integer)matchMapDown.get(i)).intValue() == adY.size()))
        {
          return i;
        }
      }
    }

    // prepared lists for metric evaluation
    YList allMatches = (matchesBottom.isEmpty()) ? matchesUp : matchesBottom;


    // Groups matched from both directions take precedence. The pick is the highest protection
    // value, and the strict comparison keeps the earlier candidate on ties. Null comes back when
    // no group spans the layer.
    if (allMatches.isEmpty())
    {
      return null;
    }
    else
    {
      // find best match by maximum metric value
      GroupInfo best = (GroupInfo)allMatches.first();

      int metric = ((Integer)protectionMap.get(best)).intValue();
      YCursor yc = allMatches.cursor();

      for (; yc.ok(); yc.next())
      {
        GroupInfo i = (GroupInfo)yc.current();

        int v = ((Integer)protectionMap.get(i)).intValue();

        if (metric < v)
        {
          best = i;
          metric = v;
        }
      }

      return best;
    }


  }

  /**
   * Collects all endpoints of edges adjacent to the given node
   * and resolves nodes of type 6 and 7 via their own neighbors in the same direction.
   * If <code>topDown</code> is set to true then
   * the predecessors are collected, otherwise
   * the successors are collected.
   */
  private NodeList collectAdjacentNodes(Node node, boolean topDown)
  {
    NodeList visited = new NodeList();
    NodeList boundaries = new NodeList();

    if (topDown)
    {
      boundaries.addAll(node.predecessors());
    }
    else
    {
      boundaries.addAll(node.successors());
    }

    while (!boundaries.isEmpty())
    {
      Node b = boundaries.popNode();
      NodeData data = layoutDataProvider.getNodeData(b);

      // Nodes of types 6 and 7 are stepped through, not collected, by following their predecessors
      // or successors in the same direction. A neighbor reached along two paths is added twice and
      // counts twice in the size checks.
      if ((data.getType() == 6) ||
          (data.getType() == 7))
      {
        if (topDown)
        {
          boundaries.addAll(b.predecessors());
        }
        else
        {
          boundaries.addAll(b.successors());
        }
      }
      else
      {
        // node is considered a "direct" neighbor
        visited.add(b);
      }
    }

    return visited;
  }

  /**
   * Assigns the boundary nodes of type 6 and 7 in each layer to their best matching group.
   */
  void assignBoundaryItems(Layers layers)
  {
    Layer layer;

    for (int i = 0, n = layers.size(); i < n; ++i)
    {
      layer = layers.getLayer(i);

      for (ListCell cell = layer.getList().firstCell(); cell != null; cell = cell.succ())
      {
        Node node = (Node)cell.getInfo();
        NodeData data = layoutDataProvider.getNodeData(node);

        if (data.getType() == 6)
        {
          // Type 6 checks for a complete match among the predecessors, type 7 among the
          // successors. Both need the layer extents from recordLayerExtents.
          GroupInfo il = findBoundaryItem(i, node, true);
          ((HierarchicLayouter.HierarchicNodeData)data).setGroupNode(il.node);
          addItem(node, il);

          // To handle swim lanes.
          clampSwimLane(il.node, (HierarchicLayouter.HierarchicNodeData)data);
        }

        else if (data.getType() == 7)
        {
          GroupInfo il = findBoundaryItem(i, node, false);
          ((HierarchicLayouter.HierarchicNodeData)data).setGroupNode(il.node);
          addItem(node, il);

          // To handle swim lanes.
          clampSwimLane(il.node, (HierarchicLayouter.HierarchicNodeData)data);
        }
      }
    }
  }

  /**
   * Assigns the parent (group) item to each each layer item inside
   * a particular layer.
   */
  public void prepareItemLayers(Layers layers, LayoutDataProvider data)
  {
    // Every item is reset before any layer list is refilled.
    for (int i = 0, n = items.size(); i < n; ++i)
    {
      ((GroupInfo)items.get(i)).reset();
    }

    for (int i = 0, n = layers.size(); i < n; ++i)
    {
      for (ListCell cell = layers.getLayer(i).getList().firstCell(); cell != null; cell = cell.succ())
      {
        Node node = (Node)cell.getInfo();

        GroupInfo parent = getParentItem(node);
        parent.layerItems(i).add(node);

        // nodes of type 12 also put their group into the layer of the enclosing group
        if (data.getNodeData(node).getType() == 12)
        {
          // The group of a type 12 node also becomes a layer item of its enclosing group in this
          // layer.
          getParentItem(parent).layerItems(i).add(parent);
        }
      }
    }
  }

  /**
   * Computes the common parent node of a pair of given nodes.
   *
   * @return <code>null</code> if one of both args is null
   */
  public Node commonAncestor(Node source, Node target)
  {
    // Identical arguments, including two nulls, return the first one.
    if (source == target)
    {
      return source;
    }

    if ((source == null) || (target == null))
    {
      return null;
    }

    // Indexed by node index, so both nodes must belong to the source's graph.
    int[] counting = new int[source.getGraph().N()];

    YList sa = ancestorChain(source);
    YList ta = ancestorChain(target);

    counting[source.index()]++;

    for (YCursor sc = sa.cursor(); sc.ok(); sc.next())
    {
      Object o = sc.current();
      Node n = null;

      if (o instanceof Node)
      {
        n = (Node)o;
      }

      if (o instanceof GroupInfo)
      {
        n = ((GroupInfo)o).node;
      }

      if (n != null)
      {
        counting[n.index()]++;
      }
    }

    if (counting[target.index()] > 0)
    {
      return target;
    }

    // Target ancestors are scanned innermost first, so the first marked one is the nearest shared
    // group. The root has no node, so sharing only the root gives null.
    for (YCursor tc = ta.cursor(); tc.ok(); tc.next())
    {
      Object o = tc.current();

      Node n = null;

      if (o instanceof Node)
      {
        n = (Node)o;
      }

      if (o instanceof GroupInfo)
      {
        n = ((GroupInfo)o).node;
      }

      if ((n != null) && (counting[n.index()] > 0))
      {
        return n;
      }
    }

    return null;
  }

  /**
   * Sets the inner layers of each group in the subtree of the given group to the first and last
   * layer of its range that is no in-between layer (types 2 and 3).
   */
  void assignInnerLayers(Layers layers, GroupInfo group)
  {
    for (Iterator it = group.children.iterator(); it.hasNext();)
    {
      Object o = it.next();
      if (o instanceof GroupInfo)
      {
        assignInnerLayers(layers, (GroupInfo)o);
      }
    }
    if ((group.minLayer == null) || (group.maxLayer == null))
    {
      return;
    }
    group.firstInnerLayer = null;
    group.lastInnerLayer = null;
    for (int i = group.minLayer.getIndex(); i <= group.maxLayer.getIndex(); i++)
    {
      Layer layer = layers.getLayer(i);
      if ((layer.getType() != 2) && (layer.getType() != 3))
      {
        if (group.firstInnerLayer == null)
        {
          group.firstInnerLayer = layer;
        }
        group.lastInnerLayer = layer;
      }
    }
  }

  /**
   * Drops the group border nodes (types 12 and 13) from the items of all groups.
   */
  void removeBorderNodeItems(LayoutDataProvider data)
  {
    for (Iterator it = items.iterator(); it.hasNext();)
    {
      GroupInfo info = (GroupInfo)it.next();
      for (Iterator children = info.children.iterator(); children.hasNext();)
      {
        Object o = children.next();
        if ((o instanceof Node) && ((data.getNodeData((Node)o).getType() == 12) || (data.getNodeData((Node)o).getType() == 13)))
        {
          children.remove();
        }
      }
      info.reset();
    }
  }

  /**
   * Sorts the items of every group in the layer by the given positions of their nodes (a group by
   * the mean position of its nodes); the sort is stable. Child groups ordered in an earlier layer
   * since the last invalidation keep their order from there.
   */
  void sortLayerItems(int layer, float[] positions)
  {
    sortItems(this, layer, positions);
  }

  /**
   * Sorts the items of the group in the layer by position and returns the sum and count of the
   * positions of its nodes there.
   */
  private double[] sortItems(GroupInfo group, int layer, float[] positions)
  {
    final HashMap keys = new HashMap();
    final HashMap previous = new HashMap();
    double sum = 0;
    int count = 0;
    for (ListCell cell = group.layerItems(layer).firstCell(); cell != null; cell = cell.succ())
    {
      Object o = cell.getInfo();
      if (o instanceof GroupInfo && ((GroupInfo)o).orderedLayer >= 0 && ((GroupInfo)o).orderedLayer != layer)
      {
        previous.put(o, new Integer(group.layerItems(((GroupInfo)o).orderedLayer).indexOf(o)));
      }
      double[] sc = (o instanceof GroupInfo) ? sortItems((GroupInfo)o, layer, positions)
          : new double[]{positions[((Node)o).index()], 1};
      keys.put(o, new Double(sc[1] > 0 ? sc[0] / sc[1] : 0));
      sum += sc[0];
      count += sc[1];
    }
    Comparators.sort(group.layerItems(layer), new Comparator()
    {
      public int compare(Object o1, Object o2)
      {
        return Comparators.compare(((Double)keys.get(o1)).doubleValue(), ((Double)keys.get(o2)).doubleValue());
      }
    });
    // child groups ordered in an earlier layer keep their order from there, so that no two groups
    // swap places from one layer to the next
    ArrayList kept = new ArrayList();
    for (ListCell cell = group.layerItems(layer).firstCell(); cell != null; cell = cell.succ())
    {
      if (previous.containsKey(cell.getInfo()))
      {
        kept.add(cell.getInfo());
      }
    }
    Comparators.sort(kept, new Comparator()
    {
      public int compare(Object o1, Object o2)
      {
        return ((Integer)previous.get(o1)).intValue() - ((Integer)previous.get(o2)).intValue();
      }
    });
    Iterator it = kept.iterator();
    for (ListCell cell = group.layerItems(layer).firstCell(); cell != null; cell = cell.succ())
    {
      if (previous.containsKey(cell.getInfo()))
      {
        cell.setInfo(it.next());
      }
    }
    group.orderedLayer = layer;
    return new double[]{sum, count};
  }

  /**
   * Applies the node order provider, if any, to the sorted items of every group in the layer: the
   * nodes that it gives an int for are put in that order among the places the nodes of the group
   * hold, the other items keep theirs.
   */
  void applyNodeOrder(int layer, DataProvider order)
  {
    if (order != null)
    {
      applyOrder(this, layer, order);
    }
  }

  private void applyOrder(GroupInfo group, int layer, final DataProvider order)
  {
    LayerItemList layerItems = group.layerItems(layer);
    ArrayList ordered = new ArrayList();
    for (ListCell cell = layerItems.firstCell(); cell != null; cell = cell.succ())
    {
      Object o = cell.getInfo();
      if (o instanceof GroupInfo)
      {
        applyOrder((GroupInfo)o, layer, order);
      }
      else if (order.get(o) != null)
      {
        ordered.add(o);
      }
    }
    Comparators.sort(ordered, new Comparator()
    {
      public int compare(Object o1, Object o2)
      {
        return Comparators.compare(order.getInt(o1), order.getInt(o2));
      }
    });
    int i = 0;
    for (ListCell cell = layerItems.firstCell(); cell != null; cell = cell.succ())
    {
      if (!(cell.getInfo() instanceof GroupInfo) && (order.get(cell.getInfo()) != null))
      {
        cell.setInfo(ordered.get(i++));
      }
    }
  }

  /**
   * Marks the cached item orders of all groups that reach the given layer or below as invalid.
   */
  void invalidateItemOrders(int startLayer)
  {
    for (Iterator it = items.iterator(); it.hasNext();)
    {
      GroupInfo info = (GroupInfo)it.next();
      if ((info.maxLayer == null) || (info.maxLayer.getIndex() >= startLayer))
      {
        info.orderedLayer = -1;
      }
    }
  }

  /**
   * Clears the geometry of all groups: their bounds, the space above and below and the recorded
   * border values.
   */
  void clearGeometry()
  {
    for (Iterator it = items.iterator(); it.hasNext();)
    {
      GroupInfo info = (GroupInfo)it.next();
      info.layoutBounds = null;
      info.bottomSpace = 0;
      info.topSpace = 0;
      info.topBorder = 0;
      info.bottomBorder = 0;
    }
  }

  /**
   * Records in the borders the span of each group whose begin border node (type 12) is in the layer,
   * from its begin to its end border node, at the layer's bottom (isDown) or top, moved by the given
   * distance away from the layer.
   */
  void recordGroupBorders(GroupBorders borders, Layer layer, boolean isDown, double distance)
  {
    HashMap begins = new HashMap();
    for (ListCell cell = layer.getList().firstCell(); cell != null; cell = cell.succ())
    {
      Node a = (Node)cell.getInfo();
      NodeData ad = layoutDataProvider.getNodeData(a);
      if (ad.getType() == 12)
      {
        begins.put(ad.getGroupNode(), a);
      }
      else if ((ad.getType() == 13) && begins.containsKey(ad.getGroupNode()))
      {
        Node begin = (Node)begins.get(ad.getGroupNode());
        double value = isDown ? layoutGraph.getY(begin) + layoutGraph.getHeight(begin) + distance
            : layoutGraph.getY(begin) - distance;
        borders.recordBorder(support.getGroupInfo(ad.getGroupNode()), layoutGraph.getX(begin),
            layoutGraph.getX(a) + layoutGraph.getWidth(a), value);
      }
    }
  }
}
