/*
 * Tests GroupingSupport against one fixed group hierarchy that the field initializers build into a
 * shared graph, node data map, parent map and group-flag map. Each test registers the grouping
 * keys through support(true), then runs the support's steps in order: hide group nodes, update
 * group layers, and then either create proxies and compute coordinates, or assign boundary nodes
 * to groups. The tests then check the resulting layer order, group membership or lane bounds.
 * TestLayers supplies a minimal list-backed layering for these calls.
 */
package y.layout.hierarchic.incremental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YList;
import y.layout.DefaultLayoutGraph;
import y.layout.grouping.GroupingKeys;

public class GroupingSupportTest {
  /**
   * Field initializers run top to bottom, so the graph and the three maps must be declared before
   * the node fields, because node() writes to all of them.
   */
  private final DefaultLayoutGraph graph = new DefaultLayoutGraph();
  private final NodeMap data = graph.createNodeMap();
  /**
   * Node data comes from the data map, and no edge data is supplied.
   */
  private final LayoutDataProvider ldp = new LayoutDataProvider() {
    public NodeData getNodeData(Node node) {
      return (NodeData) data.get(node);
    }

    public EdgeData getEdgeData(Edge edge) {
      return null;
    }
  };
  /**
   * parents maps each node to its parent group, or null at the top level, and groups flags group
   * nodes; the graph sees them only after support(true) registers them.
   */
  private final NodeMap parents = graph.createNodeMap();
  private final NodeMap groups = graph.createNodeMap();

  /** Group A holds a1, a2 and group B (holding b1); group C holds c1; c is at the top level. */
  private final Node groupA = node(null, true);
  private final Node a1 = node(groupA, false);
  private final Node groupB = node(groupA, true);
  private final Node b1 = node(groupB, false);
  private final Node a2 = node(groupA, false);
  private final Node c = node(null, false);
  private final Node groupC = node(null, true);
  private final Node c1 = node(groupC, false);

  /**
   * Each node gets fresh LayouterNodeData of type 0 plus its parent and group-flag entries, so
   * later tests can read and change its group node and swim lane.
   */
  private Node node(Node parent, boolean group) {
    Node v = graph.createNode();
    data.set(v, new HierarchicLayouter.LayouterNodeData((byte) 0));
    parents.set(v, parent);
    groups.setBool(v, group);
    return v;
  }

  private GroupingSupport support(boolean withKeys) {
    return support(withKeys, null);
  }

