package y.layout.hierarchic.incremental;

/**
 * 	Holds layout settings for a single node, such as port border gap ratios, layer alignment,
 *  node label mode, minimum layer height and minimum distance.
 */
public class NodeLayoutDescriptor {
  /**
   * One ratio per node side, indexed 0 to 3; any other side index makes the array access throw.
   */
  private double[] portBorderGapRatios = {0.5d, 0.5d, 0.5d, 0.5d};
  private double layerAlignment = 0.5d; // centric alignment
  private double minimumLayerHeight = 0.0d; //no height specific
  private byte nodeLabelMode = NODE_LABEL_MODE_CONSIDER_FOR_DRAWING; //this node's label is considered for controlling its bounding box
  /**
   * Defaults to 5.0; the setter takes any value without checking the range.
   */
  private double minimumDistance = 5.0d;
  
  /**
   * A mode that indicates that this node's label is never considered while calculating its dimensions as a graph
   * object. 
   */
  public static final byte NODE_LABEL_MODE_NEVER = 0;
  /**
   * A mode that indicates that this node's label is considered for self-loop routing and when calculating the
   * minimum minimum distances between nodes, edges, node labels.
   */
  public static final byte NODE_LABEL_MODE_CONSIDER_FOR_SELF_LOOPS = 1;
  /**
   * A mode that indicates that this node's label is considered for self-loop routing, for drawing and when 
   * calculating the minimum minimum distances between nodes, edges, node labels.
   */
  public static final byte NODE_LABEL_MODE_CONSIDER_FOR_DRAWING = 2;
  /**
   * A mode that indicates that this node's label is considered for self-loop routing and when calculating the
   * minimum minimum distances between nodes, edges, node labels but does not contribute to the drawing dimensions 
   * of this node.
   */
  public static final byte NODE_LABEL_MODE_CONSIDER_FOR_ROUTING  = 3;


  /**
   * Creates a NodeLayoutDescriptor with all port border gap ratios and the layer alignment set to 0.5.
   */
  public NodeLayoutDescriptor() {
    super();
  }
  /** 
   * Sets the ratio for the border port gap to the given value
   * for the port located at the given side of the node box.
   * The gaps constrain the border positions for ports. They prevent them
   * from being placed too close to each other or from jumping to
   * other sides of the node box on slight coordinate modification.
   * @param side specifies at which side of the node box the gap to be changed is, an index from 0 to 3
   * @param gap the normalized gap size 
   */
  public void setPortBorderGapRatio(int side,double gap) {
    portBorderGapRatios[side] = gap;
  }

  /**
   * Shortcut for <code>setPortBorderGapRatio(int,double)</code> for setting the gap value at all four sides to the same value
   * @param gap normalized gap size
   * @see #setPortBorderGapRatio(int,double)
   */
  public void setPortBorderGapRatios(double gap) {
    for (int i = 0; i < 4; i++) {
      setPortBorderGapRatio(i,gap);
    }
  }
    
  /**
   * Returns the normalized gap to the hotspot of the port located at the specified side of the node box.
   * @param side specifies at which side is the port located, an index from 0 to 3
   * @return the port hotspot gap
   */
  public double getPortBorderGapRatio(int side) {
    return portBorderGapRatios[side];
  }
  
  /**
   * Sets where the node is attached to a layer.
   * Values range from 0 to 1; the default 0.5 centers the node.
   * The node is aligned to layer according to this alignment
   * @param alignment to be set to the layouter's node alignment
   * @throws IllegalArgumentException if the alignment is not within [0, 1]
   */
  public void setLayerAlignment(double alignment) {
    // Both bounds are inclusive, so 0 and 1 are accepted.
    if (alignment < 0d || alignment > 1d) {
      throw new IllegalArgumentException();
    }
    layerAlignment = alignment;
  }
  
  /** 
   * Where the node is attached to a layer, a value from 0 to 1.
   * The node is aligned to layer according to this alignment
   * @return the percentage of node width that hangs on left side on the layer
   */
  public double getLayerAlignment() {
    return layerAlignment;
  }

  /**
   * Sets the way the node label of this node is interpreted during the calculation of the node bounding box.
   * So its label size may contribute to the size of the node box for self-loop routing or for drawing. Otherwise it
   * just contributes to the calculation of minimum distances and keep-underneath areas.
   * @param mode one of the following constants:
   * <ul>
   * <li>NODE_LABEL_MODE_NEVER</li>
   * <li>NODE_LABEL_MODE_CONSIDER_FOR_SELF_LOOPS</li>
   * <li>NODE_LABEL_MODE_CONSIDER_FOR_DRAWING</li>
   * <li>NODE_LABEL_MODE_CONSIDER_FOR_ROUTING</li>
   * </ul>
   * @see #NODE_LABEL_MODE_NEVER
   * @see #NODE_LABEL_MODE_CONSIDER_FOR_ROUTING
   * @see #NODE_LABEL_MODE_CONSIDER_FOR_DRAWING
   * @see #NODE_LABEL_MODE_CONSIDER_FOR_SELF_LOOPS
   */
  public void setNodeLabelMode(byte mode) {
    // Accepts exactly the four mode constants 0 to 3.
    if (mode >= 0 && mode <= 3) {
      nodeLabelMode = mode;
    } else {
      throw new IllegalArgumentException();
    }
  }
  
  /**
   * Returns the node label mode for this node.
   * @return the node label mode for this node
   * @see #setNodeLabelMode(byte)
   */
  public byte getNodeLabelMode() {
    return nodeLabelMode;
  }
    
  /**
   * Sets the minimum height of the layer this node is located on.
   * @param height the minimum layer height
   * @see #getMinimumLayerHeight()
  */
  public void setMinimumLayerHeight(double height) {
		minimumLayerHeight = height;
	}
    
  /**
   * Gets the minimum height of the layer this node is located on.
   * @return the minimum layer height
   * @see #setMinimumLayerHeight(double)
   */
  public double getMinimumLayerHeight() {
		return minimumLayerHeight;
	}
  
  /**
   * Sets the minimum in-layer distance this node requires to its left and right neighbours.
   * @param minimumDistance the minimum in-layer distance this node requires to its left and right neighbours
   * @see #getMinimumDistance()
   */
  public void setMinimumDistance(double minimumDistance) {
    this.minimumDistance = minimumDistance;
  }
  
  /**
   * Returns the minimum in-layer distance this node requires to its left and right neighbours.
   * @return the minimum in-layer distance this node requires to its left and right neighbours
   * @see #setMinimumDistance(double)
   */
  public double getMinimumDistance() {
    return minimumDistance;
  }
}
