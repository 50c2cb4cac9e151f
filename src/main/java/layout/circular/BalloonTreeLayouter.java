package layout.circular;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeMap;
import y.geom.Geom;
import y.layout.tree.BalloonLayouter;

/**
 * The balloon layouter that arranges the tree of partitions of the {@link CircularLayouter}.
 * A child whose tree edge has an angle a (degrees, see {@link #setAngles}) is put in the
 * direction 180 - a of its parent's frame, whose x axis points away from the grandparent (for
 * the root it is the x axis). Children keep the order of the out edges and their wedges must
 * not overlap, so they are shifted as little as possible (least squares); if a child still
 * deviates more than the maximal deviation angle from its direction, or the wedges do not fit,
 * the children are moved outward and the arrangement is computed again. Children without an
 * angle are spread between the others, in from-sketch mode in the direction of the sketch.
 */
public class BalloonTreeLayouter extends BalloonLayouter {
  /**
   * Caps how often the children are moved outward to reduce the deviation.
   */
  private static final int DEVIATION_ROUNDS = 10;

  private int maxDeviationAngle = 30;
  private EdgeMap treeEdgeAngles;
  private EdgeMap sketchAngles;

  /**
   * Creates a balloon tree layouter.
   */
  public BalloonTreeLayouter() {
  }

  /**
   * Sets the maximal angle in degrees by which a child may deviate from its direction before
   * the children are moved outward; 30 by default.
   */
  public void setMaxDeviationAngle(int maxDeviationAngle) {
    this.maxDeviationAngle = maxDeviationAngle;
  }

  /**
   * Returns the maximal deviation angle in degrees.
   */
  public double getMaxDeviationAngle() {
    return maxDeviationAngle;
  }

  /**
   * Sets the angle of each tree edge in degrees; edges without a value have no direction. The
   * partition angles are already taken into account by the tree edge angles and are not needed.
   */
  public void setAngles(EdgeMap treeEdgeAngles, NodeMap partitionAngles) {
    // The partition angles are ignored. Only the tree edge angles are kept.
    this.treeEdgeAngles = treeEdgeAngles;
  }

  /**
   * Sets the angle of each tree edge in the sketch in radians, mirrored (atan2(dy, -dx)), as
   * computed by the circular layouter; used in from-sketch mode for edges without angle.
   */
  public void setSketchAngles(EdgeMap sketchAngles) {
    this.sketchAngles = sketchAngles;
  }

  /**
   * Returns 360 for every node: the wedge bounds are applied in {@link #calcChildArrangement}.
   */
  protected double getPreferredChildWedge(Node node) {
    return 360;
  }

