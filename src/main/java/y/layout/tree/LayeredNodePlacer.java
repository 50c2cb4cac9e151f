package y.layout.tree;

import java.util.HashMap;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.geom.YPoint;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;

/**
 * A node placer that puts the nodes of a tree into global layers: all nodes of one depth share a
 * layer, whose height is that of its highest node (with the labels in its shape), and the layers
 * lie <code>layerSpacing</code> apart. The children's subtrees are put side by side,
 * <code>spacing</code> apart where they share a height, and the root is centred over its first and
 * last child.
 * <p>
 * The layers are made of the roots and of the nodes whose parent is placed by a layered placer
 * with an equal id. With the dendrogram style, the leaves among them are put on the deepest
 * layer of the tree.
 * </p>
 */
public class LayeredNodePlacer extends AbstractRotatableNodePlacer {
  private final Object id;
  private double layerSpacing = 40;
  private double spacing = 20;
  private int routingStyle;
  private double busAlignment = 0.3;
  private double verticalAlignment = 0.5;
  private boolean polylineLabeling;
  private boolean dendrogramStyle;

  // the layers of the trees of the current layout, found by the shapes map of that layout
  private DataProvider layersOf;
  /**
   * Per tree root, built once per layout and dropped after that tree's root is placed.
   */
  private Map layersByRoot = new HashMap();

  /**
   * Creates a placer with the given modification matrix; placers with equal ids share their
   * layers.
   */
  public LayeredNodePlacer(Matrix modificationMatrix, Object id) {
    super(modificationMatrix);
    this.id = id;
  }

  /**
   * Sets the distance between neighbouring layers (40 by default).
   */
  public void setLayerSpacing(double layerSpacing) {
    this.layerSpacing = layerSpacing;
  }

  /**
   * Sets the distance between neighbouring subtrees (20 by default).
   */
  public void setSpacing(double spacing) {
    this.spacing = spacing;
  }

  /**
   * Sets the routing style: {@link TreeLayouter#PLAIN_STYLE} for straight edges (the default) or
   * {@link TreeLayouter#ORTHOGONAL_STYLE} for orthogonal edges over a bus below the root.
   */
  public void setRoutingStyle(int routingStyle) {
    this.routingStyle = routingStyle;
  }

  /**
   * Sets where the bus of orthogonal edges lies between the root's layer and the next one, as a
   * fraction of the layer spacing (0.3 by default).
   */
  public void setBusAlignment(double busAlignment) {
    this.busAlignment = busAlignment;
  }

  /**
   * Sets where a node lies in its layer: 0 at the top, 1 at the bottom, 0.5 centred (the
   * default).
   */
  public void setVerticalAlignment(double verticalAlignment) {
    this.verticalAlignment = verticalAlignment;
  }

  /**
   * Sets whether straight edges get a bend at the top of the child's layer, so that their last
   * piece runs vertically through the labels placed above the child.
   */
  public void setPolylineLabelingEnabled(boolean enabled) {
    this.polylineLabeling = enabled;
  }

  /**
   * Sets whether the leaf children are put on the deepest layer of the tree.
   */
  public void setDendrogramStyleEnabled(boolean enabled) {
    this.dendrogramStyle = enabled;
  }

  /**
   * Puts the children into their layers side by side, centres the root over them and routes the
   * edges.
   */
  public SubtreeShape placeSubtree(DataProvider shapes, LayoutGraph graph, Node root) {
    Layers layers = layers(shapes, graph, root);
    SubtreeShape shape = (SubtreeShape) shapes.get(root);
    SubtreeShape[] children = DefaultNodePlacer.childShapes(shapes, root);
    int level = layers.layer(root);
    // the y of the top of layer 0
    double base = shape.rootY - layers.nodeTop(graph, root);
    int i = 0;
    for (EdgeCursor ec = root.outEdges(); ec.ok(); ec.next(), i++) {
      Node child = ec.edge().target();
      // Each child's root is moved vertically so that its top lies where its layer puts it.
      children[i].move(0, base + layers.nodeTop(graph, child) - children[i].rootY);
    }
    SubtreeShape.packRow(children, spacing);
    // The layouter calls placers only for nodes with out-edges, so there is at least one child.
    double mid = (children[0].rootCenterX() + children[children.length - 1].rootCenterX()) / 2;
    for (i = 0; i < children.length; i++) {
      children[i].move(shape.rootCenterX() - mid, 0);
    }

    // For example, with the layer bottom at 80, bus alignment 0.3 and layer spacing 40, the bus
    // lies at base + 92.
    double busY = base + layers.bottom(level) + busAlignment * layerSpacing;
    // The root is not a leaf, so its layer is below maxDepth and top[level + 1] exists.
    double nextTop = base + layers.top[level + 1];
    i = 0;
    for (EdgeCursor ec = root.outEdges(); ec.ok(); ec.next(), i++) {
      Edge e = ec.edge();
      EdgeLayout el = graph.getLayout(e);
      el.clearPoints();
      YPoint sp = graph.getSourcePointAbs(e);
      YPoint tp = children[i].inPort(e);
      // A child straight below the root gets a straight edge with no bends.
      if (Math.abs(sp.x - tp.x) > DefaultNodePlacer.EPS) {
        if (routingStyle == TreeLayouter.ORTHOGONAL_STYLE) {
          el.addPoint(sp.x, busY);
          el.addPoint(tp.x, busY);
        } else if ((polylineLabeling || layers.layer(e.target()) > level + 1)
            && tp.y - nextTop > DefaultNodePlacer.EPS) {
          // The bend is made only when the child lies deeper than the next layer or polyline
          // labeling is on, and only if the port is below that layer's top.
          el.addPoint(tp.x, nextTop);
        }
      }
      shape.addEdge(e, tp);
    }
    for (i = 0; i < children.length; i++) {
      shape.append(children[i]);
    }
    if (root.inDegree() == 0) {
      // The root of the tree is placed last, so its layers are no longer needed.
      layersByRoot.remove(root);
    }
    return shape;
  }

