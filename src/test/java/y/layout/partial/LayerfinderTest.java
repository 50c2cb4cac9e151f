/*
 * Tests the layer finder, which computes where subgraphs go relative to nodes that are already
 * placed. It can move whole subgraphs onto layers, compute candidate segments for one subgraph, or
 * compute a target rectangle for a subgraph containing a group node. Nodes come from a helper that
 * sets only the top-left location, so every node keeps the graph's default size. The expected
 * numbers follow from that size of 30.
 */
package y.layout.partial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YList;
import y.geom.LineSegment;
import y.geom.YDimension;
import y.geom.YInsets;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.grouping.GroupingKeys;
import y.util.Maps;

public class LayerfinderTest {
  /**
   * Each test gets a new instance and so a new graph.
   */
  DefaultLayoutGraph g = new DefaultLayoutGraph();

  Node node(double x, double y) {
    Node n = g.createNode();
    g.setLocation(n, x, y);
    return n;
  }

  @Test
  public void placeSubgraphsMovesEachSubgraphOntoTheLayerBelowItsParent() {
    Node a = node(0, 0);
    Node b = node(0, 100);
    Node c = node(200, 500);
    Node d = node(300, 700);
    g.createEdge(a, c);
    g.createEdge(c, d);
    NodeList placed = new NodeList();
    placed.add(a);
    placed.add(b);
    NodeList[] subgraphs = {new NodeList(c), new NodeList(d)};

    // The returned map gives each subgraph its list of segments.
    Map segments = new Layerfinder().placeSubgraphs(g, subgraphs, placed);

    // c goes to the layer after its parent's (b's), d to a new layer one layer distance further
    assertEquals(new YPoint(215, 115), g.getCenter(c));
    // Both subgraphs keep their x, which is location plus half width 15, while their centres move
    // to y 115 and 215, so the two layers lie 100 apart.
    assertEquals(new YPoint(315, 215), g.getCenter(d));
    LineSegment first = (LineSegment) ((YList) segments.get(subgraphs[0])).first();
    // The first segment for c lies on c's new centre line at y 115.
    assertEquals(115, first.getFirstEndPoint().y, 0);
    assertEquals(115, first.getSecondEndPoint().y, 0);
    assertFalse(YRectangle.intersects(g.getRectangle(c), g.getRectangle(a)));
    assertFalse(YRectangle.intersects(g.getRectangle(c), g.getRectangle(b)));
  }

  @Test
  public void candidateSegmentsLieOneLayerDistanceBelowTheParent() {
    Node a = node(0, 0);
    Node c = node(100, 400);
    Edge ac = g.createEdge(a, c);
    NodeList placed = new NodeList(a);
    NodeList sg = new NodeList(c);
    Map edges = new HashMap();
    edges.put(sg, new EdgeList(ac));
    NodeMap reversed = Maps.createHashedNodeMap();
    reversed.setBool(a, true);
    NodeMap noGroups = Maps.createHashedNodeMap();
    Layerfinder lf = new Layerfinder();
    YPoint origin = new YPoint(50, 0);

    // The seventh argument turns the search on; the resulting set is ordered by priority, best
    // first.
    SortedSet bfs = lf.computeCandidateSegments(g, sg, placed, reversed, edges, origin, true, null, noGroups, null);
    // preferred line: a's bottom 30 + layer distance 30 + half of c's height 15
    CandidateSegments.CandidateSegment best = (CandidateSegments.CandidateSegment) bfs.first();
    assertEquals(0, best.getPriority());
    assertEquals(75, best.getFirstEndPoint().y, 0);
    assertTrue(best.isHorizontal());
    // the placed neighbour a gives a vertical line through its center
    CandidateSegments.CandidateSegment last = (CandidateSegments.CandidateSegment) bfs.last();
    // a's centre x is 0 + 15.
    assertEquals(15, last.getFirstEndPoint().x, 0);
    assertFalse(last.isHorizontal());
    assertEquals(2, bfs.size());

    // without the search there is one line, three bounding box widths long
    SortedSet plain = lf.computeCandidateSegments(g, sg, placed, reversed, edges, origin, false, null, noGroups, null);
    assertEquals(1, plain.size());
    CandidateSegments.CandidateSegment line = (CandidateSegments.CandidateSegment) plain.first();
    // The nodes span x 0 to 130, a box 130 wide, and the line reaches one width beyond each side:
    // from -130 to 130 + 130 = 260, so it is 390 long.
    assertEquals(new YPoint(-130, 75), line.getFirstEndPoint());
    assertEquals(new YPoint(260, 75), line.getSecondEndPoint());
  }

  @Test
  public void groupRectangleKeepsLayerDistancePlusTopInsetBelowTheParent() {
    Node a = node(0, 0);
    Node group = node(100, 300);
    Node child = node(110, 320);
    // The edge from a leads into the subgraph at child, the group's only child.
    Edge in = g.createEdge(a, child);
    NodeMap ids = Maps.createHashedNodeMap();
    NodeMap parents = Maps.createHashedNodeMap();
    ids.set(group, "g");
    ids.set(child, "k");
    ids.set(a, "a");
    parents.set(child, "g");
    g.addDataProvider(GroupingKeys.NODE_ID_DPKEY, ids);
    g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parents);
    NodeMap insets = Maps.createHashedNodeMap();
    insets.set(group, new YInsets(20, 0, 0, 0));
    g.addDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY, insets);
    NodeMap isGroup = Maps.createHashedNodeMap();
    isGroup.setBool(group, true);
    NodeMap sizes = Maps.createHashedNodeMap();
    // The sizes map gives the group 100 by 60, and half of 60 is the 30 in the expected y.
    sizes.set(group, new YDimension(100, 60));
    NodeList sg = new NodeList(group);
    sg.add(child);

    Layerfinder.RectangleWithPreferredPoint r = new Layerfinder().computeRectangle(g, sg,
        Maps.createHashedNodeMap(), new EdgeList(in), new YPoint(0, 0), null, isGroup, sizes);

    // parent center 15 + half group height 30 + layer distance 30 + top inset 20
    assertEquals(95, r.getPrefferedPoint().y, 0);
    // After the call the group node is expected to carry the size from the sizes map.
    assertEquals(new YDimension(100, 60), g.getSize(group));
  }
}
