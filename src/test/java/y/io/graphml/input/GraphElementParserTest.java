package y.io.graphml.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Element;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.view.Graph2D;
import y.view.hierarchy.HierarchyManager;

/**
 * Reading GraphML structure through GraphMLParser and GraphElementParser: nodes, edges, ids,
 * key data by precedence, and the errors for broken documents.
 */
public class GraphElementParserTest {
  /**
   * The wrapper root declares this as the default namespace, so body elements without their own
   * xmlns count as GraphML. A node under another xmlns is skipped.
   */
  private static final String NS = "http://graphml.graphdrawing.org/xmlns";

  // records every id stored and every (owner, data text) seen
  private final Map ids = new HashMap();
  /**
   * JUnit creates a new instance for each test method, so both collections start empty in every
   * test. seen keeps call order, and the assertions compare it as a list.
   */
  private final List seen = new ArrayList();

  /**
   * A parser that stores ids through the GraphElementIdAcceptor lookup. It records each call of
   * one handler, registered for keys whose attr.name equals keyName, at the given precedence.
   */
  private GraphMLParser parser(String keyName, final ParsePrecedence precedence) {
    GraphMLParser p = new GraphMLParser();
    p.setLookup(GraphElementIdAcceptor.class, new GraphElementIdAcceptor() {
      public void storeId(Object element, String id, GraphMLParseContext ctx) {
        ids.put(id, element);
      }
    });
    p.addInputHandler(keyName, new InputHandler() {
      public ParsePrecedence getPrecedence() {
        return precedence;
      }

      public void applyDefault(GraphMLParseContext ctx) {
        // Runs for an element in the key's scope that has no data element for it.
        record(ctx, "default");
      }

      public void parseData(GraphMLParseContext ctx, Element data) {
        record(ctx, data.getTextContent());
      }
    });
    return p;
  }

  // notes the kind of the current object, the text and the NODE_ID creation property
  private void record(GraphMLParseContext ctx, String text) {
    Object current = ctx.getCurrentObject();
    // Node is tested before Graph. Anything else, such as the graphml root, is "none".
    String kind = current instanceof Node ? "node" : current instanceof Graph ? "graph" : "none";
    CreationProperties props = (CreationProperties) ctx.lookup(CreationProperties.class);
    // With no CreationProperties in the lookup this appends "null", which the BEFORE_OWNER
    // expectations contain for the root and graph scopes.
    seen.add(kind + "=" + text + "/" + (props == null ? null : props.get("y.io.graphml.input.CreationPropertyKeys.NODE_ID")));
  }

  private static Graph2D parse(GraphMLParser p, String body) throws Exception {
    return parse(p, body, new Graph2D());
  }

  private static Graph2D parse(GraphMLParser p, String body, Graph2D g) throws Exception {
    String doc = "<graphml xmlns='" + NS + "'>" + body + "</graphml>";
    p.parse(new ByteArrayInputStream(doc.getBytes("UTF-8")), g);
    return g;
  }

  @Test
  public void readsNodesEdgesIdsAndData() throws Exception {
    // With AFTER_OWNER the node already exists when the handler runs, so it is the current object.
    Graph2D g = parse(parser("color", ParsePrecedence.AFTER_OWNER),
        "<key id='d0' for='node' attr.name='color'/>"
        + "<graph id='G' edgedefault='directed'>"
        + "<node id='n0'><data key='d0'>red</data></node><node id='n1'/>"
        + "<edge id='e0' source='n0' target='n1'/><edge id='e1' source='n1' target='n0'/>"
        + "</graph>");
    assertEquals(2, g.nodeCount());
    assertEquals(2, g.edgeCount());
    Node n0 = (Node) ids.get("n0");
    Node n1 = (Node) ids.get("n1");
    Edge e0 = (Edge) ids.get("e0");
    assertSame(g, ids.get("G"));
    assertSame(n0, e0.source());
    assertSame(n1, e0.target());
    assertSame(n0, ((Edge) ids.get("e1")).target());
    // Parsing into a Graph2D gives each created edge a realizer.
    assertTrue(g.getRealizer(e0) != null);
    // the node key ran once per node, with the node current: data for n0, default for n1
    assertEquals(Arrays.asList(new String[] {"node=red/n0", "node=default/n1"}), seen);
  }

