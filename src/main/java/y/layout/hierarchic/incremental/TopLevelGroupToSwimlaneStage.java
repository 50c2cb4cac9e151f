package y.layout.hierarchic.incremental;

import java.awt.Rectangle;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import y.base.DataProvider;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.geom.YDimension;
import y.geom.YInsets;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.NodeLayout;
import y.layout.grouping.GroupingKeys;
import y.layout.hierarchic.IncrementalHierarchicLayouter;
import y.util.Comparators;
import y.util.DataProviderAdapter;
import y.util.GraphHider;

/**
 * An {@link y.layout.AbstractLayoutStage} that turns the top-level group nodes of a grouped graph
 * into swimlanes for the core layouter.
 * 
 * <p>
 * The top-level group nodes are hidden while the core layouter runs. Their descendants are assigned
 * to the lane of their top-level group, all other nodes share one additional lane.
 * Afterwards the top-level group nodes are resized and moved so that they cover their lanes.
 * </p>
 * <p>
 * The size of the bounds of the top-level group is defined by the {@link GroupingKeys#GROUP_NODE_INSETS_DPKEY}
 * and {@link GroupingKeys#MINIMUM_NODE_SIZE_DPKEY} values.
 * </p>
 * <p>
 * Additional spacing between the lanes can be specified with the
 * {@link #setSpacing(double) spacing} of the layout stage.
 * </p>
 */
public class TopLevelGroupToSwimlaneStage extends AbstractLayoutStage {
  private boolean fromSketchSwimlaneOrderingEnabled;
  private double spacing;

  /**
   * Returns the additional spacing between the lanes.
   */
  public double getSpacing() {
    return spacing;
  }

  /**
   * Sets the additional spacing between the lanes.
   * @see #getSpacing()
   */
  public void setSpacing(double spacing) {
    this.spacing = spacing;
  }

  /**
   * Returns whether the top-level groups are laid out according to their
   * relative position in the input diagram.
   * The default is <code>false</code>.
   */
  public boolean isFromSketchSwimlaneOrderingEnabled() {
    return fromSketchSwimlaneOrderingEnabled;
  }

  /**
   * Specifies whether the top-level groups are laid out according to their
   * relative position in the input diagram.
   * @see #isFromSketchSwimlaneOrderingEnabled()
   */
  public void setFromSketchSwimlaneOrderingEnabled(boolean fromSketchSwimlaneOrderingEnabled) {
    this.fromSketchSwimlaneOrderingEnabled = fromSketchSwimlaneOrderingEnabled;
  }

  public boolean canLayout(final LayoutGraph graph) {
    return getCoreLayouter() != null && getCoreLayouter().canLayout(graph);
  }

