package y.layout.grouping;

import java.awt.geom.Rectangle2D;

import y.base.DataProvider;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.util.GraphHider;

/**
 * A stage that hides the group nodes (with their edges) of a grouped graph while its core runs,
 * so that the core sees a flat graph; the grouping providers are removed for that time too.
 * Afterwards the groups are shown again and each non-empty group, innermost first, gets the
 * bounds its {@link GroupBoundsCalculator} computes for its children. Empty groups are hidden too
 * unless that is switched off; then the core lays them out as normal nodes.
 */
public class GroupNodeHider extends AbstractLayoutStage {
  /**
   * These providers are removed while the core runs so it sees no grouping.
   */
  private static final Object[] GROUPING_KEYS = {
      GroupingKeys.GROUP_DPKEY, GroupingKeys.NODE_ID_DPKEY, GroupingKeys.PARENT_NODE_ID_DPKEY};

  private boolean hidingEmptyGroupNodes = true;
  private GroupBoundsCalculator groupBoundsCalculator = new MinimumSizeGroupBoundsCalculator();
  /**
   * Only the hider of the latest hideGroupNodes call is kept; a second call replaces the first
   * one's hider.
   */
  private GraphHider hider;

  /**
   * Creates the stage without a core layouter.
   */
  public GroupNodeHider() {
  }

  /**
   * Creates the stage with the given core layouter.
   */
  public GroupNodeHider(Layouter core) {
    super(core);
  }

  /**
   * Sets whether group nodes without children are hidden too; true by default.
   */
  public void setHidingEmptyGroupNodes(boolean hidingEmptyGroupNodes) {
    this.hidingEmptyGroupNodes = hidingEmptyGroupNodes;
  }

  /**
   * Sets the calculator of the group bounds after the core.
   */
  public void setGroupBoundsCalculator(GroupBoundsCalculator groupBoundsCalculator) {
    this.groupBoundsCalculator = groupBoundsCalculator;
  }

  /**
   * Returns true if there is no core or the core can lay out the graph without its groups.
   */
  public boolean canLayout(LayoutGraph graph) {
    if (getCoreLayouter() == null) {
      return true;
    }
    if (!Grouping.isGrouped(graph)) {
      return getCoreLayouter().canLayout(graph);
    }
    // Hiding reads the grouping providers, so it must come before they are removed. The steps are
    // undone in reverse order.
    hideGroupNodes(graph);
    DataProvider[] providers = removeGroupingProviders(graph);
    boolean result = getCoreLayouter().canLayout(graph);
    restoreGroupingProviders(graph, providers);
    unhideGroupNodes(graph);
    return result;
  }

  /**
   * Hides the groups, runs the core, shows the groups and fits their bounds.
   */
  public void doLayout(LayoutGraph graph) {
    if (!Grouping.isGrouped(graph)) {
      doLayoutCore(graph);
      return;
    }
    hideGroupNodes(graph);
    DataProvider[] providers = removeGroupingProviders(graph);
    doLayoutCore(graph);
    restoreGroupingProviders(graph, providers);
    unhideGroupNodes(graph);

    // Built after the groups are shown again and the providers restored, so it sees the full tree.
    Grouping grouping = new Grouping(graph);
    NodeList all = grouping.getDescendants(grouping.getRoot());
    // Reversed preorder lists every node after its descendants, so inner groups get their bounds
    // before the outer groups that contain them.
    all.reverse();
    for (NodeCursor nc = all.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      // Empty groups keep the place they had; without a calculator no group is fitted.
      if (grouping.isGroupNode(n) && grouping.hasChildren(n) && groupBoundsCalculator != null) {
        Rectangle2D r = groupBoundsCalculator.calculateBounds(graph, n, grouping.getChildren(n));
        graph.setSize(n, r.getWidth(), r.getHeight());
        graph.setLocation(n, r.getX(), r.getY());
      }
    }
    grouping.dispose();
  }

  /**
   * Hides the group nodes of the graph (not the empty ones if those are kept).
   */
  public void hideGroupNodes(LayoutGraph graph) {
    // Created even for a flat graph so that unhideGroupNodes always has a hider to clear.
    hider = new GraphHider(graph);
    if (!Grouping.isGrouped(graph)) {
      return;
    }
    Grouping grouping = new Grouping(graph);
    NodeList groups = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      if (grouping.isGroupNode(n) && (hidingEmptyGroupNodes || grouping.hasChildren(n))) {
        groups.add(n);
      }
    }
    // The grouping is disposed before hiding, so its node maps are released while all nodes are
    // present.
    grouping.dispose();
    hider.hide(groups);
  }

  /**
   * Shows the group nodes hidden by the last {@link #hideGroupNodes} call again.
   */
  public void unhideGroupNodes(LayoutGraph graph) {
    if (hider != null) {
      hider.unhideAll();
      hider = null;
    }
  }

  private static DataProvider[] removeGroupingProviders(LayoutGraph graph) {
    DataProvider[] providers = new DataProvider[GROUPING_KEYS.length];
    for (int i = 0; i < GROUPING_KEYS.length; i++) {
      providers[i] = graph.getDataProvider(GROUPING_KEYS[i]);
      graph.removeDataProvider(GROUPING_KEYS[i]);
    }
    return providers;
  }

  private static void restoreGroupingProviders(LayoutGraph graph, DataProvider[] providers) {
    for (int i = 0; i < GROUPING_KEYS.length; i++) {
      // Only providers that were present are put back.
      if (providers[i] != null) {
        graph.addDataProvider(GROUPING_KEYS[i], providers[i]);
      }
    }
  }
}
