package y.layout.hierarchic.incremental;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

import y.base.ListCell;
import y.base.Node;
import y.base.YCursor;
import y.geom.YInsets;
import y.layout.LayoutGraph;
import y.util.Comparators;

/**
 * A group (or, with a null node, the root) of the group hierarchy of a layered layout: its children
 * (nodes and child groups), its range of layers and, per layer, the children it holds there.
 */
class GroupInfo {
  /**
   * The grouping support this group belongs to.
   */
  GroupingSupport support;

  /**
   * The group node, or null for the root.
   */
  Node node;

  /**
   * The first and last layer that hold children of the group.
   */
  Layer minLayer, maxLayer;

  /**
   * The first and last layer of the group's range that are no in-between layers (types 2 and 3).
   */
  Layer firstInnerLayer, lastInnerLayer;

  /**
   * The children of the group (nodes and groups), in the order they were added, each once.
   */
  final LinkedHashSet children = new LinkedHashSet();

  /**
   * The bounds of the group after the layout, or null.
   */
  Rectangle2D layoutBounds;

  /**
   * The bounds of the group node in the input drawing.
   */
  Rectangle2D.Double inputBounds = new Rectangle2D.Double();

  /**
   * The space kept below the last inner layer and above the first inner layer.
   */
  double bottomSpace, topSpace;

  /**
   * Border values recorded during node placement.
   */
  double topBorder, bottomBorder;

  /**
   * The layer whose item order was last computed, -1 if no order is valid.
   */
  int orderedLayer = -1;

  /**
   * A scratch index.
   */
  int index;

  /**
   * Maps a layer index (Integer) to the children of the group in that layer.
   */
  private final HashMap layerItemMap = new HashMap();

  /**
   * Creates the group info for the given group node (null for the root).
   */
  GroupInfo(GroupingSupport support, Node node) {
    this.support = support;
    this.node = node;
  }

  /**
   * Adds a node or a group to the children of this group; an item added twice is kept once.
   */
  void addItem(Object item) {
    children.add(item);
  }

  /**
   * Returns the live list of the children of this group in the given layer.
   */
  LayerItemList layerItems(int layer) {
    Integer key = new Integer(layer);
    LayerItemList list = (LayerItemList) layerItemMap.get(key);
    // The list is created on first request, so this never returns null, and asking about a layer
    // leaves an empty entry behind.
    if (list == null) {
      list = new LayerItemList();
      layerItemMap.put(key, list);
    }
    return list;
  }

  /**
   * Clears the children of this group in all layers.
   */
  void reset() {
    // Lists handed out earlier are dropped from the map; later calls to layerItems return new,
    // empty lists.
    layerItemMap.clear();
  }

  /**
   * Widens the layer range of this group so that it holds the ranges of all its child groups,
   * after updating those first, and takes the input bounds of the group node and its top and
   * bottom insets.
   */
  void updateBounds() {
    for (Iterator it = children.iterator(); it.hasNext();) {
      Object o = it.next();
      if (o instanceof GroupInfo) {
        GroupInfo child = (GroupInfo) o;
        // The child is updated first, so its range already holds its own children's ranges before
        // it widens this one.
        child.updateBounds();
        // lower and higher treat null as missing, so a group whose own children hold no layer
        // takes its child's range as it is.
        minLayer = lower(minLayer, child.minLayer);
        maxLayer = higher(maxLayer, child.maxLayer);
        firstInnerLayer = lower(firstInnerLayer, child.firstInnerLayer);
        lastInnerLayer = higher(lastInnerLayer, child.lastInnerLayer);
      }
    }
    if (node != null) {
      LayoutGraph graph = support.graph;
      inputBounds.setRect(graph.getX(node), graph.getY(node), graph.getWidth(node), graph.getHeight(node));
      YInsets insets = support.getGroupInsets(node);
      // Without insets, topSpace and bottomSpace keep their values from before (0 at first).
      if (insets != null) {
        topSpace = insets.top;
        bottomSpace = insets.bottom;
      }
    }
  }

  /**
   * Returns the current children of this group: its child groups and the nodes whose group node is
   * this group's node.
   */
  Collection currentChildren() {
    ArrayList result = new ArrayList();
    for (Iterator it = children.iterator(); it.hasNext();) {
      Object o = it.next();
      if (o instanceof Node) {
        NodeData data = support.layoutData.getNodeData((Node) o);
        // A node stays in children after its data names another group node; it is skipped here, as
        // is a node without data.
        if (data == null || data.getGroupNode() != node) {
          continue;
        }
      }
      result.add(o);
    }
    return result;
  }

  /**
   * Writes the order of the children of this group in the given layer (child groups flattened) into
   * the list cells from the given one on. Nodes of those cells that the children do not hold keep
   * their order after the others.
   */
  void writeLayerOrder(int layer, ListCell first) {
    // inCells answers membership quickly, and cellNodes keeps the order of the cells for the nodes
    // the group does not hold.
    HashSet inCells = new HashSet();
    ArrayList cellNodes = new ArrayList();
    for (ListCell cell = first; cell != null; cell = cell.succ()) {
      inCells.add(cell.getInfo());
      cellNodes.add(cell.getInfo());
    }
    ArrayList order = new ArrayList();
    collectNodes(layer, order);
    ArrayList result = new ArrayList();
    HashSet taken = new HashSet();
    for (int k = 0; k < order.size(); k++) {
      Object o = order.get(k);
      // taken.add stops a node that is reached twice from being written twice.
      if (inCells.contains(o) && taken.add(o)) {
        result.add(o);
      }
    }
    // Cell nodes that the group's order does not reach follow in their old order.
    for (int k = 0; k < cellNodes.size(); k++) {
      Object o = cellNodes.get(k);
      if (taken.add(o)) {
        result.add(o);
      }
    }
    // Every distinct cell item is in result exactly once, so the cells must hold distinct items
    // for result to have one entry per cell.
    int k = 0;
    for (ListCell cell = first; cell != null; cell = cell.succ()) {
      cell.setInfo(result.get(k++));
    }
  }

