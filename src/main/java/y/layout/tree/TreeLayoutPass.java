package y.layout.tree;

import java.util.Comparator;

import y.base.DataProvider;
import y.base.EdgeCursor;
import y.base.Node;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.util.DataProviders;

/**
 * The layered top-down tree layout of {@link TreeLayouter} at its default options: a
 * {@link GenericTreeLayouter} run with one {@link LayeredNodePlacer} (default matrix, bus
 * alignment 0.3, nodes centred in their layers) for every node. The edges may point either way;
 * they keep their direction.
 */
public class TreeLayoutPass {
  private Comparator comparator;
  private int layoutStyle;
  private double minimalLayerDistance = 40;
  private double minimalNodeDistance = 20;
  private int portStyle;

  /**
   * Creates the pass: no sorting, straight edges, layer distance 40, node distance 20, ports at
   * the node centres.
   */
  public TreeLayoutPass() {
  }

  /**
   * Sets the comparator of the out-edges from a node to its children; null keeps their order.
   */
  public void setComparator(Comparator comparator) {
    this.comparator = comparator;
  }

  /**
   * Sets the edge style, {@link TreeLayouter#PLAIN_STYLE} or {@link TreeLayouter#ORTHOGONAL_STYLE}.
   */
  public void setLayoutStyle(int layoutStyle) {
    this.layoutStyle = layoutStyle;
  }

  /**
   * Sets the distance between the layers.
   */
  public void setMinimalLayerDistance(double distance) {
    this.minimalLayerDistance = distance;
  }

  /**
   * Sets the distance between neighbouring subtrees.
   */
  public void setMinimalNodeDistance(double distance) {
    this.minimalNodeDistance = distance;
  }

  /**
   * Sets the port style: {@link TreeLayouter#NODE_CENTER_PORTS},
   * {@link TreeLayouter#BORDER_CENTER_PORTS} (edges leave at the middle of the bottom border and
   * enter at the middle of the top border) or {@link TreeLayouter#BORDER_DISTRIBUTED_PORTS} (the
   * out-edges leave spread evenly over the bottom border, in child order).
   */
  public void setPortStyle(int portStyle) {
    this.portStyle = portStyle;
  }

  /**
   * Lays out the forest.
   */
  public void doLayoutCore(LayoutGraph graph) {
    LayeredNodePlacer placer = new LayeredNodePlacer(AbstractRotatableNodePlacer.Matrix.DEFAULT,
        AbstractRotatableNodePlacer.Matrix.DEFAULT);
    placer.setLayerSpacing(minimalLayerDistance);
    placer.setSpacing(minimalNodeDistance);
    placer.setRoutingStyle(layoutStyle);
    // Any port style other than the two border styles registers a null assignment.
    PortAssignment ports = null;
    if (portStyle == TreeLayouter.BORDER_CENTER_PORTS || portStyle == TreeLayouter.BORDER_DISTRIBUTED_PORTS) {
      ports = new BorderPorts(portStyle == TreeLayouter.BORDER_DISTRIBUTED_PORTS);
    }
    Object[] keys = {GenericTreeLayouter.NODE_PLACER_DPKEY, GenericTreeLayouter.CHILD_COMPARATOR_DPKEY,
        GenericTreeLayouter.PORT_ASSIGNMENT_DPKEY};
    Object[] values = {placer, comparator, ports};
    // The caller's providers under these keys are saved and put back after the layout. Keys that
    // had none before are removed again.
    DataProvider[] old = new DataProvider[keys.length];
    for (int i = 0; i < keys.length; i++) {
      old[i] = graph.getDataProvider(keys[i]);
      graph.addDataProvider(keys[i], DataProviders.createConstantDataProvider(values[i]));
    }
    new GenericTreeLayouter().doLayoutCore(graph);
    for (int i = 0; i < keys.length; i++) {
      if (old[i] != null) {
        graph.addDataProvider(keys[i], old[i]);
      } else {
        graph.removeDataProvider(keys[i]);
      }
    }
  }

  // ports on the middle of the top border and on the bottom border (centred or spread)
  private static class BorderPorts implements PortAssignment {
    private final boolean distributed;

    BorderPorts(boolean distributed) {
      this.distributed = distributed;
    }

    public void assignPorts(LayoutGraph graph, Node node) {
      double w = graph.getWidth(node);
      double h = graph.getHeight(node);
      // Only the first in-edge gets the top port; in a tree a node has at most one.
      if (node.inDegree() > 0) {
        graph.setTargetPointRel(node.firstInEdge(), new YPoint(0, -h / 2));
      }
      // The bottom width is split into outDegree + 1 equal gaps. For example, width 60 with two
      // out-edges gives step 20 and ports at x -10 and +10 from the centre.
      double step = w / (node.outDegree() + 1);
      int i = 1;
      for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next(), i++) {
        // A y of h / 2 relative to the centre lies on the bottom border.
        graph.setSourcePointRel(ec.edge(), new YPoint(distributed ? -w / 2 + i * step : 0, h / 2));
      }
    }
  }
}
