package y.io.graphml.input;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import y.base.Graph;

/**
 * A parse context nested in another one. Its own lookups and deserialization properties hide
 * those of the parent; everything it does not set is taken from the parent.
 */
public class ChildParseContext implements GraphMLParseContext {
  private final GraphMLParseContext parent;
  private final GraphMLParser parser;
  private final Map lookups = new HashMap();
  private final Map properties = new HashMap();
  private final LinkedList objectStack;
  private final Object currentObject;
  private final Graph graph;

  /**
   * Creates a context for the same object as the parent.
   */
  public ChildParseContext(GraphMLParseContext parent) {
    this.parent = parent;
    // Only a ChildParseContext parent passes on its parser. With any other parent, the field stays
    // null, and deserialize goes through the parent.
    this.parser = parent instanceof ChildParseContext ? ((ChildParseContext) parent).parser : null;
    // A copy, so pushing onto this stack leaves the parent's stack as it was.
    this.objectStack = new LinkedList(parent.getObjectStack());
    this.currentObject = parent.getCurrentObject();
    this.graph = parent.getGraph();
  }

  /**
   * Creates a context for the given object (a graph, node, edge, port or null), which is put on
   * top of the parent's object stack. A graph becomes the context's graph.
   */
  public ChildParseContext(GraphMLParseContext parent, Object current) {
    this.parent = parent;
    this.parser = parent instanceof ChildParseContext ? ((ChildParseContext) parent).parser : null;
    this.objectStack = new LinkedList(parent.getObjectStack());
    // Pushed at the front, so the stack stays innermost first.
    this.objectStack.addFirst(current);
    this.currentObject = current;
    this.graph = current instanceof Graph ? (Graph) current : parent.getGraph();
  }

  // the root context of a parse: no parent, no current object, the graph alone on the stack
  ChildParseContext(GraphMLParser parser, Graph graph) {
    this.parent = null;
    this.parser = parser;
    this.objectStack = new LinkedList();
    // The root's stack holds only the graph, while its current object is null.
    this.objectStack.add(graph);
    this.currentObject = null;
    this.graph = graph;
  }

  /**
   * Registers the object under the type, for this context and its children.
   */
  public void setLookup(Class type, Object value) {
    lookups.put(type, value);
  }

  /**
   * Stores a deserialization property, for this context and its children; null is a value too.
   */
  public void setDeserializationProperty(Object key, Object value) {
    properties.put(key, value);
  }

  /**
   * Returns the object registered for the type here or in a parent, or null.
   */
  public Object lookup(Class type) {
    // containsKey rather than a null check, so a null set here hides the parent's value.
    if (lookups.containsKey(type)) {
      return lookups.get(type);
    }
    return parent == null ? null : parent.lookup(type);
  }

  /**
   * Returns the property stored here or in a parent, or null.
   */
  public Object getDeserializationProperty(Object key) {
    // containsKey, so a property set to null here hides the parent's value instead of falling
    // through to it.
    if (properties.containsKey(key)) {
      return properties.get(key);
    }
    return parent == null ? null : parent.getDeserializationProperty(key);
  }

  /**
   * Returns the graph being filled.
   */
  public Graph getGraph() {
    return graph;
  }

  /**
   * Returns the object this context was made for, or the parent's.
   */
  public Object getCurrentObject() {
    return currentObject;
  }

  /**
   * Returns the objects of the enclosing elements, the innermost first.
   */
  public Collection getObjectStack() {
    return objectStack;
  }

  /**
   * Runs the parser's deserialization handlers on the node, with this context as theirs.
   */
  public Object deserialize(org.w3c.dom.Node xmlNode) throws GraphMLParseException {
    if (parser == null) {
      // Without a parser of its own, the context hands the node up to the parent.
      return parent.deserialize(xmlNode);
    }
    return parser.deserialize(this, xmlNode);
  }
}