  public void doLayout(final LayoutGraph graph) {
    if (graph.isEmpty()) {
      return;
    }
    final DataProvider nodeGroupKey = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
    final DataProvider rootsKey = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
    final DataProvider parentsKey = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
    if (nodeGroupKey == null || rootsKey == null || parentsKey == null) {
      getCoreLayouter().doLayout(graph);
      return;
    }

    HashSet ids = new HashSet();
    for (NodeCursor c = graph.nodes(); c.ok(); c.next()) {
      ids.add(rootsKey.get(c.node()));
    }

    final NodeList roots = new NodeList();
    final Map descriptorMap = new HashMap();
    final Map id2Node = new HashMap();
    int d = 0;
    final DataProvider insetsKey = graph.getDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
    final DataProvider minSizeKey = graph.getDataProvider(GroupingKeys.MINIMUM_NODE_SIZE_DPKEY);
    // determine the top-level group nodes...
    for (NodeCursor c = graph.nodes(); c.ok(); c.next()) {
      final Node n = c.node();
      id2Node.put(rootsKey.get(n), n);
      // A group is top-level when its parent id matches no node id in the graph, so a null or
      // dangling parent id also counts as top-level.
      if (nodeGroupKey.getBool(n) && !ids.contains(parentsKey.get(n)) && !roots.contains(n)) {
        roots.add(n);

        // the descriptors for the groups nodes sort the lanes:
        final NodeOrderKey sortKey = new NodeOrderKey(graph, n, d++);
        final InsetLaneDescriptor descriptor = new InsetLaneDescriptor(sortKey);
        descriptor.setRightLaneInset(0);
        descriptor.setLeftLaneInset(0);
        // use the group insets as lane insets
        if (insetsKey != null) {
          final YInsets insets = YInsets.asYInsets(insetsKey.get(n));
          if (insets != null) {
            descriptor.setLeftLaneInset(insets.left);
            descriptor.setRightLaneInset(insets.right);
          }
        }
        // use the minimum width of the group as minimum lane width
        if (minSizeKey != null) {
          final Object minSize = minSizeKey.get(n);
          if (minSize instanceof YDimension) {
            descriptor.setMinimumLaneWidth((((YDimension) minSize).getWidth()));
          }
        }
        // The base insets are kept so that everything added later (spacing, widths of lanes
        // without nodes) can be subtracted again when the group node is fitted to its lane.
        descriptor.leftInsetBase = descriptor.getLeftLaneInset();
        descriptor.rightInsetBase = descriptor.getRightLaneInset();
        // Spacing goes into the right inset only, so each lane is followed by one gap of that
        // width; the minimum width of the lane grows by it, as the group node leaves it out.
        descriptor.setRightLaneInset(descriptor.getRightLaneInset() + spacing);
        descriptor.setMinimumLaneWidth(descriptor.getMinimumLaneWidth() + spacing);
        descriptor.setIndexFixed(fromSketchSwimlaneOrderingEnabled);
        descriptorMap.put(n, descriptor);
      }
    }

    final GraphHider hider = new GraphHider(graph);
    // the top-level group nodes are hidden for the core layouter as they are laid out separately
    final Comparator rootOrder = new Comparator() {
      public int compare(Object k1, Object k2) {
        return ((Comparable) descriptorMap.get(k1)).compareTo(descriptorMap.get(k2));
      }
    };
    // Edges at the hidden groups keep stale bends otherwise; resetting them reduces each one to a
    // straight path between its ports.
    hider.hide(roots);
    for (EdgeCursor ec = hider.hiddenEdges(); ec.ok(); ec.next()) {
      LayoutTool.resetPath(graph, ec.edge());
    }
    // the remaining nodes are laid out in the swimlanes of their top-level groups or in one common lane...
    if (!graph.isEmpty()) {
      // create a dummy swimlane descriptor for the nodes outside of the top-level groups
      final SwimLaneDescriptor isolatedLaneDescriptor = new SwimLaneDescriptor(new NodeOrderKey(graph, null, ++d));
      isolatedLaneDescriptor.setIndexFixed(false);
      isolatedLaneDescriptor.setLeftLaneInset(0.0d);
      isolatedLaneDescriptor.setRightLaneInset(spacing);

      // create a data provider that skips the top-level group nodes in the parent hierarchy
      final DataProvider swimlaneParentsKey = new DataProviderAdapter() {
        public Object get(Object dataHolder) {
          Object pId = parentsKey.get(dataHolder);
          final Object pRootNode = id2Node.get(pId);
          if (roots.contains(pRootNode)) {
            return parentsKey.get(pRootNode);
          } else {
            return pId;
          }
        }
      };

      // This replaces the original parent provider until the core layouter returns. It is restored
      // right after the layout, so an exception in between leaves the replacement in place.
      graph.removeDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
      graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, swimlaneParentsKey);
      // create a temporary map for the swimlane descriptors
      final NodeMap descMap = graph.createNodeMap();
      final Set layoutedRoots = new HashSet();
      // assign the swimlane descriptor of its top-level group node to each descendant,
      // all other nodes get the common descriptor
      for (NodeCursor ng = graph.nodes(); ng.ok(); ng.next()) {
        final Node np = ng.node();
        // This walks up the parent chain until it reaches an id that is not in the graph or a
        // top-level group. Ids are unique per node, so the walk ends unless the parent ids form a
        // cycle.
        Object pid = parentsKey.get(np);
        while (true) {
          if (!ids.contains(pid)) {
            descMap.set(np, isolatedLaneDescriptor);
            break;
          }
          final Node parent = (Node) id2Node.get(pid);
          if (roots.contains(parent)) {
            descMap.set(np, (SwimLaneDescriptor) descriptorMap.get(parent));
            layoutedRoots.add(parent);
            break;
          }
          pid = parentsKey.get(parent);
        }
      }
      // Groups that received no node get no lane. With sketch ordering their width is reserved as
      // extra inset on the nearest lane to the left, or carried into the left inset of the next
      // lane with nodes if none precedes. For example, an empty group of width 80 with spacing 10
      // after lane A grows A's right inset by 90.
      if (layoutedRoots.size() != roots.size() && fromSketchSwimlaneOrderingEnabled) {
        roots.sort(rootOrder);
        double isolatedSwimlaneWidthAccumulator = 0.0d;
        SwimLaneDescriptor last = null;
        for (NodeCursor ng = roots.nodes(); ng.ok(); ng.next()) {
          final Node node = ng.node();
          SwimLaneDescriptor nodedesc = (SwimLaneDescriptor) descriptorMap.get(node);
          if (!layoutedRoots.contains(node)) {
            double laneWidth = graph.getLayout(node).getWidth();
            if (last == null) {
              isolatedSwimlaneWidthAccumulator += laneWidth + spacing;
            } else {
              last.setRightLaneInset(last.getRightLaneInset() + laneWidth + spacing);
            }
          } else {
            nodedesc.setLeftLaneInset(nodedesc.getLeftLaneInset() + isolatedSwimlaneWidthAccumulator);
            last = nodedesc;
            isolatedSwimlaneWidthAccumulator = 0.0d;
          }
        }
      }
      // swap the previous assignment of the swimlanes with the new temporary assignment
      DataProvider old = graph.getDataProvider(IncrementalHierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY);
      if (old != null) {
        graph.removeDataProvider(old);
      }
      graph.addDataProvider(IncrementalHierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY, descMap);

      // layout with the new assignment of the swimlanes
      getCoreLayouter().doLayout(graph);
      // restore the original assignment of the swimlanes
      graph.removeDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
      graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parentsKey);
      graph.removeDataProvider(IncrementalHierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY);
      if (old != null) {
        graph.addDataProvider(IncrementalHierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY, old);
      }
      graph.disposeNodeMap(descMap);
      // The bounds must be taken before unhiding, so they cover only the nodes laid out in lanes.
      final Rectangle bounds = graph.getBoundingBox();
      hider.unhideAll();

