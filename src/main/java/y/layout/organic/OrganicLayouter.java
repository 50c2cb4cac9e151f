package y.layout.organic;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import y.algo.AlgorithmAbortedException;
import y.algo.Bfs;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YList;
import y.geom.YPoint;
import y.layout.AbstractLayoutStage;
import y.layout.CanonicMultiStageLayouter;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.NodeLayout;
import y.layout.SelfLoopLayouter;
import y.layout.grouping.GroupBoundsCalculator;
import y.layout.grouping.GroupNodeHider;
import y.layout.grouping.Grouping;
import y.layout.grouping.MinimumSizeGroupBoundsCalculator;
import y.layout.grouping.RecursiveGroupLayouter;
import y.util.Maps;
import y.util.Timer;
import y.util.YRandom;

/**
 * A force-directed layout algorithm for general undirected graphs.
 * <br />
 * A DataProvider instance may be registered with key {@link #PREFERRED_EDGE_LENGTH_DATA}
 * that binds an <code>int</code> value to each edge that indicates the edge's preferred
 * length.
 * <br />
 * If no such <code>DataProvider</code> is given the algorithm computes its result
 * with respect to a user defined default edge length.
 * @see y.layout.organic.SmartOrganicLayouter
 * @see y.layout.organic.TreeBeautifier
 */
public class OrganicLayouter extends CanonicMultiStageLayouter {

  /**
   * A <code>DataProvider</code> key which should be assigned to a
   * <code>DataProvider</code> that maps nodes to booleans that mark the nodes
   * of the sphere of action.
   * @see #setSphereOfAction(byte)
   */
  public final static Object SPHERE_OF_ACTION_NODES;

  /**
   * A <code>DataProvider</code> key which should be assigned to a
   * <code>DataProvider</code> that maps nodes to booleans that mark group nodes
   * whose contents should not be moved relative to the group.
   * @see #setGroupNodePolicy(byte)
   */
  public final static Object FIXED_GROUP_NODES_DPKEY;

  /**
   * Initial placements.
   */
  public static final byte
  RANDOM = 0,
  ZERO = 1,
  AS_IS = 2;

  /**
   * Policies for groups nodes.
   */
  public static final byte
  LAYOUT_GROUPS_POLICY = 0,
  FIXED_GROUPS_POLICY = 1,
  IGNORE_GROUPS_POLICY = 2;

  private byte initialPlacement = ZERO;


  /**
   * Spheres of action.
   */
  public final static byte
  ALL = 0,
  MAINLY_SELECTION = 1,
  ONLY_SELECTION = 2;

  /**
   * A <code>DataProvider</code> key which should be assigned to a <code>DataProvider</code>
   * that maps Edges to <code>int</code> values. For each Edge the desired length is specified.
   */
  public final static Object PREFERRED_EDGE_LENGTH_DATA;

  // specifies which nodes are to be layouted
  private byte sphereOfAction = ALL;

  // maximal influence of the sphere of action
  final static int maxSphereLayer = 5;

  // specifies the initial temperature as a percentage
  private double initialTemperature = 0.65;

  // tweak parameters for computing the temperatures and
  // displacement.
  private static final double maxDisplacementFactor = 20.0;
  private static final double minTemperatureLimit = 0.1;
  private double finalTemperature = Math.max(minTemperatureLimit, 1.0);
  private static final double randomJitter = 0.0001;

  // see setPreferredEdgeLength() -- actually should be an int but
  // double is more convenient.
  private double preferredLengthSquared;
  private double preferredEdgeLength = 80;

  // accumulated system temperature
  private double temperatureSum;
  private double temperatureSquareSum;

  // accumulated system centroid
  private Displacement centroidSum;

  // upper bound for the temperature of a node
  private double maxTemperature;

  // user defined factor for the number of iterations used.
  private double iterationFactor = 3.0;

  // user defined. specifies whether the minimum distance between nodes
  // must be at least the sum of their node radii.
  private boolean obeyNodeSize = true;

  // graph and state information for computing force-directed
  // layouts.
  private int visitStamp;
  private LayoutGraph graph;
  private NodeState[] nodeStates;
  private int nodeCount;
  private NodeState[] activeStates;
  private YRandom random;

  // indicates whether per-edge force scales are used
  private boolean useEdgeLengthData = true;

  // user defined maximal computation time for this algorithm.
  private long maximumDuration = 30000;

  private double gravityFactor = 0;
  private double gravityCoefficient;

  private Timer timer;

  // force factors.
  private double edgeForceScale;
  private double repulsionScale;
  private double[] edgeAttractionScale;
  private double[] edgeRepulsionScale;

  /** Specifies whether a {@link TreeBeautifier} is used to layout tree structures. */
  private boolean activateTreeBeautifier = false;

  /**
   * Specifies whether the layout calculation is deterministic.
   */
  private boolean activateDeterministicMode = false;

  /** Declares how attraction forces between adjacent nodes are calculated. */
  private byte attraction = 1;
  /** Declares how repulsion forces between not-adjacent nodes are calculated. */
  private byte repulsion = 1;

  // number of iterations between two checks of the elapsed time.
  private int timeCheckCountdown = 1000;

  // -- Group-Node features -------------------------------------

  // the hierarchy of the grouped input graph.
  private Grouping grouping;

  // the general policy for group nodes.
  private byte groupNodePolicy;

  // -----------------------------------------------------------
  // constants for edge force description. some edges may not influence
  // other nodes at all.
  private final static byte
  EDGE_TYPE_UNSET = 0 /* regular edge */,
  EDGE_TYPE_INTERNAL = 1 /* temporary edge from a node to its parent group */,
  EDGE_TYPE_BOUNDARY = 2 /* temporary edge from a node to a further ancestor group */,
  EDGE_TYPE_NORMAL = 3 ; /* edge that is not a normal edge of the grouping */


  private final static byte DEFAULT_EDGE_TYPE   = EDGE_TYPE_UNSET;
  private final static byte SECONDARY_EDGE_TYPE = EDGE_TYPE_INTERNAL;
  private final static byte TERTIARY_EDGE_TYPE  = EDGE_TYPE_NORMAL;


  // -----------------------------------------------------------
  // temporary edges that connect nodes with their ancestor groups
  // and edges hidden inside fixed groups.
  private List temporaryEdges;
  private List hiddenEdges;

  // -----------------------------------------------------------

  // original locations of the fixed group nodes
  private Map groupLocations;
  private byte[] edgeTypes;

  // -----------------------------------------------------------

  private double nodeRepulsionScale;
  private double groupCompactnessScale;
  private int attractionExponent = 1;
  private int compactnessMode = 1;
  private int groupExponent = 1;

  private GroupBoundsCalculator groupBoundsCalculator = new MinimumSizeGroupBoundsCalculator();
  private double groupNodeCompactness = 0.2d;

  // for each node the index of its outermost fixed ancestor group or -1 if there is none
  private int[] sphereLayers;

  //velocity displacement of a node
  static final class Displacement
  {
    public double dx, dy, dz;
  }


  /**
  * This inner class represents the state of a node during the layout calculation.
  */
  static class NodeState
  {
    // values of kind
    static final byte LEAF_NODE = 0;
    static final byte GROUP_NODE = 1;
    static final byte GROUP_UNITED_NODE = 3;

    public final Node node;
    public double prevForceX, prevForceY, prevForceZ, prevStep;
    public int visitMark;
    public double temperature;
    public double posX, posY, posZ;
    public double radius;
    public double prevDirection;
    // true for the nodes of the sphere of action (for all nodes if the whole graph is laid out)
    public final boolean fixed;

    // -------------------------------------------------------
    // -- Properties used for group nodes / combined nodes ---

    // the BFS layer relative to the sphere of action.
    public int layer;
    // leaf node, group node or fixed group node.
    public byte kind;
    // indicates the parent node state object or null if none is defined
    public NodeState parentState;
    // an assumed radius for the group.
    public double groupRadius;
    // the reference radius computed from the children of the group.
    public double groupWeight;
    // the members of the group.
    public YList groupMembers;
    // -------------------------------------------------------

    /**
     * Creates the state for the given node and places it according to the initial placement.
     */
    NodeState(Node graphNode, double temperature, boolean fixed, double sphere,
              int nodeCount, YRandom random, LayoutGraph graph,
              byte initialPlacement)
    {
      this.node = graphNode;
      this.prevStep = randomJitter;
      this.fixed = fixed;
      this.temperature = temperature;
      prevDirection = 1.0;

      // half of the average of the node width and height is used as the node's radius.
      this.radius = (graph.getWidth(graphNode) + graph.getHeight(graphNode))*0.5 * 0.5;

      this.groupRadius = sphere;

      switch (initialPlacement) {
      case RANDOM:
        {
          // place the node around the origin
          final double rnge = 0.45 * sphere * Math.sqrt(nodeCount);
          posX = random.nextDouble(-rnge, rnge);
          posY = random.nextDouble(-rnge, rnge);
          posZ = random.nextDouble(-rnge, rnge);
        }
        break;
      case ZERO:
        {
          posX = 0;
          posY = 0;
          posZ = 0;
        }
        break;
      case AS_IS:
      default:
        {
          // use the current center position
          posX = graph.getCenter(graphNode).getX();
          posY = graph.getCenter(graphNode).getY();
          if (fixed) {
            // Selected nodes get random depth so they can pass each other in 3D.
            posZ = random.nextDouble(-sphere * 0.3, sphere * 0.3);
          } else {
            posZ = 0;
          }
        }
        break;
      }
    }
  }


  //- Parameters ---------------------------------------------------------

  /**Declares how repulsion forces between not-adjacent nodes are calculated.
   * The formula is:
   * <p>
   * <table border="0" cellspacing="0" cellpadding="0" align="center">
   * <tr><td>F&nbsp;=&nbsp;</td><td><em>repulsionScale</em></td><td>*</td><td>1 / d<sup>r+1</sup></td></tr>
   * <tr><td></td><td colspan="3"><hr size="1"/></td></tr>
   * <tr><td></td><td colspan="3">repulsionScale&nbsp;=&nbsp;prefDist<sup>(r+1)</sup></td></tr>
   * </table>
   * </p>
   * Where <em>d</em> is the actual distance between the two nodes, <em>prefDist</em>
   * the preferred distance between the two nodes, respectively,
   * and <em>r</em> is the <tt>value</tt> of this parameter.
   * @param value Specifies how repulsion values should be calculated. An integer in [0,2].
   * @see #getRepulsion()
   */
  public void setRepulsion(int value) {
    // Values outside [0,2] are rejected. The default branches with Math.pow are reached only if
    // the field holds some other value.
    if (value > 2 || value < 0) {
      throw new IllegalArgumentException("Repulsion must lie within [0,2]");
    }
    repulsion = (byte)value;
  }

  /**
   * Returns how repulsion forces between not-adjacent nodes are calculated.
   * @see #setRepulsion(int)
   */
  public int getRepulsion() {
    return repulsion;
  }

  /**Declares how attraction forces between adjacent nodes are calculated.
   * The formula is:
   * <p>
   * <table border="0" cellspacing="0" cellpadding="0" align="center">
   * <tr><td>F&nbsp;=&nbsp;</td><td><em>edgeForceScale</em></td><td>*</td><td>d<sup>a+1</sup></td></tr>
   * <tr><td></td><td colspan="3"><hr size="1"/></td></tr>
   * <tr><td></td><td colspan="3">edgeForceScale&nbsp;=&nbsp;prefDist<sup>-(a+1)</sup></td></tr>
   * </table>
   * </p>
   * Where <em>d</em> is the actual distance between the two nodes, <em>prefDist</em>
   * the preferred distance between the two nodes, respectively,
   * and <em>a</em> is the <tt>value</tt> of this parameter.
   * @param value Specifies how attraction values should be calculated. An integer in [0,2].
   * @see #getAttraction()
   */
  public void setAttraction(int value) {
    if (value > 2 || value < 0) {
      throw new IllegalArgumentException("Attraction must lie within [0,2]");
    }
    attraction = (byte)value;
  }

