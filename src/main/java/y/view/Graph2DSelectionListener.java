package y.view;

/**
 * Is told when a node or edge of a {@link Graph2D} is selected or deselected.
 */
public interface Graph2DSelectionListener {
  /**
   * Called after the selection state of the event's subject changed.
   */
  void onGraph2DSelectionEvent(Graph2DSelectionEvent ev);
}
