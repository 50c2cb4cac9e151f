/*
 * Parses small GraphML documents into a Graph2D with the edge label deserializers registered and
 * checks the labels they leave on the edges. Two handlers in the test drive this: "center" places
 * each node's realizer on the x axis, and "graphics" puts the current edge's realizer into a child
 * context and deserializes each child element, appending every result to results in document
 * order. Each test then compares the labels on the edges' realizers with what was collected and
 * traces label centres from the fixed geometry of the edges.
 */
package y.io.graphml.graph2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Element;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.io.graphml.input.ChildParseContext;
import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.input.GraphMLParser;
import y.io.graphml.input.InputHandler;
import y.io.graphml.input.ParsePrecedence;
import y.layout.RotatedDiscreteEdgeLabelModel;
import y.layout.RotatedSliderEdgeLabelModel;
import y.view.EdgeLabel;
import y.view.EdgeRealizer;
import y.view.Graph2D;
import y.view.SmartEdgeLabelModel;

/**
 * Edge label elements read from GraphML onto the realizers of the edges: custom label models with
 * their parameters, the built-in models from attributes, and the fallbacks and failures.
 */
public class EdgeLabelDeserializerTest {
  /**
   * Bound to the y prefix in every parsed document; the unprefixed EdgeLabel element in
   * fallbacksAndFailures deserializes to null.
   */
  private static final String Y = "http://www.yworks.com/xml/graphml";

  // what the "graphics" handler deserialized, in document order
  private final List results = new ArrayList();

  // nodes at (0,0) and (200,0), 30 by 30: the edge runs from (15,0) to (185,0)
  private Graph2D parse(String labels) throws Exception {
    GraphMLParser p = new GraphMLParser();
    // The label deserializer, one deserializer for each of three nested label model types, and the
    // PolyLineEdge realizer serializer.
    p.addDeserializationHandler(new EdgeLabelDeserializer());
    p.addDeserializationHandler(new EdgeLabelDeserializer.SmartEdgeLabelModelDeserializer());
    p.addDeserializationHandler(new EdgeLabelDeserializer.RotatedSliderEdgeLabelModelDeserializer());
    p.addDeserializationHandler(new EdgeLabelDeserializer.RotatedDiscreteEdgeLabelModelDeserializer());
    p.addDeserializationHandler(new PolyLineEdgeRealizerSerializer());
    p.addInputHandler("center", new Handler() {
      public void parseData(GraphMLParseContext ctx, Element data) {
        Graph2D g = (Graph2D) ctx.getGraph();
        // The data text is the node's x coordinate; y stays 0, so node a is centred at 0 and node
        // b at 200.
        g.getRealizer((Node) ctx.getCurrentObject()).setCenter(Double.parseDouble(data.getTextContent()), 0);
      }
    });
    // as a realizer deserializer does: the realizer goes into the context, then its children
    p.addInputHandler("graphics", new Handler() {
      public void parseData(GraphMLParseContext ctx, Element data) throws GraphMLParseException {
        // The child context carries EDGE_REALIZER to the nested deserializers; for a node owner
        // nothing is set, which is how the detached label in fallbacksAndFailures arises.
        ChildParseContext c = new ChildParseContext(ctx);
        if (ctx.getCurrentObject() instanceof Edge) {
          Edge e = (Edge) ctx.getCurrentObject();
          c.setDeserializationProperty(AbstractEdgeRealizerSerializer.EDGE_REALIZER, ((Graph2D) ctx.getGraph()).getRealizer(e));
        }
        // Only element children are deserialized, skipping text and whitespace; every result, null
        // included, is appended.
        for (org.w3c.dom.Node n = data.getFirstChild(); n != null; n = n.getNextSibling()) {
          if (n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
            results.add(c.deserialize(n));
          }
        }
      }
    });
    // Key 'c' applies to nodes, key 'g' names no element type; the label edges follow both nodes,
    // so their source and target already exist.
    String doc = "<graphml xmlns='http://graphml.graphdrawing.org/xmlns' xmlns:y='" + Y + "'>"
        + "<key id='c' for='node' attr.name='center'/><key id='g' attr.name='graphics'/>"
        + "<graph><node id='a'><data key='c'>0</data></node><node id='b'><data key='c'>200</data></node>"
        + labels + "</graph></graphml>";
    Graph2D g = new Graph2D();
    // The string is encoded to UTF-8 bytes and parsed into a new Graph2D.
    p.parse(new ByteArrayInputStream(doc.getBytes("UTF-8")), g);
    return g;
  }

