package y.io.graphml.graph2d;

import org.w3c.dom.Node;

import y.base.Edge;
import y.io.graphml.input.ChildParseContext;
import y.io.graphml.input.DeserializationEvent;
import y.io.graphml.input.DeserializationHandler;
import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.view.EdgeRealizer;
import y.view.Graph2D;

/**
 * Base of the deserializers that read an edge realizer. While one reads, the realizer is kept in
 * the parse context under the deserialization property {@link #EDGE_REALIZER}, so that nested elements such
 * as edge labels can attach to it. It is registered with the parser as a deserialization handler
 * and reads its element when the element belongs to an edge of a {@link Graph2D}.
 */
public abstract class AbstractEdgeRealizerSerializer implements DeserializationHandler {
  /**
   * The key of the deserialization property that holds the edge realizer being read.
   */
  public static final Object EDGE_REALIZER = "y.io.graphml.graph2d.AbstractEdgeRealizerSerializer.EDGE_REALIZER";

  /**
   * Returns the local name of the realizer element.
   */
  public abstract String getName();

  /**
   * Returns the namespace of the realizer element.
   */
  public String getNamespaceURI() {
    // Compared with the element's namespace, so overriding this changes which elements are read.
    return "http://www.yworks.com/xml/graphml";
  }

  /**
   * Creates the realizer that the element is read into.
   */
  protected abstract EdgeRealizer createRealizerInstance(Node xmlNode, GraphMLParseContext ctx);

  /**
   * Reads the child elements of the realizer element, each by the parser's deserialization
   * handlers, with the realizer kept under {@link #EDGE_REALIZER}.
   */
  public void parse(EdgeRealizer realizer, Node xmlNode, GraphMLParseContext ctx) throws GraphMLParseException {
    // The property lives in a child context, so only this element's descendants see the realizer;
    // the caller's context is left unchanged.
    ChildParseContext childCtx = new ChildParseContext(ctx);
    childCtx.setDeserializationProperty(EDGE_REALIZER, realizer);
    // Only element children are read; text, comments and other nodes are skipped. The handlers'
    // results are not used.
    for (Node child = xmlNode.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        childCtx.deserialize(child);
      }
    }
  }

  /**
   * For the realizer element of an edge of a {@link Graph2D}: gives the edge a new realizer, reads
   * the element into it and sets it as the result.
   */
  public void onHandleDeserialization(DeserializationEvent event) throws GraphMLParseException {
    Node xmlNode = event.getXmlNode();
    GraphMLParseContext ctx = event.getContext();
    // Handles only its own element, by local name and namespace, and only for an edge of a
    // Graph2D. Any other event is left untouched for other handlers.
    if (xmlNode.getNodeType() == Node.ELEMENT_NODE && getName().equals(xmlNode.getLocalName())
        && getNamespaceURI().equals(xmlNode.getNamespaceURI())
        && ctx.getCurrentObject() instanceof Edge && ctx.getGraph() instanceof Graph2D) {
      // A new realizer is created for each element.
      EdgeRealizer realizer = createRealizerInstance(xmlNode, ctx);
      // bound first, so that labels are placed along the edge's own path
      ((Graph2D) ctx.getGraph()).setRealizer((Edge) ctx.getCurrentObject(), realizer);
      parse(realizer, xmlNode, ctx);
      event.setResult(realizer);
    }
  }
}
