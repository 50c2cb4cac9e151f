package y.view;

import y.base.YList;
import y.geom.AffineLine;
import y.geom.LineSegment;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YPointPath;
import y.geom.YRectangle;
import y.geom.YVector;
import y.layout.EdgeLabelCandidate;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLayout;
import y.layout.LayoutTool;
import y.layout.NodeLayout;

/**
 * Computes label positions, label candidates and best matching model
 * parameters for {@link SmartEdgeLabelModel}.
 */
class SmartEdgeLabelPlacer {
  
  /**
   * Places the label centered on the edge path.
   */
  static final byte PLACEMENT_FREE = 0;
  /**
   * Places the label on the first side of the edge segment.
   */
  static final byte PLACEMENT_LEFT = 1;
  /**
   * Places the label on the second side of the edge segment.
   */
  static final byte PLACEMENT_RIGHT = 2;

  private static final double[] scratch = new double[4];

  /* default distance between label and edge */
  private static final int LABEL_SPACING = 5;
  /* gap between a node and the label */
  private static final double LABEL_GAP = 5.0;
  /* tolerance to determine double values to be equal */
  private static final double DISTANCE_EPSILON = 0.0001;
  /* small number which is added to the coordinates of the start or
    end point if both have the same coordinates */
  private static final double TINY_OFFSET = 0.000001;

  private static final byte SIDE_UP = 0;
  private static final byte SIDE_DOWN = 1;
  private static final byte SIDE_LEFT = 2;
  private static final byte SIDE_RIGHT = 3;

  static final byte PLACEMENT_ANY = 0;
  static final byte PLACEMENT_FIRST_SIDE = 1;
  static final byte PLACEMENT_SECOND_SIDE = 2;

  private double distance;

  private boolean autoRotate;

  /* stores the angle of the label rectangle to horizontal state */
  private double angleOffset;

  private byte position;

  private boolean distanceToCenter;

  private static final YVector X_AXIS
      = new YVector(1.0, 0.0);


  /**
   * Constructs a placer that uses free placement.
   */
  public SmartEdgeLabelPlacer() {
    distance = LABEL_SPACING;
    autoRotate = true;
    angleOffset = 0.0;
    distanceToCenter = false;
    position = PLACEMENT_FREE;
  }

  /**
   * Returns the placement strategy. <br>
   * Possible values are:
   * <ul>
   * <li>PLACEMENT_FREE</li>
   * <li>PLACEMENT_RIGHT</li>
   * <li>PLACEMENT_LEFT</li>
   * </ul>
   * @return the placement strategy
   */
  public byte getPosition() {
    return position;
  }

  /**
   * Sets the policy which strategy is to be used when a label position for
   * a specified edge is searched. <br>
   * Possible values are:
   * <ul>
   * <li>PLACEMENT_FREE</li>
   * <li>PLACEMENT_RIGHT</li>
   * <li>PLACEMENT_LEFT</li>
   * </ul>
   * @param position the placement strategy
   */
  public void setPosition(byte position) {
    this.position = position;
  }

  /**
   * Returns the distance of the label from the corresponding edge segment.
   * @return the distance of the label from the corresponding edge segment
   */
  public double getDistance() {
    return distance;
  }

  /**
   * Sets the distance of the label from the corresponding edge segment.
   * @param distance the distance of the label from the corresponding edge
   * segment
   */
  public void setDistance(double distance) {
    this.distance = distance;
  }

  /**
   * Tells whether this model places labels rotated in order to match the angle
   * of the corresponding edge segment to compute the label position.
   * @return whether or not this model places labels rotated in order to match
   * the angle of the corresponding edge segment to compute the label position.
   */
  public boolean isAutoRotate() {
    return autoRotate;
  }

  /**
   * Specifies whether this model places labels rotated in order to match the
   * angle of the corresponding edge segment to compute the label position.
   * If this value is set to false the label is not rotated at all.
   * @param autoRotate a value indicating whether or not this model places
   * labels rotated in order to match the angle of the corresponding edge
   * segment to compute the label position.
   */
  public void setAutoRotate(boolean autoRotate) {
    this.autoRotate = autoRotate;
  }

  /**
   * Returns the current angle offset that is used to position the label.
   * @return the current angle offset that is used to rotate the label.
   */
  public double getAngleOffset() {
    return angleOffset;
  }

  /**
   * Sets the angle offset that is used to position the label onto the
   * corresponding edge segment.
   * @param angleOffset the angle offset that is to be used to position the
   * label.
   */
  public void setAngleOffset(double angleOffset) {
    this.angleOffset = angleOffset;
  }

  /**
   * Tells whether this model computes distances between edge segments and the
   * label box center to determine the desired distance of the label to a
   * corresponding edge segment.
   * @return whether this model computes distances between edge segments and
   * the label box center.
   * @see #setDistanceToCenter(boolean)
   */
  public boolean isDistanceToCenter() {
    return distanceToCenter;
  }

  /**
   * Specifies whether this model computes distances between edge segments and
   * the label box center to determine the desired distance of the label to a
   * corresponding edge segment.
   * <br>
   * If selected the model computes the pair of parallel lines having the
   * specified distance so that one is incident to an edge segment and the
   * other line is incident to the center of the oriented label box.
   * <br>
   * If not selected the model computes the pair of parallel lines having the
   * specified distance so that one is incident to an edge segment and the
   * other line contains at least one corner of the oriented label box.
   * @param distanceToCenter <code>true</code> to use the distance from the
   *   box center to edge line, <code>false</code> to use the distance from
   *   the closest box corner to the edge line.
   */
  public void setDistanceToCenter(boolean distanceToCenter) {
    this.distanceToCenter = distanceToCenter;
  }

