package y.io.graphml.graph2d;

import org.w3c.dom.Node;

import y.io.graphml.input.GraphMLParseContext;
import y.view.EdgeRealizer;
import y.view.GenericEdgeRealizer;

/**
 * Reads the "PolyLineEdge" element: an edge realizer whose path runs straight through the bends.
 */
public class PolyLineEdgeRealizerSerializer extends AbstractEdgeRealizerSerializer {
  /**
   * Returns "PolyLineEdge".
   */
  public String getName() {
    return "PolyLineEdge";
  }

  /**
   * Returns a {@link GenericEdgeRealizer} with its straight-line path calculator.
   */
  protected EdgeRealizer createRealizerInstance(Node xmlNode, GraphMLParseContext ctx) {
    // A new realizer for each element; the base class binds it to the edge before the children are
    // read.
    return new GenericEdgeRealizer();
  }
}