      // compute the vertical bounds for the top-level lanes, as well as to
      // align the top-level group node in the 'hierarchy' direction
      double minY = bounds.y;
      double maxY = bounds.y + bounds.height;
      if (insetsKey != null) {
        for (NodeCursor ng = roots.nodes(); ng.ok(); ng.next()) {
          YInsets insets = YInsets.asYInsets(insetsKey.get(ng.node()));
          if (insets != null) {
            // All lanes share one vertical extent: the largest top and bottom insets of any group,
            // measured from the layout bounds.
            minY = Math.min(bounds.y - insets.top, minY);
            maxY = Math.max(bounds.y + bounds.height + insets.bottom, maxY);
          }
        }
      } else {
        // add a small margin
        minY -= 10;
        maxY += 10;
      }
      double lanesHeight = maxY - minY;
      // The lane height is raised to the largest minimum height of any group, but the lanes keep
      // their top at minY.
      if (minSizeKey != null) {
        for (NodeCursor ng = roots.nodes(); ng.ok(); ng.next()) {
          Object minSize = minSizeKey.get(ng.node());
          if (minSize instanceof YDimension) {
            double minHeight = ((YDimension) minSize).getHeight();
            if (lanesHeight < minHeight) {
              lanesHeight = minHeight;
            }
          }
        }
      }

      // This flag is true once some group has been placed. Only the first placed lane fills in the
      // empty groups before it.
      boolean recursionStopper = false;
      double lastNodeRight = -Double.MAX_VALUE;
      double rightLaneLastNodeRight = Double.NaN;
      // if no top-level group received any node, the groups are placed after the common lane...
      if (layoutedRoots.isEmpty()) {
        recursionStopper = true;
        lastNodeRight = rightLaneLastNodeRight = isolatedLaneDescriptor.getComputedLanePosition() + isolatedLaneDescriptor.getComputedLaneWidth();
      }
      for (NodeCursor cursor = roots.nodes(); cursor.ok(); cursor.next()) {
        Node topLevelNode = cursor.node();
        SwimLaneDescriptor topLevelNodeDesc = (SwimLaneDescriptor) descriptorMap.get(topLevelNode);
        final NodeLayout layout = graph.getNodeLayout(topLevelNode);
        int laneIdx = topLevelNodeDesc.getComputedLaneIndex();
        if (laneIdx < 0) {
          if (recursionStopper && fromSketchSwimlaneOrderingEnabled) {
            // top-level nodes that belong to no lane are placed right of the previously placed node
            layout.setSize(layout.getWidth(), lanesHeight);
            layout.setLocation(rightLaneLastNodeRight + spacing, minY);
            rightLaneLastNodeRight = layout.getX() + layout.getWidth();
          }
          continue;
        }
        // the group node covers its lane, without the insets added for the groups without lane
        double minDLeft = 0.0d;
        double minDRight = 0.0d;
        if (topLevelNodeDesc instanceof InsetLaneDescriptor) {
          InsetLaneDescriptor dd = (InsetLaneDescriptor) topLevelNodeDesc;
          // These differences are the widths added to the base insets above. Subtracting them
          // keeps the group node from covering the space reserved for spacing or for empty groups.
          minDLeft = topLevelNodeDesc.getLeftLaneInset() - dd.leftInsetBase;
          minDRight = topLevelNodeDesc.getRightLaneInset() - dd.rightInsetBase;
        }
        layout.setSize(topLevelNodeDesc.getComputedLaneWidth() - (minDLeft + minDRight), lanesHeight);
        layout.setLocation(topLevelNodeDesc.getComputedLanePosition() + minDLeft, minY);
        rightLaneLastNodeRight = layout.getX() + layout.getWidth();
        lastNodeRight = Math.max(rightLaneLastNodeRight, lastNodeRight);
        // might need to place more unlaid out nodes to the left if from sketch is enabled...  
        if (!recursionStopper && fromSketchSwimlaneOrderingEnabled) {
          // This locates the current group in the sorted list and steps back one, so the groups
          // sorted before it are stacked leftward from its left edge, each separated by the
          // spacing.
          NodeCursor prev = roots.nodes();
          for (; prev.ok(); prev.next()) {
            if (prev.current() == topLevelNode) {
              break;
            }
          }
          prev.prev();
          double prevX = layout.getX();
          for (; prev.ok(); prev.prev()) {
            NodeLayout prevLayout = graph.getNodeLayout(prev.node());
            prevLayout.setSize(prevLayout.getWidth(), lanesHeight);
            prevLayout.setLocation(prevX - prevLayout.getWidth() - spacing, minY);
            prevX -= prevLayout.getWidth() + spacing;
          }
        }
        recursionStopper = true;
      }

