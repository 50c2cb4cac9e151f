package y.io.graphml;

/**
 * A named port of a node, as created by the graph element factory for a GraphML port element.
 * It carries no data of its own; edges refer to it as their source or target port.
 */
public class Port {
  /**
   * Creates a port.
   */
  public Port() {
  }
}