  /**
   * Sets the gap angles of the children so that each one lies near its direction.
   */
  protected void calcChildArrangement(Node node) {
    int n = node.outDegree();
    Node[] children = new Node[n];
    double[] desired = new double[n];
    boolean anyDesired = false;
    int i = 0;
    for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next(), i++) {
      children[i] = ec.edge().target();
      desired[i] = direction(node, ec.edge());
      anyDesired |= !Double.isNaN(desired[i]);
    }
    // the root may use the full circle; other nodes keep the wedge free toward their parent
    double upper = node.inDegree() == 0 ? 180 : getPreferredChildWedge() / 2.0;
    double[] z = new double[n];
    double[] lastDist = new double[n];
    double lastDeviation = Double.MAX_VALUE;
    for (int round = 0; ; round++) {
      double deviation = arrange(node, children, desired, anyDesired, upper, z);
      // Stops once the deviation is small enough, after the round cap, or when the last round
      // gained less than one degree.
      if (deviation <= maxDeviationAngle || round >= DEVIATION_ROUNDS
          || deviation > lastDeviation - 1) {
        // If this round is worse, distances and offsets are restored. If it is slightly better but
        // less than a degree, the current state is kept.
        if (deviation > lastDeviation) {
          // moving outward did not help: back to the last distances
          for (i = 0; i < n; i++) {
            getInfo(children[i]).dist = lastDist[i];
          }
          arrange(node, children, desired, anyDesired, upper, z);
        }
        break;
      }
      lastDeviation = deviation;
      for (i = 0; i < n; i++) {
        lastDist[i] = getInfo(children[i]).dist;
        // Scales every child's distance, e.g. a factor of 0.5 turns 100 into 150.
        getInfo(children[i]).dist *= 1 + getCompactnessFactor();
      }
    }
    // child i starts z[i] degrees below the upper bound, measured from 180 in the parent's frame
    double end = 0;
    for (i = 0; i < n; i++) {
      BalloonLayouter.NodeInfo info = getInfo(children[i]);
      // The gap is measured from the end of the previous child's wedge, e.g. upper 180 and z[0] 10
      // give a first gap of 10.
      info.gapAngle = 180 - upper + z[i] - end;
      end = 180 - upper + z[i] + info.upperAngle + info.lowerAngle;
    }
  }

  // moves the children outward until their wedges fit, then fits their offsets z below the
  // upper bound; returns the largest deviation of a child from its reachable direction
  private double arrange(Node node, Node[] children, double[] desired, boolean anyDesired,
                         double upper, double[] z) {
    int n = children.length;
    // Free is the slack left in the 2 * upper degrees after the children's wedges. The loop ends
    // only once the wedges shrink enough as their distances grow.
    double free = 2 * upper - calcAngles(node);
    while (free < 0) {
      for (int i = 0; i < n; i++) {
        getInfo(children[i]).dist *= 1 + getCompactnessFactor();
      }
      free = 2 * upper - calcAngles(node);
    }
    double[] start = new double[n];
    double[] target = new double[n];
    double used = 0;
    for (int i = 0; i < n; i++) {
      BalloonLayouter.NodeInfo info = getInfo(children[i]);
      start[i] = used;
      // A child's direction lies lowerAngle past the start of its wedge, so this offset puts it at
      // 180 - desired, e.g. upper 90, desired 30, lower 10 and used 20 give 30.
      target[i] = Double.isNaN(desired[i])
          ? Double.NaN : upper - desired[i] - info.lowerAngle - used;
      used += info.upperAngle + info.lowerAngle;
    }
    double[] y = fit(target, free, anyDesired);
    double deviation = 0;
    for (int i = 0; i < n; i++) {
      // Start accumulates the wedge widths and y is non-decreasing, so the wedges keep the edge
      // order and never overlap.
      z[i] = y[i] + start[i];
      if (!Double.isNaN(target[i])) {
        // The target is clamped to [0, free], so only the shift forced by neighbours counts, not
        // the one forced by the bounds.
        deviation = Math.max(deviation, Math.abs(y[i] - Math.max(0, Math.min(free, target[i]))));
      }
    }
    return deviation;
  }

  // the wanted direction of the child of the given edge in the node's frame, in degrees from
  // -180 to 180, or NaN if there is none
  private double direction(Node node, Edge e) {
    if (treeEdgeAngles != null && treeEdgeAngles.get(e) != null) {
      // Stored angles are turned into the frame of the child arrangement by mirroring at 180.
      return 180 - treeEdgeAngles.getDouble(e);
    }
    if (isFromSketchModeEnabled() && sketchAngles != null && sketchAngles.get(e) != null) {
      // The root measures against the x axis. Other nodes measure relative to the sketch angle of
      // their incoming tree edge.
      double a = node.inDegree() == 0
          ? Math.PI - sketchAngles.getDouble(e)
          : sketchAngles.getDouble(node.firstInEdge()) - sketchAngles.getDouble(e);
      // Java's % keeps the sign, so a lies in (-360, 360) and is folded into [-180, 180] below.
      a = Geom.toDegrees(a) % 360;
      if (a > 180) {
        a -= 360;
      } else if (a < -180) {
        a += 360;
      }
      return a;
    }
    return Double.NaN;
  }

  // non-decreasing offsets in [0, free] closest to the targets (least squares); missing targets
  // are interpolated between their neighbours, or spread evenly if there are none
  private static double[] fit(double[] target, double free, boolean anyTarget) {
    int n = target.length;
    double[] t = new double[n];
    int last = -1;
    // Running to n lets the nodes after the last target be interpolated toward free.
    for (int i = 0; i <= n; i++) {
      if (i < n && Double.isNaN(target[i])) {
        continue;
      }
      double from = last < 0 ? 0 : target[last];
      double to = i < n ? target[i] : free;
      for (int j = last + 1; j < i; j++) {
        // With no targets at all, n = 2 and free = 100 give 25 and 75. Otherwise, from 0 to a
        // target of 40 at index 2, indices 0 and 1 get about 13.3 and 26.7.
        t[j] = anyTarget ? from + (to - from) * (j - last) / (i - last) : free * (2 * j + 1) / (2 * n);
      }
      if (i < n) {
        t[i] = target[i];
      }
      last = i;
    }
    // pool adjacent violators
    double[] sum = new double[n];
    int[] count = new int[n];
    int blocks = 0;
    for (int i = 0; i < n; i++) {
      sum[blocks] = t[i];
      count[blocks] = 1;
      blocks++;
      // Merges the last two blocks while their means are out of order, e.g. targets 50 then 20
      // become one block with mean 35.
      while (blocks > 1 && sum[blocks - 2] / count[blocks - 2] > sum[blocks - 1] / count[blocks - 1]) {
        sum[blocks - 2] += sum[blocks - 1];
        count[blocks - 2] += count[blocks - 1];
        blocks--;
      }
    }
    double[] y = new double[n];
    for (int b = 0, i = 0; b < blocks; b++) {
      // Clamping after pooling keeps the non-decreasing order and the [0, free] range.
      double mean = Math.max(0, Math.min(free, sum[b] / count[b]));
      for (int k = 0; k < count[b]; k++) {
        y[i++] = mean;
      }
    }
    return y;
  }
}