  /**
   * Stretches the group border nodes (types 12 and 13) in the layer to the height of the layer's
   * other nodes.
   */
  void stretchBorderNodes(Layer layer, LayoutGraph graph) {
    double minY = Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;
    // Border nodes are left out of the measurement, so they do not set the height they are
    // stretched to.
    for (ListCell cell = layer.getList().firstCell(); cell != null; cell = cell.succ()) {
      Node a = (Node) cell.getInfo();
      byte type = support.layoutData.getNodeData(a).getType();
      if (type != 12 && type != 13) {
        minY = Math.min(minY, graph.getY(a));
        maxY = Math.max(maxY, graph.getY(a) + graph.getHeight(a));
      }
    }
    // This happens only when the layer holds nothing but border nodes; they then keep their size.
    if (minY > maxY) {
      return;
    }
    for (ListCell cell = layer.getList().firstCell(); cell != null; cell = cell.succ()) {
      Node a = (Node) cell.getInfo();
      byte type = support.layoutData.getNodeData(a).getType();
      if (type == 12 || type == 13) {
        double x = graph.getX(a);
        // If the other nodes span y 10 to 40, a border node becomes 30 high with its top at 10 and
        // keeps its x.
        graph.setSize(a, graph.getWidth(a), maxY - minY);
        graph.setLocation(a, x, minY);
      }
    }
  }

  /**
   * Orders the children of this group in the given layer by the positions of their nodes in the layer
   * (groups by the mean position of their nodes), child groups first.
   */
  void layoutLayerItems(Layers layers, int layer, final LayoutDataProvider data) {
    // The keys are computed before sorting, so the comparator reads fixed values. Positions come
    // from the node data, so the recursive reordering of child groups does not change them.
    final HashMap keys = new HashMap();
    for (ListCell cell = layerItems(layer).firstCell(); cell != null; cell = cell.succ()) {
      Object o = cell.getInfo();
      if (o instanceof GroupInfo) {
        ((GroupInfo) o).layoutLayerItems(layers, layer, data);
      }
      // A group with no nodes in this layer gets key 0.
      keys.put(o, new Double(meanPosition(o, layer, data)));
    }
    Comparators.sort(layerItems(layer), new java.util.Comparator() {
      public int compare(Object o1, Object o2) {
        return Comparators.compare(((Double) keys.get(o1)).doubleValue(), ((Double) keys.get(o2)).doubleValue());
      }
    });
  }

  /**
   * Adds the nodes of the layer from the given cell on to the layer children of their parent groups,
   * and each group that gets children there to the layer children of its own parent.
   */
  void addLayerItems(Layer layer, ListCell first, ItemFactory itemFactory, GroupHierarchy hierarchy) {
    int index = layer.getIndex();
    for (ListCell cell = first; cell != null; cell = cell.succ()) {
      Object item = cell.getInfo();
      GroupInfo parent = hierarchy.getParentItem(item);
      // Climbing stops at the first parent that already holds the item, because that parent's
      // ancestors were filled when it was added.
      while (parent != null && !parent.layerItems(index).contains(item)) {
        parent.layerItems(index).add(item);
        item = parent;
        parent = hierarchy.getParentItem(parent);
      }
    }
  }

  /**
   * Returns the position of a node, or the mean position of the nodes of a group in the layer.
   */
  private double meanPosition(Object o, int layer, LayoutDataProvider data) {
    if (o instanceof Node) {
      return data.getNodeData((Node) o).getPosition();
    }
    ArrayList nodes = new ArrayList();
    ((GroupInfo) o).collectNodes(layer, nodes);
    double sum = 0;
    for (int i = 0; i < nodes.size(); i++) {
      sum += data.getNodeData((Node) nodes.get(i)).getPosition();
    }
    // An empty group yields 0 rather than NaN from 0 / 0.
    return nodes.isEmpty() ? 0 : sum / nodes.size();
  }

  /**
   * Appends the nodes of this group and its child groups in the given layer, in item order.
   */
  void collectNodes(int layer, java.util.List out) {
    for (YCursor c = layerItems(layer).cursor(); c.ok(); c.next()) {
      Object o = c.current();
      if (o instanceof GroupInfo) {
        ((GroupInfo) o).collectNodes(layer, out);
      } else {
        out.add(o);
      }
    }
  }

  /**
   * Returns the layer with the lower index; a null layer counts as missing.
   */
  static Layer lower(Layer a, Layer b) {
    // On equal indices a is returned.
    return a == null ? b : (b == null || a.getIndex() <= b.getIndex() ? a : b);
  }

  /**
   * Returns the layer with the higher index; a null layer counts as missing.
   */
  static Layer higher(Layer a, Layer b) {
    return a == null ? b : (b == null || a.getIndex() >= b.getIndex() ? a : b);
  }
}
