package y.layout;

import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;

/**
 * An edge label model with nine fixed positions on the edge path (clipped at the node boxes):
 * near the target (head: 1 shead, 2 head, 4 thead), near the source (tail: 8 stail, 16 tail,
 * 32 ttail) and in the middle (64 scenter, 128 center, 256 tcenter). The plain positions lie on
 * the edge; the s positions lie on the default side, the t positions on the other, at the set
 * distance. The candidate mask selects the allowed positions; a mask of 0 allows all nine.
 */
public class RotatedDiscreteEdgeLabelModel implements EdgeLabelModel {
  /**
   * Candidates are tried in this order, so ties go to the earlier entry.
   */
  private static final int[] POSITIONS = {1, 2, 4, 8, 16, 32, 64, 128, 256};

  private int candidateMask;
  private boolean autoRotation;
  private double angle;
  private double distance;
  private boolean positionRelativeToSegment;

  /**
   * Creates a model that allows the positions of the mask (all positions for 0).
   */
  public RotatedDiscreteEdgeLabelModel(int candidateMask) {
    // 511 has all nine position bits set.
    this.candidateMask = candidateMask == 0 ? 511 : candidateMask;
  }

  /**
   * Sets whether the label turns with its segment.
   */
  public void setAutoRotationEnabled(boolean enabled) {
    this.autoRotation = enabled;
  }

  /**
   * Sets the label's rotation in radians, added to the segment's when auto rotation is on.
   */
  public void setAngle(double angle) {
    this.angle = angle;
  }

  /**
   * Sets the gap between the label and the edge, and between the label and the path's ends.
   */
  public void setDistance(double distance) {
    this.distance = distance;
  }

  /**
   * Sets whether the sides are left and right of the segment's direction (true) or above and
   * below it on the screen (false).
   */
  public void setPositionRelativeToSegment(boolean relative) {
    this.positionRelativeToSegment = relative;
  }

  /**
   * Returns the centre position when the mask allows it, else the lowest allowed position.
   */
  public Object getDefaultParameter() {
    if ((candidateMask & 128) != 0) {
      return new ModelParameter(128);
    }
    // For example, a mask of 6 without the centre gives 2.
    return new ModelParameter(Integer.lowestOneBit(candidateMask));
  }

  /**
   * Returns the allowed position whose box centre lies nearest to the box's centre.
   */
  public Object createModelParameter(OrientedRectangle box, EdgeLayout edge, NodeLayout source, NodeLayout target) {
    YPoint c = box.getCenter();
    // Stays the centre when the mask holds none of the nine bits.
    int best = 128;
    double bestDist = Double.MAX_VALUE;
    for (int i = 0; i < POSITIONS.length; i++) {
      if ((candidateMask & POSITIONS[i]) != 0) {
        YPoint p = place(box.getSize(), edge, source, target, POSITIONS[i]).getCenter();
        double dist = YPoint.distance(p, c);
        // Strict comparison keeps the earlier position on a tie.
        if (dist < bestDist) {
          bestDist = dist;
          best = POSITIONS[i];
        }
      }
    }
    return new ModelParameter(best);
  }

  /**
   * Returns the box of the given size at the parameter's position.
   */
  public OrientedRectangle getLabelPlacement(YDimension size, EdgeLayout edge, NodeLayout source, NodeLayout target, Object param) {
    return place(size, edge, source, target, ((ModelParameter) param).position);
  }

  /**
   * Returns one candidate for each position of the mask.
   */
  public YList getLabelCandidates(EdgeLabelLayout label, EdgeLayout edge, NodeLayout source, NodeLayout target) {
    YList result = new YList();
    YDimension size = label.getOrientedBox().getSize();
    for (int i = 0; i < POSITIONS.length; i++) {
      if ((candidateMask & POSITIONS[i]) != 0) {
        ModelParameter p = new ModelParameter(POSITIONS[i]);
        result.add(new EdgeLabelCandidate(place(size, edge, source, target, POSITIONS[i]), p, label, false));
      }
    }
    return result;
  }

  // head positions lie on the last segment, tail positions on the first, each distance plus half
  // the label away from the path's end; centre positions at half the path's length
  private OrientedRectangle place(YDimension size, EdgeLayout edge, NodeLayout source, NodeLayout target, int position) {
    YPoint[] path = RotatedSliderEdgeLabelModel.path(edge, source, target);
    YPoint a;
    YPoint b;
    double qx;
    double qy;
    OrientedRectangle r;
    // Bits up to 32 are head or tail positions, and those up to 4 are the head ones.
    if (position <= 32) {
      boolean head = position <= 4;
      a = head ? path[path.length - 2] : path[0];
      b = head ? path[path.length - 1] : path[1];
      r = RotatedSliderEdgeLabelModel.orient(size, a, b, autoRotation, angle);
      double[] d = RotatedSliderEdgeLabelModel.direction(a, b);
      // Capped at the segment's length so the centre stays on the segment: length 10, distance 5
      // and half extent 8 give 10.
      double along = Math.min(YPoint.distance(a, b), distance + RotatedSliderEdgeLabelModel.extent(r, d[0], d[1]));
      YPoint end = head ? b : a;
      // Head positions move back from the target end, tail positions forward from the source end.
      double sign = head ? -1 : 1;
      qx = end.x + sign * d[0] * along;
      qy = end.y + sign * d[1] * along;
    } else {
      double total = 0;
      for (int i = 0; i + 1 < path.length; i++) {
        total += YPoint.distance(path[i], path[i + 1]);
      }
      // Walks the segments until the half length falls in one. Segments 4 and 6 give half 5, so i
      // becomes 1 and rest 1. The i + 2 bound keeps any excess on the last segment.
      double rest = total / 2;
      int i = 0;
      while (i + 2 < path.length && rest > YPoint.distance(path[i], path[i + 1])) {
        rest -= YPoint.distance(path[i], path[i + 1]);
        i++;
      }
      a = path[i];
      b = path[i + 1];
      r = RotatedSliderEdgeLabelModel.orient(size, a, b, autoRotation, angle);
      double[] d = RotatedSliderEdgeLabelModel.direction(a, b);
      qx = a.x + d[0] * rest;
      qy = a.y + d[1] * rest;
    }
    double side = 0;
    // s positions go along the normal and t positions against it; the plain ones keep side 0 and
    // stay on the edge.
    if (position == 1 || position == 8 || position == 64) {
      side = 1;
    } else if (position == 4 || position == 32 || position == 256) {
      side = -1;
    }
    if (side != 0) {
      double[] n = RotatedSliderEdgeLabelModel.normal(a, b, positionRelativeToSegment);
      // Adding half the box's extent along the normal makes distance the gap between the edge and
      // the near side of the box.
      double offset = distance + RotatedSliderEdgeLabelModel.extent(r, n[0], n[1]);
      qx += side * n[0] * offset;
      qy += side * n[1] * offset;
    }
    r.setCenter(qx, qy);
    return r;
  }

  /**
   * One of the nine positions, given by its bit.
   */
  public static class ModelParameter {
    private int position;

    /**
     * Creates a parameter for the position with the given bit.
     */
    public ModelParameter(int position) {
      this.position = position;
    }
  }
}
