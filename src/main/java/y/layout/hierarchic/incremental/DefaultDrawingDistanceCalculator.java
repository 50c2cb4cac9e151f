package y.layout.hierarchic.incremental;

import y.base.Graph;
import y.base.Node;
import y.layout.LayoutGraph;

/**
 * Default implementation for {@link y.layout.hierarchic.incremental.DrawingDistanceCalculator}.
 * @see #setNode2NodeDistance(double)
 * @see #setEdge2EdgeDistance(double)
 * @see #setNode2EdgeDistance(double)
 * @see #setAdaptiveMinEdgeDistanceEnabled(boolean)
 */
public class DefaultDrawingDistanceCalculator implements DrawingDistanceCalculator {
  private double node2NodeDistance = 30;
  private double node2EdgeDistance = 15;
  private double edge2EdgeDistance = 20;
  private boolean adaptiveMinEdgeDistanceEnabled = true;
  private TypeBasedDrawingDistanceCalculator typeBasedCalculator;
  private AdaptiveDistanceCalculator adaptiveCalculator;
  private PortDistanceCalculator portCalculator;
  private NodeLabelDistanceCalculator nodeLabelCalculator;
  private boolean swimLaneDistanceOptimizationEnabled;

  /**
   * Instantiates a new distance calculator together with the helper calculators it delegates to.
   */
  public DefaultDrawingDistanceCalculator() {
    typeBasedCalculator = new TypeBasedDrawingDistanceCalculator();
    adaptiveCalculator = new AdaptiveDistanceCalculator();
    portCalculator = new PortDistanceCalculator();
    nodeLabelCalculator = new NodeLabelDistanceCalculator();
  }
  
  /**
   * Pushes the current distance settings into the helpers before initializing them, so changes
   * made through the setters after construction take effect only at the next initialize call.
   */
  public void initialize(LayoutGraph graph, Layers layers, LayoutDataProvider dpKey) {
    typeBasedCalculator.setEdge2EdgeDistance(getEdge2EdgeDistance());
    typeBasedCalculator.setNode2NodeDistance(getNode2NodeDistance());
    typeBasedCalculator.setNode2EdgeDistance(getNode2EdgeDistance());
    typeBasedCalculator.initialize(graph, layers, dpKey);
    // The adaptive helper never goes below the larger of the edge-to-edge and node-to-edge
    // distances; with the defaults 20 and 15 its minimum is 20.
    adaptiveCalculator.setMinimumEdgeDistance(Math.max(getEdge2EdgeDistance(), getNode2EdgeDistance()));
    adaptiveCalculator.initialize(graph, layers, dpKey);
    portCalculator.initialize(graph, layers, dpKey);
    nodeLabelCalculator.initialize(graph, layers, dpKey);
  }

  /**
   * Disposes the helpers in the same order they were initialized; each helper must see the same
   * graph, layers and data provider it was initialized with.
   */
  public void dispose(LayoutGraph graph, Layers layers, LayoutDataProvider dpKey) {
    typeBasedCalculator.dispose(graph, layers, dpKey);
    adaptiveCalculator.dispose(graph, layers, dpKey);
    portCalculator.dispose(graph, layers, dpKey);
    nodeLabelCalculator.dispose(graph, layers, dpKey);
  }

  /**
   * Returns whether the edge distance cost adaptation is enabled.
   * @return whether the edge distance cost adaptation is enabled.
   * @see #setAdaptiveMinEdgeDistanceEnabled(boolean)
   */
  public boolean isAdaptiveMinEdgeDistanceEnabled() {
    return adaptiveMinEdgeDistanceEnabled;
  }

  /**
   * Specifies whether edge distance cost adaptation is enabled.
   * Edge distance cost adaptation is a heuristic that acts upon the routing capabilities
   * of the edge router that is used, to adjust the minimum distance
   * this DrawingDistanceCalculators imposes on two adjacent nodes by the number
   * of overlapping edges. I.e., the more edges that overlap between two nodes
   * the larger the minimum distance will be, so it is more likely that edges
   * can be routed without overlaps.
   * @param enabled whether or not edge distance cost adaptation should be enabled.
   * @see #isAdaptiveMinEdgeDistanceEnabled()
   */
  public void setAdaptiveMinEdgeDistanceEnabled( final boolean enabled ) {
    adaptiveMinEdgeDistanceEnabled = enabled;
  }