  public OrientedRectangle computeLabelRectangle(YDimension size,
                                                 EdgeLayout edge,
                                                 NodeLayout source,
                                                 NodeLayout target,
                                                 SmartEdgeLabelModel.ModelParameter mp) {
    int segment = mp.getSegment();
    double distance = mp.getRatio();

    OrientedRectangle result
        = new OrientedRectangle(new YPoint(0.0, 0.0), size);
    result.setAngle(2*Math.PI - angleOffset);

    YPointPath edgePath = LayoutTool.getEdgeClippedOnBB(edge,
        source, target, 0.0);

    if ((edgePath.length() < 2) ||
        ((edgePath.length() == 2) &&
        (YPoint.distance(edgePath.getFirst(), edgePath.getLast()) <
        DISTANCE_EPSILON))) {
      // With no points left the label is centered relative to the source node's upper left corner
      // using the label's own bounding box, not the node's size.
      if (edgePath.length() < 2) {
        YRectangle nodeBox = result.getBoundingBox();
        result.setCenter(source.getX() + nodeBox.width
            * 0.5, source.getY() + nodeBox.height * 0.5);
        return result;
      }
      YPoint edgePos = edgePath.getFirst();
      result.setCenter(edgePos.x, edgePos.y);
      return result;
    }

    // A negative segment counts from the end: with a four point path (three segments), -1 maps to
    // segment 2 and -5 clamps to 0; a positive index larger than the last segment clamps to length
    // - 2.
    if (segment < 0) {
      segment = Math.max(0, edgePath.length() - 1 + segment);
    }
    else {
      segment = Math.min(edgePath.length() - 2, segment);
    }

    int realSegment = segment;

    LineSegment line = edgePath.getLineSegment(realSegment);
    if (line == null) {
      YRectangle nodeBox = result.getBoundingBox();
      result.setCenter(source.getX() + nodeBox.width
          * 0.5, source.getY() + nodeBox.height * 0.5);
      return result;
    }

    YPoint labelPlace1 = line.getFirstEndPoint();
    YPoint labelPlace2 = line.getSecondEndPoint();
    // Only an exact zero length triggers the tiny segment; a length just above zero still goes
    // through the normal path and can give large normalized vectors.
    if (line.length() == 0) {
      // zero length segment: avoid a division by zero and the invalid angle
      // of a zero length line segment by using a tiny segment that points
      // in the direction from target to source
      double dx = (source.getX() + source.getWidth() * 0.5 + edge.getSourcePoint().x) -
          (target.getX() + target.getWidth() * 0.5 + edge.getTargetPoint().x);
      double dy = (source.getY() + source.getHeight() * 0.5 + edge.getSourcePoint().y) -
          (target.getY() + target.getHeight() * 0.5 + edge.getTargetPoint().y);
      if (dx == 0.0 && dy == 0.0) {
        // we have the same position, this is a line of size zero
        labelPlace2 = new YPoint(labelPlace1.x + TINY_OFFSET,
            labelPlace1.y);
      }
      else {
        double length = Math.sqrt(dx * dx + dy * dy);
        // calculate the tiny vector
        labelPlace2 = new YPoint(labelPlace1.x + TINY_OFFSET * dx / length,
            labelPlace1.y + TINY_OFFSET * dy / length);
      }
      line = new LineSegment(labelPlace1, labelPlace2);
    }

    // Without auto rotation the angle stays 2*PI - angleOffset as set at construction, independent
    // of the segment direction.
    if (autoRotate) {
      // we rotate the label here which reverses previous rotations, too
      result.setAngle(normalizeAngle(YVector.angle(line.toYVector(), X_AXIS)
                                 - angleOffset));
    }

    // Only the magnitude of the stored distance is used here; the side comes from the placement
    // strategy, not from the sign.
    double dist = Math.abs(mp.getDistance());


    // we prepare an oriented rectangle with the correct rotation and place it
    // with respect to the position flag

    // place the label at the first end point
    OrientedRectangle firstLablePlace = new OrientedRectangle(result);
    placeAlongSegment(firstLablePlace, line, labelPlace1, dist);
    // The node avoidance step applies only on the first segment for the source and only on the
    // last segment for the target, so middle segments never get moved beside a node.
    if ((realSegment == 0) && (intersectsNode(source, firstLablePlace))) {
      // this is the segment that starts at the source node and the label
      // overlaps with the node, so we place the label beside the node
      placeAtSecondNode(firstLablePlace, line, source, dist);
    }

    // place the label at the second end point
    OrientedRectangle secondLablePlace = new OrientedRectangle(result);
    placeAlongSegment(secondLablePlace, line, labelPlace2, dist);
    if ((realSegment >= edgePath.length() - 2)
        && (intersectsNode(target, secondLablePlace))) {
      // this is the segment that ends at the target node and the label
      // overlaps with the node, so we place the label beside the node
      placeAtFirstNode(secondLablePlace, line, target, dist);
    }



    // ensure, that the placed labels for the first and the second end point are
    // at different places (important for very short edges and long labels)
    if (YPoint.distance(firstLablePlace.getAnchor(),
                       secondLablePlace.getAnchor()) < DISTANCE_EPSILON) {
      YVector translation = line.toYVector();
      translation.norm();
      secondLablePlace.moveBy(translation.getX(), translation.getY());
    }

    // final placement
    if (!((0.0 > distance) || (distance > 1.0))) {
      // interpolate between both placed labels according to the ratio

      YPoint place = new YPoint(
          firstLablePlace.getAnchorX() * (1 - distance)
          + secondLablePlace.getAnchorX() * distance,
          firstLablePlace.getAnchorY() * (1 - distance)
          + secondLablePlace.getAnchorY() * distance);
      result.setAnchor(place);
    }
    else {

      double placeX = 0.0;
      double placeY = 0.0;

      // compute the distance vector between both placed labels
      double deltaX = secondLablePlace.getAnchorX() - firstLablePlace.getAnchorX();
      double deltaY = secondLablePlace.getAnchorY() - firstLablePlace.getAnchorY();
      // compute the length of this vector
      double deltaLength = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
      // now if we have a real vector, we can create a normalized one
      double normalizedDeltaX = 0.0;
      double normalizedDeltaY = 0.0;
      if (deltaLength != 0) {
        normalizedDeltaX = deltaX / deltaLength;
        normalizedDeltaY = deltaY / deltaLength;
      }

      // a negative value is an absolute offset before the first placed label
      if (distance < 0.0) {
        placeX = firstLablePlace.getAnchorX() +
            normalizedDeltaX * distance;
        placeY = firstLablePlace.getAnchorY() +
            normalizedDeltaY * distance;
      }
      // a value greater than 1 is an absolute offset beyond the second
      // placed label
      else { // distance > 1.0
        placeX = secondLablePlace.getAnchorX() +
            normalizedDeltaX * distance;
        placeY = secondLablePlace.getAnchorY() +
            normalizedDeltaY * distance;
      }
      result.setAnchor(new YPoint(placeX, placeY));
    }

    return result;
  }

  /**
   * Segment 0 with ratio 0 puts the label at the start of the first segment, with this placer's
   * current distance, side flag and angle offset.
   */
  private SmartEdgeLabelModel.ModelParameter createDefaultParameter() {
    return createParameter(0, 0);
  }

  /**
   * Every parameter copies this placer's current distance, center flag, position and angle offset,
   * so changing the placer later does not alter parameters that were already created.
   */
  private SmartEdgeLabelModel.ModelParameter createParameter(int segment, double distance) {
    return new SmartEdgeLabelModel.ModelParameter(segment, distance,
                            this.getDistance(),
                            this.isDistanceToCenter(),
                            this.getPosition(),
                            this.getAngleOffset());
  }

