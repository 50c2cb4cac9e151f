package y.io.graphml.input;

/**
 * Told before and after each part of a GraphML document is read. Every method does nothing; a
 * listener overrides those it needs and is registered in the context under {@link ParseListenerKey}.
 */
public class ParseListener implements ParseListenerKey {
  /**
   * Creates a listener.
   */
  public ParseListener() {
  }

  /** Called before the document is read. */
  public void beforeDocument(ParseEvent evt) {
  }

  /** Called after the document is read. */
  public void afterDocument(ParseEvent evt) {
  }

  /** Called before a graphml element is read. */
  public void beforeGraphML(ParseEvent evt) {
  }

  /** Called after a graphml element is read. */
  public void afterGraphML(ParseEvent evt) {
  }

  /** Called before a key element is read. */
  public void beforeKey(ParseEvent evt) {
  }

  /** Called after a key element is read. */
  public void afterKey(ParseEvent evt) {
  }

  /** Called before a data element is handed to its handler. */
  public void beforeData(ParseEvent evt) {
  }

  /** Called after a data element is handed to its handler. */
  public void afterData(ParseEvent evt) {
  }

  /** Called before a graph element is read. */
  public void beforeGraph(ParseEvent evt) {
  }

  /** Called after a graph element is read. */
  public void afterGraph(ParseEvent evt) {
  }

  /** Called before a node element is read, before the node is created. */
  public void beforeNode(ParseEvent evt) {
  }

  /** Called after a node element is read. */
  public void afterNode(ParseEvent evt) {
  }

  /** Called before an edge element is read, before the edge is created. */
  public void beforeEdge(ParseEvent evt) {
  }

  /** Called after an edge element is read. */
  public void afterEdge(ParseEvent evt) {
  }

  /** Called before a port element is read, before the port is created. */
  public void beforePort(ParseEvent evt) {
  }

  /** Called after a port element is read. */
  public void afterPort(ParseEvent evt) {
  }
}
