package y.io.graphml.input;

/**
 * Turns XML nodes it knows into objects. Handlers registered with the parser are asked in turn
 * until one sets a result on the event.
 */
public interface DeserializationHandler {
  /**
   * Sets the event's result when the handler knows the event's XML node; leaves it alone
   * otherwise.
   */
  void onHandleDeserialization(DeserializationEvent event) throws GraphMLParseException;
}
