package y.io.graphml.input;

/**
 * Provides the id acceptor used when the parse context registers none.
 */
public class ElementIdAcceptors {
  /**
   * Drops the ids: the graph keeps no trace of them.
   */
  public static final GraphElementIdAcceptor DEFAULT = new GraphElementIdAcceptor() {
    // Ignores every argument, so null ids and any element type are accepted.
    public void storeId(Object element, String id, GraphMLParseContext ctx) {
    }
  };

  private ElementIdAcceptors() {
  }
}
