package y.io.graphml.input;

import java.util.Collection;

import y.base.Graph;

/**
 * The state a GraphML element is read in: the graph and the object being filled, lookups and
 * deserialization properties, and the way to turn an XML node into an object.
 */
public interface GraphMLParseContext {
  /**
   * Returns the object registered for the type, or null.
   */
  Object lookup(Class type);

  /**
   * Returns the deserialization property stored under the key, or null.
   */
  Object getDeserializationProperty(Object key);

  /**
   * Returns the graph being filled.
   */
  Graph getGraph();

  /**
   * Returns the object the current element belongs to (a graph, node, edge or port), or null.
   */
  Object getCurrentObject();

  /**
   * Returns the objects of the enclosing elements, the innermost first; the last one is the graph
   * the parse started with.
   */
  Collection getObjectStack();

  /**
   * Turns the XML node into an object with the registered deserialization handlers; returns null
   * when no handler takes it.
   */
  Object deserialize(org.w3c.dom.Node xmlNode) throws GraphMLParseException;
}