  /*
    Creates label candidates at the start, the end and the middle of each
    segment of the edge path.
  */
  public YList createCandidates(EdgeLabelLayout elm, EdgeLayout edge,
      NodeLayout source, NodeLayout target, Object lafParam) {


    YList result = new YList();

    YPointPath edgePath = LayoutTool.getEdgeClippedOnBB(edge, source,
      target, 0.0);

    // A degenerate path yields exactly one candidate with the default parameter; it is built
    // before the edge label's own parameter is read.
    if ((edgePath.length() < 2)
        || ((edgePath.length() == 2) && (edgePath.getLineSegment(0).length() < DISTANCE_EPSILON))) {
        // colocated start and end points -> we create just one single
        // candidate and don't consider the current parameter

        OrientedRectangle r = new OrientedRectangle(elm.getOrientedBox());

        if (edgePath.length() < 2) {
            // Unlike computeLabelRectangle, this fallback subtracts half the height, so the
            // candidate is centered above the source node's top edge.
            r.setCenter(source.getX() + r.getWidth() * 0.5,
                        source.getY() - r.getHeight() * 0.5);
        }
        else
            r.setCenter(edgePath.getFirst().x, edgePath.getFirst().y);

        result.add(new EdgeLabelCandidate(r, createDefaultParameter(),
                                          elm, false));

        return result;
    }

    // The distance comes from lafParam, which is cast to the model parameter type, whenever the
    // label already has a model parameter; the check is on elm, not on lafParam.
    double realDistance = distance;
    if (elm.getModelParameter() != null) {
        realDistance =((SmartEdgeLabelModel.ModelParameter)lafParam).getDistance();
    }

    // The start and end arrays hold one label box per segment, for the placement at the first and
    // at the second end point, and are filled before any range is computed because
    // computeLabelRange reads the neighbors.
    OrientedRectangle[] start = new OrientedRectangle[edgePath
        .length() - 1];
    OrientedRectangle[] end = new OrientedRectangle[edgePath.length() - 1];
    for (int i = 0; i < edgePath.length() - 1; i++) {
      start[i] = new OrientedRectangle(0.0, 0.0, 0.0, 0.0);
      end[i] = new OrientedRectangle(0.0, 0.0, 0.0, 0.0);

      placeLabelOnSegment(edgePath, i,
                          elm.getOrientedBox().getSize(), edge,
                          source, target, start[i], end[i], realDistance);
      if (YPoint.distance(start[i].getAnchor(), end[i].getAnchor()) < DISTANCE_EPSILON) {
        YVector translation = edgePath.getLineSegment(i).toYVector();
        translation.norm();
        end[i].moveBy(translation.getX(), translation.getY());
      }
    }

    for (int i = 0; i < edgePath.length() - 1; i++) {
      YPoint startPos = start[i].getCenter();
      YPoint endPos = end[i].getCenter();

      double deltaX = endPos.getX() - startPos.getX();
      double deltaY = endPos.getY() - startPos.getY();

      // segments in the second half of the path are modeled with negative
      // indices counted from the end
      int modeledSegment = i;
      // For a path of five points (four segments) the threshold is (5-2)/2 = 1, so segments 2 and
      // 3 are stored as -2 and -1.
      if (i > ((edgePath.length() - 2) / 2)) {
          modeledSegment = i + 1 - edgePath.length();
      }

      // With a single segment the end candidate is stored with segment -1, so that
      // computeLabelRectangle still resolves it to segment 0.
      boolean special = edgePath.length() == 2;

      double[] distances = computeLabelRange(i, edgePath, start, end);

      // Candidates are moved from the start position by the range ratio, so a start bound of 0.3
      // places the first candidate 30% of the way toward the end position.
      if (distances[0] > 0) {
        OrientedRectangle d1 = start[i].getMovedInstance(deltaX *
          distances[0], deltaY * distances[0]);
        SmartEdgeLabelModel.ModelParameter mp = createParameter(modeledSegment,
          distances[0]);
        result.add(new EdgeLabelCandidate(d1, mp, elm));
      } else {
        result.add(new EdgeLabelCandidate(start[i],
            createParameter(modeledSegment, 0.0), elm));
      }

      int endSegment = special ? -1 : modeledSegment;
      if (distances[1] < 1.0) {
        // The end candidate is also moved from start[i], not from end[i], which keeps both
        // candidates on the same interpolation line.
        OrientedRectangle d1 = start[i].getMovedInstance(deltaX
            * distances[1], deltaY * distances[1]);
        SmartEdgeLabelModel.ModelParameter mp = createParameter(
            endSegment, distances[1]);
        result.add(new EdgeLabelCandidate(d1, mp, elm));
      } else {
        result.add(new EdgeLabelCandidate(end[i], createParameter(
            endSegment, 1.0), elm));
      }

      // middle position
      if (distances[0] < 0.5 && distances[1] > 0.5) {

        OrientedRectangle middlePos = new OrientedRectangle(start[i]);

        YPoint middle = YPoint.midPoint(end[i].getCenter(), startPos);
        middlePos.setCenter(middle);

        result.add(new EdgeLabelCandidate(middlePos, createParameter(
                                          modeledSegment, 0.5), elm));
        }
    }

    return result;
  }

  /**
   * Normalizes the angle to values between 0 and 2*PI.
   * @param angle the angle in radiant.
   * @return the normalized value.
   */
  private static double normalizeAngle(double angle) {
    // Only one full turn is added for negative inputs, so an angle below -2*PI stays negative; the
    // loop handles any positive excess.
    if (angle < 0)
      angle += 2*Math.PI;
    while (angle > 2*Math.PI) {
      angle -= 2*Math.PI;
    }
    return angle;
  }

  /**
   * This maps the segment angle to four 90 degree sectors centered on the axes; the sector name
   * says on which side of the node the segment leaves, and anything from 7*PI/4 up to PI/4 counts
   * as right.
   */
  private static byte getSegmentSide(LineSegment line) {
    double scalar = YVector.angle(line.toYVector(), X_AXIS);

    if (scalar >= Math.PI/4 && scalar < 3* Math.PI/4)
      return SIDE_UP;
    if (scalar >= 3* Math.PI/4 && scalar < 5* Math.PI/4)
      return SIDE_LEFT;
    if (scalar >= 5* Math.PI/4 && scalar < 7* Math.PI/4)
      return SIDE_DOWN;
    return SIDE_RIGHT;
  }

  /**
   * Each sector is split at its axis, giving the neighboring side as the alternative;
   * placeBesideNode uses it as a second attempt when the first side fits poorly.
   */
  private static byte getSegmentSideSplit(LineSegment line) {
    double scalar = YVector.angle(line.toYVector(), X_AXIS);

    // split the four compass direction sections into two sections each
    if (scalar >= Math.PI/4 && scalar < 3* Math.PI/4) {
      if (scalar <= Math.PI / 2) {
        return SIDE_RIGHT;
      } else {
        return SIDE_LEFT;
      }
    } else if (scalar >= 3* Math.PI/4 && scalar < 5* Math.PI/4) {
      if (scalar <= Math.PI) {
        return SIDE_UP;
      } else {
        return SIDE_DOWN;
      }
    } else if (scalar >= 5* Math.PI/4 && scalar < 7* Math.PI/4) {
      if (scalar <= 3* Math.PI/2) {
        return SIDE_LEFT;
      } else {
        return SIDE_RIGHT;
      }
    }
    // This branch covers the right sector, whose angles wrap through zero, so values up to PI here
    // are those just above zero.
    if (scalar <= Math.PI) {
      return SIDE_UP;
    } else {
      return SIDE_DOWN;
    }
  }

  /**
   * Moves the label rectangle to the given position on the segment or,
   * unless free placement is used, beside the segment at the given distance.
   */
  private void placeAlongSegment(OrientedRectangle labelRect, LineSegment line,
                                 YPoint position, double dist) {
    // free placement: center the label on the position
    if (PLACEMENT_FREE == getPosition()) {
      labelRect.setCenter(position.x, position.y);
      return;
    }

    // compute the vector orthogonal to the line segment
    YVector labelVector = YVector.orthoNormal(line.toYVector());


    // determine the push vector to the left/right side of the line segment

    if (PLACEMENT_SECOND_SIDE == getPosition()) {
      labelVector = new YVector(-labelVector.getX(), -labelVector.getY());
    }
    // The label is first pushed well clear of the segment, by the distance plus width plus height,
    // so that no corner can lie on the other side before the exact correction below.
    labelVector.scale(
        Math.abs(dist) + labelRect.getWidth() + labelRect.getHeight());
    YPoint lp = YVector.add(position, labelVector);
    labelRect.setCenter(lp.x, lp.y);

    // Now check for overlap of the smallest distance between label rect corners
    // and the line segment.

    double overlap = Double.MAX_VALUE;
    if (distanceToCenter) {
      // if the option is selected then we use the distance between the center
      // of the label and the line segment

      overlap = distanceToSegment(line, labelRect.getCenter());
    } else {
      // use the distance between the closest corner of the label and the line
      // segment
      YPoint[] corners = OrientedRectangle.calcPoints(labelRect);
      for (int i = 0; i < corners.length; i++)
        overlap = Math.min(overlap, distanceToSegment(line, corners[i]));
    }

    YVector scaleVector = new YVector(-labelVector.getX(), -labelVector.getY());
    scaleVector.norm();
    scaleVector.scale(overlap - Math.abs(dist));
    YPoint lp2 = YVector.add(lp, scaleVector);
    labelRect.setCenter(lp2.x, lp2.y);
  }

  /**
   * Places the label beside the given node, using the second end point of
   * the line segment as master position.
   */
  private void placeAtFirstNode(OrientedRectangle lablePlace, LineSegment line,
                                NodeLayout node, double dist) {
      placeBesideNode(lablePlace, line.getSecondEndPoint(),
          line.getFirstEndPoint(), node, false, dist);
  }

  /**
   * Places the label beside the given node, using the first end point of
   * the line segment as master position.
   */
  private void placeAtSecondNode(OrientedRectangle labelPlace, LineSegment line,
                                 NodeLayout node, double dist) {
      placeBesideNode(labelPlace, line.getFirstEndPoint(), line.getSecondEndPoint(),
          node, true, dist);
  }

