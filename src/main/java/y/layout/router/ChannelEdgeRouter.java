package y.layout.router;

/**
 * Holds the key that selects the edges an edge router routes.
 */
public class ChannelEdgeRouter {
  /** Key of an edge data provider telling (boolean) which edges to route. */
  public static final Object AFFECTED_EDGES = "y.layout.router.ChannelEdgeRouter.AFFECTED_EDGES";
}
