package y.layout.orthogonal.e;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.NodeMap;
import y.layout.orthogonal.c.OrthogonalRepresentation;

/**
 * Computes the shape weight of every edge pair of a representation, runs a shape adjustment
 * {@link ShapePostProcessor} and counts the bends.
 */
public class ShapeWeightCalculator {
  private OrthogonalRepresentation representation;
  private EdgeMap weights;
  private NodeMap freeNodes;
  private EdgeMap bendEdges;
  private boolean compact;
  private ShapePostProcessor adjustment;
  private EdgeMap shapeWeights;

  /**
   * Creates the step.
   */
  public ShapeWeightCalculator() {
  }

  /**
   * Sets the representation.
   */
  public void setRepresentation(OrthogonalRepresentation representation) {
    this.representation = representation;
  }

  /**
   * Sets the int weights of the edges.
   */
  public void setWeights(EdgeMap weights) {
    this.weights = weights;
  }

  /**
   * Sets the nodes that are free to turn.
   */
  public void setFreeNodes(NodeMap freeNodes) {
    this.freeNodes = freeNodes;
  }

  /**
   * Sets the edges that were given a bend.
   */
  public void setBendEdges(EdgeMap bendEdges) {
    this.bendEdges = bendEdges;
  }

  /**
   * Sets compact mode: pairs without a bend edge get weight 1.
   */
  public void setCompact(boolean compact) {
    this.compact = compact;
  }

  /**
   * Sets the shape adjustment, may be null.
   */
  public void setPostProcessor(ShapePostProcessor adjustment) {
    this.adjustment = adjustment;
  }

  /**
   * Sets the map the shape weights are written to.
   */
  public void setShapeWeights(EdgeMap shapeWeights) {
    this.shapeWeights = shapeWeights;
  }

  /**
   * Writes the shape weights: the larger weight of the pair, 1 if an end is free to turn or, in
   * compact mode, if neither edge of the pair has a bend; then runs the adjustment.
   */
  public void calculate() {
    // weights, freeNodes and shapeWeights must be set first; bendEdges is read only in compact
    // mode, and the adjustment may be null.
    for (EdgeCursor ec = representation.getGraph().edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Edge r = representation.getReverse(e);
      // Both edges of a pair get the same weight: the maximum is symmetric, and the free and bend
      // checks test the same two nodes and two edges from either side. E.g. weights 3 and 700 give
      // 700 to both.
      int w = Math.max(weights.getInt(e), weights.getInt(r));
      if (freeNodes.getBool(e.source()) || freeNodes.getBool(e.target())
          || compact && !bendEdges.getBool(e) && !bendEdges.getBool(r)) {
        // 1 lies below the keep weight 500 of ShapeMode.DEFAULT.
        w = 1;
      }
      shapeWeights.setInt(e, w);
    }
    if (adjustment != null) {
      // The adjustment runs only after every shape weight is written.
      adjustment.postProcess(representation);
    }
  }

  /**
   * Returns the number of bends, the turns of each edge pair counted once.
   */
  public int getNumBends() {
    int bends = 0;
    for (EdgeCursor ec = representation.getGraph().edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      String shape = representation.getShape(e);
      // Each pair is counted once, from its edge of lower index; edges without a shape add
      // nothing.
      if (shape == null || e.index() > representation.getReverse(e).index()) {
        continue;
      }
      for (int i = 0; i < shape.length(); i++) {
        if (shape.charAt(i) == '<' || shape.charAt(i) == '>') {
          bends++;
        }
      }
    }
    return bends;
  }
}
