package y.io.graphml.input;

import org.w3c.dom.Node;

/**
 * Asks the deserialization handlers for the object an XML node stands for.
 */
public class DeserializationEvent {
  private final GraphMLParseContext context;
  private final Node xmlNode;
  // set once a handler sets a result, even a null one
  boolean handled;
  Object result;

  /**
   * Creates an event for the node read in the context.
   */
  public DeserializationEvent(GraphMLParseContext context, Node xmlNode) {
    this.context = context;
    this.xmlNode = xmlNode;
  }

  /**
   * Returns the XML node to deserialize.
   */
  public Node getXmlNode() {
    return xmlNode;
  }

  /**
   * Returns the context the node is read in.
   */
  public GraphMLParseContext getContext() {
    return context;
  }

  /**
   * Sets the object the node stands for; no further handler is asked.
   */
  public void setResult(Object result) {
    // A second call overwrites the result, but the parser asks no further handler once one has
    // called this.
    this.result = result;
    this.handled = true;
  }
}
