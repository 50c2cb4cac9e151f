package y.io.graphml.input;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.io.graphml.Port;

/**
 * Finds the elements already read by their ids; input handlers that refer to other elements use
 * it. The parser registers one in the parse context under this type.
 */
public interface GraphElementResolver {
  /**
   * Returns the node with the id, or null.
   */
  Node resolveNode(GraphMLParseContext ctx, String id);

  /**
   * Returns the graph with the id.
   */
  Graph resolveGraph(GraphMLParseContext ctx, String id);

  /**
   * Returns the port with the name at the node with the id, or null.
   */
  Port resolvePort(GraphMLParseContext ctx, String nodeId, String portName);

  /**
   * Returns the edge with the id, or null.
   */
  Edge resolveEdge(GraphMLParseContext ctx, String id);
}
