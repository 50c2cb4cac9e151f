package y.layout.hierarchic.incremental;

import java.util.Arrays;
import java.util.Comparator;

import y.algo.GraphConnectivity;
import y.base.DataProvider;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.geom.YDimension;
import y.geom.YInsets;
import y.layout.LayoutGraph;
import y.layout.grouping.Grouping;
import y.layout.grouping.GroupingKeys;
import y.util.Comparators;
import y.util.GraphPartitionManager;
import y.util.Maps;

/**
 * Layerer that assigns the layers of each connected component with a wrapped layerer and then stacks the
 * layerings of the components such that the aspect ratio of the resulting layered graph comes close to the
 * desired aspect ratio.
 * <p> The desired aspect ratio is given by {@link #getDesiredAspectRatio() getDesiredAspectRatio()} and
 * defaults to 1 (i.e. a square).
 * </p>
 * <p>This class supports {@link y.layout.grouping.Grouping grouping}. The implementation of the placement and 'stacking' of the sub-components is however
 * still quite simple-minded, so that in some cases a group may need extra space around it.
 * </p>
 */
public class AspectRatioComponentLayerer implements Layerer {

  private static final int FIRST_INDEX = 0;
  private static final int SECOND_INDEX = 1;
  // gap between two stacked layers
  private static final double LAYER_GAP = 30.0;
  // gap between two nodes or components within the same layer
  private static final double NODE_GAP = 30.0;

  private LayoutGraph graph;
  private double desiredAspectRatio = 1;
  private boolean considerNodeSize = true;

  private class Component2 {
    private NodeList nodes;
    private Layers layers;
    private Object key;
    private double[][] dimensions;
    private boolean dimensionsStale = true;

    public Component2(Node node, int key) {
      nodes = new NodeList(node);
      this.key = new Integer(key);
    }

    public Object getKey() {
      return key;
    }

    public Layers getLayers() {
      return layers;
    }

    public NodeList getNodes() {
      return nodes;
    }

    public void setLayers(Layers layers) {
      this.layers = layers;
      dimensionsStale = true;
    }

    public void addNode(Node node) {
      nodes.add(node);
    }

    /**
     * The cost is the squared length of the component's extent. It is used only to sort components
     * so that larger ones are stacked first. A component without layers costs 0.
     */
    public double getAspectCost() {
      double width = 0.0,
          height = 0.0;
      // Called for its side effect of refreshing the cached dimensions. The return value is
      // ignored here.
      getDimensions();
      if (dimensions != null) {
        for (int i = 0; i < layers.size(); ++i) {
          if (i > 0) {
            width += AspectRatioComponentLayerer.LAYER_GAP;
          }
          width += dimensions[i][FIRST_INDEX];
          height = Math.max(height, dimensions[i][SECOND_INDEX]);
        }
      }
      return width * width + height * height;
    }

    public double[][] getDimensions() {
      if (layers == null) {
        return null;
      }
      // Reuses the cached array until setLayers marks it stale again. Changing the Layers object
      // in place does not refresh the cache.
      if (!dimensionsStale) {
        return dimensions;
      }

      dimensions = new double[layers.size()][2];
      for (int i = 0; i < layers.size(); ++i) {
        Layer layer = layers.getLayer(i);
        double height = 0.0;
        double width = 0.0;
        for (ListCell cell = layer.getList().firstCell(); cell != null; cell = cell.succ()) {
          Node node = (Node) cell.getInfo();
          height = Math.max(height, getNodeHeight(node));
          width += getNodeWidth(node);
        }

        // Each row stores height at FIRST_INDEX and the summed node widths at SECOND_INDEX.
        // getAspectCost, measureWithOffset and placeComponentAt all read the rows with this
        // layout.
        dimensions[i][FIRST_INDEX] = height;
        // A layer with n nodes gets n-1 gaps. Example: widths 10 and 20 give 10 + 20 + 30 = 60. A
        // layer with no nodes would come out at -NODE_GAP.
        dimensions[i][SECOND_INDEX] = width + (layer.getList().size() - 1) * NODE_GAP;
      }
      dimensionsStale = false;
      return dimensions;
    }
  }

