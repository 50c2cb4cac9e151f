/*
 * Tests the orthogonal core directly. It feeds the core edge end descriptors, edge layout
 * descriptors and label data through data providers and checks the resulting geometry. The first
 * test covers edge direction and shared source ports. The second covers minimum segment lengths,
 * track sharing in sketch mode and space made for labels. The third covers when nodes may share a
 * column. Nodes come from a helper that sets only a centre on the x axis, so in the first and
 * third tests all nodes start on one point and the core alone decides the arrangement.
 */
package y.layout.orthogonal.g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeMap;
import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.orthogonal.EdgeLayoutDescriptor;
import y.layout.orthogonal.OrthogonalLayouter;
import y.util.Maps;

public class OrthogonalCoreTest {
  private static EdgeEndDescriptor single(boolean directed) {
    // The first argument follows the directed flag; the other values are the same for every end
    // built here.
    return new EdgeEndDescriptor((short) (directed ? 1 : 0), (short) 2, (short) 1, false,
        (short) 1);
  }

  private static Node node(DefaultLayoutGraph g, double x) {
    Node v = g.createNode();
    // Only the centre is set and y is always 0, so order along x is the only hint the input gives.
    g.setCenter(v, x, 0);
    return v;
  }

  @Test
  public void directedEdgesGoUpAndGroupedEndsShareAPort() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node a = node(g, 0);
    Node b = node(g, 0);
    Node c = node(g, 0);
    Edge ab = g.createEdge(a, b);
    Edge ac = g.createEdge(a, c);
    Edge ca = g.createEdge(c, a);
    Edge ba = g.createEdge(b, a);
    EdgeMap src = Maps.createHashedEdgeMap();
    EdgeMap tgt = Maps.createHashedEdgeMap();
    // One descriptor object shared by the source ends of ab and ac ties them into one group.
    EdgeEndDescriptor group =
        new EdgeEndDescriptor((short) 1, (short) 1, (short) 2, false, (short) 1);
    src.set(ab, group);
    src.set(ac, group);
    tgt.set(ab, single(true));
    tgt.set(ac, single(true));
    EdgeEndDescriptor loose = single(false);
    // The same undirected descriptor serves both ends of ca.
    src.set(ca, loose);
    tgt.set(ca, loose);
    // ba runs back against ab, so a and b form a directed cycle whose two edges cannot both point
    // up.
    EdgeEndDescriptor back = single(true);
    src.set(ba, back);
    tgt.set(ba, back);
    g.addDataProvider(EdgeEndDescriptor.SOURCE_DPKEY, src);
    g.addDataProvider(EdgeEndDescriptor.TARGET_DPKEY, tgt);
    new OrthogonalCore().doLayout(g);
    // a -> b and a -> c go up (smaller y) from one shared port; the directed cycle a-b-a keeps
    // one edge up; the undirected edge gets its own ports
    assertTrue(g.getCenterY(b) < g.getCenterY(a));
    assertTrue(g.getCenterY(c) < g.getCenterY(a));
    // Grouped source ends must meet at one point.
    assertEquals(g.getSourcePointAbs(ab), g.getSourcePointAbs(ac));
    assertFalse(g.getTargetPointAbs(ca).equals(g.getSourcePointAbs(ab)));
    assertFalse(g.getSourcePointAbs(ba).equals(g.getTargetPointAbs(ab)));
  }

  @Test
  public void segmentLengthsLabelsAndTrackSharing() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node a = node(g, 0);
    Node b = node(g, 100);
    Node c = node(g, 200);
    Node d = node(g, 300);
    Edge ab = g.createEdge(a, b);
    Edge cd = g.createEdge(c, d);
    EdgeMap descriptors = Maps.createHashedEdgeMap();
    EdgeLayoutDescriptor long_ = new EdgeLayoutDescriptor();
    long_.setMinimumFirstSegmentLength(60);
    descriptors.set(ab, long_);
    g.addDataProvider(OrthogonalLayouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY, descriptors);

    // postprocessing 2: the two disjoint edges share a track line
    OrthogonalCore core = new OrthogonalCore();
    core.setSketchMode(true);
    core.doLayout(g);
    assertEquals(g.getPath(ab).toArray()[1].y, g.getPath(cd).toArray()[1].y, 1e-9);
    YPoint[] p = g.getPath(ab).toArray();
    // The first segment of ab runs vertically from the port, so its length is the y distance
    // between the first two path points; the 60 comes from the edge layout descriptor.
    assertTrue(Math.abs(p[0].y - p[1].y) >= 60);
    // Sketch mode is expected to keep the left-to-right order of the input centres 0, 100 and 200.
    assertTrue(g.getCenterX(a) < g.getCenterX(b) && g.getCenterX(b) < g.getCenterX(c));

    // postprocessing 3, an edge label and a wide node label
    EdgeMap edgeLabels = Maps.createHashedEdgeMap();
    // The label is read again after layout through this same object, so the core must write its
    // placement back into it.
    LabelLayoutData label = new LabelLayoutData(new OrientedRectangle(0, 0, 40, 12), (byte) 0);
    edgeLabels.set(cd, new LabelLayoutData[]{label});
    NodeMap nodeLabels = Maps.createHashedNodeMap();
    // The node label starts 15 right of a's centre, which is a's right border for the default
    // width of 30, and reaches 100 further.
    nodeLabels.set(a, new LabelLayoutData[]{new LabelLayoutData(
        new OrientedRectangle(g.getCenterX(a) + 15, g.getCenterY(a), 100, 10), (byte) 0)});
    g.addDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY, edgeLabels);
    g.addDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY, nodeLabels);
    core.b((short) 3);
    core.setEdgeLabelingEnabled(true);
    core.setNodeLabelingEnabled(true);
    core.doLayout(g);
    // Once the label needs room, cd can no longer share its track with ab.
    assertTrue(g.getPath(ab).toArray()[1].y != g.getPath(cd).toArray()[1].y);
    YRectangle box = label.getBounds().getBoundingBox();
    double track = g.getPath(cd).toArray()[1].y;
    // The label box must fit between the bottom of c, which is its centre plus 15, and the
    // horizontal track of cd.
    assertTrue(box.getY() + box.getHeight() <= track && box.getY() >= g.getCenterY(c) + 15);
    // b's left border must clear the node label's right end, at a's centre plus 115.
    assertTrue(g.getCenterX(b) - 15 >= g.getCenterX(a) + 115);
  }

  @Test
  public void nodesShareAColumnWhereNoEdgePassesThem() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node a = node(g, 0);
    Node b = node(g, 0);
    Node c = node(g, 0);
    EdgeMap ends = Maps.createHashedEdgeMap();
    Edge ab = g.createEdge(a, b);
    Edge bc = g.createEdge(b, c);
    ends.set(ab, single(true));
    ends.set(bc, single(true));
    g.addDataProvider(EdgeEndDescriptor.SOURCE_DPKEY, ends);
    g.addDataProvider(EdgeEndDescriptor.TARGET_DPKEY, ends);
    // a chain: one column, straight edges
    new OrthogonalCore().doLayout(g);
    // With no edge passing b, a and c line up and both edges stay straight.
    assertEquals(g.getCenterX(a), g.getCenterX(c), 1e-9);
    assertEquals(g.getSourcePointAbs(ab).x, g.getTargetPointAbs(ab).x, 1e-9);
    assertEquals(g.getSourcePointAbs(bc).x, g.getTargetPointAbs(bc).x, 1e-9);

    // a -> c runs past b, so b gets a column of its own
    Edge ac = g.createEdge(a, c);
    ends.set(ac, single(true));
    // A new core lays out the enlarged graph, starting from the centres left by the first run.
    new OrthogonalCore().doLayout(g);
    assertTrue(g.getCenterX(b) != g.getCenterX(a) && g.getCenterX(b) != g.getCenterX(c));
    YRectangle box = g.getRectangle(b);
    double x = g.getSourcePointAbs(ac).x;
    // ac's source port x lies outside b's box, so the edge cannot run through b.
    assertTrue(x < box.getX() || x > box.getX() + box.getWidth());
  }
}
