/*
 * Tests the component placer, which moves loose components or node lists into free space beside a
 * fixed part without overlapping it. The tests cover placing whole components, components chosen
 * by an id map, and single node lists on candidate segments from the layer finder. They also cover
 * placement regions with and without strict placement, and a time limit on the search. Each test
 * builds its own graph in the shared field and runs one or more placements. It then checks
 * positions, overlaps and centre distances with small helpers.
 */
package y.layout.partial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.junit.Test;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeList;
import y.base.NodeMap;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.util.Maps;

public class ComponentPlacerTest {
  /**
   * JUnit runs each test on a new instance, so every test starts with an empty graph.
   */
  DefaultLayoutGraph g = new DefaultLayoutGraph();

  Node node(double x, double y, double w, double h) {
    Node n = g.createNode();
    g.setLocation(n, x, y);
    g.setSize(n, w, h);
    return n;
  }

  boolean overlap(Node a, Node b) {
    // YRectangle.intersects compares the node boxes as they stand after placement.
    return YRectangle.intersects(g.getRectangle(a), g.getRectangle(b));
  }

  double distance(Node a, Node b) {
    // Centre-to-centre distance; the tests use a bound of 120 to check that a component lands near
    // the fixed node rather than far away.
    return YPoint.distance(g.getCenter(a), g.getCenter(b));
  }

  @Test
  public void placeComponentsMovesEachComponentNextToTheFixedPart() {
    Node f = node(0, 0, 60, 60);
    Node c = node(10, 10, 30, 30);
    Node d = node(20, 20, 30, 30);

    // Both components start inside f's 60 by 60 box, and the regions argument is null, so no
    // component has a placement region.
    new ComponentPlacer().placeComponents(g, new NodeList[] {new NodeList(c), new NodeList(d)}, null, null);

    assertEquals(new YPoint(0, 0), g.getLocation(f));
    assertFalse(overlap(c, f));
    assertFalse(overlap(d, f));
    assertFalse(overlap(c, d));
    assertTrue(distance(c, f) < 120 && distance(d, f) < 120);
  }

  @Test
  public void placeByComponentIdMovesNodesOfOneIdTogether() {
    Node f = node(0, 0, 60, 60);
    Node c1 = node(0, 10, 30, 30);
    Node c2 = node(40, 10, 30, 30);
    Edge e = g.createEdge(c1, c2);
    NodeMap ids = Maps.createHashedNodeMap();
    ids.set(f, "fixed");
    ids.set(c1, "c");
    ids.set(c2, "c");

    new ComponentPlacer().placeByComponentId(g, ids, "fixed", null, null);

    assertEquals(new YPoint(0, 0), g.getLocation(f));
    assertFalse(overlap(c1, f));
    assertFalse(overlap(c2, f));
    // The component moves as a whole, so the 40 offset between c1 and c2 and their shared y
    // survive.
    assertEquals(40, g.getX(c2) - g.getX(c1), 0);
    assertEquals(g.getY(c1), g.getY(c2), 0);
    // the edge between them moved along
    assertEquals(g.getCenter(c1), g.getSourcePointAbs(e));
  }

  // a placed above, c below, the segments from the layer finder as the layout area
  SortedSet layerSegments(Node a, Node c) {
    Edge ac = g.createEdge(a, c);
    NodeList sg = new NodeList(c);
    Map edges = new HashMap();
    edges.put(sg, new EdgeList(ac));
    NodeMap reversed = Maps.createHashedNodeMap();
    reversed.setBool(a, true);
    // a is marked in the reversed map and the search flag is on; the returned segments serve as
    // the layout area for placeNodeList.
    return new Layerfinder().computeCandidateSegments(g, sg, new NodeList(a), reversed, edges,
        new YPoint(50, 0), true, null, Maps.createHashedNodeMap(), null);
  }

