/*
 * Checks edge and node label models against one fixed geometry. The source is a 20 by 20 node at
 * the origin, the target a 20 by 20 node at (200, 100), the edge has one bend at (110, 10), and
 * the label is 40 by 10. assertRoundTrip places a box from a parameter, derives a new parameter
 * from that box, and checks that the second placement lies within the first up to 1e-6; for two
 * boxes of one size, that means the same place. The slider and discrete tests also check some
 * absolute positions and candidate counts.
 */
package y.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.geom.OrientedRectangle;
import y.geom.YDimension;

public class LabelModelTest {
  /**
   * Center at (10, 10), so the edge leaves the source horizontally at y 10 toward the bend.
   */
  private final NodeLayout src = new DefaultNodeLayout(0, 0, 20, 20);
  /**
   * Center at (210, 110); the segment from the bend runs at 45 degrees and meets this node's
   * border at (200, 100).
   */
  private final NodeLayout tgt = new DefaultNodeLayout(200, 100, 20, 20);
  private final DefaultEdgeLayout edge = new DefaultEdgeLayout();
  private final YDimension size = new YDimension(40, 10);

  {
    edge.addPoint(110, 10);
  }

  // the box placed by a parameter gives back a parameter that places the same box
  private void assertRoundTrip(EdgeLabelModel model, Object param) {
    OrientedRectangle box = model.getLabelPlacement(size, edge, src, tgt, param);
    Object again = model.createModelParameter(box, edge, src, tgt);
    OrientedRectangle box2 = model.getLabelPlacement(size, edge, src, tgt, again);
    assertTrue(box + " / " + box2, OrientedRectangle.contains(box, box2, 1e-6));
  }

  @Test
  public void freeModelsKeepAnyBox() {
    // A box of 100 by 30, anchored at (−15, −15), with a tilted up vector, so the free models have
    // to keep the rotation as well.
    OrientedRectangle box = new OrientedRectangle(-15, -15, 100, 30, 0.5, 0.5);
    FreeNodeLabelModel nm = new FreeNodeLabelModel();
    OrientedRectangle placed = nm.getLabelPlacement(box.getSize(), src, nm.createModelParameter(box, src));
    assertTrue(OrientedRectangle.contains(box, placed, 1e-6));
    FreeEdgeLabelModel em = new FreeEdgeLabelModel();
    placed = em.getLabelPlacement(box.getSize(), edge, src, tgt, em.createModelParameter(box, edge, src, tgt));
    assertTrue(OrientedRectangle.contains(box, placed, 1e-6));
  }

  @Test
  public void sliderPlacesAlongTheSegmentAndRoundTrips() {
    RotatedSliderEdgeLabelModel center = new RotatedSliderEdgeLabelModel((byte) 0);
    // the first clipped segment runs from (20,10) to (110,10); its middle is (65,10)
    OrientedRectangle box = center.getLabelPlacement(size, edge, src, tgt, center.getDefaultParameter());
    assertEquals(65, box.getCenter().x, 1e-9);
    assertEquals(10, box.getCenter().y, 1e-9);

    RotatedSliderEdgeLabelModel side = new RotatedSliderEdgeLabelModel((byte) 1);
    side.setDistance(5);
    side.setAutoRotationEnabled(true);
    // above the first segment: half the label height plus the distance
    box = side.getLabelPlacement(size, edge, src, tgt, new RotatedSliderEdgeLabelModel.ModelParameter(0, 0.5, false));
    assertEquals(0, box.getCenter().y, 1e-9);
    // segment -1 is the last one, (110,10) to the target border at (200,100): the label turns
    // with it and, inverted, lies below it
    box = side.getLabelPlacement(size, edge, src, tgt, new RotatedSliderEdgeLabelModel.ModelParameter(-1, 0.5, true));
    // d is the sine and cosine of the 45-degree last segment.
    double d = Math.sqrt(0.5);
    assertEquals(d, box.getUpX(), 1e-9);
    assertEquals(-d, box.getUpY(), 1e-9);
    // The center is the segment middle (155, 55), moved 10 (half height 5 plus distance 5) across
    // the segment, by (−10d, +10d).
    assertEquals(155 - 10 * d, box.getCenter().x, 1e-9);
    assertEquals(55 + 10 * d, box.getCenter().y, 1e-9);
    assertRoundTrip(side, new RotatedSliderEdgeLabelModel.ModelParameter(1, 0.3, true));
    assertRoundTrip(side, new RotatedSliderEdgeLabelModel.ModelParameter(0, 0.7, false));
    // Twenty candidates are expected for this two-segment edge.
    assertEquals(2 * 5 * 2, side.getLabelCandidates(labelOfSize(), edge, src, tgt).size());
  }

  @Test
  public void discretePositionsRoundTrip() {
    RotatedDiscreteEdgeLabelModel model = new RotatedDiscreteEdgeLabelModel(63);
    model.setDistance(2);
    // Visits the six one-bit values 1, 2, 4, 8, 16 and 32, one at a time.
    for (int pos = 1; pos <= 32; pos <<= 1) {
      assertRoundTrip(model, new RotatedDiscreteEdgeLabelModel.ModelParameter(pos));
    }
    // tail lies on the first segment, distance plus half the label past the source border
    OrientedRectangle tail = model.getLabelPlacement(size, edge, src, tgt, new RotatedDiscreteEdgeLabelModel.ModelParameter(16));
    // 20 (source border) + 2 (distance) + 20 (half the 40-wide label) = 42.
    assertEquals(42, tail.getCenter().x, 1e-9);
    assertEquals(10, tail.getCenter().y, 1e-9);
    // Six candidates, one for each of the positions the loop above checked.
    assertEquals(6, model.getLabelCandidates(labelOfSize(), edge, src, tgt).size());
  }

  private EdgeLabelLayout labelOfSize() {
    // A label of the test's 40 by 10 size, so the candidates are computed for the same box as the
    // placements.
    EdgeLabelLayoutImpl label = new EdgeLabelLayoutImpl();
    label.setOrientedBox(new OrientedRectangle(0, 0, size.width, size.height));
    return label;
  }
}
