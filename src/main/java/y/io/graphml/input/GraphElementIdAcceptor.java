package y.io.graphml.input;

/**
 * Receives the id of each graph, node, edge and port read, e.g. to keep the file's ids. It is
 * registered in the parse context under its own type.
 */
public interface GraphElementIdAcceptor {
  /**
   * Called with the created element (a Graph, Node, Edge or Port) and its id, which may be null.
   */
  void storeId(Object element, String id, GraphMLParseContext ctx);
}