  /**
   * Returns how attraction forces between adjacent nodes are calculated.
   * @see #setAttraction(int)
   */
  public int getAttraction() {
    return attraction;
  }

  /**
   * Returns the strategy that computes the bounds of group nodes.
   * @see #setGroupBoundsCalculator(y.layout.grouping.GroupBoundsCalculator)
   */
  public GroupBoundsCalculator getGroupBoundsCalculator() {
    return groupBoundsCalculator;
  }

  /**
   * Configures the strategy that computes the bounds of group nodes when the
   * group node policy is {@link #IGNORE_GROUPS_POLICY}.
   * By default a {@link y.layout.grouping.MinimumSizeGroupBoundsCalculator} is used.
   * @param groupBoundsCalculator the calculator for the group bounds.
   * @see #getGroupBoundsCalculator()
   */
  public void setGroupBoundsCalculator(GroupBoundsCalculator groupBoundsCalculator) {
    this.groupBoundsCalculator = groupBoundsCalculator;
  }

  /**
   * Configures how compact the nodes of each group should be placed.
   * The <code>value</code> in [0,1] specifies how tightly the nodes of a group should be packed.
   * Setting this value to 0 gives tight packings.
   * Setting this value close to 1 gives placements that rather obey the edge lengths.
   * @param value Specifies the tradeoff between the calculation of compact groups vs. the edge lengths of a group nodes.
   * Values range [0,1] inclusively!
   * @see #getGroupNodeCompactness()
   */
  public void setGroupNodeCompactness(double value) {
    if (!(value >= 0 && value <= 1)) {
      throw new IllegalArgumentException(value+" not in [0,1]");
    }
    this.groupNodeCompactness = value;
  }

  /**
   * Returns the tradeoff between the calculation of compact groups vs. the edge lengths of a group nodes.
   * @see #setGroupNodeCompactness(double)
   */
  public double getGroupNodeCompactness() {
    return groupNodeCompactness;
  }

  /**
   * Configures the general policy how the algorithm should treat group nodes.
   * The policy can be {@link #IGNORE_GROUPS_POLICY},
   * {@link #FIXED_GROUPS_POLICY} or {@link #LAYOUT_GROUPS_POLICY}.
   * <p>
   * The default is {@link #LAYOUT_GROUPS_POLICY}.
   * </p>
   * @param value One of three values that enable or disable the calculation
   * of layout for group node contents.
   * @see #getGroupNodePolicy()
   */
  public void setGroupNodePolicy(byte value) {
    if (value == LAYOUT_GROUPS_POLICY || value == FIXED_GROUPS_POLICY
        || value == IGNORE_GROUPS_POLICY)
    {
      this.groupNodePolicy = value;
    } else {
      throw new IllegalArgumentException(Byte.toString(value));
    }
  }

  /**
   * Returns the general policy how this algorithm should handle group nodes
   * for the current layout graph.
   * @see #setGroupNodePolicy(byte)
   */
  public byte getGroupNodePolicy() {
    return groupNodePolicy;
  }

  /**
  * Sets the initial temperature parameter.
  * <br>
  * The initial temperature of the nodes is related to this value.
  * @param value the new value of the initial temperature. A positive factor.
  * Default is 0.65.
  * @see #getInitialTemperature()
  */
  public void setInitialTemperature(double value) {
    initialTemperature = value;
  }

  /**
   * Returns value for the initial temperature parameter.
   * @return the initial temperature
   * @see #setInitialTemperature(double)
   */
  public double getInitialTemperature() {
    return initialTemperature;
  }

  /**
  * Sets the final temperature parameter.
  * <br>
  * As the algorithm calculates its node positions, it cools down towards this value.
  * @param value the numeric factor for the final temperature that must be a positive value.
  * @see #getFinalTemperature()
  */
  public void setFinalTemperature(double value) {
    finalTemperature = value;
  }

  /**
   * Returns value of the final temperature parameter.
   * The final temperature declares when the algorithm terminates.
   * If the maximum number of iterations has exceeded, the algorithm terminates as well.
   * Note that the number of iterations is related to the size of
   * the input graph.
   * @return the final temperature
   * @see #setFinalTemperature(double)
   */
  public double getFinalTemperature() {
    return finalTemperature;
  }

  /**
   * Switch whether tree parts of a graph are handled by a TreeBeautifier.
   * This applies to graphs without groups only.
   * The default is false.
   * @see #getActivateTreeBeautifier
   */
  public void setActivateTreeBeautifier(boolean value) {
    activateTreeBeautifier = value;
  }

  /**
   * This property indicates whether tree parts of a graph are handled by a TreeBeautifier.
   * @return <code>true</code> if a TreeBeautifier is used, <code>false</code> otherwise
   * @see #setActivateTreeBeautifier(boolean)
   */
  public boolean getActivateTreeBeautifier() {
    return activateTreeBeautifier;
  }

  /**
   * Switch whether the layout should be executed in deterministic mode.
   * The default is false.
   * @see #getActivateDeterministicMode
   */
  public void setActivateDeterministicMode(boolean value) {
    activateDeterministicMode = value;
  }

  /**
   * This property indicates whether the layout is executed in deterministic mode.
   * @return <code>true</code> if the layout is executed in deterministic mode <code>false</code> otherwise
   * @see #setActivateDeterministicMode(boolean)
   */
  public boolean getActivateDeterministicMode() {
    return activateDeterministicMode;
  }

  /**
  * The gravity factor is related to the preferred edge length and affects how much the nodes are pulled towards
  * the barycenter of the whole graph.<br>
  * Default value is 0 which means no gravitational force is applied.<br>
  * If the layouter performs with {@link #setSphereOfAction(byte) sphere of action} then the gravity only
  * affects the selected elements.
  * @param factor the gravity factor.
  * @see #getGravityFactor()
  */
  public void setGravityFactor(double factor) {
    gravityFactor = factor;
  }

  /**
   * Returns the gravity factor.
   * @see #setGravityFactor(double)
   */
  public double getGravityFactor() {
    return gravityFactor;
  }

  /**
  * Configures whether this instance restricts its layout to a particular sphere of action (a set of nodes).
  * A data provider with the key {@link #SPHERE_OF_ACTION_NODES} provides a boolean
  * value for each node. This value indicates whether the node is to be laid out.
  * <em>The layouter throws an Exception if no such provider is defined!</em>
  * <p>
  * If the sphere of action is not {@link #ALL}, the initial placement is set to {@link #AS_IS}.
  * </p>
  * @param mode a value that controls restriction strategies. Legal values are:
  * <ul>
  * <li><code>ALL:</code> Lay out all nodes of the input graph instance.
  * This is the default.
  * <li><code>MAINLY_SELECTION:</code> Lay out all sphere of action nodes but also move the
  * nodes in a few layers around them.</li>
  * <li><code>ONLY_SELECTION:</code> Lay out the sphere of action nodes only.
  * </ul>
  * @see #getSphereOfAction()
  */
  public void setSphereOfAction(byte mode) {
    sphereOfAction = mode;

    // Every restricted mode forces AS_IS placement so the unselected nodes keep their place.
    if (sphereOfAction != ALL) {
      setInitialPlacement(AS_IS);
    }
  }

  /**
  * Returns information about the current sphere of action configuration.
  * Note that there should be a DataProvider with key {@link #SPHERE_OF_ACTION_NODES}
  * registered. Otherwise an exception will be thrown.
  * @return whether to apply restriction
  * @see #setSphereOfAction(byte)
  */
  public byte getSphereOfAction() {
    return sphereOfAction;
  }

  /**
   * Sets the method of determining initial node start positions.
   * @param value One of 3 values for computing initial node positions. {@link #ZERO} is the default.
   * @see #setSphereOfAction(byte)
   * @see #getInitialPlacement()
   */
  public void setInitialPlacement(byte value) {
    initialPlacement = value;
  }

  /**
   * Returns method that is used to determine initial node start positions.
   * @return the initial placement setting of this layouter
   * @see #setInitialPlacement(byte)
   */
  public byte getInitialPlacement() {
    return initialPlacement;
  }

  /**
  * Sets the maximum duration allocated for this layout algorithm.
  * <br>
  * After a certain amount of time, the algorithm terminates even if the assigned number
  * of iterations has not been reached.
  * Default value for this parameter is 30 seconds.
  * @param value time in milliseconds
  * @see #getMaximumDuration()
  */
  public void setMaximumDuration(long value) {
    maximumDuration = value;
  }

  /**
   * Returns the maximum amount of time allocated for this layout algorithm.
   * After the specified amount of time, the algorithm terminates
   * even if the assigned number of iterations has not
   * been reached.
   * @return the maximum amount of time allocated in milliseconds.
   * @see #setMaximumDuration(long)
   */
  public long getMaximumDuration() {
    return maximumDuration;
  }

  /**
  * Sets a factor that controls the level of time-consuming iterations.
  * The higher this value, the more iterations are performed.
  * @param value a positive value. Default is 3.0
  * @see #getIterationFactor()
  */
  public void setIterationFactor(double value) {
    iterationFactor = value;
  }

  /**
  * Returns a factor that controls the level of time-consuming iterations.
  * The higher this value, the more iterations are performed.
  * @return the iteration factor
  * @see #setIterationFactor(double)
  */
  public double getIterationFactor() {
    return iterationFactor;
  }

  /**
  * Sets the preferred length of the edges.
  * @param value a distance in pixel. Default is 80 pixel
  * @see #getPreferredEdgeLength()
  */
  public void setPreferredEdgeLength(int value) {
    preferredEdgeLength = value;
  }

  /**
  * Returns the preferred length of the edges.
  * @return the preferred edge length.
  * @see #setPreferredEdgeLength(int)
  */
  public int getPreferredEdgeLength() {
    return (int)preferredEdgeLength;
  }

  /**
   * Configures whether this algorithm treats nodes as circles with a radius
   * computed as half of the average of the node's width and height.
   * Otherwise nodes are treated as dimensionless points.
   * @param value <code>true</code> if the node sizes are considered.
   * @see #getObeyNodeSize()
   */
  public void setObeyNodeSize(boolean value)
  {
    obeyNodeSize = value;
  }

  /**
   * Returns whether this algorithm considers the node sizes.
   * @see #setObeyNodeSize(boolean)
   */
  public boolean getObeyNodeSize()
  {
    return obeyNodeSize;
  }

  // -------------------------------------------------------------------
  // Implementation of CanonicMultiStageLayouter
  // -------------------------------------------------------------------

  /**
   * Registers a stage that works with grouped graphs.
   */
  public OrganicLayouter() {
    super.prependStage(new GroupAwareStage());

    // Hiding is disabled because GroupAwareStage and the core handle groups themselves.
    setGroupNodeHidingEnabled(false);
    final SelfLoopLayouter slr = (SelfLoopLayouter) getSelfLoopLayouter();
    slr.setLayoutStyle((byte) 1);
  }

  // Overwritten to always return true, since this implementation can
  // lay out arbitrary graphs.
  public boolean canLayoutCore(LayoutGraph graph) {
    return true;
  }

  private final class GroupAwareStage extends AbstractLayoutStage {
    public boolean canLayout(LayoutGraph graph) {
      return graph == null || getCoreLayouter() == null || getCoreLayouter().canLayout(graph);
    }

