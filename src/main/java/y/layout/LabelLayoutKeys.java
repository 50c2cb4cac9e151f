package y.layout;

/**
 * Data provider keys under which {@link LabelLayoutTranslator} registers the label data.
 */
public interface LabelLayoutKeys {
  /**
   * Key of an edge provider whose values are <code>LabelLayoutData[]</code>, one entry per edge label.
   */
  Object EDGE_LABEL_LAYOUT_KEY = "y.layout.LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY";

  /**
   * Key of a node provider whose values are <code>LabelLayoutData[]</code>, one entry per node label.
   */
  Object NODE_LABEL_LAYOUT_KEY = "y.layout.LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY";
}
