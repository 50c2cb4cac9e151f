package y.view;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * An edge realizer whose path is built by an exchangeable calculator. It starts with one that
 * runs the path straight through the bends.
 */
public class GenericEdgeRealizer extends EdgeRealizer {
  /**
   * Builds the path of an edge realizer.
   */
  public interface PathCalculator {
    /**
     * Fills path with the path of the realizer through the given bends and sets the two points to
     * where it meets the source and the target node.
     * @return a combination of 4 (the source arrow has room) and 8 (the target arrow has room)
     */
    byte calculatePath(EdgeRealizer context, BendList bends, GeneralPath path, Point2D sourceIntersection,
        Point2D targetIntersection);
  }

  /**
   * This calculator is shared by all realizers and keeps no state. It ignores the bends argument,
   * since the builder reads the realizer itself.
   */
  private static final PathCalculator POLYLINE = new PathCalculator() {
    public byte calculatePath(EdgeRealizer context, BendList bends, GeneralPath path, Point2D sp, Point2D tp) {
      return PathSmoother.buildBendPath(context, path, sp, tp);
    }
  };

  private PathCalculator pathCalculator = POLYLINE;

  /**
   * Creates a realizer with the straight-line calculator.
   */
  public GenericEdgeRealizer() {
  }

  /**
   * Creates a copy of the given realizer; a generic one also gives its calculator.
   */
  public GenericEdgeRealizer(EdgeRealizer r) {
    super(r);
    if (r instanceof GenericEdgeRealizer) {
      // The calculator is shared by reference between copies. A copy of another kind of realizer
      // keeps the straight-line calculator.
      pathCalculator = ((GenericEdgeRealizer) r).pathCalculator;
    }
  }

  /**
   * Returns a copy of this realizer.
   */
  public EdgeRealizer createCopy() {
    return new GenericEdgeRealizer(this);
  }

  /**
   * Returns the path calculator.
   */
  public PathCalculator getPathCalculator() {
    return pathCalculator;
  }

  /**
   * Sets the path calculator.
   */
  public void setPathCalculator(PathCalculator pathCalculator) {
    // It must not be null: calculatePath calls it without a check.
    this.pathCalculator = pathCalculator;
  }

  /**
   * Lets the path calculator build the path.
   */
  protected byte calculatePath(Point2D sourceIntersection, Point2D targetIntersection) {
    return pathCalculator.calculatePath(this, bends, path, sourceIntersection, targetIntersection);
  }
}