    public void doLayout(LayoutGraph graph) {
      if (getCoreLayouter() != null) {
        if (Grouping.isGrouped(graph)) {
          switch (getGroupNodePolicy()) {
            case FIXED_GROUPS_POLICY:
              NodeMap fixedGroupData = null;
              // A provider is created only when the caller supplied none. Only that created
              // provider is removed afterwards.
              if (graph.getDataProvider(OrganicLayouter.FIXED_GROUP_NODES_DPKEY) == null) {
                // mark the top level group nodes as fixed
                fixedGroupData = graph.createNodeMap();
                graph.addDataProvider(OrganicLayouter.FIXED_GROUP_NODES_DPKEY, fixedGroupData);

                Grouping grouping = new Grouping(graph);
                NodeList nl = grouping.getChildren(grouping.getRoot());
                for (NodeCursor nc = nl.nodes(); nc.ok(); nc.next()) {
                  Node node = nc.node();
                  // Only top-level groups are marked fixed.
                  fixedGroupData.setBool(node, grouping.isGroupNode(node));
                }
                grouping.dispose();
              }
              getCoreLayouter().doLayout(graph);
              if (fixedGroupData != null) {
                graph.removeDataProvider(OrganicLayouter.FIXED_GROUP_NODES_DPKEY);
                graph.disposeNodeMap(fixedGroupData);
              }
              return;
            case IGNORE_GROUPS_POLICY:
              GroupNodeHider gnh = new GroupNodeHider(getCoreLayouter());
              // With groups ignored, the group nodes are hidden and their bounds are fitted
              // afterwards by the configured calculator.
              gnh.setGroupBoundsCalculator(new SmartOrganicLayouter.GroupBoundsCalculatorWrapper(getGroupBoundsCalculator()));
              gnh.doLayout(graph);
              return;
            case LAYOUT_GROUPS_POLICY:
            default:
              getCoreLayouter().doLayout(graph);
              return;
          }
        }
        getCoreLayouter().doLayout(graph);
      }
    }
  }

  // -------------------------------------------------------------------
  // Implementation of LayoutStage
  // -------------------------------------------------------------------

  public void doLayoutCore(LayoutGraph graph) {
    if (graph == null)
      return;

    this.graph = graph;
    final boolean grouped = Grouping.isGrouped(graph);

    TreeBeautifier tb = null;
    if (grouped) {
      if (!prepareGroupedLayout(graph)) {
        return;
      }
    } else {
      tb = new TreeBeautifier(graph);
      // Initialize the layout and check the parameters.
      if (getActivateTreeBeautifier()) {
        tb.prepare();
      }
      if (!initializeLayout(graph, null)) {
        if (getActivateTreeBeautifier()) {
          tb.finish();
        }
        return;
      }
    }

    try {
      try {
        Displacement displacement = new Displacement();
        // Perform the iteration steps
        long iter = 0;
        // The iteration budget grows with the square of the active node count and never falls
        // below 10000. Example with 100 active nodes and factor 3: 3*10000 + 2000 = 32000
        // iterations.
        long iterationThreshold = Math.max((long) (iterationFactor * squareInt(activeStates.length) + 20 * activeStates.length), 10000);
        // The loop stops once the summed temperature falls to finalTemperature squared per node.
        // With the default final temperature 1 and 100 active nodes, it stops when the sum reaches
        // 100 or less.
        double finalThreshold = finalTemperature * finalTemperature * activeStates.length;
        int countdown = timeCheckCountdown;
        while (temperatureSum > finalThreshold && iter < iterationThreshold) {

          // Masking with 0x7fffffff keeps the index non-negative after the long is cast to int, so
          // the modulo in pickRandomState never yields a negative slot.
          NodeState currentState = pickRandomState((int)(iter&0x7fffffff));

          // Make sure the layout is terminated if it exceeds its allocated
          // computation time.
          if (countdown-- == 0) {
            if (timer.getElapsedTime() > maximumDuration) {
              iter = iterationThreshold; // causes loop to terminate
            }
            AlgorithmAbortedException.check();
            countdown = timeCheckCountdown;
          }

          if (sphereOfAction != MAINLY_SELECTION || currentState.fixed) {
            addRandomJitter(currentState, displacement);
            applyCentroidPull(currentState, displacement);
            applyZCentroidPull(currentState, displacement);
          } else {
            displacement.dx = 0;
            displacement.dy = 0;
            displacement.dz = 0;
          }

          if (useEdgeLengthData) {
            // compute forces
            accumulateEdgeForces(currentState, displacement);
            accumulateChildForces(currentState, displacement);
          } else {
            accumulateEdgeForcesByMode(attraction, currentState, displacement);
            accumulateGroupRepulsion(repulsion, currentState, displacement);
          }

          // compute absolute strength
          double deltaSquared = displacement.dx * displacement.dx + displacement.dy * displacement.dy + displacement.dz * displacement.dz;
          double displacementValue = Math.sqrt(deltaSquared);
          updateTemperature(currentState, displacement, displacementValue);
          moveNode(currentState, displacement, displacementValue);
          if (grouped) {
            updateGroupRadius(currentState);
            adjustGroupRadius(currentState);
          }
          ++iter;
        }
      } catch (final AlgorithmAbortedException e) {
        // the positions computed so far are applied
      } finally {
        applyLayoutCenters();
      }
    } finally {
      if (grouped) {
        finishGroupedLayout();
      } else if (getActivateTreeBeautifier()) {
        tb.finish();
      }
    }
  }

  private boolean prepareGroupedLayout(LayoutGraph graph) {
    this.graph = graph;
    if (graph == null)
      return false;
    this.grouping = new Grouping(graph);
    this.temporaryEdges = new ArrayList(500);

    DataProvider fixed = graph.getDataProvider(FIXED_GROUP_NODES_DPKEY);

    int[] layers = null;
    if (sphereOfAction == MAINLY_SELECTION) {
      layers = new int[graph.N()];
      NodeMap sphereLayerMap = Maps.createIndexNodeMap(layers);
      Bfs.getLayers(graph, graph.getDataProvider(SPHERE_OF_ACTION_NODES), sphereLayerMap);
    }

    this.sphereLayers = new int[graph.N()];
    final Node rootGroup = grouping.getRoot();
    if (fixed != null) {
      groupLocations = new HashMap();
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      // -1 means the node is not inside any fixed group. Other code counts only indices >= 0 as
      // frozen.
      sphereLayers[node.index()] = -1;
      Node parent = grouping.getParent(node);
      if (parent != rootGroup) {
        Node fixedParent = null;
        if (fixed != null) {
          // Walks up from the parent and stops at the innermost fixed ancestor.
          for (Node temp = parent; temp != rootGroup; temp = grouping.getParent(temp)) {
            if (fixed.getBool(temp)) {
              fixedParent = temp;
              break;
            }
          }
        }
        if (fixedParent == null) {
          // connect the node with all of its ancestor groups
          for (Node temp = grouping.getParent(node); temp != rootGroup; temp = grouping.getParent(temp)) {
            // Each non-frozen node gets a temporary edge to every ancestor group up to the root.
            // These edges model group cohesion and are removed in finishGroupedLayout.
            temporaryEdges.add(graph.createEdge(node, temp));
          }
        } else {
          // remember the outermost fixed ancestor group
          Node outermostFixedGroup = fixedParent;
          // Continues upward so that the outermost fixed group wins when fixed groups are nested.
          for (Node temp = grouping.getParent(fixedParent); temp != rootGroup; temp = grouping.getParent(temp)) {
            if (fixed.getBool(temp)) {
              outermostFixedGroup = temp;
            }
          }
          sphereLayers[node.index()] = outermostFixedGroup.index();
        }
      }
    }
    if (fixed != null) {
      hiddenEdges = new ArrayList(32);
      for (EdgeCursor ec = graph.edges(); ec.ok();) {
        Edge edge = ec.edge();
        // The cursor advances before the edge is hidden, so hiding does not break the iteration.
        ec.next();
        final int sg = sphereLayers[edge.source().index()];
        // Edges whose both ends lie in the same outermost fixed group are hidden for the run and
        // restored at the end.
        if (sg >= 0 && sphereLayers[edge.target().index()] == sg) {
          // hide and store locally all edges that connect nodes
          // that are contained in the same fixed group node.
          graph.hide(edge);
          hiddenEdges.add(edge);
        }
      }
    }
    // distinguish between edges to the parent group and
    // edges to further ancestor groups
    edgeTypes = new byte[graph.E()];
    for (int i = 0; i < temporaryEdges.size(); i++) {
      Edge edge = (Edge)temporaryEdges.get(i);
      //parent of source equals target
      if (grouping.getParent(edge.source()) == edge.target()) {
        edgeTypes[edge.index()] = EDGE_TYPE_INTERNAL;
      } else {
        edgeTypes[edge.index()] = EDGE_TYPE_BOUNDARY;
      }
    }
    // classify the remaining edges
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      int edgeIndex = edge.index();
      if (edgeTypes[edgeIndex] == EDGE_TYPE_UNSET) {
        if (grouping.isNormalEdge(edge)) {
          // Normal grouping edges stay unset and get the regular per-edge forces.
          edgeTypes[edgeIndex] = EDGE_TYPE_UNSET;
        } else {
          edgeTypes[edgeIndex] = EDGE_TYPE_NORMAL;
        }
      }
    }

    double compactness = getGroupNodeCompactness();
    double globalEdges = 0.3d;

    // if the compactness falls below a certain threshold then other calculation modes
    // apply
    if (compactness == 0) {
      // Zero compactness switches to squared attraction with an almost vanishing group pull.
      compactnessMode = 0;
      attractionExponent = 2;
      groupExponent = 0;
      globalEdges = 0.001d;
    } else if (compactness < 0.1) {
      compactnessMode = 1;
      attractionExponent = 0;
      groupExponent = 0;
      globalEdges = 0.001d + compactness*0.01d;
    } else {
      compactnessMode = 1;
      attractionExponent = 0;
      groupExponent = 0;
      // Example: compactness 0.2 gives 0.011 + 0.008*10 = 0.091. The cube makes the value rise
      // steeply toward 1.
      globalEdges = 0.011d + compactness*compactness*compactness*10d;
    }

    // With attractionExponent 0 and length 80, the scale is 1/80.
    this.nodeRepulsionScale = Math.pow(preferredEdgeLength, -(attractionExponent+1));
    this.groupCompactnessScale = globalEdges*Math.pow(preferredEdgeLength, -(groupExponent+1));

    // On failure the temporary edges, the grouping and the hidden edges are undone here, because
    // finishGroupedLayout is never reached.
    if (!initializeLayout(graph, layers)) {
      // clean up structures
      for (int i = 0; i < temporaryEdges.size(); i++) {
        Edge tempEdge = (Edge)temporaryEdges.get(i);
        if (graph.contains(tempEdge)) {
          graph.removeEdge(tempEdge);
        }
      }
      if (grouping != null) {
        grouping.dispose();
        grouping = null;
      }
      if (hiddenEdges != null) {
        for (int i = 0; i < hiddenEdges.size(); i++) {
          graph.unhide((Edge)hiddenEdges.get(i));
        }
        hiddenEdges.clear();
      }
      sphereLayers = null;
      edgeTypes = null;
      return false;
    }

    boolean[] visited = new boolean[graph.nodeCount()];