  // the layers of the tree of the node in the layout that the shapes belong to
  private Layers layers(DataProvider shapes, LayoutGraph graph, Node v) {
    // Each layout has its own shapes map, so a new map means the layers of an earlier layout are
    // stale.
    if (layersOf != shapes) {
      layersOf = shapes;
      layersByRoot.clear();
    }
    Node root = v;
    while (root.inDegree() > 0) {
      root = root.firstInEdge().source();
    }
    Layers layers = (Layers) layersByRoot.get(root);
    if (layers == null) {
      layers = new Layers(shapes, graph, root);
      layersByRoot.put(root, layers);
    }
    return layers;
  }

  // whether the node is placed by a layered placer with the same id as this one
  private boolean sharesLayers(DataProvider placers, Node v) {
    Object placer = placers == null ? null : placers.get(v);
    if (!(placer instanceof LayeredNodePlacer)) {
      return false;
    }
    Object otherId = ((LayeredNodePlacer) placer).id;
    // Two null ids count as equal.
    return id == null ? otherId == null : id.equals(otherId);
  }

  // the layer of each node of one tree and the extents of the layers, relative to layer 0
  private class Layers {
    private final Map layerOf = new HashMap();
    // top of each layer, with one more entry for the layer below the last
    final double[] top;
    private final double[] above;
    private final double[] height;
    private final double[] below;

    Layers(DataProvider shapes, LayoutGraph graph, Node root) {
      DataProvider placers = graph.getDataProvider(GenericTreeLayouter.NODE_PLACER_DPKEY);
      Node[] order = new Node[graph.N()];
      int[] depth = new int[graph.N()];
      int size = 0;
      order[size++] = root;
      int maxDepth = 0;
      for (int i = 0; i < size; i++) {
        for (EdgeCursor ec = order[i].outEdges(); ec.ok(); ec.next()) {
          depth[size] = depth[i] + 1;
          maxDepth = Math.max(maxDepth, depth[size]);
          order[size++] = ec.edge().target();
        }
      }
      // One more entry than there are layers, so bottom() works for the deepest layer.
      top = new double[maxDepth + 2];
      above = new double[maxDepth + 1];
      height = new double[maxDepth + 1];
      below = new double[maxDepth + 1];
      for (int i = 0; i < size; i++) {
        Node v = order[i];
        int layer = depth[i];
        // Roots always count. Other nodes count only if their parent shares this placer's layers.
        // Nodes that do not count still get a layer but add nothing to its size.
        boolean counted = v.inDegree() == 0;
        if (!counted) {
          Node parent = v.firstInEdge().source();
          counted = sharesLayers(placers, parent);
          // sharesLayers was true, so placers is not null and the parent's placer is layered.
          if (counted && v.outDegree() == 0 && ((LayeredNodePlacer) placers.get(parent)).dendrogramStyle) {
            layer = maxDepth;
          }
        }
        layerOf.put(v, new Integer(layer));
        if (counted) {
          SubtreeShape s = (SubtreeShape) shapes.get(v);
          above[layer] = Math.max(above[layer], s.above);
          height[layer] = Math.max(height[layer], graph.getHeight(v));
          below[layer] = Math.max(below[layer], s.below);
        }
      }
      for (int k = 0; k <= maxDepth; k++) {
        // For example, with top[0] 0, above 10, height 30, below 5 and layer spacing 40, top[1] is
        // 85.
        top[k + 1] = top[k] + above[k] + height[k] + below[k] + layerSpacing;
      }
    }

    int layer(Node v) {
      return ((Integer) layerOf.get(v)).intValue();
    }

    // the bottom of the layer
    double bottom(int layer) {
      return top[layer + 1] - layerSpacing;
    }

    // the top of the node's box
    double nodeTop(LayoutGraph graph, Node v) {
      int k = layer(v);
      // For example, in a layer 30 high, a node 20 high with alignment 0.5 is put 5 below the
      // layer's node area.
      return top[k] + above[k] + verticalAlignment * (height[k] - graph.getHeight(v));
    }
  }
}
