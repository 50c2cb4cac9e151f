package y.io.graphml.input;

import org.w3c.dom.Element;

/**
 * Reads the data elements of one GraphML key. For each owner in the key's scope it either parses
 * the owner's data element or, when there is none, applies its default.
 */
public interface InputHandler {
  /**
   * Returns when the handler runs relative to the creation of the owner and its children.
   */
  ParsePrecedence getPrecedence();

  /**
   * Called for an owner that has no data element for the key.
   */
  void applyDefault(GraphMLParseContext ctx) throws GraphMLParseException;

  /**
   * Called with the owner's data element for the key.
   */
  void parseData(GraphMLParseContext ctx, Element dataElement) throws GraphMLParseException;
}
