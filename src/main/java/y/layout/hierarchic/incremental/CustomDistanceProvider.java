package y.layout.hierarchic.incremental;

import y.base.DataProvider;
import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.geom.YDimension;
import y.layout.LayoutGraph;

/**
 * Gives extra distances between items of a layered layout. The instance of a graph is registered as
 * a graph data provider under {@link #CUSTOM_DISTANCE_PROVIDER_DPKEY}; without one the default
 * instance is used, which asks for no extra room.
 */
public class CustomDistanceProvider {
  /** Key of the graph's data provider that gives the provider of a graph. */
  public static final Object CUSTOM_DISTANCE_PROVIDER_DPKEY = "y.layout.hierarchic.incremental.CustomDistanceProvider";

  /**
   * Shared by every graph without a registered provider; it holds no state.
   */
  private static final CustomDistanceProvider DEFAULT = new CustomDistanceProvider();

  /** Returns the provider registered at the graph, or the default one. */
  public static CustomDistanceProvider forGraph(Graph graph) {
    DataProvider dp = graph.getDataProvider(CUSTOM_DISTANCE_PROVIDER_DPKEY);
    // The value is looked up with the graph itself as key object; a value of another type is
    // ignored and the default is used.
    if (dp != null && dp.get(graph) instanceof CustomDistanceProvider) {
      return (CustomDistanceProvider) dp.get(graph);
    }
    return DEFAULT;
  }

  /** Returns the minimum distance between two neighbours in a layer (0 here). */
  public double getDistance(LayoutGraph graph, LayoutDataProvider ldp, Node left, Node right) {
    return 0;
  }

  /**
   * Writes the room needed left and right of a segment of the edge into <code>distances</code> (0 and
   * 0 here).
   */
  public void computeDistances(LayoutGraph graph, Edge edge, byte orientation, double[] distances,
      boolean horizontal, boolean forward) {
    // distances[0] is the room on the left, distances[1] the room on the right; the array needs at
    // least two entries.
    distances[0] = 0;
    distances[1] = 0;
  }

  /**
   * Writes the distances like {@link #computeDistances} and returns the room they need as a dimension
   * (the sum as width); <code>part</code> selects the end (1 and 2).
   */
  public YDimension computeDimension(LayoutGraph graph, Edge edge, byte orientation, double[] distances,
      boolean horizontal, boolean forward, byte part) {
    // Goes through the overridable computeDistances, so a subclass that changes it changes the
    // dimension too; part is not used here.
    computeDistances(graph, edge, orientation, distances, horizontal, forward);
    // The height is always 0. Example: left 3 and right 5 give a width of 8.
    return new YDimension(distances[0] + distances[1], 0);
  }
}