  private class ComponentComparator implements Comparator {
    public int compare(Object o1, Object o2) {
      Component2 c1 = (Component2) o1;
      Component2 c2 = (Component2) o2;
      double cost1 = c1.getAspectCost();
      double cost2 = c2.getAspectCost();
      // Arrays.sort is stable, so components with equal cost keep their component-id order.
      return Comparators.compare(cost2, cost1); // NOTE: c1 and c2 are reversed on purpose (sort descending)
    }
  }

  private class LayerStack {
    private double width;
    private double height;
    private double[] layerHeights;
    private double[] layerWidths;
    private int layerCount;

    public LayerStack() {
      // Arrays are sized by node count because a stacked layering can never have more non-empty
      // layers than there are nodes. The sizes are taken when the stack is created, which is after
      // all components have been unhidden.
      layerWidths = new double[graph.nodeCount()];
      layerHeights = new double[graph.nodeCount()];
    }


    public YDimension getSize() {
      return new YDimension(width, height);
    }

    /**
     * Puts the layers contained in <code>component</code> into <code>layers</code>
     * at the position which results in a measurement that is closest to the desired
     * aspect ratio.
     */
    public void appendComponent(Component2 component, Layers layers) {
      Layers componentLayers = component.getLayers();
      if (componentLayers.size() == 0) {
        // omit empty layerings
        return;
      }
      if (layers.size() == 0) {
        // stack is currently empty => simply append
        appendLayers(componentLayers, layers, 0);
        return;
      }
      double[][] dimensions = component.getDimensions();
      // now check every "layer index" position within the stack
      double cost = 0;
      int desiredOffset = 0;
      // The offset runs up to layers.size() inclusive, so the last candidate places the component
      // entirely below the current stack.
      for (int i = 0; i <= layers.size(); ++i) {
        YDimension fitSize = measureWithOffset(dimensions, layers, i);
        // This is an exact floating-point comparison against the current stack size. Only a
        // placement that leaves the stack unchanged stops the search early.
        if (fitSize.width == width && fitSize.height == height) {
          // the component fits at this position without enlarging the stack
          desiredOffset = i;
          break;
        }
        // The ratio is stack width over stack height. Height grows with layer count and width with
        // nodes per layer, so a larger desiredAspectRatio favours placing components side by side.
        double curCost = fitSize.width / fitSize.height;
        // At i == 0 the first candidate always seeds the best cost. On a tie the earlier, higher
        // position wins.
        if (i == 0 || isBetterRatio(curCost, cost)) {
          cost = curCost;
          desiredOffset = i;
        }
      }
      appendLayers(componentLayers, layers, desiredOffset);
    }

    /**
     * Measures the size of the layering testing the addition of the <code>dimensions</code>
     * at the given <code>offset</code>.
     * @param dimensions the dimension of the component to add, one height/width pair per layer
     * @param layers the layers to which the <code>dimensions</code> should be added
     * @param offset the index into <code>layers</code> at which the bounds of the <code>dimensions</code>
     * should be tested.
     * @return the size of the <code>layers</code> if the <code>dimensions</code> were added starting at <code>offset</code>
     */
    private YDimension measureWithOffset(double[][] dimensions, Layers layers, int offset) {
      double height = this.height;
      double width = this.width;
      int layerCount = layers.size();
      for (int i = 0; i < dimensions.length; ++i) {
        // account for the layers that would have to be added to the stack
        while (layerCount <= offset + i) {
          if (layerCount > 0) {
            height += LAYER_GAP;
          }
          layerCount++;
        }
        // An empty slot gets no leading NODE_GAP. This mirrors the isEmpty check in appendLayers.
        if (layerHeights[offset + i] == 0 && layerWidths[offset + i] == 0) {
          width = Math.max(width, layerWidths[offset + i] + dimensions[i][SECOND_INDEX]);
        } else {
          width = Math.max(width, layerWidths[offset + i] + dimensions[i][SECOND_INDEX] + NODE_GAP);
        }
        // Stack height is the sum of the per-layer maxima, so only the part of the component that
        // is taller than the existing layer adds height.
        double delta = dimensions[i][FIRST_INDEX] - layerHeights[offset + i];
        if (delta > 0) {
          height += delta;
        }
      }
      return new YDimension(width, height);
    }