  /**
   * The label is first placed on the primary side of the node; the split side is only tried when
   * the segment is neither horizontal nor vertical and the first result is closer than half the
   * gap or farther than 1.2 times the gap.
   */
  private void placeBesideNode(OrientedRectangle labelPlace, YPoint masterPos,
                               YPoint otherPos, NodeLayout node,
                               boolean otherBiasToMaster, double dist) {
    YRectangle nodeBox = new YRectangle(node.getX(), node.getY(),
        node.getWidth(), node.getHeight());
    LineSegment myline = new LineSegment(masterPos, otherPos);
    byte side = getSegmentSide(myline);
    YPoint bestPlace = computeAnchorPoint(side, myline, labelPlace, node,
        otherBiasToMaster, dist);
    labelPlace.setAnchor(bestPlace);
    double overlap = getOverlapDistance(nodeBox, labelPlace);
    // we tested one position that is already a compromise, now we check
    // whether we should use the other one if it's better
    YRectangle labelRect = labelPlace.getBoundingBox();
    boolean test = Math.abs(masterPos.x - otherPos.x) > DISTANCE_EPSILON &&
        Math.abs(masterPos.y - otherPos.y) > DISTANCE_EPSILON &&
        // if the old position is very close to or far from the node box
        ((overlap < 0.5 * LABEL_GAP || overlap > 1.2* LABEL_GAP)) &&
        // and the segment end lies beside the node box, try also the
        // alternative side position
        ((side == SIDE_UP || side == SIDE_DOWN)
        && (otherPos.x < nodeBox.getX() - LABEL_GAP - labelRect.width * 0.5 ||
            otherPos.x > nodeBox.getX() + nodeBox.getWidth() + LABEL_GAP + labelRect.width * 0.5)
        || (side == SIDE_LEFT || side == SIDE_RIGHT)
        && (otherPos.y < nodeBox.getY() - LABEL_GAP - labelRect.height * 0.5 ||
            otherPos.y > nodeBox.getY() + nodeBox.getHeight() + LABEL_GAP + labelRect.height * 0.5));
    if (test) {
      side = getSegmentSideSplit(myline);
      labelPlace.setAnchor(computeAnchorPoint(side, myline, labelPlace, node,
        otherBiasToMaster, dist));
      // keep the first position if the alternative one is worse
      double overlap0 = getOverlapDistance(nodeBox, labelPlace);
      // The alternative is rejected when it comes closer than half the gap, or when it is farther
      // away while the first one already kept more than half the gap.
      if (overlap0 < 0.5* LABEL_GAP || (overlap0 > overlap && overlap > 0.5* LABEL_GAP))
        labelPlace.setAnchor(bestPlace);
    }
  }

  private static double getOverlapDistance(YRectangle nodeBox,
                                           OrientedRectangle labelRect) {
    return OverlapMeter.getDistance(nodeBox, labelRect);
  }

  /**
   * For each side the label is put beyond the far end of the segment at the node's gap line, then
   * slid sideways until its center or nearest corner touches the segment line, then shifted by the
   * wanted distance.
   */
  private YPoint computeAnchorPoint(byte side, LineSegment line,
                                    OrientedRectangle labelPlace, NodeLayout
                                    node, boolean otherBiasToMaster, double dist) {
    boolean free = PLACEMENT_FREE == getPosition();
    OrientedRectangle labelRect= new OrientedRectangle(labelPlace);
    YPoint startP = line.getFirstEndPoint();
    YPoint endP = line.getSecondEndPoint();
    AffineLine al = line.toAffineLine();
    YRectangle labelRectangle = labelRect.getBoundingBox();
    if (side == SIDE_UP) {
      boolean left = otherBiasToMaster && getPosition() == PLACEMENT_RIGHT ||
          !otherBiasToMaster && getPosition() == PLACEMENT_LEFT;

      // the dist of the label's lower side
      double targetHeight = node.getY() - LABEL_GAP - labelRectangle.getHeight() * 0.5;
      // Clamping to the segment end keeps the label from being placed above the segment end when
      // the node is far away.
      if (targetHeight < endP.y) {
        targetHeight = endP.y;
      }

      // place the label at a position beyond the segment's end
      labelRect.setCenter(left ?
          Math.min(startP.x, endP.x) - labelRectangle.width :
          Math.max(startP.x, endP.x) + labelRectangle.width,
          targetHeight);

      // press the label toward the segment

      // choose which position to use for press -> nearest point or center

      YPoint pos = labelRect.getCenter();
      if (!free && !distanceToCenter) {
        YPoint[] corners = OrientedRectangle.calcPoints(labelRect);
        pos = nearestPoint(corners, line);
      }

      AffineLine al2 = new AffineLine(pos,
                                      // horizontal push vector
                                      new YVector(1, 0));
      // press the nearest point to the crossing -> this is a perfect touch position
      YPoint crossing = AffineLine.getCrossing(al, al2);

      // horizontal alignment
      labelRect.moveBy(crossing.x - pos.x, 0);

      // unless free placement is used, we add the distance given by the user
      if (!free) {
          double vdist = 0.0;
          YVector helpVec = new YVector(1, 0);
          // horizontal offset that corresponds to the given distance
          vdist = distanceAlongDirection(line, helpVec,
              Math.abs(dist));
          if (left) {
              vdist = -vdist;
          }

          labelRect.moveBy(vdist, 0);
      }
    }

    if (side == SIDE_DOWN) {
      boolean left = otherBiasToMaster && getPosition() == PLACEMENT_LEFT ||
          !otherBiasToMaster && getPosition() == PLACEMENT_RIGHT;

      double targetHeight = node.getY() + node.getHeight() + LABEL_GAP +
          labelRectangle.getHeight() * 0.5;
      if (targetHeight > endP.y)
        targetHeight = endP.y;

      labelRect.setCenter(left ?
          Math.min(startP.x, endP.x) - labelRectangle.width :
          Math.max(startP.x, endP.x) + labelRectangle.width,
          targetHeight);

      YPoint pos = labelRect.getCenter();

      // choose bias
      if (!free && !distanceToCenter) {
        // compute corners
        YPoint[] corners = OrientedRectangle.calcPoints(labelRect);
        pos = nearestPoint(corners, line);
      }

      AffineLine al2 = new AffineLine(pos,
          new YVector(1, 0));
      YPoint crossing = AffineLine.getCrossing(al, al2);

      labelRect.moveBy(crossing.x - pos.x, 0);

      // unless free placement is used, we add the distance given by the user
      if (!free) {
          double vdist = 0.0;
          YVector helpVec = new YVector(1, 0);
          // horizontal offset that corresponds to the given distance
          vdist = distanceAlongDirection(line, helpVec,
              Math.abs(dist));
          if (!left) {
              vdist = -vdist;
          }

          labelRect.moveBy(vdist, 0);
      }
    }

    if (side == SIDE_LEFT) {
      boolean up = otherBiasToMaster && getPosition() == PLACEMENT_RIGHT ||
          !otherBiasToMaster && getPosition() == PLACEMENT_LEFT;

      double targetWidth = node.getX() - LABEL_GAP - labelRectangle.getWidth() * 0.5;
      if (targetWidth < endP.x)
        targetWidth = endP.x;

      labelRect.setCenter(targetWidth,
                          up ? Math.max(startP.y, endP.y) + labelRectangle.height :
                          Math.min(startP.y, endP.y) - labelRectangle.height);

      YPoint pos = labelRect.getCenter();

      // choose bias
      if (!free && !distanceToCenter) {
        // compute corners
        YPoint[] corners = OrientedRectangle.calcPoints(labelRect);
        pos = nearestPoint(corners, line);
      }

      AffineLine al2 = new AffineLine(pos,
          new YVector(0, 1));
      YPoint crossing = AffineLine.getCrossing(al, al2);

      labelRect.moveBy(0, crossing.y - pos.y);

      // unless free placement is used, we add the distance given by the user
      if (!free) {
          double vdist = 0.0;
          YVector helpVec = new YVector(0, 1);
          // vertical offset that corresponds to the given distance
          vdist = distanceAlongDirection(line, helpVec,
              Math.abs(dist));
          if (up) {
              vdist = -vdist;
          }

          labelRect.moveBy(0, vdist);
      }
    }

    if (side == SIDE_RIGHT) {
      boolean up = otherBiasToMaster && getPosition() == PLACEMENT_LEFT ||
          !otherBiasToMaster && getPosition() == PLACEMENT_RIGHT;

      double targetWidth = node.getX() + node.getWidth() + LABEL_GAP +
          labelRectangle.getWidth() * 0.5;
      if (targetWidth > endP.x)
        targetWidth = endP.x;

      labelRect.setCenter(targetWidth,
                          up ? Math.max(startP.y, endP.y) + labelRectangle.height :
                          Math.min(startP.y, endP.y) - labelRectangle.height);


      YPoint pos = labelRect.getCenter();

      // choose bias
      if (!free && !distanceToCenter) {
        // compute corners
        YPoint[] corners = OrientedRectangle.calcPoints(labelRect);
        pos = nearestPoint(corners, line);
      }

      AffineLine al2 = new AffineLine(pos,
          new YVector(0, 1));
      YPoint crossing = AffineLine.getCrossing(al, al2);

      labelRect.moveBy(0, crossing.y - pos.y);

      // unless free placement is used, we add the distance given by the user
      if (!free) {
          double vdist = 0.0;
          YVector helpVec = new YVector(0, 1);
          // vertical offset that corresponds to the given distance
          vdist = distanceAlongDirection(line, helpVec, Math.abs(dist));
          if (!up) {
              vdist = -vdist;
          }

          labelRect.moveBy(0, vdist);
      }
    }
    // if the label is closer to the segment's end, place it at the middle
    // of the segment instead
    if (YPoint.distance(labelRect.getCenter(), startP) > YPoint.distance(labelRect.getCenter(), endP)) {
      YPoint p = new YPoint((startP.x + endP.x) / 2.0, (startP.y + endP.y) / 2.0);
      if (otherBiasToMaster) {
        placeAlongSegment(labelRect, line, p, dist);
      } else {
        placeAlongSegment(labelRect, new LineSegment(line.getSecondEndPoint(), line.getFirstEndPoint()),
                          p, dist);
      }
    }
    return labelRect.getAnchor();
  }

