package y.io.graphml.input;

/**
 * Thrown when a GraphML document cannot be read: a required attribute is missing or an id refers
 * to nothing.
 */
public class GraphMLParseException extends Exception {
  /**
   * Creates an exception with the given message.
   */
  public GraphMLParseException(String message) {
    // The message may be null when a wrapped XML error carried none.
    super(message);
  }
}