  void place(ComponentPlacer cp, Node a, Node c) {
    NodeMap fixed = Maps.createHashedNodeMap();
    fixed.setBool(a, true);
    // Only a is fixed, so c is the node list to place and a is an obstacle.
    cp.placeNodeList(g, fixed, null, new NodeList(c), null, layerSegments(a, c), true);
  }

  @Test
  public void placeNodeListPutsTheNodeOnItsLayerSegment() {
    Node a = node(0, 0, 30, 30);
    Node c = node(100, 403, 30, 30);

    place(new ComponentPlacer(), a, c);

    // the segment one layer distance below a, at y 75
    assertEquals(75, g.getCenterY(c), 0);
    // c's centre x starts at 100 + 15 = 115, so c is expected to stay close to its original
    // column.
    assertEquals(115, g.getCenterX(c), 5);
    assertFalse(overlap(a, c));
  }

  @Test
  public void withoutSnappingTheNodeStaysOnItsGridCell() {
    Node a = node(0, 0, 30, 30);
    Node c = node(100, 403, 30, 30);
    ComponentPlacer cp = new ComponentPlacer();
    cp.setSnapToGrid(false);

    place(cp, a, c);

    // moved by whole cells of 5 (adaptive cell size), 3 off the segment
    assertEquals(78, g.getCenterY(c), 0);
  }

  @Test
  public void strictPlacementLeavesATooSmallRegionAFittingOneTakesTheComponent() {
    Node f = node(0, 0, 60, 60);
    Node c = node(10, 10, 30, 30);
    NodeList comp = new NodeList(c);
    PlacementRegion region = new PlacementRegion();
    // The region is 10 by 10 and cannot hold the 30 by 30 node.
    region.rectangle = new YRectangle(200, 0, 10, 10);
    Map regions = new HashMap();
    regions.put(comp, region);
    ComponentPlacer cp = new ComponentPlacer();

    // not strict: the component does not fit the region and stays where it is
    cp.placeComponents(g, new NodeList[] {comp}, regions, null);
    // c keeps its location, so in this mode a component that does not fit its region is not moved.
    assertEquals(new YPoint(10, 10), g.getLocation(c));

    // strict: it is placed anyway, outside the region, clear of the fixed node
    cp.setStrictPlacement(true);
    cp.placeComponents(g, new NodeList[] {comp}, regions, null);
    assertFalse(overlap(c, f));
    assertTrue(distance(c, f) < 120);

    // a region that fits takes the component
    region.rectangle = new YRectangle(200, 0, 100, 100);
    cp.setStrictPlacement(false);
    cp.placeComponents(g, new NodeList[] {comp}, regions, null);
    assertTrue(region.rectangle.contains(g.getCenter(c)));
  }

  /**
   * The JUnit timeout fails the test if the search ignores the limit.
   */
  @Test(timeout = 10000)
  public void searchWithUnlimitedRadiusStopsWhenTheTimeLimitRunsOut() {
    // f covers 0 to 10000 on both axes and c starts near its centre, so every spot close to c is
    // taken.
    Node f = node(0, 0, 10000, 10000);
    Node c = node(5000, 5000, 30, 30);
    ComponentPlacer cp = new ComponentPlacer();
    // the nearest free spot lies far beyond what 50 ms can search
    cp.setTimeLimit(50);

    cp.placeComponents(g, new NodeList[] {new NodeList(c)}, null, null);
    // a layout area that lies inside the fixed node only
    SortedSet area = new TreeSet(CandidateSegments.CandidateSegment.ORDER);
    // The horizontal segment at y 5015, from x 4000 to 6000, lies wholly inside f.
    area.add(new CandidateSegments.CandidateSegment(new YPoint(4000, 5015), new YPoint(6000, 5015), 0));
    NodeMap fixed = Maps.createHashedNodeMap();
    fixed.setBool(f, true);
    cp.placeNodeList(g, fixed, null, new NodeList(c), null, area, false);

    // Whatever the search returns, the fixed node stays in place.
    assertEquals(new YPoint(0, 0), g.getLocation(f));
  }
}