  /**
   * Converts a perpendicular distance into the offset along the given axis that keeps that
   * distance from the line; for a 30 degree angle a distance of 5 becomes 5 / sin(30 degrees) =
   * 10.
   */
  private static double distanceAlongDirection(LineSegment line,
                                               YVector normal,
                                               double length) {
      YVector lineVector = line.toYVector();
      double angle = YVector.angle(lineVector, normal);
      if (angle == Math.PI / 2) { // perpendicular
          return length;
      } else {
          if (angle > Math.PI / 2) {
              angle = Math.PI - angle;
          }
          return length / Math.sin(angle);
      }
  }

  private static YPoint nearestPoint(YPoint[] points, LineSegment line) {
    return points[nearestPointIndex(points, line)];
  }

  private static int nearestPointIndex(YPoint[] points, LineSegment line) {
    double distance = Double.MAX_VALUE;
    // Returns -1 when all distances are NaN or there are no points; nearestPoint would then fail
    // on the index.
    int result = -1;
    for (int i = 0; i < points.length; i++) {
      double nextDist = distanceToSegment(line, points[i]);
      if (nextDist < distance) {
        result = i;
        distance = nextDist;
      }
    }
    return result;
  }

  /**
   * Returns 0 as soon as any corner lies on the line or on a different side from the first corner,
   * so a label crossing the line counts as touching it.
   */
  private static double cornerDistanceToSegment(LineSegment line,
                                              OrientedRectangle box) {
    YPoint[] corners = OrientedRectangle.calcPoints(box);

    // check whether one point is on the wrong side
    // therefore we see, whether the label is currently overlapping with the line
    double manySides = pointSide(line, corners[0]);
    if (manySides == 0.0) return 0.0;
    for (int i = 1; i < corners.length; i++) {
      double side = pointSide(line, corners[i]);
      if (side == 0.0 || side != manySides) {
        // line overlaps (is on the other side too)
        return 0.0;
      }
    }

    // OK no point is on the wrong side, so let's check the minimal distance
    // from all points
    double result = Double.MAX_VALUE;
    for (int i = 0; i < corners.length; i++) {
      double distance = distanceToSegment(line, corners[i]);
      result = Math.min(result, distance);
    }
    return result;
  }


  /**
   * Returns a value indicating on which side the specified point is related
   * to the straight line through the segment.
   * @param seg the segment that defines the straight line
   * @param point the point to test
   * @return -1 or 1 depending on the side of the point, 0 if the point is
   *         lying on the straight line.
   */
  private static double pointSide(LineSegment seg, YPoint point) {

    YPoint origin = seg.getFirstEndPoint();
    YPoint end = seg.getSecondEndPoint();
    double px = point.getX();
    double py = point.getY();

    // cross product of the segment direction and the vector to the point
    double result =
          (end.getX() - origin.getX()) * (py - origin.getY())
        - (end.getY() - origin.getY()) * (px - origin.getX());
    // Let the sign define the result
    if (result > 0.0) {
      result = 1.0;
    }
    else if (result < -0.0) {
      result = -1.0;
    }
    return result;
  }

  /**
   * Returns the distance between the specified point and the straight line
   * through the segment.
   * @param seg the segment that defines the straight line
   * @param point the point to test
   * @return the distance between the specified point and the straight line
   * through the segment.
   */
  private static double distanceToSegment(LineSegment seg, YPoint point) {
    YPoint origin = seg.getFirstEndPoint();
    YPoint end = seg.getSecondEndPoint();
    // let dx and dy be the direction of the line
    double dx = end.x - origin.x;
    double dy = end.y - origin.y;
    // v is the vector from the origin to the point
    double vx = point.x - origin.x;
    double vy = point.y - origin.y;
    // our helper scalars, the dot product u·v
    // and the squared length of v
    double dot = vx * dx + vy * dy;
    double v2 = vx * vx + vy * vy;
    // d² is the squared distance from point to line using the
    // Pythagorean Theorem with the hypotenuse v² and a leg dot²/d²
    double distance2 = v2 - dot * dot / (dx * dx + dy * dy);

    // due to floating point inaccuracies we may get negative numbers instead
    // of a very small positive value, so we use 0.0 instead to avoid getting
    // NaNs when calculating the square root
    if (distance2 < 0) distance2 = 0.0;
    return Math.sqrt(distance2);
  }