    // store the kind and the parent state of each node
    final NodeList descendants = grouping.getDescendants(grouping.getRoot());
    for (NodeCursor nc = descendants.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      NodeState state = nodeStates[node.index()];
      boolean isGroup = grouping.isGroupNode(node);

      if (isGroup) {
        if (fixed != null && fixed.getBool(node)) {
          // The original location is kept so that the bends of hidden edges can be shifted by the
          // group's movement later.
          groupLocations.put(node, graph.getLocation(node));
          state.kind = NodeState.GROUP_UNITED_NODE;
          state.groupMembers = grouping.getDescendants(node);
          // The visited flags make sure that members of nested fixed groups are converted to
          // relative coordinates only for the first fixed group that reaches them.
          if (!visited[node.index()]) {
            // the members are placed relative to the group center
            for (ListCell cell = state.groupMembers.firstCell(); cell != null; cell = cell.succ()) {
              Node child = (Node)cell.getInfo();
              NodeState childState = nodeStates[child.index()];
              childState.parentState = state;
              visited[child.index()] = true;
              // Members are stored relative to the group centre and flattened to z = 0.
              childState.posX = graph.getCenterX(child) - graph.getCenterX(node);
              childState.posY = graph.getCenterY(child) - graph.getCenterY(node);
              childState.posZ = 0;
            }
          }
        } else {
          NodeList group = grouping.getChildren(node);
          if (group != null && group.size() != 0) {
            state.kind = NodeState.GROUP_NODE;
            state.groupMembers = group;
          } else {
            state.kind = NodeState.LEAF_NODE;
          }
        }
      } else {
        state.kind = NodeState.LEAF_NODE;
      }
      // A parent already set to a fixed group is kept and not overwritten.
      if (state.parentState == null) {
        Node parent = grouping.getParent(node);
        if (parent != grouping.getRoot()) {
          state.parentState = nodeStates[grouping.getParent(node).index()];
        }
      }

    }
    // descend to compute a radius for each group node.
    Node root = grouping.getRoot();
    computeGroupRadius(grouping, root);
    return true;
  }

  private double computeGroupRadius(Grouping graph, Node groupNode) {
    NodeList children = graph.getChildren(groupNode);
    double averageRadiusSquared = 0;
    int count = 0;
    for (ListCell lc = children.firstCell(); lc != null; lc = lc.succ()) {
      Node child = (Node)lc.getInfo();
      double radius;
      NodeState state = nodeStates[child.index()];
      // Fixed (united) groups are not recursed into; they keep the radius of their own bounds.
      if (graph.isGroupNode(child) && !graph.getChildren(child).isEmpty() && state.kind != NodeState.GROUP_UNITED_NODE) {
        radius = computeGroupRadius(graph, child);
        state.groupWeight = radius;
        state.radius = radius;
      } else {
        radius = nodeStates[child.index()].radius;
      }
      // The factor 3 and the (count + 1) divisor make the average lean on the larger children.
      averageRadiusSquared += radius*radius*3;
      count++;
    }
    // a heuristic to compute the bound of a group
    return Math.sqrt(squareDouble(Math.sqrt(averageRadiusSquared / (count + 1)) + preferredEdgeLength*0.9)*count)*0.5 + preferredEdgeLength;
  }

  private void finishGroupedLayout() {
    // -- remove all temporary edges ---------------
    if (temporaryEdges != null) {
      for (int i = 0; i < temporaryEdges.size(); i++) {
        Edge tempEdge = (Edge)temporaryEdges.get(i);
        if (graph.contains(tempEdge)) {
          graph.removeEdge(tempEdge);
        }
      }
    }
    // -----------------------------------------------
    // -- restore temporarily hidden edges ---------------
    if (hiddenEdges != null) {
      for (int i = 0; i < hiddenEdges.size(); i++) {
        Edge tempEdge = (Edge)hiddenEdges.get(i);
        graph.unhide(tempEdge);
        EdgeLayout el = graph.getEdgeLayout(tempEdge);
        if (el.pointCount() > 0) {
          // move the bends along with their fixed group
          final Node group = nodeStates[tempEdge.source().index()].parentState.node;
          YPoint newLocation = graph.getLocation(group);
          final YPoint centerChange = (YPoint)groupLocations.get(group);
          // Bends move by the same offset as their fixed group, so hidden internal edges keep
          // their shape.
          double dx = newLocation.x - centerChange.x;
          double dy = newLocation.y - centerChange.y;
          for (int j = 0; j < el.pointCount(); j++) {
            YPoint point = el.getPoint(j);
            el.setPoint(j, point.x + dx, point.y + dy);
          }
        }
      }
    }
    // Group bounds are recomputed from the final member positions. An empty group keeps its
    // current bounds.
    new RecursiveGroupLayouter(null, new MinimumSizeGroupBoundsCalculator() {
      public Rectangle2D calculateBounds(LayoutGraph graph, Node group_node, NodeList members) {
        if (!members.isEmpty()) {
          return super.calculateBounds(graph, group_node, members);
        }else{
          NodeLayout nl = graph.getLayout(group_node);
          return new Rectangle2D.Double(nl.getX(), nl.getY(), nl.getWidth(), nl.getHeight());
        }
      }
    }).doLayout(graph);
    temporaryEdges = null;
    sphereLayers = null;
    edgeTypes = null;
    if (grouping != null) {
      grouping.dispose();
      grouping = null;
    }
    hiddenEdges = null;
  }

  /**
   * Initializes the node states and the force constants for the layout.
   * @param graph the graph to lay out
   * @param layers the BFS layers of the nodes relative to the sphere of action or <code>null</code>.
   * @return <code>false</code> if there is nothing to lay out.
   */
  private boolean initializeLayout(LayoutGraph graph, int[] layers) {
    // An empty graph lays out nothing.
    if (graph == null || graph.N() < 1)
      return false;

    this.graph = graph;
    this.visitStamp = 1;
    this.timer = new Timer();

    nodeCount = graph.nodeCount();
    this.preferredLengthSquared = squareDouble(preferredEdgeLength);
    // Initialize temporary state storage.
    nodeStates = new NodeState[nodeCount];
    // The clock is read about every 100000/n iterations, so the time check costs about the same on
    // any graph size. Example: 1000 nodes gives a check every 101 iterations.
    timeCheckCountdown = 1 + 100000 / nodeCount;

    // factor for the gravitational force.
    gravityCoefficient = gravityFactor / (6 * preferredEdgeLength);

    // Set up force strengths for this layout. The forces are
    // normalized based on the preferred length.
    edgeForceScale = Math.pow(preferredEdgeLength, -(attraction+1));
    repulsionScale = Math.pow(preferredEdgeLength, repulsion+1);

    temperatureSum = 0.0;
    temperatureSquareSum = 0.0;

    centroidSum = new Displacement();

    maxTemperature = Math.max(maxDisplacementFactor * preferredEdgeLength, 10.0);

    if (getActivateDeterministicMode()) {
      // A fixed seed makes the run repeatable.
      random = new YRandom(666);
    } else {
      // Initialize random number generator.
      random = new YRandom();
    }

    double temperature;
    switch (initialPlacement) {
      case AS_IS:
        // AS_IS starts cooler because positions already exist. Example with defaults: 0.65*80*0.75
        // = 39 instead of 52. maxTemperature defaults to 1600.
        temperature = Math.max(0.1, Math.min(initialTemperature * preferredEdgeLength*0.75, maxTemperature));
        break;
      default:
        temperature = Math.max(0.1, Math.min(initialTemperature * preferredEdgeLength, maxTemperature));
        break;
    }

    DataProvider fixedData = graph.getDataProvider(SPHERE_OF_ACTION_NODES);
    // Any sphere mode other than ALL requires the provider; without it an exception is thrown.
    if (getSphereOfAction() != ALL && fixedData == null) {
      throw new IllegalStateException("No DataProvider that specifies which nodes are to be laid out.");
    }

    if (layers == null && sphereOfAction == MAINLY_SELECTION) {
      layers = new int[nodeCount];
      NodeMap sphereLayerMap = Maps.createIndexNodeMap(layers);
      Bfs.getLayers(graph, fixedData, sphereLayerMap);
    }

    // count the active states; nodes inside fixed groups are never active
    int cc = this.nodeCount;
    int selectedCount = 0;
    switch (getSphereOfAction()) {
      case ALL:
        LayoutTool.resetPaths(graph);
        if (sphereLayers != null) {
          for (int i = 0; i < sphereLayers.length; i++) {
            if (sphereLayers[i] >= 0) {
              // Nodes frozen inside fixed groups never become active.
              --cc;
            }
          }
        }
        break;
      case MAINLY_SELECTION:
        {
          final boolean[] selected = new boolean[graph.N()];
          cc = 0;
          for (NodeCursor ncc = graph.nodes(); ncc.ok(); ncc.next()) {
            Node currentNode = ncc.node();
            if (sphereLayers != null && sphereLayers[currentNode.index()] >= 0) {
              continue;
            }
            if (fixedData.getBool(currentNode)) {
              ++selectedCount;
              selected[currentNode.index()] = true;
            }
            // Non-selected nodes within maxSphereLayer BFS layers of the selection also move;
            // negative layers are excluded.
            if (fixedData.getBool(currentNode) || (layers[currentNode.index()] < maxSphereLayer && layers[currentNode.index()] >= 0)) {
              cc++;
              selected[currentNode.index()] = true;
            }
          }

          // Nothing is laid out when no node is selected.
          if (selectedCount < 1) {
            return false;
          }

          for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            if (selected[e.source().index()] || selected[e.target().index()]) {
              LayoutTool.resetPath(graph, e);
            }
          }
        }
        break;
      case ONLY_SELECTION:
        cc = 0;
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
          Edge e = ec.edge();
          if (fixedData.getBool(e.source()) || fixedData.getBool(e.target())) {
            LayoutTool.resetPath(graph, e);
          }
        }

        for (NodeCursor ncc = graph.nodes(); ncc.ok(); ncc.next()) {
          Node currentNode = ncc.node();
          if (!fixedData.getBool(currentNode))
            continue;
          if (sphereLayers != null && sphereLayers[currentNode.index()] >= 0)
            continue;
          ++cc;
        }
        break;
      default:
        break;
    }

    activeStates = new NodeState[cc];
    switch (this.sphereOfAction) {
      case MAINLY_SELECTION:
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
          final Node node = nc.node();
          NodeState currentState;
          if (fixedData.getBool(node)) {
            currentState = new NodeState(node, temperature, true, preferredEdgeLength, nodeCount, random, graph, initialPlacement);
            if (sphereLayers == null || sphereLayers[node.index()] < 0) {
              // cc is counted down while filling the array from the end, so it must finish at
              // exactly 0.
              activeStates[--cc] = currentState;
            } else {
              currentState.temperature = 0;
            }
          } else {
            // the temperature decreases with the distance to the sphere of action
            currentState = new NodeState(node, temperature / (layers[node.index()] + 2), false, preferredEdgeLength, nodeCount, random, graph, initialPlacement);
            currentState.layer = layers[node.index()];
            if ((sphereLayers == null || sphereLayers[node.index()] < 0)
                && layers[node.index()] < maxSphereLayer && layers[node.index()] >= 0) {
              activeStates[--cc] = currentState;
            } else {
              currentState.temperature = 0;
            }
          }
          nodeStates[node.index()] = currentState;
        }
        break;
      case ONLY_SELECTION:
        for (NodeCursor ncc = graph.nodes(); ncc.ok(); ncc.next()) {
          Node currentNode = ncc.node();
          NodeState currentState;
          if (fixedData.getBool(currentNode)) {
            currentState = new NodeState(currentNode, temperature, true, preferredEdgeLength, nodeCount, random, graph, initialPlacement);
            if (sphereLayers == null || sphereLayers[currentNode.index()] < 0) {
              activeStates[--cc] = currentState;
            } else {
              currentState.temperature = 0;
            }
          } else {
            // Non-selected nodes get temperature 0 and are never active, so they only act as
            // obstacles.
            currentState = new NodeState(currentNode, 0.0, false, preferredEdgeLength, nodeCount, random, graph, initialPlacement);
          }
          nodeStates[currentNode.index()] = currentState;
        }
        break;
      default:
        for (NodeCursor ncc = graph.nodes(); ncc.ok(); ncc.next()) {
          Node currentNode = ncc.node();
          NodeState currentState = new NodeState(currentNode, temperature, true, preferredEdgeLength, nodeCount, random, graph, initialPlacement);
          if (sphereLayers == null || sphereLayers[currentNode.index()] < 0) {
            activeStates[--cc] = currentState;
          } else {
            currentState.temperature = 0;
            // Frozen members stay on the z = 0 plane.
            currentState.posZ = 0;
          }
          nodeStates[currentNode.index()] = currentState;
        }
        break;
    }

    for (int i = 0; i < activeStates.length; i++) {
      NodeState currentState = activeStates[i];
      temperatureSum += currentState.temperature;
      temperatureSquareSum += squareDouble(currentState.temperature);

      centroidSum.dx += currentState.posX;
      centroidSum.dy += currentState.posY;
      centroidSum.dz += currentState.posZ;
    }
    // A leftover count means the counting pass and the filling pass disagreed on which nodes are
    // active.
    if (cc > 0) {
      throw new RuntimeException("Unexpected number of nodes allocated!");
    }

    // Scale local force constants for usage during force
    // computations. The scale is determined based on a:
    // F(d) = scale * f(d) / d
    // fr(d) = 1/d ^(r+1)
    // fa(d) = d ^(a+1)
    // d is the distance between two nodes.
    DataProvider edgeLengthData = graph.getDataProvider(PREFERRED_EDGE_LENGTH_DATA);
    // MAINLY_SELECTION always needs per-edge scales, because edges outside the selection keep
    // their current length.
    if (edgeLengthData != null || sphereOfAction == MAINLY_SELECTION) {
      this.useEdgeLengthData = true;
      edgeAttractionScale = new double[graph.E()];
      edgeRepulsionScale = new double[graph.E()];
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        double preferredLength = getEdgePreferredLength(edge);
        edgeAttractionScale[edge.index()] = Math.pow(preferredLength, -(attraction+1));
        edgeRepulsionScale[edge.index()] = Math.pow(preferredLength, repulsion+1);
      }
    } else {
      this.useEdgeLengthData = false;
    }

    if (getSphereOfAction() != ALL) {
      // move the nodes of the sphere of action to the average position
      // of their neighbors.
      smoothSphereNodes();
    }

    // Fail if there is nothing to do.
    return activeStates.length > 0;
  }

  private void smoothSphereNodes() {
    YList buffer = new YList();
    NodeMap list = graph.createNodeMap();
    Object queued = new Object();
    Object done = new Object();
    DataProvider fixedData = graph.getDataProvider(SPHERE_OF_ACTION_NODES);

    // queue the selected neighbors of all selected nodes.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node currentNode = nc.node();

      boolean selected = fixedData.getBool(currentNode);
      if (selected) {
        for (NodeCursor nc1 = currentNode.neighbors(); nc1.ok(); nc1.next()) {
          Node adjNode = nc1.node();
          // Only selected neighbours of selected nodes are queued. Null in the map means not yet
          // seen.
          if (fixedData.getBool(adjNode) && list.get(adjNode) == null) {
            list.set(adjNode, queued);
            buffer.addLast(adjNode);
          }
        }
      }
    }


    // do a BFS on the nodes be obeying the sphere of action.
    while (!buffer.isEmpty()) {
      Node currentNode = (Node)buffer.pop();
      int xcoord = 0;
      int ycoord = 0;
      int count = 0;
      for (NodeCursor nc = currentNode.neighbors(); nc.ok(); nc.next()) {
        Node adjNode = nc.node();
        Object state = list.get(adjNode);
        if (state == null) {
          if (fixedData.getBool(adjNode)) {
            list.set(adjNode, queued);
            buffer.addLast(adjNode);
          }
        }
        // use adjacent node positions for the current node position.
        if (fixedData.getBool(adjNode) || list.get(adjNode) == done) {
          NodeState adjState = nodeStates[adjNode.index()];
          xcoord += adjState.posX;
          ycoord += adjState.posY;
          ++count;
        }
      }
      if (count > 0) {
        NodeState currentState = nodeStates[currentNode.index()];
        // xcoord and ycoord are ints, so the averaged position is truncated to whole units.
        currentState.posX = xcoord / count;
        currentState.posY = ycoord / count;
      }
      list.set(currentNode, done);
    }
    graph.disposeNodeMap(list);
  }

  /**
  * This method randomly chooses a node from the active ones.
  * @param iterationIndex preferably the index of the current iteration in the layout process.
  */
  private NodeState pickRandomState(int iterationIndex) {
    // random selection from the active nodes
    final int n = activeStates.length;
    // Partial Fisher–Yates shuffle. The slot i runs from n-1 down to 0 and then starts again, and
    // the chosen state is swapped into slot i. So every active node is picked exactly once per n
    // iterations, in random order. Example with n = 4: iteration 0 gives i = 3 and picks from
    // slots 0..3; iteration 1 gives i = 2 and picks from slots 0..2; iteration 4 gives i = 3
    // again.
    final int i = n - (iterationIndex % n) - 1;
    int r = random.nextInt(i + 1);
    NodeState status = activeStates[r];
    activeStates[r] = activeStates[i];
    activeStates[i] = status;
    return status;
  }

  /**
   * This method accumulates the edge forces that act on the node represented by <code>state</code>
   * using the per-edge force scales.
   */
  private void accumulateEdgeForces(NodeState state, Displacement delta) {
    int i = state.node.index();
    double deltaY, deltaX, deltaZ;
    deltaX = deltaY = deltaZ = 0.0;

    // A fresh stamp marks the current node and each node reached over an edge. The repulsion pass
    // then skips them, because their repulsion is already part of the edge force.
    visitStamp++;
    state.visitMark = visitStamp;
    double weightScale;
    if (state.groupMembers != null && state.groupWeight > 0) {
      double val = (state.groupRadius / state.groupWeight);
      weightScale = Math.pow(val, 3)*groupCompactnessScale;
    } else {
      weightScale = 0;
    }
    final boolean grouped_edges = edgeTypes != null;

    // accumulate the forces due to the edges of the members of a fixed group
    if (state.kind == NodeState.GROUP_UNITED_NODE) {
      Grouping group = grouping;
      for (ListCell cell = group.getEdgesGoingIn(state.node).firstCell(); cell != null; cell = cell.succ()) {
        Edge edge = (Edge)cell.getInfo();
        NodeState sourceState = nodeStates[edge.source().index()];
        NodeState targetState = nodeStates[edge.target().index()];
        // Marking the member excludes it from repulsion, since this edge already acts on it.
        targetState.visitMark = visitStamp;
        NodeState parentState = sourceState.parentState;
        double currentDeltaX, currentDeltaY, currentDeltaZ;
        // Members of a fixed group store positions relative to the group, so the group position is
        // added back to get the absolute position.
        if (parentState != null && sourceState.parentState.kind == NodeState.GROUP_UNITED_NODE) {
          currentDeltaX = (sourceState.parentState.posX + sourceState.posX) - (state.posX + targetState.posX);
          currentDeltaY = (sourceState.parentState.posY + sourceState.posY) - (state.posY + targetState.posY);
          currentDeltaZ = (sourceState.parentState.posZ + sourceState.posZ) - (state.posZ + targetState.posZ);
        } else {
          currentDeltaX = (sourceState.posX) - (state.posX + targetState.posX);
          currentDeltaY = (sourceState.posY) - (state.posY + targetState.posY);
          currentDeltaZ = (sourceState.posZ) - (state.posZ + targetState.posZ);
        }
        double force;
        double deltaSquared = currentDeltaX * currentDeltaX + currentDeltaY * currentDeltaY + currentDeltaZ * currentDeltaZ;
        if (obeyNodeSize) {
          double distance = Math.sqrt(deltaSquared);
          double dist = distance - (sourceState.radius + targetState.radius);
          // Overlapping or touching ends add no attraction; this avoids pulling them further
          // together.
          if (dist <= 0) continue;
          force = nodeRepulsionScale*Math.pow(dist, attractionExponent+1);
          force /= distance;
        } else {
          // act as if all nodes have no size
          force = nodeRepulsionScale*Math.pow(deltaSquared, attractionExponent*0.5d);
        }
        deltaX += currentDeltaX*force;
        deltaY += currentDeltaY*force;
        deltaZ += currentDeltaZ*force;
      }
      for (ListCell cell = group.getEdgesGoingOut(state.node).firstCell(); cell != null; cell = cell.succ()) {
        Edge edge = (Edge)cell.getInfo();
        NodeState sourceState = nodeStates[edge.target().index()];
        NodeState targetState = nodeStates[edge.source().index()];
        targetState.visitMark = visitStamp;
        NodeState parentState = sourceState.parentState;
        double currentDeltaX, currentDeltaY, currentDeltaZ;

        // the second item of a pair is subtracted
        // e.g. n1,g1 -> n3,g2:  (n1.dx+g1.dx) - (n3.dx+g2.dx)
        // and not g1.dx - (n3.dx+g2.dx)
        if (parentState != null && sourceState.parentState.kind == NodeState.GROUP_UNITED_NODE) {
          currentDeltaX = (sourceState.parentState.posX + sourceState.posX) - (state.posX + targetState.posX);
          currentDeltaY = (sourceState.parentState.posY + sourceState.posY) - (state.posY + targetState.posY);
          currentDeltaZ = (sourceState.parentState.posZ + sourceState.posZ) - (state.posZ + targetState.posZ);
        } else {
          currentDeltaX = (sourceState.posX) - (state.posX + targetState.posX);
          currentDeltaY = (sourceState.posY) - (state.posY + targetState.posY);
          currentDeltaZ = (sourceState.posZ) - (state.posZ + targetState.posZ);
        }
        double force;
        double deltaSquared = currentDeltaX * currentDeltaX + currentDeltaY * currentDeltaY + currentDeltaZ * currentDeltaZ;
        if (obeyNodeSize) {
          double distance = Math.sqrt(deltaSquared);
          double dist = distance - (sourceState.radius + targetState.radius);
          if (dist <= 0) continue;
          force = nodeRepulsionScale*Math.pow(dist, attractionExponent+1);
          force /= distance;
        } else {
          // act as if all nodes have no size
          force = nodeRepulsionScale*Math.pow(deltaSquared, attractionExponent*0.5d);
        }
        deltaX += currentDeltaX*force;
        deltaY += currentDeltaY*force;
        deltaZ += currentDeltaZ*force;
      }
    }

    // accumulate the forces due to incoming edges.
    for (Edge edge = state.node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
      int edgeIndex = edge.index();
      NodeState sourceState = nodeStates[edge.source().index()];
      sourceState.visitMark = visitStamp;

      // if the source node is part of a fixed group node
      // its position is relative to the group position.
      double currentDeltaX, currentDeltaY, currentDeltaZ;
      NodeState parentState = sourceState.parentState;
      if (parentState != null && parentState.kind == NodeState.GROUP_UNITED_NODE) {
        currentDeltaX = (parentState.posX + sourceState.posX) - state.posX;
        currentDeltaY = (parentState.posY + sourceState.posY) - state.posY;
        currentDeltaZ = (parentState.posZ + sourceState.posZ) - state.posZ;
      } else {
        currentDeltaX = (sourceState.posX) - state.posX;
        currentDeltaY = (sourceState.posY) - state.posY;
        currentDeltaZ = (sourceState.posZ) - state.posZ;
      }
      double force = 1.0;
      double deltaSquared = currentDeltaX * currentDeltaX + currentDeltaY * currentDeltaY + currentDeltaZ * currentDeltaZ;
      double distance = Math.sqrt(deltaSquared);
      // Coincident endpoints have no direction and would divide by zero, so they are skipped.
      if (distance == 0)
        continue;
      double gap;
      if (obeyNodeSize) {
        // The gap is clamped to 1e-6 so the repulsion division never sees zero or a negative value
        // when nodes overlap.
        gap = Math.max(0.000001, distance - (state.radius + sourceState.radius));
      } else {
        gap = distance;
      }

      if (!grouped_edges || edgeTypes[edgeIndex] == EDGE_TYPE_UNSET) {
        switch (attraction) {
          case 0: force = gap*edgeAttractionScale[edgeIndex]; break;
          case 1: force = gap*gap*edgeAttractionScale[edgeIndex]; break;
          case 2: force = gap*gap*gap*edgeAttractionScale[edgeIndex]; break;
          default: force = Math.pow(gap, attraction+1)*edgeAttractionScale[edgeIndex]; break;
        }
        switch (repulsion) {
          // The edge repulsion is subtracted from the attraction, so the net force is zero at the
          // preferred length. Example with a = r = 1 and length L: gap²/L² − L²/gap² equals 0 at
          // gap = L.
          case 0: force -= edgeRepulsionScale[edgeIndex]/(gap); break;
          case 1: force -= edgeRepulsionScale[edgeIndex]/(gap*gap); break;
          case 2: force -= edgeRepulsionScale[edgeIndex]/(gap*gap*gap); break;
          default: force -= edgeRepulsionScale[edgeIndex]/Math.pow(gap, repulsion+1); break;
        }
      } else {
        switch (edgeTypes[edgeIndex]) {
          case EDGE_TYPE_INTERNAL:
            // pull the node towards its group
            force = weightScale*Math.pow(distance, groupExponent+1);
            break;
          case EDGE_TYPE_BOUNDARY:
            // Edges to farther ancestor groups add no force. Their ends still carry the visit
            // mark, so those ancestors are also left out of repulsion.
            continue;
          case EDGE_TYPE_NORMAL:
            force = nodeRepulsionScale*Math.pow(distance, attractionExponent+1);
            switch (repulsion) {
              case 0: force -= edgeRepulsionScale[edgeIndex]/(gap); break;
              case 1: force -= edgeRepulsionScale[edgeIndex]/(gap*gap); break;
              case 2: force -= edgeRepulsionScale[edgeIndex]/(gap*gap*gap); break;
              default: force -= edgeRepulsionScale[edgeIndex]/Math.pow(gap, repulsion+1); break;
            }
            break;
          default:
            force = 0.0;
        }
      }
      // The scalar force is divided by the distance because the delta vector already has that
      // length; the result is a force of magnitude |force| along the edge.
      force = force/distance;
      deltaX += currentDeltaX*force;
      deltaY += currentDeltaY*force;
      deltaZ += currentDeltaZ*force;
    }

    // accumulate the forces due to outgoing edges.
    for (Edge edge = state.node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
      int edgeIndex = edge.index();
      NodeState targetState = nodeStates[edge.target().index()];
      targetState.visitMark = visitStamp;

      NodeState parentState = targetState.parentState;
      double currentDeltaX, currentDeltaY, currentDeltaZ;
      if (parentState != null && parentState.kind == NodeState.GROUP_UNITED_NODE) {
        currentDeltaX = (parentState.posX + targetState.posX) - state.posX;
        currentDeltaY = (parentState.posY + targetState.posY) - state.posY;
        currentDeltaZ = (parentState.posZ + targetState.posZ) - state.posZ;
      } else {
        currentDeltaX = (targetState.posX) - state.posX;
        currentDeltaY = (targetState.posY) - state.posY;
        currentDeltaZ = (targetState.posZ) - state.posZ;
      }

      double force = 1.0;
      double deltaSquared = currentDeltaX * currentDeltaX + currentDeltaY * currentDeltaY + currentDeltaZ * currentDeltaZ;
      double distance = Math.sqrt(deltaSquared);
      if (distance == 0)
        continue;
      double gap;
      if (obeyNodeSize) {
        gap = Math.max(0.000001, distance - (state.radius + targetState.radius));
      } else {
        gap = distance;
      }

      if (!grouped_edges || edgeTypes[edgeIndex] == EDGE_TYPE_UNSET) {
        switch (attraction) {
          case 0: force = gap*edgeAttractionScale[edgeIndex]; break;
          case 1: force = gap*gap*edgeAttractionScale[edgeIndex]; break;
          case 2: force = gap*gap*gap*edgeAttractionScale[edgeIndex]; break;
          default: force = Math.pow(gap, attraction+1)*edgeAttractionScale[edgeIndex]; break;
        }
        switch (repulsion) {
          case 0: force -= edgeRepulsionScale[edgeIndex]/(gap); break;
          case 1: force -= edgeRepulsionScale[edgeIndex]/(gap*gap); break;
          case 2: force -= edgeRepulsionScale[edgeIndex]/(gap*gap*gap); break;
          default: force -= edgeRepulsionScale[edgeIndex]/Math.pow(gap, repulsion+1); break;
        }
      } else {
        switch (edgeTypes[edgeIndex]) {
          case EDGE_TYPE_INTERNAL:
            // pull the node towards its group
            double tempVal = (targetState.groupRadius / targetState.groupWeight);
            force = Math.pow(tempVal, 3)*groupCompactnessScale*Math.pow(distance, groupExponent+1);
            break;
          case EDGE_TYPE_BOUNDARY:
            continue;
          case EDGE_TYPE_NORMAL:
            force = nodeRepulsionScale*Math.pow(distance, attractionExponent+1);
            switch (repulsion) {
              case 0: force -= edgeRepulsionScale[edgeIndex]/(gap); break;
              case 1: force -= edgeRepulsionScale[edgeIndex]/(gap*gap); break;
              case 2: force -= edgeRepulsionScale[edgeIndex]/(gap*gap*gap); break;
              default: force -= edgeRepulsionScale[edgeIndex]/Math.pow(gap, repulsion+1); break;
            }
            break;
          default:
            force = 0.0;
        }
      }
      force = force/distance;
      deltaX += currentDeltaX*force;
      deltaY += currentDeltaY*force;
      deltaZ += currentDeltaZ*force;
    }

    delta.dx += deltaX;
    delta.dy += deltaY;
    delta.dz += deltaZ;
  }

  private void accumulateChildForces(NodeState state, Displacement delta) {
    final NodeState parentState = state;
    if (parentState != null && parentState.kind == NodeState.GROUP_UNITED_NODE) {
      // the members of a fixed group are repelled at their absolute positions
      for (ListCell cell = parentState.groupMembers.firstCell(); cell != null; cell = cell.succ()) {
        Node node = (Node)cell.getInfo();
        NodeState currentState = nodeStates[node.index()];
        double sourceX = currentState.posX;
        double sourceY = currentState.posY;
        double sourceZ = currentState.posZ;

        // The member is moved to its absolute position for the repulsion pass and restored right
        // after. Its stored coordinates must stay relative to the group.
        currentState.posX += parentState.posX;
        currentState.posY += parentState.posY;
        currentState.posZ += parentState.posZ;
        // The member copies the group's stamp so that nodes adjacent to the group are skipped for
        // the member too.
        currentState.visitMark = state.visitMark;

        accumulateRepulsion(currentState, delta);

        currentState.posX = sourceX;
        currentState.posY = sourceY;
        currentState.posZ = sourceZ;
      }
    }
    accumulateRepulsion(state, delta);
  }

  /**
  * This method accumulates the forces that are caused by the repulsion of other nodes
  * against the specified node during layout.
  * Nodes that have been visited since the last update of the given node are skipped.
  */
  private void accumulateRepulsion(NodeState state, Displacement delta) {
    double deltaX = 0;
    double deltaY = 0;
    double deltaZ = 0;
    for (int ii = nodeCount -1; ii >= 0; --ii) {
      NodeState other = nodeStates[ii];
      if (other.visitMark == state.visitMark)
        continue;
      // handle members of fixed groups
      NodeState parentState = other.parentState;
      double currentDeltaX, currentDeltaY, currentDeltaZ;
      if (parentState != null && parentState.kind == NodeState.GROUP_UNITED_NODE) {
        // Members of the same fixed group move together with it and exert no repulsion on it or on
        // each other.
        if (parentState == state || parentState == state.parentState) {
          continue;
        }
        currentDeltaX = state.posX - (parentState.posX + other.posX);
        currentDeltaY = state.posY - (parentState.posY + other.posY);
        currentDeltaZ = state.posZ - (parentState.posZ + other.posZ);
      } else {
        currentDeltaX = state.posX - other.posX;
        currentDeltaY = state.posY - other.posY;
        currentDeltaZ = state.posZ - other.posZ;
      }
      // both nodes must not be identical.
      double square = currentDeltaX * currentDeltaX + currentDeltaY * currentDeltaY + currentDeltaZ * currentDeltaZ;
      if (square == 0)
        continue;
      double force = 1.0;
      double delt = Math.sqrt(square);

      double delta_for_force = delt;
      if (obeyNodeSize) {
        delta_for_force = Math.max(0.000001, delt - (state.radius + other.radius));
      }

      switch (repulsion) {
        case 0: force = repulsionScale/(delta_for_force*delt); break;
        case 1: force = repulsionScale/(delta_for_force*delta_for_force*delt); break;
        case 2: force = repulsionScale/(delta_for_force*delta_for_force*delta_for_force*delt); break;
        default: force = repulsionScale/(Math.pow(delta_for_force, repulsion+1)*delt); break;
      }

      deltaX += currentDeltaX * force;
      deltaY += currentDeltaY * force;
      deltaZ += currentDeltaZ * force;
    }
    // Modify movement direction.
    delta.dx += deltaX;
    delta.dy += deltaY;
    delta.dz += deltaZ;
  }

  /**
   * This method accumulates the edge forces that act on the node represented by <code>state</code>
   * using the given attraction mode.
   */
  private void accumulateEdgeForcesByMode(int mode, NodeState state, Displacement delta) {
    double deltaY, deltaX, deltaZ;
    deltaX = deltaY = deltaZ = 0.0;

    visitStamp++;
    state.visitMark = visitStamp;
    int i = state.node.index();
    double weightScale;
    if (state.kind == NodeState.GROUP_NODE) {
      double val = (state.groupRadius / state.groupWeight);
      weightScale = Math.pow(val, 3)*groupCompactnessScale;
    } else {
      weightScale = 0;
    }
    final boolean grouped_edges = edgeTypes != null;

    // accumulate the forces due to the edges of the members of a fixed group
    if (state.kind == NodeState.GROUP_UNITED_NODE) {
      Grouping group = grouping;
      for (ListCell cell = group.getEdgesGoingIn(state.node).firstCell(); cell != null; cell = cell.succ()) {
        Edge edge = (Edge)cell.getInfo();
        NodeState sourceState = nodeStates[edge.source().index()];
        NodeState targetState = nodeStates[edge.target().index()];
        targetState.visitMark = visitStamp;
        NodeState parentState = sourceState.parentState;
        double currentDeltaX, currentDeltaY, currentDeltaZ;
        if (parentState != null && sourceState.parentState.kind == NodeState.GROUP_UNITED_NODE) {
          currentDeltaX = (sourceState.parentState.posX + sourceState.posX) - (state.posX + targetState.posX);
          currentDeltaY = (sourceState.parentState.posY + sourceState.posY) - (state.posY + targetState.posY);
          currentDeltaZ = (sourceState.parentState.posZ + sourceState.posZ) - (state.posZ + targetState.posZ);
        } else {
          currentDeltaX = (sourceState.posX) - (state.posX + targetState.posX);
          currentDeltaY = (sourceState.posY) - (state.posY + targetState.posY);
          currentDeltaZ = (sourceState.posZ) - (state.posZ + targetState.posZ);
        }
        double force;
        double deltaSquared = currentDeltaX * currentDeltaX + currentDeltaY * currentDeltaY + currentDeltaZ * currentDeltaZ;
        if (obeyNodeSize) {
          double distance = Math.sqrt(deltaSquared);
          double diff = distance - (sourceState.radius + targetState.radius);
          if (diff <= 0) continue;
          force = nodeRepulsionScale*Math.pow(diff, attractionExponent+1);
          force /= distance;
        } else {
          // act as if all nodes have no size
          force = nodeRepulsionScale*Math.pow(deltaSquared, attractionExponent*0.5d);
        }
        deltaX += currentDeltaX*force;
        deltaY += currentDeltaY*force;
        deltaZ += currentDeltaZ*force;
      }
      for (ListCell cell = group.getEdgesGoingOut(state.node).firstCell(); cell != null; cell = cell.succ()) {
        Edge edge = (Edge)cell.getInfo();
        NodeState sourceState = nodeStates[edge.target().index()];
        NodeState targetState = nodeStates[edge.source().index()];
        targetState.visitMark = visitStamp;
        NodeState parentState = sourceState.parentState;
        double currentDeltaX, currentDeltaY, currentDeltaZ;

        // the second item of a pair is subtracted
        // e.g. n1,g1 -> n3,g2:  (n1.dx+g1.dx) - (n3.dx+g2.dx)
        // and not g1.dx - (n3.dx+g2.dx)
        if (parentState != null && sourceState.parentState.kind == NodeState.GROUP_UNITED_NODE) {
          currentDeltaX = (sourceState.parentState.posX + sourceState.posX) - (state.posX + targetState.posX);
          currentDeltaY = (sourceState.parentState.posY + sourceState.posY) - (state.posY + targetState.posY);
          currentDeltaZ = (sourceState.parentState.posZ + sourceState.posZ) - (state.posZ + targetState.posZ);
        } else {
          currentDeltaX = (sourceState.posX) - (state.posX + targetState.posX);
          currentDeltaY = (sourceState.posY) - (state.posY + targetState.posY);
          currentDeltaZ = (sourceState.posZ) - (state.posZ + targetState.posZ);
        }
        double force;
        double deltaSquared = currentDeltaX * currentDeltaX + currentDeltaY * currentDeltaY + currentDeltaZ * currentDeltaZ;
        if (obeyNodeSize) {
          double distance = Math.sqrt(deltaSquared);
          double diff = distance - (sourceState.radius + targetState.radius);
          if (diff <= 0) continue;
          force = nodeRepulsionScale*Math.pow(diff, attractionExponent+1);
          force /= distance;
        } else {
          // act as if all nodes have no size
          force = nodeRepulsionScale*Math.pow(deltaSquared, attractionExponent*0.5d);
        }
        deltaX += currentDeltaX*force;
        deltaY += currentDeltaY*force;
        deltaZ += currentDeltaZ*force;
      }
    }

    // accumulate the forces due to incoming edges.
    for (Edge edge = state.node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
      int edgeIndex = edge.index();
      NodeState sourceState = nodeStates[edge.source().index()];

      // if the source node is part of a fixed group node
      // its position is relative to the group position.
      double currentDeltaX, currentDeltaY, currentDeltaZ;
      NodeState parentState = sourceState.parentState;
      if (parentState != null && parentState.kind == NodeState.GROUP_UNITED_NODE) {
        currentDeltaX = (parentState.posX + sourceState.posX) - state.posX;
        currentDeltaY = (parentState.posY + sourceState.posY) - state.posY;
        currentDeltaZ = (parentState.posZ + sourceState.posZ) - state.posZ;
      } else {
        currentDeltaX = (sourceState.posX) - state.posX;
        currentDeltaY = (sourceState.posY) - state.posY;
        currentDeltaZ = (sourceState.posZ) - state.posZ;
      }
      double force;
      double deltaSquared = currentDeltaX * currentDeltaX + currentDeltaY * currentDeltaY + currentDeltaZ * currentDeltaZ;

      if (grouped_edges && edgeTypes[edgeIndex] != EDGE_TYPE_UNSET) {
        switch (edgeTypes[edgeIndex]) {
          case EDGE_TYPE_INTERNAL:
            // pull the node towards its group
            sourceState.visitMark = visitStamp;
            force = weightScale*Math.pow(deltaSquared, groupExponent*0.5d);
            break;
          case EDGE_TYPE_BOUNDARY:
            sourceState.visitMark = visitStamp;
            continue;
          case EDGE_TYPE_NORMAL:
            if (obeyNodeSize) {
              double distance = Math.sqrt(deltaSquared);
              double diff = distance - (sourceState.radius + state.radius);
              // The negated test also skips NaN gaps.
              if (!(diff > 0)) continue;
              force = nodeRepulsionScale*Math.pow(diff, attractionExponent+1)/distance;
            } else {
              // act as if all nodes have no size
              force = nodeRepulsionScale*Math.pow(deltaSquared, attractionExponent*0.5d);
            }
            break;
          default:
            continue;
        }
      } else if (obeyNodeSize) {
        // treat regular edges like spring elements
        double distance = Math.sqrt(deltaSquared);
        double diff = distance - (sourceState.radius + state.radius);
        if (diff <= 0) continue;
        switch (mode) {
          // The force is again divided by the distance to normalise the delta vector. Only the gap
          // beyond the two radii is stretched like a spring.
          case 0: force = diff*edgeForceScale/distance; break;
          case 1: force = diff*diff*edgeForceScale/distance; break;
          case 2: force = diff*diff*diff*edgeForceScale/distance; break;
          default: force = edgeForceScale*Math.pow(diff, mode+1)/distance; break;
        }
      } else {
        // act as if all nodes have no size
        switch (mode) {
          case 0: force = edgeForceScale; break;
          case 1: force = edgeForceScale*Math.sqrt(deltaSquared); break;
          case 2: force = edgeForceScale*deltaSquared; break;
          default: force = edgeForceScale*Math.pow(deltaSquared, mode*0.5d); break;
        }
      }
      deltaX += currentDeltaX*force;
      deltaY += currentDeltaY*force;
      deltaZ += currentDeltaZ*force;
    }

    // accumulate the forces due to outgoing edges.
    for (Edge edge = state.node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
      int edgeIndex = edge.index();
      NodeState targetState = nodeStates[edge.target().index()];

      NodeState parentState = targetState.parentState;
      double currentDeltaX, currentDeltaY, currentDeltaZ;
      if (parentState != null && parentState.kind == NodeState.GROUP_UNITED_NODE) {
        currentDeltaX = (parentState.posX + targetState.posX) - state.posX;
        currentDeltaY = (parentState.posY + targetState.posY) - state.posY;
        currentDeltaZ = (parentState.posZ + targetState.posZ) - state.posZ;
      } else {
        currentDeltaX = (targetState.posX) - state.posX;
        currentDeltaY = (targetState.posY) - state.posY;
        currentDeltaZ = (targetState.posZ) - state.posZ;
      }

      double force;
      double deltaSquared = currentDeltaX * currentDeltaX + currentDeltaY * currentDeltaY + currentDeltaZ * currentDeltaZ;
      if (grouped_edges && edgeTypes[edgeIndex] != EDGE_TYPE_UNSET) {
        switch (edgeTypes[edgeIndex]) {
          case EDGE_TYPE_INTERNAL:
            // pull the node towards its group
            targetState.visitMark = visitStamp;
            force = Math.pow(targetState.groupRadius / targetState.groupWeight, 3.0)*groupCompactnessScale*Math.pow(deltaSquared, groupExponent*0.5d);
            break;
          case EDGE_TYPE_BOUNDARY:
            targetState.visitMark = visitStamp;
            continue;
          case EDGE_TYPE_NORMAL:
            if (obeyNodeSize) {
              double distance = Math.sqrt(deltaSquared);
              double diff = distance - (targetState.radius + state.radius);
              if (!(diff > 0)) continue;
              force = nodeRepulsionScale*Math.pow(diff, attractionExponent+1)/distance;
            } else {
              // act as if all nodes have no size
              force = nodeRepulsionScale*Math.pow(deltaSquared, attractionExponent*0.5d);
            }
            break;
          default:
            continue;
        }
      } else if (obeyNodeSize) {
        // treat regular edges like spring elements
        double distance = Math.sqrt(deltaSquared);
        double diff = distance - (targetState.radius + state.radius);
        if (diff <= 0) continue;
        switch (mode) {
          case 0: force = diff*edgeForceScale/distance; break;
          case 1: force = diff*diff*edgeForceScale/distance; break;
          case 2: force = diff*diff*diff*edgeForceScale/distance; break;
          default: force = edgeForceScale*Math.pow(diff, mode+1)/distance; break;
        }
      } else {
        // act as if all nodes have no size
        switch (mode) {
          case 0: force = edgeForceScale; break;
          case 1: force = edgeForceScale*Math.sqrt(deltaSquared); break;
          case 2: force = edgeForceScale*deltaSquared; break;
          default: force = edgeForceScale*Math.pow(deltaSquared, mode*0.5d); break;
        }
      }

      deltaX += currentDeltaX*force;
      deltaY += currentDeltaY*force;
      deltaZ += currentDeltaZ*force;
    }
    delta.dx += deltaX;
    delta.dy += deltaY;
    delta.dz += deltaZ;
  }

  private void accumulateGroupRepulsion(int mode, NodeState state, Displacement delta) {
    final NodeState parentState = state;
    if (parentState != null && parentState.kind == NodeState.GROUP_UNITED_NODE) {
      // the members of a fixed group are repelled at their absolute positions
      for (ListCell cell = parentState.groupMembers.firstCell(); cell != null; cell = cell.succ()) {
        Node node = (Node)cell.getInfo();
        NodeState currentState = nodeStates[node.index()];
        double sourceX = currentState.posX;
        double sourceY = currentState.posY;
        double sourceZ = currentState.posZ;

        currentState.posX += parentState.posX;
        currentState.posY += parentState.posY;
        currentState.posZ += parentState.posZ;
        currentState.visitMark = state.visitMark;

        accumulateRepulsionByMode(mode, currentState, delta);

        currentState.posX = sourceX;
        currentState.posY = sourceY;
        currentState.posZ = sourceZ;
      }
    }
    accumulateRepulsionByMode(mode, state, delta);
  }

  /**
  * This method accumulates the forces that are caused by the repulsion of other nodes
  * against the specified node during layout using the given repulsion mode.
  * For grouped graphs nodes that have been visited since the last update of the given node are skipped.
  */
  private void accumulateRepulsionByMode(int mode, NodeState state, Displacement delta) {

    double deltaX = 0;
    double deltaY = 0;
    double deltaZ = 0;

    final boolean grouped_edges = edgeTypes != null;
    for (int ii = nodeCount-1; ii >= 0; --ii) {
      NodeState other = nodeStates[ii];
      // Visit marks are honoured only for grouped graphs. Without groups, neighbours are repelled
      // as well, because the edge force here has no repulsion term.
      if (grouped_edges && other.visitMark == state.visitMark)
        continue;
      // handle members of fixed groups
      NodeState parentState = other.parentState;
      double currentDeltaX, currentDeltaY, currentDeltaZ;
      if (parentState != null && parentState.kind == NodeState.GROUP_UNITED_NODE) {
        if (parentState == state || parentState == state.parentState) {
          continue;
        }
        currentDeltaX = state.posX - (parentState.posX + other.posX);
        currentDeltaY = state.posY - (parentState.posY + other.posY);
        currentDeltaZ = state.posZ - (parentState.posZ + other.posZ);
      } else {
        currentDeltaX = state.posX - other.posX;
        currentDeltaY = state.posY - other.posY;
        currentDeltaZ = state.posZ - other.posZ;
      }
      // both nodes must not be identical.
      double deltaSquared = currentDeltaX * currentDeltaX + currentDeltaY * currentDeltaY + currentDeltaZ * currentDeltaZ;
      if (deltaSquared == 0)
        continue;
      double force = 1.0;

      if (obeyNodeSize) {
        double distance = Math.sqrt(deltaSquared);
        double delta_temp = (distance - (state.radius + other.radius));
        if (delta_temp <= 0) {
          // Overlapping nodes get a very large repulsion through the 1e-8 factor, which pushes
          // them apart.
          force = repulsionScale/(1E-08*distance);
        } else {
          switch (mode) {
            case 0: force = repulsionScale/(delta_temp*distance); break;
            case 1: force = repulsionScale/(delta_temp*delta_temp*distance); break;
            case 2: force = repulsionScale/(delta_temp*delta_temp*delta_temp*distance); break;
            default: force = repulsionScale/(Math.pow(delta_temp, mode+1)*distance); break;
          }
        }
      } else {
        // act as if all nodes have no size
        switch (mode) {
          // Each case divides by one extra factor of the distance to normalise the delta vector.
          // Example: mode 0 gives repulsionScale/d in magnitude.
          case 0: force = repulsionScale/deltaSquared; break;
          case 1: force = repulsionScale/(deltaSquared*Math.sqrt(deltaSquared)); break;
          case 2: force = repulsionScale/(deltaSquared*deltaSquared); break;
          default: force = repulsionScale/Math.pow(deltaSquared, (mode+2)*0.5d); break;
        }
      }

      deltaX += currentDeltaX * force;
      deltaY += currentDeltaY * force;
      deltaZ += currentDeltaZ * force;
    }

    /* Modify movement direction.*/
    delta.dx += deltaX;
    delta.dy += deltaY;
    delta.dz += deltaZ;
  }

  private void applyZCentroidPull(NodeState state, Displacement delta) {
    double normedx = centroidSum.dz / activeStates.length - state.posZ;
    // Pulls the depth coordinate toward the centroid. The pull is scaled by n /
    // temperatureSquareSum, so it grows as the system cools and flattens the temporary third
    // dimension before the final 2D positions are written.
    delta.dz += normedx * activeStates.length / temperatureSquareSum;
  }

  /**
   * Applies a pull force towards the center of all active nodes.
   */
  private void applyCentroidPull(NodeState state, Displacement f) {
    // A zero gravity factor, which is the default, skips the pull entirely.
    if (gravityCoefficient != 0) {
      double normedx = centroidSum.dx / activeStates.length - state.posX;
      double normedy = centroidSum.dy / activeStates.length - state.posY;
      double normedz = centroidSum.dz / activeStates.length - state.posZ;

      f.dx += normedx * gravityCoefficient;
      f.dy += normedy * gravityCoefficient;
      f.dz += normedz * gravityCoefficient;
    }
  }

  /**
  * This method sets the displacement of the given element to a small random value.
  * This is used to break symmetric layout problems.
  */
  private void addRandomJitter(NodeState state, Displacement delta) {
    // The jitter scales with temperature plus 2, so it never becomes zero. Example: temperature 0
    // gives a jitter range of ±0.0002.
    double jitter = randomJitter * (state.temperature + 2);
    if (jitter > 0.0) {
      // Plain assignment resets the displacement for this iteration and seeds it with jitter. The
      // force methods below only add to it.
      delta.dx = random.nextDouble(-jitter, jitter);
      delta.dy = random.nextDouble(-jitter, jitter);
      delta.dz = random.nextDouble(-jitter, jitter);
    }
  }

  /**
  * Moves the radius of the group node towards the smaller one of its
  * assumed radius and its reference radius.
  */
  private void adjustGroupRadius(NodeState state) {
    final double val1 = state.groupWeight;
    if (val1 == 0) {
      return;
    }
    final double val0 = state.groupRadius;
    final double val = Math.min(val0, val1);
    if (val > 0) {
      if (state.radius < val - 10) {
        // Grows slowly toward the target radius. Example: radius 50 and target 100 give 55.
        state.radius = (9.0 * state.radius + val) / 10.0;
        return;
      }
      if (state.radius > val + 10) {
        // Shrinks faster. Example: radius 200 and target 100 give 175. Within ±10 of the target
        // nothing changes.
        state.radius = (3.0 * state.radius + val) / 4.0;
      }
    }
  }

  /**
  * Updates the assumed radius of the parent group of the given node
  * based on the positions of its members.
  */
  private void updateGroupRadius(NodeState state) {
    // check for group membership
    final NodeState parentState = state.parentState;
    if (parentState == null || parentState.kind != NodeState.GROUP_NODE) {
      return;
    }
    YList children = parentState.groupMembers;
    // The group radius never drops below the preferred length plus 1.
    double currentMaximum = preferredEdgeLength+1;
    for (ListCell cell = children.firstCell(); cell != null; cell = cell.succ()) {
      Node child = (Node)cell.getInfo();
      NodeState childState = nodeStates[child.index()];
      double deltaX = parentState.posX - childState.posX;
      double deltaY = parentState.posY - childState.posY;
      double deltaZ = parentState.posZ - childState.posZ;
      double deltaSquared = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
      double distance = Math.sqrt(deltaSquared)+childState.radius;
      if (distance > currentMaximum) {
        currentMaximum = distance;
      }
    }
    parentState.groupRadius = currentMaximum;
  }

  /**
  * Updates the temperature of the given node.
  * @param state the state of the node
  * @param f force vector acting on the node
  * @param rms the length of the force vector
  */
  void updateTemperature(NodeState state, Displacement f, double rms) {

    // compare the direction of the force with the direction of the last move
    double strength;
    // On the first move, or for a zero force, there is no previous direction to compare against,
    // so the temperature stays unchanged.
    if (rms == 0.0 || state.prevStep == 0.0) {
      return;
    }
    // This is the cosine between the current force and the force of the previous move, which lies
    // in [-1,1]. A value near +1 means the node keeps pushing the same way; a value near -1 means
    // it oscillates.
    strength = (f.dx * state.prevForceX + f.dy * state.prevForceY + f.dz * state.prevForceZ) / (rms * state.prevStep);

    // The node's old contribution is removed from both running sums before its temperature
    // changes, and it is added back afterwards, so the sums stay equal to the totals over all
    // active states.
    temperatureSquareSum -= state.temperature * state.temperature;
    temperatureSum -= state.temperature;

    // The temperature rises faster (0.45) when the trend agrees in sign with the last step than
    // when it does not (0.15). Because strength may be negative, either branch can also lower the
    // temperature.
    final boolean sameDirection = state.prevDirection * strength > 0;
    if (sameDirection) {
      state.temperature = state.temperature + strength * 0.45;
    } else {
      state.temperature = state.temperature + strength * 0.15;
    }
    // The temperature is clamped to [minTemperatureLimit, maxTemperature] before the layer damping
    // below. A damped node can therefore end below 0.1.
    if (state.temperature > maxTemperature) {
      state.temperature = maxTemperature;
    } else if (state.temperature < minTemperatureLimit) {
      state.temperature = minTemperatureLimit;
    }

    // nodes outside the sphere of action are slowed down depending on their layer
    if (sphereOfAction == MAINLY_SELECTION && !state.fixed) {
      // Nodes outside the selection cool by layer. Layer 0 is multiplied by 0.934 and layer 4 by
      // 0.67 at each update.
      state.temperature *= 1.0 - 0.066 * (state.layer + 1);
    }

    // update state.
    temperatureSum += state.temperature;
    temperatureSquareSum += state.temperature * state.temperature;
    state.prevDirection = strength;
  }

  void moveNode(NodeState state, Displacement f, double rms) {
    if (rms > 0) {
      // The step has length equal to the node temperature in the direction of the force; the force
      // magnitude only sets the direction. Example: temperature 40 and force (3,4,0) move the node
      // by (24,32,0).
      double factor = state.temperature / rms;
      double m = f.dx * factor;
      state.posX += m;
      // The centroid sum is updated incrementally with the same step, so it stays the sum of the
      // active positions without a rescan.
      centroidSum.dx += m;

      m = f.dy * factor;
      state.posY += m;
      centroidSum.dy += m;

      m = f.dz * factor;
      state.posZ += m;
      centroidSum.dz += m;

      // The force and its length are stored for the cosine test in the next updateTemperature call
      // on this node.
      state.prevStep = rms;
      state.prevForceX = f.dx;
      state.prevForceY = f.dy;
      state.prevForceZ = f.dz;
    }
  }

  /**
   * Tell the algorithm to release any allocated resources.
   */
  public void dispose() {
    graph = null;
    nodeStates = null;
    activeStates = null;
    edgeRepulsionScale = null;
    edgeAttractionScale = null;
  }


  /**
   * complete the layout phase by really assigning the locations of the center of nodes.
   */
  private void applyLayoutCenters() {
    if (grouping != null) {
      // members of fixed groups are stored relative to their group
      final NodeList children = grouping.getDescendants(grouping.getRoot());
      for (ListCell cell = children.firstCell(); cell != null; cell = cell.succ()) {
        NodeState state = nodeStates[((Node)cell.getInfo()).index()];
        NodeState parent = state.parentState;
        if (parent != null && parent.kind == NodeState.GROUP_UNITED_NODE) {
          // Relative member positions are made absolute once, before writing. This runs in a
          // finally block so that aborted runs also keep their positions.
          state.posX += parent.posX;
          state.posY += parent.posY;
          state.posZ += parent.posZ;
        }
      }
    }
    for (int i = nodeStates.length-1; i >= 0; --i) {
      NodeState state = nodeStates[i];
      // Only x and y are written; the z coordinate is dropped.
      graph.setCenter(state.node, state.posX, state.posY);
    }
  }

  private static int squareInt(int i) {
    return i * i;
  }

  private static double squareDouble(double d) {
    return d * d;
  }

  private double getEdgePreferredLength(Edge edge) {
    double preferredLength = preferredEdgeLength;
    DataProvider dp = graph.getDataProvider(PREFERRED_EDGE_LENGTH_DATA);
    // Non-positive per-edge values fall back to the default length.
    if (dp != null && dp.getInt(edge) > 0) {
      preferredLength = dp.getInt(edge);
    }
    if (sphereOfAction == MAINLY_SELECTION) {
      DataProvider fixedData = graph.getDataProvider(SPHERE_OF_ACTION_NODES);
      if (!fixedData.getBool(edge.source()) && !fixedData.getBool(edge.target())) {
        // edges outside the sphere of action keep about their current length
        double dx = (graph.getCenterX(edge.source()) - graph.getCenterX(edge.target()));
        double dy = (graph.getCenterY(edge.source()) - graph.getCenterY(edge.target()));
        // Example: ends 100 apart give a preferred length of 96.
        preferredLength = Math.sqrt(dx * dx + dy * dy)*0.95d + 1.0d;
        if (obeyNodeSize) {
          // When node sizes count, the radii are subtracted and the result is floored at 1.
          preferredLength = Math.max(1, preferredLength - (nodeStates[edge.source().index()].radius + nodeStates[edge.target().index()].radius));
        }
      }
    }
    return preferredLength;
  }

  static {
    SPHERE_OF_ACTION_NODES = "SPHERE_OF_ACTION_NODES";
    FIXED_GROUP_NODES_DPKEY = "y.layout.organic.OrganicLayouter.FIXED_GROUP_NODES_DPKEY";
    PREFERRED_EDGE_LENGTH_DATA = "OrganicLayouter.EDGE_LENGTH_DATA";
  }

}