    /**
     * Appends the layers of <code>componentLayers</code> at the given <code>offset</code> to <code>layers</code>.
     */
    private void appendLayers(Layers componentLayers, Layers layers, int offset) {
      for (int i = 0; i < componentLayers.size(); ++i) {
        Layer componentLayer = componentLayers.getLayer(i);
        while (layers.size() <= i + offset) {
          // New layers take the type of the component layer that first reaches that index. Later
          // components placed into the same index do not change its type.
          layers.insert(componentLayer.getType(), layers.size());
          if (this.layerCount > 0) {
            this.height += LAYER_GAP;
          }
          layerCount++;
        }
        double tmpHeight = 0;
        Layer layer = layers.getLayer(i + offset);
        for (ListCell cell = componentLayer.getList().firstCell(); cell != null; cell = cell.succ()) {
          Node node = (Node) cell.getInfo();
          tmpHeight = Math.max(tmpHeight, getNodeHeight(node));
          // The check runs before layer.add, so the gap goes only between nodes, including between
          // nodes of different components.
          if (!layer.getList().isEmpty()) {
            layerWidths[offset + i] += NODE_GAP;
          }
          layerWidths[offset + i] += getNodeWidth(node);
          layer.add(node);
        }
        // layerHeights only ever grows. The total height is kept equal to the sum of layerHeights
        // plus one LAYER_GAP between each pair of consecutive layers.
        double heightDelta = tmpHeight - layerHeights[offset + i];
        if (heightDelta > 0) {
          layerHeights[offset + i] += heightDelta;
          height += heightDelta;
        }
        width = Math.max(width, layerWidths[offset + i]);
      }
    }
  }

  public AspectRatioComponentLayerer(Layerer singleComponentLayerer) {
    this.singleComponentLayerer = singleComponentLayerer;
  }

  /**
   * Returns the {@link y.layout.hierarchic.incremental.Layerer} that is
   * used to layout each of the connected components.
   *
   * @return the {@link y.layout.hierarchic.incremental.Layerer} that is
   *         used to layout each of the connected components.
   */
  public Layerer getSingleComponentLayerer() {
    return singleComponentLayerer;
  }

  /**
   * Specifies the {@link y.layout.hierarchic.incremental.Layerer} that is
   * used to layout each of the connected components.
   *
   * @param singleComponentLayerer the {@link y.layout.hierarchic.incremental.Layerer}
   *                               used to layout each of the connected components.
   */
  public void setSingleComponentLayerer(Layerer singleComponentLayerer) {
    if (singleComponentLayerer == null) {
      throw new NullPointerException();
    }
    this.singleComponentLayerer = singleComponentLayerer;
  }

  /**
   * Returns whether the actual size of the nodes will be
   * considered while the graph's aspect ratio is optimized.
   * Initially this will be set to <code>true</code>.
   *
   * @return whether the actual size of the nodes will be
   *         considered while the graph's aspect ratio is optimized.
   */
  public boolean isConsiderNodeSize() {
    return considerNodeSize;
  }

  /**
   * Specifies whether the actual size of the nodes should
   * be considered while the graph's aspect ratio is optimized.
   *
   * @param considerNodeSize whether to consider the size of the nodes
   *                         during the optimization.
   */
  public void setConsiderNodeSize(boolean considerNodeSize) {
    this.considerNodeSize = considerNodeSize;
  }