  /**
   * Without keys nothing is registered, which is why the first test sees the support inactive. The
   * node ID provider returns the node itself, so the parent map's node values act directly as
   * parent IDs.
   */
  private GroupingSupport support(boolean withKeys, y.base.DataProvider lanes) {
    if (withKeys) {
      graph.addDataProvider(GroupingKeys.GROUP_DPKEY, groups);
      graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, new y.util.DataProviderAdapter() {
        public Object get(Object o) {
          return o;
        }
      });
      graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parents);
    }
    return new GroupingSupport(graph, ldp, lanes);
  }

  /** One layer per row of the given order, top to bottom. */
  private static TestLayers layers(Node[][] order) {
    TestLayers layers = new TestLayers();
    for (int i = 0; i < order.length; i++) {
      Layer layer = layers.insert((byte) 0, i);
      for (int k = 0; k < order[i].length; k++) {
        layer.add(order[i][k]);
      }
    }
    return layers;
  }

  @Test
  public void hierarchyGivesParentsCommonAncestorsAndChildren() {
    // Common group node of a node with itself is the node, and with its own ancestor group it is
    // that group. Nodes under different top-level groups, or a null argument, give null. Children
    // keep creation order, while the descendants asserted here are the three non-group nodes only.
    assertFalse(support(false).isActive());

    GroupingSupport gs = support(true);
    assertTrue(gs.isActive());
    assertSame(groupB, gs.getParentNode(b1));
    assertSame(groupA, gs.getParentNode(groupB));
    assertNull(gs.getParentNode(groupA));
    assertSame(groupA, ldp.getNodeData(a1).getGroupNode());

    assertSame(groupA, gs.getCommonGroupNode(b1, a2));
    assertSame(b1, gs.getCommonGroupNode(b1, b1));
    assertSame(groupB, gs.getCommonGroupNode(groupB, b1));
    assertNull(gs.getCommonGroupNode(b1, c1));
    assertNull(gs.getCommonGroupNode(b1, null));

    assertTrue(gs.isDescendant(b1, groupA));
    assertFalse(gs.isDescendant(c1, groupA));
    assertTrue(gs.isGroupNode(groupB));
    assertFalse(gs.isGroupNode(a1));
    assertEquals(Arrays.asList(new Node[]{a1, groupB, a2}), new ArrayList(gs.getChildren(groupA)));
    assertEquals(new HashSet(Arrays.asList(new Node[]{a1, b1, a2})), new HashSet(gs.getDecendants(groupA)));
  }

  @Test
  public void layerOrderKeepsEachGroupTogether() {
    GroupingSupport gs = support(true);
    // Group nodes are hidden before layering, since the layers hold only ordinary nodes;
    // unhideGroupNodes puts them back, as the final assertion checks.
    gs.hideGroupNodes();
    TestLayers layers = new TestLayers();
    Layer layer = layers.insert((byte) 0, 0);
    Node[] order = {a1, c, b1, a2, c1};
    for (int k = 0; k < order.length; k++) {
      layer.add(order[k]);
    }
    gs.updateGroupLayers(layers);
    gs.createGroupProxies(layers, null);
    gs.computeLayerCoordinates(layers);
    // c (position 1) < group A (mean of a1, b1, a2 = 5/3) < group C (4); inside A: a1, B, a2
    assertEquals(Arrays.asList(new Node[]{c, a1, b1, a2, c1}), new ArrayList(layer.getList()));
    gs.unhideGroupNodes();
    assertTrue(graph.contains(groupA));
  }

  @Test
  public void groupsKeepTheirOrderFromLayerToLayer() {
    // c2 is made through node() before support() so that it has data, a parent and a group flag
    // like the other nodes.
    Node c2 = node(groupC, false);
    GroupingSupport gs = support(true);
    gs.hideGroupNodes();
    TestLayers layers = layers(new Node[][]{{a1, b1, c1}, {c2, a2, c}});
    gs.updateGroupLayers(layers);
    gs.createGroupProxies(layers, null);
    gs.computeLayerCoordinates(layers);
    // group A is left of group C in the upper layer, so it stays left of it in the lower one
    assertEquals(Arrays.asList(new Node[]{a2, c2, c}), new ArrayList(layers.getLayer(1).getList()));
  }

  @Test
  public void boundaryNodeBelowAnotherLooksUpThroughItToTheGroupAbove() {
    // These two nodes bypass node(), so they have no parent entry, no group flag, and type 6 data.
    // The edge chain runs a1 to upper to lower to c.
    Node upper = graph.createNode();
    data.set(upper, new HierarchicLayouter.LayouterNodeData((byte) 6));
    Node lower = graph.createNode();
    data.set(lower, new HierarchicLayouter.LayouterNodeData((byte) 6));
    graph.createEdge(a1, upper);
    graph.createEdge(upper, lower);
    graph.createEdge(lower, c);
    GroupingSupport gs = support(true);
    gs.hideGroupNodes();
    TestLayers layers = layers(new Node[][]{{a1, b1, c1}, {upper}, {a2, lower}, {c}});
    gs.updateGroupLayers(layers);
    gs.assignEdgeGroupNodesToGroups(layers);
    // the lower boundary node's only node above, past the upper one, is a1 of group A
    assertSame(groupA, ldp.getNodeData(lower).getGroupNode());
  }

  @Test
  public void lanesAreOrderedByClientObjectAndClampedToTheGroupsLanes() {
    // Sorting the YList orders descriptors by their Integer client objects, 1, 2, 3, and each then
    // gets its sorted position as computed lane index; an unassigned descriptor reports -1.
    SwimLaneDescriptor first = new SwimLaneDescriptor(new Integer(1));
    SwimLaneDescriptor second = new SwimLaneDescriptor(new Integer(2));
    SwimLaneDescriptor third = new SwimLaneDescriptor(new Integer(3));
    YList lanes = new YList(Arrays.asList(new Object[]{third, first, second}));
    lanes.sort();
    assertEquals(Arrays.asList(new Object[]{first, second, third}), new ArrayList(lanes));
    for (int k = 0; k < lanes.size(); k++) {
      ((SwimLaneDescriptor) lanes.get(k)).setComputedLaneIndex(k);
    }
    assertEquals(-1, new SwimLaneDescriptor(new Integer(0)).getComputedLaneIndex());

    ((HierarchicLayouter.LayouterNodeData) ldp.getNodeData(a1)).setSwimLaneDescriptor(second);
    ((HierarchicLayouter.LayouterNodeData) ldp.getNodeData(b1)).setSwimLaneDescriptor(first);
    ((HierarchicLayouter.LayouterNodeData) ldp.getNodeData(c1)).setSwimLaneDescriptor(third);
    // The node map passed as the lane provider makes the support compute lane bounds. Group A
    // holds a1 in lane second and b1 in lane first, so it spans first to second, while group B
    // holds only b1 and ends at first.
    GroupingSupport gs = support(true, graph.createNodeMap());
    assertSame(first, gs.getMinSwimLane(groupA));
    assertSame(second, gs.getMaxSwimLane(groupA));
    assertSame(first, gs.getMaxSwimLane(groupB));

    // a node in lane 3 moved into group A is clamped to A's last lane (2)
    HierarchicLayouter.LayouterNodeData moved = (HierarchicLayouter.LayouterNodeData) ldp.getNodeData(c1);
    ((GroupHierarchy) gs.getGroupInfo(null)).clampSwimLane(groupA, moved);
    assertSame(second, moved.getSwimLaneDescriptor());
  }

  /** A plain list of layers. */
  static class TestLayers implements Layers {
    final ArrayList list = new ArrayList();

    public int size() {
      return list.size();
    }

    public Layer getLayer(int index) {
      return (Layer) list.get(index);
    }

    public Layer insert(final byte type, int index) {
      Layer layer = new Layer() {
        NodeList nodes = new NodeList();

        public NodeList getList() {
          return nodes;
        }

        public byte getType() {
          return type;
        }

        public int getIndex() {
          return list.indexOf(this);
        }

        public void add(Node node) {
          nodes.add(node);
        }

        public void remove(Node node) {
          nodes.remove(node);
        }

        // setNodeOrder replaces the NodeList object, so lists fetched before a reorder stay at the
        // old order; the tests call getList afterwards.
        public void setNodeOrder(YList order) {
          nodes = new NodeList(order.iterator());
        }
      };
      list.add(index, layer);
      return layer;
    }

    public void remove(int index) {
      list.remove(index);
    }

    /**
     * Returns a new, empty layering.
     */
    public Layers createInstance() {
      return new TestLayers();
    }
  }
}
