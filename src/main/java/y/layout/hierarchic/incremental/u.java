package y.layout.hierarchic.incremental;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import y.base.ListCell;
import y.base.Node;
import y.geom.YInsets;
import y.layout.LayoutGraph;

/**
 * The group info the {@link GroupingSupport} works with: a group of the hierarchy with its layer
 * range, its geometry during the layout and its children per layer.
 */
class u extends GroupInfo {
  /**
   * The group node, or null for the root.
   */
  Node g;

  /**
   * The first (gb) and last (e) layer of the group, and its first (n) and last (d) inner layer.
   */
  Layer gb, e, n, d;

  /**
   * The bounds of the group after the layout, or null.
   */
  Rectangle2D l;

  /**
   * The bounds of the group node in the input drawing.
   */
  Rectangle2D.Double q = new Rectangle2D.Double();

  /**
   * The space kept below the last inner layer (h) and above the first inner layer (u_2).
   */
  double h, u_2;

  /**
   * Border values recorded during node placement.
   */
  double m, s;

  /**
   * The layer whose item order was last computed, -1 if no order is valid.
   */
  int ib = -1;

  /**
   * A scratch index.
   */
  int f;

  /**
   * Creates the group info for the given group node (null for the root).
   */
  u(GroupingSupport support, Node node) {
    super(support, node);
    this.g = node;
  }

  /**
   * Updates the layer range of this group from its child groups (which are updated first), and
   * takes the input bounds of the group node and its top and bottom insets.
   */
  void g() {
    for (Iterator it = children.iterator(); it.hasNext();) {
      Object o = it.next();
      if (o instanceof u) {
        u child = (u) o;
        child.g();
        gb = lower(gb, child.gb);
        e = higher(e, child.e);
        n = lower(n, child.n);
        d = higher(d, child.d);
      }
    }
    minLayer = gb;
    maxLayer = e;
    firstInnerLayer = n;
    lastInnerLayer = d;
    if (g != null) {
      LayoutGraph graph = support.graph;
      q.setRect(graph.getX(g), graph.getY(g), graph.getWidth(g), graph.getHeight(g));
      YInsets insets = support.getGroupInsets(g);
      if (insets != null) {
        u_2 = insets.top;
        h = insets.bottom;
      }
    }
  }

  /**
   * Same as {@link #g()}.
   */
  void updateBounds() {
    g();
  }

  /**
   * Adds a node to the children of this group.
   */
  void b(Node node) {
    addItem(node);
  }

  /**
   * Returns the live list of the children of this group in the given layer.
   */
  n c(int layer) {
    return layerItems(layer);
  }

  /**
   * Returns the current children of this group: its child groups and the nodes whose group node is
   * this group's node.
   */
  Collection e() {
    ArrayList result = new ArrayList();
    for (Iterator it = children.iterator(); it.hasNext();) {
      Object o = it.next();
      if (o instanceof Node) {
        NodeData data = support.layoutData.getNodeData((Node) o);
        if (data == null || data.getGroupNode() != g) {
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
  void b(int layer, ListCell first) {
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
      if (inCells.contains(o) && taken.add(o)) {
        result.add(o);
      }
    }
    for (int k = 0; k < cellNodes.size(); k++) {
      Object o = cellNodes.get(k);
      if (taken.add(o)) {
        result.add(o);
      }
    }
    int k = 0;
    for (ListCell cell = first; cell != null; cell = cell.succ()) {
      cell.setInfo(result.get(k++));
    }
  }

  /**
   * Stretches the group border nodes (types 12 and 13) in the layer to the height of the layer's
   * other nodes.
   */
  void b(Layer layer, LayoutGraph graph) {
    double minY = Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;
    for (ListCell cell = layer.getList().firstCell(); cell != null; cell = cell.succ()) {
      Node a = (Node) cell.getInfo();
      byte type = support.layoutData.getNodeData(a).getType();
      if (type != 12 && type != 13) {
        minY = Math.min(minY, graph.getY(a));
        maxY = Math.max(maxY, graph.getY(a) + graph.getHeight(a));
      }
    }
    if (minY > maxY) {
      return;
    }
    for (ListCell cell = layer.getList().firstCell(); cell != null; cell = cell.succ()) {
      Node a = (Node) cell.getInfo();
      byte type = support.layoutData.getNodeData(a).getType();
      if (type == 12 || type == 13) {
        double x = graph.getX(a);
        graph.setSize(a, graph.getWidth(a), maxY - minY);
        graph.setLocation(a, x, minY);
      }
    }
  }
}
