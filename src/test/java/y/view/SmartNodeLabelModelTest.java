package y.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.layout.NodeLabelCandidate;

/**
 * The smart node label model: parameters from boxes and boxes from parameters.
 */
public class SmartNodeLabelModelTest {
  private static final YDimension SIZE = new YDimension(20, 10);

  /**
   * 60 by 40, upper-left corner at the origin.
   */
  private static NodeRealizer node() {
    NodeRealizer n = new GenericNodeRealizer();
    n.setSize(60, 40);
    return n;
  }

  // a 20 by 10 upright box with its upper-left corner at (x, y)
  private static OrientedRectangle box(double x, double y) {
    // The anchor is the lower-left corner and the up vector points to -y, so the anchor's y is y +
    // 10.
    return new OrientedRectangle(x, y + 10, 20, 10);
  }

  private static void assertBox(double x, double y, OrientedRectangle r) {
    assertEquals(x, r.getAnchorX(), 1e-9);
    assertEquals(y + 10, r.getAnchorY(), 1e-9);
    assertEquals(0, r.getUpX(), 1e-9);
    assertEquals(-1, r.getUpY(), 1e-9);
  }

  @Test
  public void boxToParameterToBox() {
    SmartNodeLabelModel m = new SmartNodeLabelModel();
    NodeRealizer n = node();
    // (70,15) is 10 right of the border at x 60 and centred vertically: (40 - 10) / 2 = 15.
    Object p = m.createModelParameter(box(70, 15), n);
    assertBox(70, 15, m.getLabelPlacement(SIZE, n, p));
    // the parameter is relative to the node: it keeps the gap of 10 to the right border
    n.setLocation(100, 100);
    n.setSize(80, 40);
    // Right border 100 + 80 = 180, plus the gap of 10, gives 190; 100 + 15 gives 115.
    assertBox(190, 115, m.getLabelPlacement(SIZE, n, p));
  }

  @Test
  public void discreteAlignedAndCandidateParameters() {
    SmartNodeLabelModel m = new SmartNodeLabelModel();
    NodeRealizer n = node();
    // outside positions keep the distance 4 outside, inside positions 4 inside
    assertBox(64, 15, m.getLabelPlacement(SIZE, n, m.createDiscreteModelParameter(SmartNodeLabelModel.POSITION_EAST)));
    assertBox(4, 4, m.getLabelPlacement(SIZE, n, m.createDiscreteModelParameter(SmartNodeLabelModel.POSITION_TOP_LEFT)));
    // An unknown position falls back to the centre: ((60 - 20) / 2, 15) = (20, 15).
    assertBox(20, 15, m.getLabelPlacement(SIZE, n, m.createDiscreteModelParameter(99)));
    // a box exactly the distance inside the left border snaps to the border
    SmartNodeLabelModel.ModelParameter snap = (SmartNodeLabelModel.ModelParameter) m.createModelParameter(box(4, 15), n);
    // Ratio -0.5 is the left border; the offset 4 is the inside distance.
    assertEquals(-0.5, snap.getNodeRatioX(), 0);
    assertEquals(4, snap.getOffsetX(), 0);

    // aligned left: the label keeps its gap to the left border when the node grows
    Object left = m.createAlignedModelParameter(box(10, 15), n, SmartNodeLabelModel.ALIGNMENT_LEFT);
    n.setSize(200, 40);
    assertBox(10, 15, m.getLabelPlacement(SIZE, n, left));
    n.setSize(60, 40);

    // 8 outside positions, the centre, 8 inside positions, all of the label's size
    YList candidates = m.getLabelCandidates(n.getLabel(), n);
    assertEquals(17, candidates.size());
    YDimension labelSize = n.getLabel().getOrientedBox().getSize();
    OrientedRectangle north = ((NodeLabelCandidate) candidates.get(0)).getBox();
    // The north candidate's lower edge is 4 above the top border.
    assertEquals(-4, north.getAnchorY(), 1e-9);
    assertEquals(labelSize, north.getSize());
    // Index 8 is the centre candidate: y = 40 / 2 = 20.
    assertEquals(20, ((NodeLabelCandidate) candidates.get(8)).getBox().getCenter().y, 1e-9);

    try {
      m.createModelParameter(new OrientedRectangle(Double.NaN, 0, 20, 10), n);
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }
}
