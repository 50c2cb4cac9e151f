package y.io.graphml.input;

import java.util.EventObject;

import org.w3c.dom.Element;

/**
 * Tells a parse listener which element is being read, and in which context.
 */
public class ParseEvent extends EventObject {
  private final GraphMLParseContext context;
  private final Element element;

  /**
   * Creates an event from the given source for the element read in the context.
   */
  public ParseEvent(Object source, GraphMLParseContext context, Element element) {
    // EventObject rejects a null source with IllegalArgumentException, so every event needs a
    // source.
    super(source);
    this.context = context;
    this.element = element;
  }

  /**
   * Returns the context the element is read in.
   */
  public GraphMLParseContext getContext() {
    return context;
  }

  /**
   * Returns the element being read.
   */
  public Element getElement() {
    return element;
  }
}
