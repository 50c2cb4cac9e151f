package y.io.graphml.input;

import y.base.Edge;
import y.base.Node;
import y.io.graphml.Port;

/**
 * Creates the graph elements the parser reads, in the context's graph. The context's
 * {@link CreationProperties} tell what is known about the element beforehand.
 */
public interface GraphElementFactory {
  /**
   * Creates a node.
   */
  Node createNode(GraphMLParseContext ctx);

  /**
   * Creates an edge between the nodes; the ports may be null.
   */
  Edge createEdge(GraphMLParseContext ctx, Node source, Port sourcePort, Node target, Port targetPort);

  /**
   * Creates a port at the node, or returns null when the graph has no ports.
   */
  Port createPort(GraphMLParseContext ctx, Node node);
}