  /**
   * Returns the allowed ratio range [low, high] for the given segment, narrowed where a label at a
   * bend would run into the label of the neighboring segment; values below 0 or above 1 are
   * absolute offsets, as in computeLabelRectangle.
   */
  private double[] computeLabelRange(int segment,
                                     YPointPath path,
                                     OrientedRectangle[] start,
                                     OrientedRectangle[] end) {




    // by default the range covers the whole segment
    double[] result = new double[2];
    result[0] = 0.0;
    result[1] = 1.0;

    YPoint[] pts = path.toArray();

    // estimated label length
    double labelSize = Math.sqrt(start[segment].getHeight() * start[segment].getHeight() +
                                 start[segment].getWidth() * start[segment].getWidth());

    // we take care of easy two point paths by not placing the label beyond the nodes
    double maxset = labelSize + 30; // size plus some internal distance

    double maxDistance = YPoint.distance(start[segment].getCenter(), end[segment].getCenter());

    // compute previous label node direction if we have one yet
    if (segment > 0) {
        // we compute the cut point of the segment with the previous end label
        YVector segmentD = new YVector(pts[segment + 1], pts[segment]);
        AffineLine segmentLine = new AffineLine(start[segment].getCenter(), segmentD);
        YVector prevLabelD = new YVector(pts[segment - 1], pts[segment]);
        AffineLine prevLabelLine = new AffineLine(start[segment - 1].getCenter(),
            prevLabelD);
        // if we have no intersection we skip this
        YPoint cutpoint = AffineLine.getCrossing(prevLabelLine, segmentLine);
        if (cutpoint != null) {
            // the range is restricted only if the label lies on the side
            // given by the placement strategy
            double direction = YVector.angle(segmentD, prevLabelD);
            // The angle test decides whether the label lies on the inner side of the bend; only
            // then can the neighboring labels collide and the range is narrowed.
            if ((getPosition() == PLACEMENT_LEFT && direction < Math.PI)
                || (getPosition() == PLACEMENT_RIGHT && direction > Math.PI)) {

              double segmentPathLength = YPoint.distance(pts[segment], pts[segment + 1]);
              double prevSegmentLength = YPoint.distance(pts[segment - 1], pts[segment]);

              // The previous label is moved only when the current segment is longer than the
              // previous one plus the label diagonal, so there is room to move along it.
              if ((prevSegmentLength + labelSize < segmentPathLength) &&
                  (YPoint.distance(pts[segment], cutpoint) > prevSegmentLength)) {
                  // test whether the label overlaps the line orthogonal to the
                  // segment at the previous bend
                  LineSegment prevLabelSegment = new LineSegment(pts[segment
                      - 1], YVector.add(pts[segment - 1], YVector
                      .orthoNormal(segmentD)));

                  OrientedRectangle prevLabel = new OrientedRectangle(end[segment]);

                  double overlap = cornerDistanceToSegment(prevLabelSegment, prevLabel);

                  if (overlap > 0.0) {
                    // move the label along the current segment
                    YVector ortho = new YVector(pts[segment], pts[segment + 1]);
                    ortho.norm();
                    ortho.scale(overlap);
                    prevLabel.moveBy(ortho.getX(), ortho.getY());
                  }
                  cutpoint = prevLabel.getCenter();
              }

              // if the cutpoint is outside then we cannot place at the first corner
              if (YPoint.distance(pts[segment], cutpoint) > segmentPathLength) {
                // A cut point past the whole segment leaves no room at the first corner; the low
                // bound becomes 1 and is swapped with the high bound below if needed.
                result[0] = 1.0;
              } else {

                  double cutdist = YPoint.distance(cutpoint, start[segment].getCenter());
                  if (cutdist < maxDistance) {
                    // translate the cutdistance to the distance ratio parameter
                    result[0] = cutdist / maxDistance;
                  }
              }
            }

            // translate cut point
            else if (YPoint.distance(cutpoint, end[segment].getCenter()) > maxDistance) {
                // e.g. start and end are above each other
                result[0] = - Math.min(Math.abs(maxset), YPoint.distance(cutpoint, start[segment].getCenter()));
            }
        }
    }

    // compute successor label node direction if we have one yet
    if (segment < (pts.length - 2)) {
        // we compute the cut point of the segment with the next start label
        YVector segmentD = new YVector(pts[segment], pts[segment + 1]);
        AffineLine segmentLine = new AffineLine(start[segment].getCenter(), segmentD);
        YVector nextD = new YVector(pts[segment + 2], pts[segment + 1]);
        AffineLine nextLine = new AffineLine(start[segment + 1].getCenter(),
            nextD);
        // if we have no intersection we skip this
        YPoint cutpoint = AffineLine.getCrossing(nextLine, segmentLine);
        if (cutpoint != null) {
            // the range is restricted only if the label lies on the side
            // given by the placement strategy
            double direction = YVector.angle(nextD, segmentD);
            if ((getPosition() == PLACEMENT_LEFT && direction < Math.PI)
                || (getPosition() == PLACEMENT_RIGHT && direction > Math.PI)) {

              double segmentPathLength = YPoint.distance(pts[segment], pts[segment + 1]);
              double nextSegmentLength = YPoint.distance(pts[segment + 2], pts[segment + 1]);

              if ((nextSegmentLength + labelSize < segmentPathLength) &&
                  (YPoint.distance(pts[segment + 1], cutpoint) > nextSegmentLength)) {
                  // test whether the label overlaps the line orthogonal to the
                  // segment at the next bend
                  LineSegment nextLabelSegment = new LineSegment(pts[segment
                      + 2], YVector.add(pts[segment + 2], YVector.orthoNormal(segmentD)));

                  OrientedRectangle prevLabel = new OrientedRectangle(start[segment]);

                  double overlap = cornerDistanceToSegment(nextLabelSegment, prevLabel);

                  if (overlap > 0.0) {
                    // move the label back along the current segment
                    YVector ortho = new YVector(pts[segment + 1], pts[segment]);
                    ortho.norm();
                    ortho.scale(overlap);
                    prevLabel.moveBy(ortho.getX(), ortho.getY());
                  }
                  cutpoint = prevLabel.getCenter();
              }

              // if the cutpoint is outside then we cannot place at the second corner
              if (YPoint.distance(pts[segment + 1], cutpoint) > segmentPathLength) {
                result[1] = 0.0;
              } else {

                  double cutdist = YPoint.distance(cutpoint, start[segment].getCenter());
                  if (cutdist < maxDistance) {
                    // translate the cutdistance to the distance ratio parameter
                    result[1] = cutdist / maxDistance;
                  }
              }
            }

            // translate cut point
            else if (YPoint.distance(cutpoint, start[segment].getCenter()) / maxDistance > 1.0) {
                // e.g. start and end are above each other
                result[1] = Math.max(1.0001, Math.min(Math.abs(maxset), YPoint.distance(cutpoint, end[segment].getCenter())));
            }
        }
    }

    // Bounds from both neighbors can cross; they are swapped so the result is always ordered low
    // to high.
    if (result[0] > result[1]) {
      // swap
      double help = result[1];
      result[1] = result[0];
      result[0] = help;
    }

    return result;
  }