  /**
   * Returns the aspect ratio that should eventually be achieved
   * by putting the connected components next to each other.
   * Default value is 1 resulting in approximately square
   * bounding boxes.
   * @return the desired aspect ratio
   */
  public double getDesiredAspectRatio() {
    return desiredAspectRatio;
  }

  /**
   * Specifies the aspect ratio that should eventually be achieved
   * by putting the connected components next to each other.
   * Default value is 1 resulting in approximately square
   * bounding boxes.
   * @param desiredAspectRatio a value greater than zero
   */
  public void setDesiredAspectRatio(double desiredAspectRatio) {
    this.desiredAspectRatio = desiredAspectRatio;
  }


  private boolean isGroupingActive(LayoutGraph graph) {
    DataProvider dp = graph.getDataProvider("AspectRatioComponentLayerer.GROUPING_SUPPORT");
    if (dp == null) {
      return false;
    }
    GroupingSupport gs = (GroupingSupport) dp.get(graph);
    return gs != null && gs.isActive();
  }


  /* (non-Javadoc)
   * @see y.layout.hierarchic.incremental.Layerer#assignLayers(y.layout.LayoutGraph, y.layout.hierarchic.incremental.Layers, y.layout.hierarchic.incremental.LayoutDataProvider)
   */
  public void assignLayers(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
    this.graph = graph;
    boolean grouping = isGroupingActive(graph);
    Layerer layerer = getSingleComponentLayerer();
    NodeMap componentIds = graph.createNodeMap();

    int nmbComponents = GraphConnectivity.connectedComponents(graph, componentIds);
    // A connected graph skips partitioning entirely. An empty graph has zero components and
    // continues down the normal path.
    if (nmbComponents == 1) {
      // if our graph is already connected we can simply pass to the simple layerer
      layerer.assignLayers(graph, layers, ldp);
      graph.disposeNodeMap(componentIds);
      return;
    }
    Component2[] components = new Component2[nmbComponents];
    // collect the nodes of each connected component
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      int id = componentIds.getInt(node);
      if (components[id] == null) {
        components[id] = new Component2(node, id);
      } else {
        components[id].addNode(node);
      }
    }
    GraphPartitionManager pm = new GraphPartitionManager(graph, componentIds);
    for (int i = 0; i < nmbComponents; ++i) {
      Component2 component = components[i];
      // Only this component's nodes are visible while its layering is computed, so the wrapped
      // layerer sees one connected graph each time.
      pm.displayPartition(component.getKey());
      component.setLayers(layers.createInstance());
      layerer.assignLayers(graph, component.getLayers(), ldp);
    }