  /**
   * Calculates the distance constraint for the specified pair of nodes.
   * The calculated constraint ensures that there is enough blank space between
   * the two nodes, so that edges leaving and nodes enclosed in either box
   * still have enough space on every side.
   * @param graph the Graph instance that the boxes belong to
   * @param layer the Layer instance that the boxes belong to
   * @param theDpKey the DataProvider implementation that provides specific information
   * on the boxes to be inserted into the Layers.
   * @param n1 the first box
   * @param n2 the second box
   * @return the minimum distance constraint that must be ensured between the given pair of boxes. 
   */
  public double getMinDistance(
    LayoutGraph graph,
    Layer layer,
    LayoutDataProvider theDpKey,
    Node n1, Node n2) {

    // edge dummies need some space for ordering their incident edges
    if (((n1 == null) || (n2 == null)) &&
             ((n1 != null && theDpKey.getNodeData(n1)
               .getType() == 15) ||
              (n2 != null && theDpKey.getNodeData(n2)
               .getType() == 15))) {
      // A null node stands for the left or right layer border; when the only real neighbour is a
      // node of type 15 the edge spacing alone is used and all other calculators are skipped.
      return getEdge2EdgeDistance();
    }

    // with swim lane distance optimization enabled, node distance is zero for nodes in different swim lanes/bands
    if(swimLaneDistanceOptimizationEnabled && n1 != null && n2 != null){
      // Both nodes must be non-null here, since a border has no node data and so no swim lane
      // descriptor.
      NodeData data1 = theDpKey.getNodeData(n1);
      NodeData data2 = theDpKey.getNodeData(n2);
      SwimLaneDescriptor sld1 = data1.getSwimLaneDescriptor();
      SwimLaneDescriptor sld2 = data2.getSwimLaneDescriptor();
      // Nodes in different computed lanes get no spacing at all, so the lane borders alone keep
      // them apart.
      if(sld1 != null && sld2 != null && sld1.getComputedLaneIndex() != sld2.getComputedLaneIndex()){
        return 0;
      }
    }

    // Stays zero when adaptation is disabled, which makes the type based distance apply below.
    double adaptiveDistance = 0d;
    if (adaptiveMinEdgeDistanceEnabled) {
      // calculate the dynamic routing distance to ensure the routing requirements (i.e. the number of edges to pack)
      adaptiveDistance = adaptiveCalculator.getMinDistance( graph, layer, theDpKey, n1, n2 );
    }
    // An adaptive result wider than the edge-to-edge distance is dropped; with the default 20, an
    // adaptive 35 falls back to the type based distance. A kept adaptive value can only raise the
    // type based distance, never lower it.
    if( adaptiveDistance > getEdge2EdgeDistance() )
      adaptiveDistance = 0d;

    double minDistance = 0;
    // Double.MAX_VALUE and zero both count as "no adaptive result" and select the type based
    // distance.
    if (adaptiveDistance != Double.MAX_VALUE && adaptiveDistance > 0) {
      minDistance = Math.max(adaptiveDistance, typeBasedCalculator.getMinDistance(graph, layer, theDpKey, n1, n2));
    }
    else {
      minDistance = typeBasedCalculator.getMinDistance(graph, layer, theDpKey, n1, n2);
    }
    // the port distance is added on top of the adaptive or type based minimum distance
    minDistance = Math.max(minDistance, minDistance + portCalculator.getMinDistance(graph, layer, theDpKey, n1, n2));
    // The label distance is a lower bound, not an addition: a label distance of 24 with a current
    // 26 leaves 26.
    minDistance = Math.max(minDistance, nodeLabelCalculator.getMinDistance(graph, layer, theDpKey, n1, n2));
    // make sure the minDistance is at least the current custom distance, if a custom provider is available
    final CustomDistanceProvider customProvider = CustomDistanceProvider.forGraph((Graph) graph);
    if (customProvider != null) {
      // The custom distance can only widen the gap, because it is applied last as a lower bound.
      minDistance = Math.max(minDistance, customProvider.getDistance(graph, theDpKey, n1, n2));
    }
    return minDistance;
  }

  /**
   * Returns the minimum distance that should be maintained in-between two successive nodes on the same
   * horizontal level of the graph layout.
   * @return the minimum distance that should be maintained in-between two successive nodes on the same
   * horizontal level of the graph layout.
   * @see #setNode2NodeDistance(double)
   */
  public double getNode2NodeDistance() {
    return node2NodeDistance;
  }

  /**
   * Specifies the minimum distance that should be maintained in-between two successive nodes on the same
   * horizontal level of the graph layout. The default is 30.0.
   * @param node2NodeDistance the minimum distance that should be maintained in-between two successive nodes on the same
   * horizontal level of the graph layout.
   * @see #getNode2NodeDistance()
   */
  public void setNode2NodeDistance(double node2NodeDistance) {
    this.node2NodeDistance = node2NodeDistance;
  }

  /**
   * Returns the minimum distance that should be maintained in-between a node on a layer and an unrelated edge
   * that intersects this layer.
   * @return the minimum distance that should be maintained in-between a node on a layer and an unrelated edge
   * that intersects this layer.
   * @see #setNode2EdgeDistance(double)
   */
  public double getNode2EdgeDistance() {
    return node2EdgeDistance;
  }

  /**
   * Specifies the minimum distance that should be maintained in-between a node on a layer and an unrelated edge
   * that intersects this layer. The default is 15.0.
   * @param node2EdgeDistance the minimum distance that should be maintained in-between a node on a layer and an unrelated edge
   * that intersects this layer.
   * @see #getNode2EdgeDistance()
   */
  public void setNode2EdgeDistance(double node2EdgeDistance) {
    this.node2EdgeDistance = node2EdgeDistance;
  }

  /**
   * Returns the minimum distance that should be maintained in-between two edges that adjacently intersect the same
   * layer of the graph layout.
   * @return the minimum distance that should be maintained in-between two edges that adjacently intersect the same
   * layer of the graph layout.
   * @see #setEdge2EdgeDistance(double)
   */
  public double getEdge2EdgeDistance() {
    return edge2EdgeDistance;
  }

  /**
   * Specifies the minimum distance that should be maintained in-between two edges that adjacently intersect the same
   * layer of the graph layout. The default is 20.0.
   * @param edge2EdgeDistance the minimum distance that should be maintained in-between two edges that adjacently intersect the same
   * layer of the graph layout.
   * @see #getEdge2EdgeDistance()
   */
  public void setEdge2EdgeDistance(double edge2EdgeDistance) {
    this.edge2EdgeDistance = edge2EdgeDistance;
  }

  /**
   * Applies to getMinDistance only when both nodes have swim lane descriptors.
   */
  public void setSwimLaneDistanceOptimizationEnabled(final boolean enabled){
    this.swimLaneDistanceOptimizationEnabled = enabled;
  }

  public boolean isSwimLaneDistanceOptimizationEnabled(){
    return this.swimLaneDistanceOptimizationEnabled;
  }
}