  /**
   * Searches each segment for the ratio whose computed label center is closest to the given label
   * center and returns it with the range line set; ties within DISTANCE_EPSILON prefer the smaller
   * penalty distance.
   */
  public SmartEdgeLabelModel.ModelParameter findBestParameter(OrientedRectangle lablePlace, EdgeLayout el,
                                              NodeLayout source,
                                              NodeLayout target,
                                              SmartEdgeLabelModel.ModelParameter mp,
                                              byte position, boolean translate) {
    YPointPath path = LayoutTool.getEdgeClippedOnBB(el, source, target, 0.0);

    int len = path.length();

    if ((len < 2) ||
        ((len == 2) && (path.getLineSegment(0).length() < DISTANCE_EPSILON))) {
      // return default
      return createDefaultParameter();
    }

    double leastDist = Double.MAX_VALUE;
    double secondDist = Double.MAX_VALUE;
    double[] distances = null;
    SmartEdgeLabelModel.ModelParameter result = null;
    YPoint labelPlace = lablePlace.getCenter();

    OrientedRectangle[] startP = null;
    OrientedRectangle[] endP = null;
    double[] distancePerSegment = null;
    int segment = -1;

    // For the left and right modes the search is held to the segment of the given parameter; a
    // negative index is counted from the end, the index is clamped to the path, and mp must not
    // be null here.
    if ((position == PLACEMENT_RIGHT) || (position == PLACEMENT_LEFT)) {
        // we search only on the given segment
        if (mp.getSegment() < 0)
            segment = Math.max(0, mp.getSegment() + (len - 1));
        else
            segment = Math.min(len - 2, mp.getSegment());
    }
    else {

        if (mp != null) {
          // use the segment of the given parameter if it has the same position

            if (mp.getPosition() ==
                this.getPosition()) {
                if (mp.getSegment() < 0) {
                  segment = Math.max(0,
                                     path.length() - 1 + mp.getSegment());
                }
                else {
                  segment = Math.min(path.length() - 2, mp.getSegment());
                }
            }
        }
        }

        startP = new OrientedRectangle[path.length() - 1];
        endP = new OrientedRectangle[path.length() - 1];
        distancePerSegment = new double[path.length() - 1];
        for (int i = 0; i < len - 1; i++) {
          startP[i] = new OrientedRectangle(0.0, 0.0, 0.0, 0.0);
          endP[i] = new OrientedRectangle(0.0, 0.0, 0.0, 0.0);

          LineSegment line = path.getLineSegment(i);

          // When there is no parameter, or for the second side mode, the distance is measured from
          // the given label box; for free placement the placer's own distance is used.
          if (PLACEMENT_SECOND_SIDE == position || mp == null) {
              if (getPosition() == PLACEMENT_FREE) {
                  distancePerSegment[i] = getDistance();
              }
              else {
                  distancePerSegment[i] = computeSignedOffset(lablePlace,
                      line);
              }
          }
          else {
              distancePerSegment[i] = mp.getDistance();
          }

          placeLabelOnSegment(path, i,
            lablePlace.getSize(), el, source, target, startP[i], endP[i],
            distancePerSegment[i]);
        }


        // do the tests -> choose the minimal distance from the label's center
        // to an extended segment
        for (int i = 0; i < len - 1; i++) {

          // Only the left mode skips the other segments; the right mode searches all of them and
          // adds a penalty of 5 to those not given.
          if (PLACEMENT_LEFT == position && segment != i) {
            // we are allowed only to consider the given segment
            continue;
          }

          // for colocated points use a second point moved by a unit vector
          // along the segment
          YPoint startPoint = startP[i].getCenter();
          YPoint lpos = endP[i].getCenter();
          // avoids NaN if both are colocated
          if (YPoint.distance(startPoint, lpos) < DISTANCE_EPSILON) {
            YVector rest = path.getLineSegment(i).toYVector();
            rest.norm();
            lpos = YVector.add(lpos, rest);
          }
          YPoint edgePoint = projectOntoLine(labelPlace,
              startPoint,
              new YVector(lpos, startPoint));
          double a = edgePoint.x - startPoint.x;
          double b = edgePoint.y - startPoint.y;
          double c = lpos.x - startPoint.x;
          double d = lpos.y - startPoint.y;
          if (c == 0.0 && d == 0.0) {
            c = 1.0;
            d = 0.0;
          }
          double distance;
          // For near axis-parallel directions only the larger component is used; otherwise the x
          // and y quotients are averaged, which equals either of them when the point lies on the
          // line.
          if ((c < DISTANCE_EPSILON && c > -DISTANCE_EPSILON)) {
            // vertical direction
            distance = b / d;
          }
          else if (d < DISTANCE_EPSILON && d > -DISTANCE_EPSILON) {
            distance = a / c;
          }
          else {
            // average the quotients of the x and y coordinates
            distance = (a / c + b / d) / 2.0;
          }

          double[] ranges = computeLabelRange(i, path, startP, endP);

          // A negative ratio is replaced by the negative length to the start position, matching
          // the absolute offset reading of ratios below 0.
          if (distance < 0) {
              // reinterpret the result to be the negative distance
              // in coordinates to the start of the label position
              distance = -Math.sqrt(a * a + b * b);
          }
          // keep a given ratio below the range on the given segment
          if (PLACEMENT_SECOND_SIDE != position && mp != null) {
              if (segment == i && mp.getRatio() < 0) {
                  distance = Math.max(distance, mp.getRatio());
                  ranges[0] = Math.min(ranges[0], mp.getRatio());
              }
              else {
                  distance = Math.max(ranges[0], distance);
              }
          }

          // A ratio over 1 becomes the length beyond the end position, at least 1.0000001, so it
          // stays an absolute offset even when the overshoot is tiny.
          if (distance > 1.0) {
              // reinterpret the result to be the distance in coordinates
              // from the end of the label position
              double dx2 = lpos.x - edgePoint.x;
              double dy2 = lpos.y - edgePoint.y;
              double distance2 = Math.sqrt(dx2 * dx2 + dy2 * dy2);
              distance = Math.max(distance2, 1.0000001);
          }
          // keep a given ratio above the range on the given segment
          if (PLACEMENT_SECOND_SIDE != position && mp != null) {
              if (segment == i && mp.getRatio() > 1.0) {
                  distance = Math.min(distance, mp.getRatio());
                  ranges[1] = Math.max(ranges[1], mp.getRatio());
            }
            else {
              distance = Math.min(ranges[1], distance);
            }
          }

          // compute modeled segment
          int modeledSegment = i;

          // Results beyond the end and all results on the last segment are stored with negative
          // segment indices, so they stay attached to the target end when bends are added.
          if ((distance > 1.0) || (i == len - 2)) {
              modeledSegment = i + 1 - len;
          }

          SmartEdgeLabelModel.ModelParameter tmpMp = new SmartEdgeLabelModel.ModelParameter(
              modeledSegment,
              distance, distancePerSegment[i],
              this.isDistanceToCenter(),
              this.getPosition(),
              this.getAngleOffset());

          YPoint labelPos
              = computeLabelRectangle(
                  lablePlace.getSize(),
                  el,
                  source,
                  target,
                  tmpMp).getCenter();

          double actualDist = YPoint.distance(labelPos, labelPlace);

          double reactionDistance = Math.abs(tmpMp.getDistance());

          // if the label's projection lies beyond one end of the segment,
          // penalize it by the distance to the nearer end

          LineSegment edgeSegment = path.getLineSegment(i);

          double edgeLength = edgeSegment.length();

          edgePoint = projectOntoLine(labelPlace,
                                      edgeSegment.getFirstEndPoint(),
                                      edgeSegment.toYVector());

          double distance1 = YPoint.distance(startPoint, edgePoint);
          double distance2 = YPoint.distance(lpos, edgePoint);

          // A projection past one end of the segment adds 1.1 times the distance to the nearer
          // end, so segments that really lie under the label win ties.
          if ((distance1 > edgeLength) && (distance2 < distance1)) {
              reactionDistance = reactionDistance + 1.1 * Math.abs(distance2);
          }
          else {
              if ((distance2 > edgeLength) && (distance1 < distance2)) {
                  reactionDistance = reactionDistance + 1.1 * Math.abs(distance1);
              }
          }


        if (position == PLACEMENT_RIGHT) {
            // slightly penalize segments other than the given one
            if (segment != i) {
                reactionDistance += 5.0;
            }
        }



          // A candidate wins when it is clearly closer, or when both lie within DISTANCE_EPSILON
          // of the label and its penalty is smaller.
          if ((actualDist + DISTANCE_EPSILON < leastDist) ||
              ((actualDist < DISTANCE_EPSILON) &&
              (reactionDistance < secondDist))) {
            leastDist = actualDist;
            secondDist = reactionDistance;
            result = tmpMp;
            distances = ranges;
          }
        }


        // map the modeled segment back to the path index
        if (result.getSegment() < 0) {
          segment = result.getSegment() + path.length() - 1;
        } else {
          segment = result.getSegment();
        }

        OrientedRectangle r = startP[segment];
        OrientedRectangle r2 = endP[segment];
        YPoint p1 = r.getCenter();
        YPoint p2 = r2.getCenter();


        // Without a parameter the per-segment distances were measured per segment, so all
        // positions are rebuilt with the chosen distance before the final range is computed.
        if (mp == null) {
            startP = new OrientedRectangle[path.length() - 1];
            endP = new OrientedRectangle[path.length() - 1];
            distancePerSegment = new double[path.length() - 1];
            for (int i = 0; i < len - 1; i++) {
                startP[i] = new OrientedRectangle(0.0, 0.0, 0.0, 0.0);
                endP[i] = new OrientedRectangle(0.0, 0.0, 0.0, 0.0);

                LineSegment line = path.getLineSegment(i);
                distancePerSegment[i] = result != null ? result.getDistance()
                    : getPosition() == PLACEMENT_FREE ? getDistance() : computeSignedOffset(lablePlace,
                        line);

                placeLabelOnSegment(path, i,
                                    lablePlace.getSize(), el, source, target, startP[i], endP[i],
                                    result.getDistance());
            }

            double[] ranges = computeLabelRange(segment, path,
                startP, endP);

            // correct range if the result was out of range, too
            if (result.getRatio() < 0) {
                ranges[0] = Math.min(ranges[0], result.getRatio());
            }
            if (result.getRatio() > 1) {
                ranges[1] = Math.max(ranges[1], result.getRatio());
            }

            // The final range always contains the chosen ratio, so the stored line covers the
            // label position.
            ranges[0] = Math.min(ranges[0], result.getRatio());
            ranges[1] = Math.max(ranges[1], result.getRatio());

            distances = ranges;
        }


        YPoint npos = null;
        YPoint npos2 = null;
        // The range line runs from the low bound to the high bound; negative or above-1 bounds are
        // offsets along the direction from the end position toward the start position, scaled by
        // the bound.
        if (distances[0] < 0) {
          YVector dir = new YVector(p2, p1);
          dir.norm();
          dir.scale(distances[0]);
          npos = new YPoint(p1.getX() + dir.getX(),
                              p1.getY() + dir.getY());
        } else {
          if (distances[0] > 0) {
            double xdist = p2.getX() - p1.getX();
            double ydist = p2.getY() - p1.getY();
            npos = new YPoint(p1.getX() + xdist * distances[0],
                                p1.getY() + ydist * distances[0]);
          } else {
            npos = new YPoint(p1.getX(), p1.getY());
          }
        }
        if (distances[1] > 1.0) {
          YVector dir = new YVector(p2, p1);
          dir.norm();
          dir.scale(distances[1]);

          npos2 = new YPoint(p2.getX() + dir.getX(),
                             p2.getY() + dir.getY());
        } else {
          if (distances[1] < 1.0) {
            double xdist = p2.getX() - p1.getX();
            double ydist = p2.getY() - p1.getY();
            npos2 = new YPoint(p1.getX() + xdist * distances[1],
                               p1.getY() + ydist * distances[1]);
          } else {
            npos2 = new YPoint(p2.getX(), p2.getY());
          }
        }

        if (translate) {
            LineSegment seg = path.getLineSegment(segment);

            // computes angle difference between old segment and new segment
            double a1 = result.getAngle();

            double a2 = YVector.angle(new YVector(1.0, 0.0), seg.toYVector());

            // The stored angle is the chosen parameter's angle minus the segment angle, reduced by
            // % to within one turn; it can be negative.
            double angle = (a1 - a2) % (Math.PI * 2);

            SmartEdgeLabelModel.ModelParameter result2 = new SmartEdgeLabelModel.ModelParameter(
                result.getSegment(),
                result.getRatio(),
                result.getDistance(),
                result.isDistanceToCenter(),
                result.getPosition(),
                angle);

            result2.setLine(npos.getX(), npos.getY(), npos2.getX(), npos2.getY());

            return result2;
        }


        result.setLine(npos.getX(), npos.getY(), npos2.getX(), npos2.getY());

        return result;
  }

