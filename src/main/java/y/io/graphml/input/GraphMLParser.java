package y.io.graphml.input;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.io.graphml.Port;
import y.view.hierarchy.HierarchyManager;

/**
 * Reads a GraphML document into a graph. The document is parsed namespace-aware into a DOM and
 * walked by a {@link GraphElementParser}. The data of a key is read by the input handlers
 * registered under the key's "attr.name"; XML content inside data is turned into objects by the
 * registered deserialization handlers.
 */
public class GraphMLParser {
  private final Map inputHandlers = new HashMap();
  private final List deserializationHandlers = new ArrayList();
  private final Map lookups = new HashMap();

  /**
   * Creates a parser without handlers.
   */
  public GraphMLParser() {
  }

  /**
   * Registers the handler for the data of the keys whose "attr.name" is the given name.
   */
  public void addInputHandler(String attrName, InputHandler handler) {
    // Several handlers may share a name. All are kept, in the order they were added.
    List handlers = (List) inputHandlers.get(attrName);
    if (handlers == null) {
      handlers = new ArrayList();
      inputHandlers.put(attrName, handlers);
    }
    handlers.add(handler);
  }

  /**
   * Registers the handler; handlers are asked in the order they were added.
   */
  public void addDeserializationHandler(DeserializationHandler handler) {
    deserializationHandlers.add(handler);
  }

  /**
   * Registers the object under the type in the context every parse starts with, e.g. a
   * {@link ParseListener} under {@link ParseListenerKey} or a {@link GraphElementIdAcceptor}.
   */
  public void setLookup(Class type, Object value) {
    lookups.put(type, value);
  }

  /**
   * Reads the GraphML document from the stream and adds its elements to the graph.
   */
  public void parse(InputStream in, Graph graph) throws IOException, GraphMLParseException {
    Document doc;
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // XPathUtils needs this. Without namespace awareness, DOM elements have no local name or
      // namespace URI, so no lookup would match.
      dbf.setNamespaceAware(true);
      // Keeps the parser from loading external entities, external DTDs or XInclude files. A parser
      // that lacks one of these features throws ParserConfigurationException, which is rethrown
      // below as a GraphMLParseException.
      dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      dbf.setXIncludeAware(false);
      doc = dbf.newDocumentBuilder().parse(in);
    } catch (SAXException e) {
      // Only the message is kept. I/O errors pass through as IOException.
      throw new GraphMLParseException(e.getMessage());
    } catch (ParserConfigurationException e) {
      throw new GraphMLParseException(e.getMessage());
    }
    ChildParseContext ctx = new ChildParseContext(this, graph);
    for (Iterator it = lookups.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry) it.next();
      ctx.setLookup((Class) entry.getKey(), entry.getValue());
    }
    new GraphElementParser(this, new DefaultFactory()).parse(ctx, doc, graph);
  }

  /**
   * Returns the input handlers for the key definition: those registered under its "attr.name",
   * or none.
   */
  public Collection getInputHandlers(GraphMLParseContext ctx, Element keyDef) {
    List handlers = (List) inputHandlers.get(keyDef.getAttribute("attr.name"));
    // A copy, so callers may change it without touching the registrations.
    return handlers == null ? new ArrayList() : new ArrayList(handlers);
  }

  // asks the handlers in turn until one sets a result; null when none does
  Object deserialize(GraphMLParseContext ctx, org.w3c.dom.Node xmlNode) throws GraphMLParseException {
    DeserializationEvent event = new DeserializationEvent(ctx, xmlNode);
    for (Iterator it = deserializationHandlers.iterator(); it.hasNext();) {
      ((DeserializationHandler) it.next()).onHandleDeserialization(event);
      // The flag, not the result, ends the search. A handler that sets null also stops it, and the
      // caller cannot tell that from no handler at all.
      if (event.handled) {
        return event.result;
      }
    }
    return null;
  }

  // creates nodes and edges in the context's graph, and bare ports; with a hierarchy manager a
  // node marked IS_GROUP_NODE becomes a group node, and a node read inside a node's graph its child
  private static class DefaultFactory implements GraphElementFactory {
    public Node createNode(GraphMLParseContext ctx) {
      Graph graph = ctx.getGraph();
      HierarchyManager hm = HierarchyManager.getInstance(graph);
      // Without a hierarchy manager, the group flag and the nesting are ignored.
      if (hm == null) {
        return graph.createNode();
      }
      CreationProperties props = (CreationProperties) ctx.lookup(CreationProperties.class);
      // Only Boolean.TRUE marks a group node. Any other value, or no creation properties, gives a
      // plain node.
      Node v = props != null && Boolean.TRUE.equals(props.get("y.io.graphml.input.CreationPropertyKeys.IS_GROUP_NODE"))
          ? hm.createGroupNode(graph) : graph.createNode();
      // The stack is innermost first, so the nearest enclosing node becomes the parent. With no
      // enclosing node, no parent is set.
      for (Iterator it = ctx.getObjectStack().iterator(); it.hasNext();) {
        Object parent = it.next();
        if (parent instanceof Node) {
          hm.setParentNode(v, (Node) parent);
          break;
        }
      }
      return v;
    }

    public Edge createEdge(GraphMLParseContext ctx, Node source, Port sourcePort, Node target, Port targetPort) {
      return ctx.getGraph().createEdge(source, target);
    }

    public Port createPort(GraphMLParseContext ctx, Node node) {
      return new Port();
    }
  }
}