  // an edge from a to b whose graphics data holds the given elements
  private static String edge(String content) {
    // Every edge runs from a to b.
    return "<edge source='a' target='b'><data key='g'>" + content + "</data></edge>";
  }

  // the first label of the edge with the given index
  private static EdgeLabel label(Graph2D g, int edgeIndex) {
    // Steps the cursor edgeIndex times along the graph's edge list.
    EdgeCursor ec = g.edges();
    for (int i = 0; i < edgeIndex; i++) {
      ec.next();
    }
    return (EdgeLabel) g.getLabelLayout(ec.edge())[0];
  }

  private static void assertCenter(double x, double y, EdgeLabel l) {
    YPoint c = l.getOrientedBox().getCenter();
    assertEquals(x, c.x, 1e-6);
    assertEquals(y, c.y, 1e-6);
  }

  @Test
  public void customModelsBecomeLabelsOnTheEdgeRealizer() throws Exception {
    Graph2D g = parse(
        edge("<y:EdgeLabel modelName='custom'>smart<y:LabelModel><y:SmartEdgeLabelModel defaultDistance='7'"
            + " autoRotationEnabled='true'/></y:LabelModel><y:ModelParameter><y:SmartEdgeLabelModelParameter"
            + " segment='0' ratio='0.25' distance='3' position='left' angle='0'/></y:ModelParameter></y:EdgeLabel>")
        + edge("<y:EdgeLabel modelName='custom'>slider<y:LabelModel><y:RotatedSliderEdgeLabelModel mode='center_slider'/>"
            + "</y:LabelModel><y:ModelParameter><y:RotatedSliderEdgeLabelModelParameter ratio='0.25'/></y:ModelParameter>"
            + "</y:EdgeLabel>")
        + edge("<y:EdgeLabel modelName='custom'>discrete<y:LabelModel><y:RotatedDiscreteEdgeLabelModel"
            + " candidateMask='511'/></y:LabelModel><y:ModelParameter><y:RotatedDiscreteEdgeLabelModelParameter"
            + " position='tail'/></y:ModelParameter></y:EdgeLabel>"));
    // One result per graphics child, and each of the three edges has one.
    assertEquals(3, results.size());
    EdgeLabel smart = label(g, 0);
    // The deserialized label is the same object that sits on the edge's realizer.
    assertSame(results.get(0), smart);
    assertEquals("smart", smart.getText());
    SmartEdgeLabelModel sm = (SmartEdgeLabelModel) smart.getLabelModel();
    assertEquals(7, sm.getDefaultDistance(), 0);
    assertTrue(sm.isAutoRotationEnabled());
    SmartEdgeLabelModel.ModelParameter sp = (SmartEdgeLabelModel.ModelParameter) smart.getModelParameter();
    assertEquals(0.25, sp.getRatio(), 0);
    assertEquals(3, sp.getDistance(), 0);
    assertEquals(SmartEdgeLabelModel.ModelParameter.LEFT, sp.getPosition());

    EdgeLabel slider = label(g, 1);
    assertTrue(slider.getLabelModel() instanceof RotatedSliderEdgeLabelModel);
    // Ratio 0.25 along the edge from x 15 to 185 gives 15 + 0.25 * 170 = 57.5, on the edge line y
    // = 0.
    assertCenter(15 + 0.25 * 170, 0, slider);

    EdgeLabel discrete = label(g, 2);
    assertTrue(discrete.getLabelModel() instanceof RotatedDiscreteEdgeLabelModel);
    EdgeRealizer r = discrete.getOwner();
    // The expected placement is recomputed from the label's own model, size and realizers with
    // parameter value 16, and compared by centre.
    OrientedRectangle tail = discrete.getLabelModel().getLabelPlacement(discrete.getOrientedBox().getSize(), r,
        r.getSourceRealizer(), r.getTargetRealizer(), new RotatedDiscreteEdgeLabelModel.ModelParameter(16));
    assertEquals(tail.getCenter(), discrete.getOrientedBox().getCenter());
  }

