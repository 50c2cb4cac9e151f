package y.view;

import java.util.EventObject;

import y.base.Edge;
import y.base.Node;

/**
 * Tells that the selection state of a node or edge of a {@link Graph2D} changed.
 */
public class Graph2DSelectionEvent extends EventObject {
  /**
   * The subject may be any object: one that is neither a node nor an edge, or null, makes both
   * isNodeSelection and isEdgeSelection false.
   */
  private final Object subject;

  /**
   * Creates an event of the graph about the node or edge.
   */
  public Graph2DSelectionEvent(Graph2D graph, Object subject) {
    // The graph is the event source, so getGraph2D only casts getSource back.
    super(graph);
    this.subject = subject;
  }

  /**
   * Returns the graph.
   */
  public Graph2D getGraph2D() {
    return (Graph2D) getSource();
  }

  /**
   * Returns the node or edge whose state changed.
   */
  public Object getSubject() {
    return subject;
  }

  /**
   * Tells whether the subject is a node.
   */
  public boolean isNodeSelection() {
    return subject instanceof Node;
  }

  /**
   * Tells whether the subject is an edge.
   */
  public boolean isEdgeSelection() {
    return subject instanceof Edge;
  }
}