    // unhide all components again
    pm.unhideAll();
    graph.disposeNodeMap(componentIds);
    Arrays.sort(components, new ComponentComparator());
    LayerStack stack = new LayerStack();
    if (!grouping) {
      for (int i = 0; i < nmbComponents; ++i) {
        stack.appendComponent(components[i], layers);
      }
    } else {
      // We handle grouping by processing the layering of the components as well as the grouping relation
      // from the innermost groups to the root and computing the respective layer sizes.
      // These size values are then used in much the same way as the basic algorithm does it.
      Layers modelLayers = layers.createInstance();

      for (int i = 0; i < nmbComponents; ++i) {
        stack.appendComponent(components[i], modelLayers);
      }
      // Now that we have a grouped model layering we extract the node/level assignment so
      // that we can create the layers in the projection step below
      NodeMap id2Layer = Maps.createHashedNodeMap();
      int index = 0;
      NodeList initialOrder;
      for (; index < modelLayers.size(); ++index) {
        Layer layer = modelLayers.getLayer(index);
        for (NodeCursor nc = layer.getList().nodes(); nc.ok(); nc.next()) {
          id2Layer.setInt(nc.node(), index);
        }
      }
      // all nodes of the graph, later ordered by their layer index
      initialOrder = new NodeList(graph.nodes());

      GroupingSupport gs = (GroupingSupport) graph.getDataProvider("AspectRatioComponentLayerer.GROUPING_SUPPORT").get(graph);
      // the grouping structure needs the group nodes
      gs.unhideGroupNodes();
      final Grouping groupModel = new Grouping(graph);
      NodeList toprocess = collectGroupNodes(groupModel);
      // the group processing infos
      NodeMap id2Info = Maps.createHashedNodeMap();
      NodeCursor nc = toprocess.nodes();
      while (nc.ok()) {
        Node groupNode = nc.node();
        id2Info.set(groupNode, new GroupInfo(groupNode, groupModel));
        nc.next();
      }
      GroupInfo rootInfo = new GroupInfo(groupModel.getRoot(), groupModel);
      // Components must be assigned to groups before placeComponents runs. Each GroupInfo places
      // only the components it holds.
      assignGroupLayers(components, groupModel, rootInfo, id2Info);
      // toprocess is ordered innermost first, because computeLayerRange and computeSizes read the
      // final minLayer, maxLayer and sizes of nested groups. The root goes last.
      nc = toprocess.nodes();
      while (nc.ok()) {
        GroupInfo gi = (GroupInfo) id2Info.get(nc.node());
        // place the components of the group, inner groups first
        gi.placeComponents(id2Layer, id2Info);
        nc.next();
      }
      rootInfo.placeComponents(id2Layer, id2Info);

      // order nodes by their placed layer index
      initialOrder.sort(new Comparator() {
        public int compare(Object o1, Object o2) {
          int i1 = id2Layer.getInt(o1);
          int i2 = id2Layer.getInt(o2);
          return Comparators.compare(i1, i2);
        }
      });
      int lastLayer = 0;
      // This call assumes initialOrder is non-empty. After sorting, the first node carries the
      // smallest layer index.
      int lastIndex = id2Layer.getInt(initialOrder.firstNode());
      // next we reproject the layering such that we have one layer per distinct layer index as used above
      for (nc = initialOrder.nodes(); nc.ok(); nc.next()) {
        Node node = nc.node();
        int layer = id2Layer.getInt(node);
        // Nodes are sorted by index, so each change of index starts the next dense layer. Gaps in
        // the index range collapse. Example: indices 0, 2, 2, 5 become 0, 1, 1, 2.
        if (layer != lastIndex) {
          lastLayer++;
          lastIndex = layer;
        }
        id2Layer.setInt(node, lastLayer);
      }
      // first create empty layers for the layer range of the layering above
      for (index = 0; index <= lastLayer; ++index) {
        // Dense layers beyond the model layering default to type 0. Other layers reuse the model
        // type at the same position even after the renumbering.
        byte type = 0;
        if (index < modelLayers.size()) {
          type = modelLayers.getLayer(index).getType();
        }
        layers.insert(type, index);
      }
      // finally add the nodes according to the index assignments from above
      for (nc = initialOrder.nodes(); nc.ok(); nc.next()) {
        Node node = nc.node();
        layers.getLayer(id2Layer.getInt(node)).add(node);
      }
      // Clean-up order matters: the grouping is released and the group nodes are hidden again, so
      // the caller sees the graph in its initial state.
      groupModel.dispose();
      gs.hideGroupNodes();
    }
  }

  /**
   * Returns the {@link YInsets} that is specified via {@link y.layout.grouping.GroupingKeys#GROUP_NODE_INSETS_DPKEY}
   * or a empty YInsets instance if there is no such specification.
   */
  private YInsets getGroupInsets(Node group) {
    if (group == null) {
      return NO_INSETS;
    }
    DataProvider dp = graph.getDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
    YInsets result = null;
    result = dp == null ? null : YInsets.asYInsets(dp.get(group));
    if (result == null) {
      return NO_INSETS;
    }
    return result;
  }

  private final static YInsets NO_INSETS = new YInsets(0, 0, 0, 0);


  /**
   * Returns group nodes in the model that are deeper than the root nodes (exclusive).
   */
  private NodeList collectGroupNodes(Grouping groupModel) {
    NodeList collected = new NodeList();
    NodeList toprocess = groupModel.getDescendants(groupModel.getRoot());
    // reverse so that nested groups come before their parents
    toprocess.reverse();
    for (NodeCursor nc = toprocess.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      if (groupModel.isGroupNode(n)) {
        collected.add(n);
      }
    }
    return collected;
  }

  /**
   * Determines the components to process within the group representations
   */
  private void assignGroupLayers(Component2[] components, Grouping groupModel, GroupInfo rootInfo, NodeMap id2Info) {
    for (int index = 0; index < components.length; ++index) {
      Component2 component = components[index];
      NodeList nodes = component.getNodes();
      // if all nodes have the same group parent then add the component to that
      // group otherwise add it to the root group
      Node parent = groupModel.getParent(nodes.firstNode());
      boolean complete = true;
      for (NodeCursor nc = nodes.nodes(); complete && nc.ok(); nc.next()) {
        Node nodeParent = groupModel.getParent(nc.node());
        // A component whose nodes have different parents is not added to any group. Its nodes stay
        // where the model layering put them.
        if ((parent == null && nodeParent != null) || (parent != null && !parent.equals(nodeParent))) {
          complete = false;
          break;
        }
      }
      if (complete) {
        // add this component to the parent group node info
        // (or to the root if it has no group assigned)
        if (parent == groupModel.getRoot()) {
          rootInfo.addComponent(component);
        } else {
          ((GroupInfo) id2Info.get(parent)).addComponent(component);
        }
      }
    }
  }

  private double getNodeWidth(Node node) {
    // With node sizes ignored, every node counts as 1 by 1. Layer measures then reduce to node
    // counts plus gaps.
    if (!considerNodeSize) return 1;
    return graph.getWidth(node);
  }

  private double getNodeHeight(Node node) {
    if (!considerNodeSize) return 1;
    return graph.getHeight(node);
  }

  private boolean isBetterRatio(double cadidate, double current) {
    // A ratio is folded to a factor of at least 1 away from the target. Example: with a target of
    // 1, both 2 and 0.5 map to 2 and count as equally good. A ratio of 0 gives infinity.
    double aspectRatio1 = (cadidate > desiredAspectRatio) ? cadidate / desiredAspectRatio : desiredAspectRatio / cadidate;
    double aspectRatio2 = (current > desiredAspectRatio) ? current / desiredAspectRatio : desiredAspectRatio / current;
    return aspectRatio1 < aspectRatio2;
  }

  /**
   * Helper class for the handling of {@link Grouping groups} within {@link AspectRatioComponentLayerer}.
   */
  private class GroupInfo {
    private double[][] sizes;
    private int minLayer, maxLayer;
    private double height, width;
    private Node groupNode;
    private YList components;
    private Grouping grouping;
    private int descendantCount;

    public GroupInfo(Node groupNode, Grouping grouping) {
      this.groupNode = groupNode;
      this.grouping = grouping;
      this.descendantCount = grouping.getDescendants(groupNode).size();
      this.components = new YList();
    }

    public void addComponent(Component2 component) {
      components.add(component);
    }


    /**
     * Computes the min/max layer indices of the content of the group represented by this instance.
     * @param id2Layer node map node -> layer index for top level nodes
     * @param id2Info node map node -> group info
     */
    private void computeLayerRange(NodeMap id2Layer, NodeMap id2Info) {
      minLayer = Integer.MAX_VALUE;
      // A group with no children keeps minLayer at Integer.MAX_VALUE. Range arithmetic on it,
      // maxLayer - minLayer, then goes wildly negative.
      maxLayer = 0;
      int index = 0;
      for (NodeCursor nc = grouping.getChildren(groupNode).nodes(); nc.ok(); nc.next()) {
        Node node = nc.node();
        if (grouping.isGroupNode(node)) {
          GroupInfo gi = (GroupInfo) id2Info.get(node);
          minLayer = Math.min(minLayer, gi.minLayer);
          maxLayer = Math.max(maxLayer, gi.maxLayer);
        } else {
          index = id2Layer.getInt(node);
          minLayer = Math.min(minLayer, index);
          maxLayer = Math.max(maxLayer, index);
        }
      }
    }

    /**
     * Computes the contents size of this group.
     * This does not take into account the placement of nested component.
     * @param id2Layer node map node -> layer index for top level nodes
     * @param nodeInOtherComponent node map node -> Boolean
     * @param id2Info node map node -> group info
     */
    private void computeSizes(NodeMap id2Layer, NodeMap nodeInOtherComponent, NodeMap id2Info) {
      // There is one row per possible layer plus one, so placing a component one position past
      // maxLayer stays in bounds.
      sizes = new double[graph.nodeCount() + 1][2];
      // for each top level node in the direct sub graph of the
      // group and for each contained sub group
      // compute the horizontal size and the vertical height of the group
      for (NodeCursor nc = grouping.getChildren(groupNode).nodes(); nc.ok(); nc.next()) {
        Node node = nc.node();
        // Nodes of components held by this group are skipped here. placeComponents adds them
        // afterwards via placeComponentAt.
        if (!nodeInOtherComponent.getBool(node)) {
          if (grouping.isGroupNode(node)) {
            GroupInfo gi = (GroupInfo) id2Info.get(node);
            // Nested groups are fitted into this group's rows using their own per-layer heights.
            // The offset converts their layer range into this group's relative row index.
            int offset = gi.minLayer - minLayer;
            for (int i = 0, l = 1 + gi.maxLayer - gi.minLayer; i < l; ++i) {
              sizes[i + offset][FIRST_INDEX] = Math.max(sizes[i + offset][FIRST_INDEX], gi.sizes[i][FIRST_INDEX]);
              // A nested group adds its full width to every row it spans, separated by LAYER_GAP
              // rather than NODE_GAP.
              sizes[i + offset][SECOND_INDEX] += gi.width + (sizes[i + offset][SECOND_INDEX] == 0 ? 0 : LAYER_GAP);
            }

          } else {
            int layer = id2Layer.getInt(node) - minLayer;
            sizes[layer][FIRST_INDEX] = Math.max(sizes[layer][FIRST_INDEX], getNodeHeight(node));
            sizes[layer][SECOND_INDEX] += getNodeWidth(node) + (sizes[layer][SECOND_INDEX] == 0 ? 0 : NODE_GAP);
          }
        }
      }
      for (int i = 0, l = maxLayer + 1 - minLayer; i < l; ++i) {
        width = Math.max(width, sizes[i][SECOND_INDEX]);
        // Height is the sum of the row heights plus one LAYER_GAP between rows. Example: rows of
        // 20 and 40 give 20 + 30 + 40 = 90.
        height += sizes[i][FIRST_INDEX] + (i == 0 ? 0 : LAYER_GAP);
      }
    }

    /**
     * Collects all nodes that are in one of the child components of this group into a node map such that
     * this data can be queried later.
     */
    private void markComponentNodes(NodeMap nodeInOtherComponent) {
      for (YCursor yc = components.cursor(); yc.ok(); yc.next()) {
        Component2 comp = (Component2) yc.current();
        for (NodeCursor nc = comp.getNodes().nodes(); nc.ok(); nc.next()) {
          nodeInOtherComponent.setBool(nc.node(), true);
        }
      }
    }

    /**
     * Places all child components such that the group layering becomes more square
     * @param id2Layer node map node -> layer index for top level nodes
     * @param id2Info node map node -> group info
     */
    public void placeComponents(NodeMap id2Layer, NodeMap id2Info) {
      NodeMap nodeInOtherComponent = Maps.createHashedNodeMap();
      markComponentNodes(nodeInOtherComponent);
      computeLayerRange(id2Layer, id2Info);
      computeSizes(id2Layer, nodeInOtherComponent, id2Info);
      if (!components.isEmpty()) {
        YCursor yc = components.cursor();
        while (yc.ok()) {
          Component2 component = (Component2) yc.current();
          // check how the component fits horizontally best
          int bestPosition = 0;
          double cost = 0;
          // Positions run one past the current range, so a component can always be appended below
          // the group's content.
          for (int i = 0, l = maxLayer + 2 - minLayer; i < l; ++i) {
            YDimension fitSize = measureComponent(component, i);
            // Unlike LayerStack, this accepts any position that fits within the current bounds,
            // not only one that matches them exactly.
            if (fitSize.width <= width && fitSize.height <= height) {
              // the component fits at this position without enlarging the group
              bestPosition = i;
              // this is the best possible position
              break;
            } else {
              // otherwise prefer the position whose aspect ratio is closest to the desired one
              double curCost = fitSize.width / (fitSize.height);
              if (i == 0 || isBetterRatio(curCost, cost)) {
                cost = curCost;
                bestPosition = i;
              }
            }
          }
          placeComponentAt(component, bestPosition, id2Layer);
          yc.next();
        }
        // now that we have aligned the components we need to determine the extent again
        computeLayerRange(id2Layer, id2Info);
      }
      YInsets insets = getGroupInsets(groupNode);
      // enlarge the group by its insets
      width += insets.left + insets.right;
      height += insets.top + insets.bottom;
      // Insets are added to the first and last row heights, so an enclosing group accounts for
      // them per layer.
      sizes[0][FIRST_INDEX] += insets.top;
      if (maxLayer >= minLayer) {
        sizes[maxLayer - minLayer][FIRST_INDEX] += insets.bottom;
      }
    }

    /**
     * Put the component to this group.
     * @param component the component instance
     * @param position where to append
     * @param id2Layer node map node -> layer index for top level nodes
     */
    private void placeComponentAt(Component2 component, int position, NodeMap id2Layer) {
      int maxDelta = maxLayer - minLayer;
      double[][] dimensions = component.getDimensions();
      for (int i = 0; i < dimensions.length; ++i) {
        sizes[i + position][SECOND_INDEX] += dimensions[i][SECOND_INDEX] + (sizes[i + position][SECOND_INDEX] == 0 ? 0 : NODE_GAP);
        width = Math.max(width, sizes[i + position][SECOND_INDEX]);
        double delta = dimensions[i][FIRST_INDEX] - sizes[i + position][FIRST_INDEX];
        if (delta > 0) {
          height += delta;
          sizes[i + position][FIRST_INDEX] += delta;
        }
        // The component extends past the group's last layer, so a new layer and its gap are added.
        // This keeps maxLayer consistent for later components.
        if (i + position > maxDelta) {
          height += LAYER_GAP;
          maxDelta++;
          maxLayer++;
        }
      }
      Layers layers = component.getLayers();
      for (int i = 0; i < layers.size(); ++i) {
        for (NodeCursor nc = layers.getLayer(i).getList().nodes(); nc.ok(); nc.next()) {
          // Layer indices are absolute, so nodes of placed components move with the group's
          // minLayer.
          id2Layer.setInt(nc.node(), minLayer + position + i);
        }
      }
    }

    // virtually place the component to this group
    private YDimension measureComponent(Component2 component, int position) {
      // This mirrors placeComponentAt without changing any state, so both must apply the same gap
      // and growth rules.
      int maxDelta = maxLayer - minLayer;
      double height = this.height;
      double width = this.width;
      double[][] dimensions = component.getDimensions();
      for (int i = 0; i < dimensions.length; ++i) {
        width = Math.max(width,
            sizes[i + position][SECOND_INDEX] + dimensions[i][SECOND_INDEX] + (sizes[i + position][SECOND_INDEX] == 0 ? 0 : NODE_GAP));
        double delta = dimensions[i][FIRST_INDEX] - sizes[i + position][FIRST_INDEX];
        if (delta > 0) {
          height += delta;
        }
        if (i + position > maxDelta) {
          height += LAYER_GAP;
          maxDelta++;
        }
      }
      return new YDimension(width, height);
    }

  }


  private Layerer singleComponentLayerer;

}