  @Test
  public void beforeOwnerHandlersRunBeforeTheNodeExistsAndOtherNamespacesAreSkipped() throws Exception {
    // With BEFORE_OWNER the handler runs before the node is created.
    Graph2D g = parse(parser("color", ParsePrecedence.BEFORE_OWNER),
        "<key id='d0' attr.name='color'/>"
        + "<graph><node id='a'><data key='d0'>x</data></node>"
        + "<node xmlns='urn:other' id='b'/><node id='a'/></graph>");
    // node 'a' is declared twice and created once; the foreign node is not read
    assertEquals(1, g.nodeCount());
    // a key without "for" serves every scope: the graphml root, the graph and each node 'a';
    // for a node it runs while the graph is still current, with the node's id known
    assertEquals(Arrays.asList(new String[] {"none=default/null", "graph=default/null", "graph=x/a",
        "graph=default/a"}), seen);
  }

  @Test
  public void nestedGraphsMakeGroupNodesInAGraph2DWithAHierarchyManager() throws Exception {
    // No key in the document is named "none", so the handler never fires; this test only uses the
    // stored ids.
    GraphMLParser p = parser("none", ParsePrecedence.AFTER_OWNER);
    // what a listener sets in beforeNode is kept: the empty 'c' becomes a group node too
    p.setLookup(ParseListenerKey.class, new ParseListener() {
      public void beforeNode(ParseEvent evt) {
        if ("c".equals(evt.getElement().getAttribute("id"))) {
          ((CreationProperties) evt.getContext().lookup(CreationProperties.class))
              .put("y.io.graphml.input.CreationPropertyKeys.IS_GROUP_NODE", Boolean.TRUE);
        }
      }
    });
    Graph2D g = new Graph2D();
    HierarchyManager hm = new HierarchyManager(g);
    // A graph inside a node makes that node a group of the inner nodes: a holds b, b holds c, and
    // d stays at top level.
    parse(p, "<graph><node id='a'><graph><node id='b'><graph><node id='c'/></graph></node></graph></node>"
        + "<node id='d'/></graph>", g);
    assertEquals(4, g.nodeCount());
    Node a = (Node) ids.get("a");
    Node b = (Node) ids.get("b");
    Node c = (Node) ids.get("c");
    Node d = (Node) ids.get("d");
    assertTrue(hm.isGroupNode(a) && hm.isGroupNode(b) && hm.isGroupNode(c) && hm.isNormalNode(d));
    assertNull(hm.getParentNode(a));
    assertSame(a, hm.getParentNode(b));
    assertSame(b, hm.getParentNode(c));
    assertNull(hm.getParentNode(d));
  }

  @Test
  public void brokenDocumentsFail() throws Exception {
    // Index i of bodies pairs with index i of messages, so both arrays must keep the same order
    // and length.
    String[] bodies = {
        "<key for='node'/>",
        "<graph><node/></graph>",
        "<graph><node id='a'/><edge target='a'/></graph>",
        "<graph><node id='a'/><edge source='a' target='b'/></graph>",
        "<graph><node id='a'/><edge source='a' target='a' sourceport='p'/></graph>",
        "<graph><node id='a'><port/></node></graph>",
        "<port name='p'/>",
    };
    // Compared verbatim with getMessage(), so each text must match character for character.
    String[] messages = {
        "Missing id attribute for key element",
        "Missing id attribute for node element",
        "Missing source node id attribute for key element",
        "Target node id b not defined in this graph!",
        "Source port p not defined at node!a",
        "Port name not defined!",
        "Ports as port children are not supported!",
    };
    for (int i = 0; i < bodies.length; i++) {
      try {
        // A fresh parser with no handlers, so each failure comes from the document structure
        // alone.
        parse(new GraphMLParser(), bodies[i]);
        // Reached only if the body parsed without an exception; the body becomes the failure text.
        fail(bodies[i]);
      } catch (GraphMLParseException e) {
        assertEquals(messages[i], e.getMessage());
      }
    }
    // a declared port is found; the edge is created at it
    Graph g = parse(new GraphMLParser(),
        "<graph><node id='a'><port name='p'/></node><edge source='a' target='a' sourceport='p'/></graph>");
    assertEquals(1, g.edgeCount());
  }
}
