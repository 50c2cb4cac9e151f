package y.view;

/**
 * A view of a graph.
 */
public interface View {
  /**
   * Shows the current state of the graph.
   */
  void updateView();
}
