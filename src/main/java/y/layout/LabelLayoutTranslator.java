package y.layout;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.geom.OrientedRectangle;

/**
 * A stage for cores that place labels themselves. Before the core runs, it registers one
 * {@link LabelLayoutData} array per edge and/or node under the keys of {@link LabelLayoutKeys},
 * built from the label layouts of the graph. Afterwards it writes the boxes of the edge label
 * data back as model parameters of the edge labels, and removes the providers again.
 */
public class LabelLayoutTranslator extends AbstractLayoutStage {
  /**
   * By default edge labels are translated and written back, and node labels are left alone.
   */
  private boolean translateEdgeLabels = true;
  private boolean writeBackEdgeLabels = true;
  private boolean translateNodeLabels;

  /**
   * Creates the stage; edge labels are translated and written back, node labels are not.
   */
  public LabelLayoutTranslator() {
  }

  /**
   * Returns whether edge label data is registered.
   */
  public boolean isTranslateEdgeLabelsEnabled() {
    return translateEdgeLabels;
  }

  /**
   * Sets whether edge label data is registered.
   */
  public void setTranslateEdgeLabelsEnabled(boolean enabled) {
    this.translateEdgeLabels = enabled;
  }

  /**
   * Returns whether node label data is registered.
   */
  public boolean isTranslateNodeLabelsEnabled() {
    return translateNodeLabels;
  }

  /**
   * Sets whether node label data is registered.
   */
  public void setTranslateNodeLabelsEnabled(boolean enabled) {
    this.translateNodeLabels = enabled;
  }

  /**
   * Returns whether the edge label boxes are written back after the core.
   */
  public boolean isWriteBackEdgeLabelsEnabled() {
    return writeBackEdgeLabels;
  }

  /**
   * Sets whether the edge label boxes are written back after the core.
   */
  public void setWriteBackEdgeLabelsEnabled(boolean enabled) {
    this.writeBackEdgeLabels = enabled;
  }

  /**
   * Returns true if there is no core or the core can lay out the graph.
   */
  public boolean canLayout(LayoutGraph graph) {
    return getCoreLayouter() == null || getCoreLayouter().canLayout(graph);
  }

  /**
   * Registers the label data, runs the core, writes the edge labels back and removes the data.
   */
  public void doLayout(LayoutGraph graph) {
    // The providers already registered under the two keys are kept so that restore can put them
    // back after the core. Otherwise data registered before this stage would be lost.
    DataProvider oldEdgeData = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
    DataProvider oldNodeData = graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY);
    EdgeMap edgeData = null;
    NodeMap nodeData = null;
    if (translateEdgeLabels) {
      edgeData = graph.createEdgeMap();
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        EdgeLabelLayout[] labels = graph.getLabelLayout(ec.edge());
        LabelLayoutData[] data = new LabelLayoutData[labels.length];
        for (int i = 0; i < labels.length; i++) {
          // Each box is a copy, so a core that changes the data's box does not change the label's
          // own box. The label only moves through the write-back below.
          data[i] = new LabelLayoutData(new OrientedRectangle(labels[i].getOrientedBox()),
              labels[i].getPreferredPlacement());
        }
        edgeData.set(ec.edge(), data);
      }
      graph.addDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY, edgeData);
    }
    if (translateNodeLabels) {
      nodeData = graph.createNodeMap();
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        NodeLabelLayout[] labels = graph.getLabelLayout(nc.node());
        LabelLayoutData[] data = new LabelLayoutData[labels.length];
        for (int i = 0; i < labels.length; i++) {
          // Node labels have no preferred placement here, so their data always gets 0.
          data[i] = new LabelLayoutData(new OrientedRectangle(labels[i].getOrientedBox()), (byte) 0);
        }
        nodeData.set(nc.node(), data);
      }
      graph.addDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY, nodeData);
    }

    // The core sees the providers registered above and may replace the boxes in the arrays.
    doLayoutCore(graph);

    // Cleanup follows the maps made above, not the flags, so every map created is also disposed.
    if (edgeData != null) {
      // Node labels are never written back; their data is only removed.
      if (writeBackEdgeLabels) {
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
          // writeBack skips an edge whose entry is null.
          writeBack(graph, ec.edge(), (LabelLayoutData[]) edgeData.get(ec.edge()));
        }
      }
      // The old provider is restored before the map is disposed, so afterwards the key never
      // refers to the disposed map.
      restore(graph, LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY, oldEdgeData);
      graph.disposeEdgeMap(edgeData);
    }
    if (nodeData != null) {
      restore(graph, LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY, oldNodeData);
      graph.disposeNodeMap(nodeData);
    }
  }

  // sets each label's model parameter to the one that describes the box in the data
  private static void writeBack(LayoutGraph graph, Edge e, LabelLayoutData[] data) {
    if (data == null) {
      return;
    }
    EdgeLabelLayout[] labels = graph.getLabelLayout(e);
    Node s = e.source();
    Node t = e.target();
    // Stops at the shorter of the two arrays in case an edge's labels and its data differ in
    // number after the core.
    for (int i = 0; i < labels.length && i < data.length; i++) {
      EdgeLabelModel model = labels[i].getLabelModel();
      // A label without a model keeps its old parameter.
      if (model != null) {
        // The parameter is computed against the edge and node layouts as they stand after the
        // core, so it reproduces the box at the new geometry.
        labels[i].setModelParameter(model.createModelParameter(data[i].getBounds(), graph.getLayout(e),
            graph.getLayout(s), graph.getLayout(t)));
      }
    }
  }

  /**
   * Puts back the provider that was registered before, or clears the key if there was none.
   */
  private static void restore(LayoutGraph graph, Object key, DataProvider old) {
    if (old != null) {
      graph.addDataProvider(key, old);
    } else {
      graph.removeDataProvider(key);
    }
  }
}