  @Test
  public void builtInModelsComeFromAttributes() throws Exception {
    Graph2D g = parse(
        // side slider: the label's upper left corner at (15+50, 0-30), so it lies above the edge
        edge("<y:EdgeLabel modelName='side_slider' distance='0' x='50' y='-30'>s</y:EdgeLabel>")
        // free: the box from x, y, width and height keeps its centre (15+20+25, 0-40+10)
        + edge("<y:EdgeLabel modelName='free' x='20' y='-40' width='50' height='20'>f</y:EdgeLabel>")
        + edge("<y:EdgeLabel modelName='centered' preferredPlacement='left' ratio='0.9'>c</y:EdgeLabel>"));
    EdgeLabel side = label(g, 0);
    assertEquals(6, side.getModel());
    double w = side.getOrientedBox().getWidth();
    double h = side.getOrientedBox().getHeight();
    // The asserted centre puts the box's left side at x 65 and its bottom on the edge line y = 0,
    // whatever the label's size.
    assertCenter(65 + w / 2, -h / 2, side);
    EdgeLabel free = label(g, 1);
    assertEquals(4, free.getModel());
    assertCenter(60, -30, free);
    EdgeLabel centered = label(g, 2);
    assertEquals(1, centered.getModel());
    assertEquals(16, centered.getPreferredPlacement());
    // The ratio 0.9 has no effect here: the centre stays at the edge midpoint (15 + 185) / 2 =
    // 100.
    assertCenter(100, 0, centered);
  }

  @Test
  public void polyLineEdgeElementsGiveTheirEdgesRealizersWithTheLabels() throws Exception {
    Graph2D g = parse(
        edge("<y:PolyLineEdge><y:LineStyle/><y:EdgeLabel modelName='centered'>c</y:EdgeLabel></y:PolyLineEdge>")
        + edge("<y:PolyLineEdge><y:EdgeLabel modelName='free' x='20' y='-40' width='50' height='20'>f</y:EdgeLabel>"
            + "</y:PolyLineEdge>"));
    EdgeCursor ec = g.edges();
    for (int i = 0; i < 2; i++, ec.next()) {
      // For each edge the result is the realizer the PolyLineEdge element produced; it becomes the
      // edge's realizer and the owner of its label.
      assertSame(results.get(i), g.getRealizer(ec.edge()));
      assertSame(results.get(i), label(g, i).getOwner());
    }
    // Labels read inside a PolyLineEdge are placed as standalone ones are: centered at the
    // midpoint, free at (60,-30).
    assertCenter(100, 0, label(g, 0));
    assertCenter(60, -30, label(g, 1));
  }

  @Test
  public void fallbacksAndFailures() throws Exception {
    Graph2D g = parse(
        // a parameter without a model is dropped; the label keeps its smart model
        edge("<y:EdgeLabel modelName='custom'><y:ModelParameter><y:SmartEdgeLabelModelParameter ratio='0.1'/>"
            + "</y:ModelParameter></y:EdgeLabel>")
        // malformed attributes of the nested models fall back to their defaults
        + edge("<y:SmartEdgeLabelModel defaultDistance='far'/><y:RotatedDiscreteEdgeLabelModelParameter position='x'/>"
            + "<EdgeLabel/>")
        // an unknown model name changes nothing
        + edge("<y:EdgeLabel modelName='nonsense' distance='4'/>")
        // outside an edge the label is made detached (nodes are read before edges)
        + "<node id='n'><data key='g'><y:EdgeLabel>alone</y:EdgeLabel></data></node>");
    // results in order: the detached node label, the kept label, the smart model, the discrete
    // parameter, null, and the label of the third edge.
    EdgeLabel kept = label(g, 0);
    assertTrue(kept.getLabelModel() instanceof SmartEdgeLabelModel);
    // Ratio 0.5 rather than the 0.1 of the dropped parameter.
    assertEquals(0.5, ((SmartEdgeLabelModel.ModelParameter) kept.getModelParameter()).getRatio(), 1e-9);
    // The malformed defaultDistance gives way to the default 10.
    assertEquals(10, ((SmartEdgeLabelModel) results.get(2)).getDefaultDistance(), 0);
    assertTrue(results.get(3) instanceof RotatedDiscreteEdgeLabelModel.ModelParameter);
    assertNull(results.get(4)); // an element without namespace is no label
    assertEquals(7, label(g, 2).getModel());
    EdgeLabel alone = (EdgeLabel) results.get(0);
    assertEquals("alone", alone.getText());
    assertNull(alone.getOwner());

    // a non-numeric offset is not caught
    try {
      // x='left' cannot be parsed as a number, and the exception reaches the caller unwrapped;
      // fail() runs only if parsing returns.
      parse(edge("<y:EdgeLabel modelName='side_slider' x='left' y='0'/>"));
      fail();
    } catch (NumberFormatException expected) {
    }
  }

  // an input handler run after the owner; no default
  private abstract static class Handler implements InputHandler {
    /**
     * AFTER_OWNER, so the node or edge read by ctx.getCurrentObject() already exists when
     * parseData runs.
     */
    public ParsePrecedence getPrecedence() {
      return ParsePrecedence.AFTER_OWNER;
    }

    /**
     * Does nothing, so an element without this data keeps its realizer as created.
     */
    public void applyDefault(GraphMLParseContext ctx) {
    }
  }
}