      // Without sketch ordering, groups without lane are appended right of the rightmost placed
      // group, in list order.
      if (!fromSketchSwimlaneOrderingEnabled) {
        // place the top-level nodes without lane at the end (right)
        for (NodeCursor cursor = roots.nodes(); cursor.ok(); cursor.next()) {
          Node topLevelNode = cursor.node();
          SwimLaneDescriptor topLevelNodeDesc = (SwimLaneDescriptor) descriptorMap.get(topLevelNode);
          int laneIdx = topLevelNodeDesc.getComputedLaneIndex();
          if (laneIdx >= 0) {
            continue;
          }
          final NodeLayout layout = graph.getNodeLayout(topLevelNode);
          layout.setSize(layout.getWidth(), lanesHeight);
          layout.setLocation(lastNodeRight + spacing, minY);
          lastNodeRight = layout.getX() + layout.getWidth();
        }
      }
      return;
    }
    // Reached only when the graph held nothing but top-level groups. The groups are then placed in
    // a row starting at x = 0, all with the tallest group's height.
    hider.unhideAll();

    // layout the top-level nodes one next to the other with equal height...
    if (fromSketchSwimlaneOrderingEnabled) {
      roots.sort(rootOrder);
    }
    double maxHeight = 0.0;
    for (NodeCursor ng = roots.nodes(); ng.ok(); ng.next()) {
      maxHeight = Math.max(maxHeight, graph.getLayout(ng.node()).getHeight());
    }
    double x = 0.0;
    for (NodeCursor ng = roots.nodes(); ng.ok(); ng.next()) {
      final NodeLayout layout = graph.getLayout(ng.node());
      layout.setSize(layout.getWidth(), maxHeight);
      layout.setLocation(x, 0.0d);
      // For example, with widths 100 and 50 and spacing 10, the groups start at x = 0 and x = 110.
      x += layout.getWidth() + spacing;
    }
  }

  /**
   * Orders the lanes by the x-coordinate of the center of their group node and then by creation index.
   * A key without node comes first.
   */
  private static class NodeOrderKey implements Comparable {
    private final LayoutGraph graph;
    private final Node node;
    private int index;

    public NodeOrderKey(LayoutGraph graph, Node node, int index) {
      this.graph = graph;
      this.node = node;
      this.index = index;
    }

    public int compareTo(Object o) {
      NodeOrderKey r = (NodeOrderKey) o;
      if (node == null) {
        // The null key sorts before any node key and equals only itself or another null key.
        return o != this && r.node != null ? -1 : 0;
      }
      if (r.node == null) {
        return +1;
      }
      NodeLayout ln = graph.getLayout(node);
      NodeLayout rn = graph.getLayout(r.node);
      // Centers are read from the current layout, so the order follows the input positions only
      // while the groups have not been moved yet.
      int cx = Comparators.compare(ln.getX() + ln.getWidth() * 0.5d, rn.getX() + rn.getWidth() * 0.5d);
      if (cx == 0) {
        return Comparators.compare(index, r.index);
      }
      return cx;
    }
  }

  /**
   * This descriptor remembers the insets taken from the group before spacing and reserved widths
   * were added.
   */
  private static class InsetLaneDescriptor extends SwimLaneDescriptor {
    double leftInsetBase;
    double rightInsetBase;

    private InsetLaneDescriptor(Comparable sortKey) {
      super(sortKey);
    }
  }
}