  /**
   * Returns the distance from the label to the segment line, negative when the label center lies
   * on the side where the angle to it exceeds PI.
   */
  private double computeSignedOffset(OrientedRectangle lablePlace,
      LineSegment line) {
    YPoint labelPlace = lablePlace.getCenter();
    OrientedRectangle labelTranslate = new OrientedRectangle(lablePlace);
    if (isAutoRotate()) {
      // The copy is rotated to the segment angle minus its own angle, and recentered, so the
      // corner distance is measured for the orientation it would have on this segment.
      labelTranslate.setAngle(normalizeAngle(YVector.angle(line.toYVector(), X_AXIS) -
                                labelTranslate.getAngle()));
      // restore
      labelTranslate.setCenter(labelPlace);
    }

    LineSegment v1 = new LineSegment(line.getFirstEndPoint(), labelPlace);

    double angle = YVector.angle(line.toYVector(), v1.toYVector());
    double result = isDistanceToCenter() ?
                  distanceToSegment(line, labelPlace)
                : cornerDistanceToSegment(line, labelTranslate);

    return angle > Math.PI ? -result : result;
  }

  private static YPoint projectOntoLine(YPoint p, YPoint start,
                                        YVector u) {
    // project the vector m = (p - start) onto u
    double mx = p.x - start.x;
    double my = p.y - start.y;
    double ux = u.getX();
    double uy = u.getY();
    // the projected point is start plus a multiple m2 of u
    double m2 = (mx * ux + my * uy) / (ux * ux + uy * uy);
    double opx = m2 * ux;
    double opy = m2 * uy;
    return new YPoint(start.x + opx, start.y + opy);
  }

  /**
   * Fills the two given boxes with the label placed at the first and at the second end point of
   * the segment; this matches computeLabelRectangle except that a zero length segment is extended
   * by DISTANCE_EPSILON rather than TINY_OFFSET.
   */
  private void placeLabelOnSegment(YPointPath path,
                                   int segment,
                                   YDimension size,
                                   EdgeLayout edge,
                                   NodeLayout source,
                                   NodeLayout target,
                                   OrientedRectangle firstLablePlace,
                                   OrientedRectangle secondLablePlace,
                                   double distance) {

    LineSegment line = path.getLineSegment(segment);
    YPoint labelPlace1 = line.getFirstEndPoint();
    YPoint labelPlace2 = line.getSecondEndPoint();

    if (line.length() == 0) {
      // zero length segment: avoid a division by zero and the invalid angle
      // of a zero length line segment by using a tiny segment that points
      // in the direction from target to source
      double dx = (source.getX() + source.getWidth() * 0.5 + edge.getSourcePoint().x) -
          (target.getX() + target.getWidth() * 0.5 + edge.getTargetPoint().x);
      double dy = (source.getY() + source.getHeight() * 0.5 + edge.getSourcePoint().y) -
          (target.getY() + target.getHeight() * 0.5 + edge.getTargetPoint().y);
      if (dx == 0.0 && dy == 0.0) {
        // we have the same position, this is a line of size zero
        labelPlace2 = new YPoint(labelPlace1.x + DISTANCE_EPSILON,
            labelPlace1.y);
      }
      else {
        double length = Math.sqrt(dx * dx + dy * dy);
        // calculate the tiny vector
        labelPlace2 = new YPoint(labelPlace1.x + DISTANCE_EPSILON * dx / length,
            labelPlace1.y + DISTANCE_EPSILON * dy / length);
      }
      line = new LineSegment(labelPlace1, labelPlace2);
    }

    double angle = 2 * Math.PI - angleOffset;
    if (autoRotate) {
      // we rotate the label here which reverses previous rotations, too
      angle = normalizeAngle(YVector.angle(line.toYVector(), X_AXIS)
                                 - angleOffset);
    }
    firstLablePlace.setSize(size);
    firstLablePlace.setAngle(angle);
    // place the label at the first end point
    placeAlongSegment(firstLablePlace, line, labelPlace1, distance);
    if ((segment == 0) && (intersectsNode(source, firstLablePlace))) {
      // this is the segment that starts at the source node and the label
      // overlaps with the node, so we place the label beside the node
      placeAtSecondNode(firstLablePlace, line, source, distance);
    }
    secondLablePlace.setSize(size);
    secondLablePlace.setAngle(angle);
    // place the label at the second end point
    placeAlongSegment(secondLablePlace, line, labelPlace2, distance);
    // Unlike computeLabelRectangle, only the exact last segment checks the target node, since the
    // index here is always within the path.
    if ((segment == path.length() - 2) && (intersectsNode(target, secondLablePlace))) {
      // this is the segment that ends at the target node and the label
      // overlaps with the node, so we place the label beside the node
      placeAtFirstNode(secondLablePlace, line, target, distance);
    }
  }

  /**
   * Wraps the specified <code>NodeLayout</code> into a <code>YRectangle</code>
   * and delegates to {@link OrientedRectangle#intersects}.
   */
  private boolean intersectsNode(NodeLayout nl, OrientedRectangle labelPlace) {
    // The LABEL_GAP margin makes labels closer than the gap count as overlapping the node.
    return OrientedRectangle.intersects(labelPlace, new YRectangle(
        nl.getX(), nl.getY(), nl.getWidth(), nl.getHeight()), LABEL_GAP);
  }
}
