package y.io.graphml.graph2d;

import org.w3c.dom.Node;

import y.geom.OrientedRectangle;
import y.io.graphml.input.GraphMLParseContext;
import y.view.YLabel;

/**
 * Reads the parts of graphics elements that several deserializers share.
 */
public class GraphicsSerializationToolkit {
  private GraphicsSerializationToolkit() {
  }

  /**
   * Reads the general label settings of a label element: its text is the element's own text,
   * without that of child elements, trimmed.
   */
  static void parseLabel(Node labelElement, YLabel label, GraphMLParseContext ctx) {
    StringBuffer text = new StringBuffer();
    for (Node child = labelElement.getFirstChild(); child != null; child = child.getNextSibling()) {
      // CDATA counts as text, but text inside child elements does not. E.g. for "a<b>x</b>c", the
      // text is "ac".
      if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
        text.append(child.getNodeValue());
      }
    }
    // Trimmed, so the indentation around the text in the file is dropped.
    label.setText(text.toString().trim());
  }

  /**
   * Reads the upright box given by the attributes "x", "y" (its upper left corner, relative to
   * the reference point), "width" and "height"; null when one of them is missing.
   */
  static OrientedRectangle parseBox(Node element, double refX, double refY) {
    Node x = element.getAttributes().getNamedItem("x");
    Node y = element.getAttributes().getNamedItem("y");
    Node w = element.getAttributes().getNamedItem("width");
    Node h = element.getAttributes().getNamedItem("height");
    if (x == null || y == null || w == null || h == null) {
      return null;
    }
    // The rectangle is built from its lower left corner, so the height is added to the upper y.
    // Reference (10, 20), x 5, y 5, width 30 and height 12 give the corner (15, 37).
    double height = Double.parseDouble(h.getNodeValue());
    return new OrientedRectangle(refX + Double.parseDouble(x.getNodeValue()),
        refY + Double.parseDouble(y.getNodeValue()) + height, Double.parseDouble(w.getNodeValue()), height);
  }
}
