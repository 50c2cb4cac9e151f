package y.layout.genealogy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

import y.base.DataMap;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.WrongGraphStructure;
import y.geom.YInsets;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.AbstractLayoutStage;
import y.layout.CanonicMultiStageLayouter;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.LayoutMultiplexer;
import y.layout.LayoutStage;
import y.layout.Layouter;
import y.layout.NodeLayout;
import y.layout.OrientationLayouter;
import y.layout.PortConstraint;
import y.layout.PortConstraintKeys;
import y.layout.grouping.Grouping;
import y.layout.grouping.GroupingKeys;
import y.layout.grouping.RecursiveGroupLayouter;
import y.layout.hierarchic.IncrementalHierarchicLayouter;
import y.layout.hierarchic.incremental.EdgeLayoutDescriptor;
import y.layout.hierarchic.incremental.NodeLayoutDescriptor;
import y.layout.hierarchic.incremental.SequenceConstraintFactory;
import y.layout.router.ChannelEdgeRouter;
import y.layout.router.OrthogonalPatternEdgeRouter;
import y.util.Comparators;
import y.util.GraphHider;
import y.util.Maps;

/**
 * A layouter for family trees.
 * <br>
 * In order to determine the family structure, nodes
 * must have a value in a {@link DataProvider} registered under
 * {@link #DP_KEY_FAMILY_TYPE DP_KEY_FAMILY_TYPE}.
 * <br>
 * The following assumptions are made
 * about the input graphs:
 * <ul>
 * <li>All nodes belong to {@link #TYPE_FAMILY TYPE_FAMILY}
 * or either {@link #TYPE_MALE TYPE_MALE} or {@link #TYPE_FEMALE TYPE_FEMALE}.
 * <li>Families have at most two parents.
 * <li>Edges point from individuals to their families and from families to their children.
 * <li>There are no edges between two individuals.
 * <li>There are no edges between two families.
 * </ul>
 */
public class FamilyTreeLayouter extends CanonicMultiStageLayouter
{
    // public static final member fields
    /**
     * Key of the {@link DataProvider} that stores the family types of the nodes.
     * Without this data provider this layouter will not be applicable!
     */
    public static final String  DP_KEY_FAMILY_TYPE = "y.layout.genealogy.FamilyTreeLayouter.DP_KEY_FAMILY_TYPE";

    /**
     * Possible value for the input {@link DataProvider} that
     * stores family types.
     * Represents family nodes.
     */
    public static final String TYPE_FAMILY = "FAMILY";
    /**
     * Possible value for the input {@link DataProvider} that
     * stores family types.
     * Represents male nodes.
     */
    public static final String TYPE_MALE = "MALE";
    /**
     * Possible value for the input {@link DataProvider} that
     * stores family types.
     * Represents female nodes.
     */
    public static final String TYPE_FEMALE = "FEMALE";

    /**
     * Aligns the intraparent nodes with the top of
     * the group node.
     */
    public static final int ALIGN_TOP = -1;
    /**
     * Aligns the intraparent nodes with the center of
     * the group node.
     */
    public static final int ALIGN_CENTER = 0;
    /**
     * Aligns the intraparent nodes with the bottom of
     * the group node.
     */
    public static final int ALIGN_BOTTOM = 1;

    private static final String PREFIX_NODEID = "n";
    private static final String PREFIX_GROUPNODEID = "GN";
    private static final String PREFIX_NEW_GROUPNODEID = "ngi";
    private static final String PREFIX_CHILD_GROUPID = "CG";

    // private member fields
    private EdgeMap sourceGroupIds;
    private EdgeMap targetGroupIds;
    private EdgeMap sourcePortConstraints;
    private EdgeMap targetPortConstraints;
    private NodeMap nodeLayouters;

    private NodeMap nodeIds;
    private NodeMap parentIds;
    private NodeMap groupFlags;
    private NodeMap groupInsets;
    private NodeMap childCounts;

    private Layouter topLayouter;
    private boolean considerSketch = true;
    private double spacingBetweenFamilyMembers = 30;
    private double offsetForFamilyNodes = 10;
    private boolean partnerlessBelow = true;
    private boolean familyNodesAlwaysBelow = false;
    private int alignment = ALIGN_CENTER;

    /**
     * do not sort children by sex
     * @see #setSortFamilyMembers(int)
     */
    public static final int DO_NOT_SORT_BY_SEX = 0;
    /**
     * do sort children by sex
     * @see #setSortFamilyMembers(int)
     */
    public static final int FEMALE_FIRST = 1;
    /**
     * do sort children by sex, put all women left of all men
     * @see #setSortFamilyMembers(int)
     */
    public static final int FEMALE_ALWAYS_FIRST = 2;
    /**
     * do sort children by sex
     * @see #setSortFamilyMembers(int)
     */
    public static final int MALE_FIRST = 3;
    /**
     * do sort children by sex, put all men left of all women
     * @see #setSortFamilyMembers(int)
     */
    public static final int MALE_ALWAYS_FIRST = 4;


    private int sortFamilyMembers = DO_NOT_SORT_BY_SEX;

    private SequenceConstraintFactory sequenceConstraintFactory = null;

    // private helper fields
    private boolean[] visited;
    private ArrayList components;
    private NodeList groupNodes;

    /**
     * Creates a new <code>FamilyTreeLayouter</code>.
     */
    public FamilyTreeLayouter() {
        // Group nodes must stay visible because this layouter runs its own grouping of family
        // components and reads the original groups itself.
        setGroupNodeHidingEnabled(false);
        ((OrientationLayouter)getOrientationLayouter()).setMirrorMask(12);
    }

    /**
     * Gets the top layouter used to perform the hierarchical layout.
     * @return the top layouter
     */
    public Layouter getTopLayouter()
    {
        if(topLayouter == null)
        {
            IncrementalHierarchicLayouter internalHandle = new IncrementalHierarchicLayouter();
            EdgeLayoutDescriptor eld = internalHandle.getEdgeLayoutDescriptor();
            eld.setOrthogonallyRouted(true);
            // The longer first segment leaves vertical room below family nodes before child edges
            // turn horizontally.
            eld.setMinimumFirstSegmentLength(2*30);
            eld.setMinimumLastSegmentLength(20);

            NodeLayoutDescriptor nld = internalHandle.getNodeLayoutDescriptor();
            // An unknown alignment leaves the descriptor's own layer alignment; setAlignment
            // rejects such values.
            switch (alignment) {
                case ALIGN_TOP:
                    nld.setLayerAlignment( 0.0d );
                    break;
                case ALIGN_CENTER:
                    nld.setLayerAlignment( 0.5d );
                    break;
                case ALIGN_BOTTOM:
                    nld.setLayerAlignment( 1.0d );
                    break;
                default:
            }
            topLayouter = internalHandle;
        }
        return topLayouter;
    }

    private boolean isIncrementalHierarchicCore()
    {
        // The sketch is used only without sex sorting, since sequence constraints and an
        // incremental sketch would conflict.
        if(considerSketch && sortFamilyMembers == DO_NOT_SORT_BY_SEX)
        {
            return getUnwrappedTopLayouter() instanceof IncrementalHierarchicLayouter;
        }
        return false;
    }

    /**
     * Returns the top layouter, or the core of a layout stage that wraps it.
     */
    private Layouter getUnwrappedTopLayouter()
    {
        Layouter layouter = getTopLayouter();
        if (layouter instanceof LayoutStage){
            layouter = ((LayoutStage)layouter).getCoreLayouter();
        }
        return layouter;
    }

    /**
     * Sets the top layouter used to perform the hierarchical layout.
     * @param topLayouter the layouter to set
     */
    public void setTopLayouter(final Layouter topLayouter) {
        this.topLayouter = topLayouter;
    }

    /**
     * Set the minimum horizontal space reserved for a family node between the family members.
     * @param spacingBetweenFamilyMembers the spacing
     */
    public void setSpacingBetweenFamilyMembers(final double spacingBetweenFamilyMembers) {
        this.spacingBetweenFamilyMembers = spacingBetweenFamilyMembers;
    }

    /**
     * Get the minimum horizontal space reserved for a family node between the family members.
     * @return the spacing
     */
    public double getSpacingBetweenFamilyMembers() {
        return spacingBetweenFamilyMembers;
    }

    /**
     * Set the vertical offset of family nodes that are placed below their parents.
     * @param offsetForFamilyNodes the offset
     */
    public void setOffsetForFamilyNodes(final double offsetForFamilyNodes) {
        this.offsetForFamilyNodes = offsetForFamilyNodes;
    }

    /**
     * Get the vertical offset of family nodes that are placed below their parents.
     * @return the offset
     */
    public double getOffsetForFamilyNodes() {
        return offsetForFamilyNodes;
    }

    /**
     * Set if the family node of a single parent will be placed below that parent.
     * @param partnerlessBelow true if the family node is placed below its single parent
     */
    public void setPartnerlessBelow(final boolean partnerlessBelow) {
        this.partnerlessBelow = partnerlessBelow;
    }

    /**
     * Determine if the family node of a single parent will be placed below that parent.
     * @return true if the family node is placed below its single parent
     */
    public boolean isPartnerlessBelow() {
        return partnerlessBelow;
    }

    /**
     * Set if family nodes will always be placed below their parents
     * instead of between them.
     * @param familyNodesAlwaysBelow true to always place family nodes below their parents
     */
    public void setFamilyNodesAlwaysBelow(final boolean familyNodesAlwaysBelow) {
        this.familyNodesAlwaysBelow = familyNodesAlwaysBelow;
    }

    /**
     * Determine if family nodes will always be placed below their parents
     * instead of between them.
     * @return true if family nodes are always placed below their parents
     */
    public boolean isFamilyNodesAlwaysBelow() {
        return familyNodesAlwaysBelow;
    }

    /**
     * Retrieves the alignment of the family.
     * The aligment denotes the y-coordinate of intraparent 
     * nodes, relative to the group node, and can take the values
     * {@link #ALIGN_TOP ALIGN_TOP},
     * {@link #ALIGN_CENTER ALIGN_CENTER} or
     * {@link #ALIGN_BOTTOM ALIGN_BOTTOM}.
     * The default value is {@link #ALIGN_CENTER}.
     * @return
     *    one of the constants {@link #ALIGN_TOP},
     *    {@link #ALIGN_CENTER} or {@link #ALIGN_BOTTOM}
     */
    public int getAlignment() {
        return alignment;
    }

    /**
     * Sets the alignment of the family.
     * The aligment denotes the y-coordinate of intraparent 
     * nodes, relative to the group node, and can take the values
     * {@link #ALIGN_TOP ALIGN_TOP},
     * {@link #ALIGN_CENTER ALIGN_CENTER} or
     * {@link #ALIGN_BOTTOM ALIGN_BOTTOM}.
     * The default value is {@link #ALIGN_CENTER}.
     * @param alignment
     *    one of the constants {@link #ALIGN_TOP},
     *    {@link #ALIGN_CENTER} or {@link #ALIGN_BOTTOM}
     */
    public void setAlignment(final int alignment) {
        double align = 0.0d;
        switch (alignment) {
            case ALIGN_TOP:
                align = 0.0d;
                break;
            case ALIGN_CENTER:
                align = 0.5d;
                break;
            case ALIGN_BOTTOM:
                align = 1.0d;
                break;
            default:
                throw new IllegalArgumentException("Unknown alignment.");
        }
        // Only a top layouter that is the IncrementalHierarchicLayouter itself is updated at once.
        // A wrapped or lazily created one picks up the value from the alignment field when
        // getTopLayouter creates it.
        if(topLayouter != null && topLayouter instanceof IncrementalHierarchicLayouter) {
            ((IncrementalHierarchicLayouter)topLayouter).getNodeLayoutDescriptor().setLayerAlignment(align);
        }
        this.alignment = alignment;
    }

    public boolean canLayoutCore(final LayoutGraph graph) {
        final DataProvider typeData = graph.getDataProvider(DP_KEY_FAMILY_TYPE);
        if (typeData != null) {
            for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
                final Node v = nodes.node();
                NodeCursor preds = v.predecessors();
                // Predecessors are read from the cursor taken before the check, so preds.size()
                // counts all parents.
                if (TYPE_FAMILY.equals(typeData.get(v))) {
                    // families have at most two parents, none of them a family
                    if (preds.size() > 2) {
                        return false;
                    }
                    for (;preds.ok();preds.next()) {
                        if (TYPE_FAMILY.equals(typeData.get(preds.node()))) {
                            return false;
                        }
                    }
                } else {
                    // individuals may only have family nodes as predecessors
                    for (;preds.ok();preds.next()) {
                        if (!TYPE_FAMILY.equals(typeData.get(preds.node()))) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Gets the coded type of sorting children.
     * @return DO_NOT_SORT_BY_SEX, FEMALE_FIRST, MALE_FIRST,
     * FEMALE_ALWAYS_FIRST or MALE_ALWAYS_FIRST
     * @see #setSortFamilyMembers(int)
     */
    public int getSortFamilyMembers()
    {
        return sortFamilyMembers;
    }

    /**
     * If this option is turned on the children of a family node
     * are put to the left and to the right depending on their
     * sex.
     * @param sortFamilyMembers
     *    DO_NOT_SORT_BY_SEX, FEMALE_FIRST, MALE_FIRST,
     *    FEMALE_ALWAYS_FIRST or MALE_ALWAYS_FIRST
     * @see #DO_NOT_SORT_BY_SEX
     * @see #FEMALE_FIRST
     * @see #MALE_FIRST
     * @see #FEMALE_ALWAYS_FIRST
     * @see #MALE_ALWAYS_FIRST
     */
    public void setSortFamilyMembers(final int sortFamilyMembers) {
        this.sortFamilyMembers = sortFamilyMembers;
    }

    // remembers the number of children of each family node
    private void recordChildCounts(final LayoutGraph graph){
        childCounts = Maps.createHashedNodeMap();
        final DataProvider typeData = graph.getDataProvider(DP_KEY_FAMILY_TYPE);
        if(typeData!=null){
            for(NodeCursor nc = graph.nodes();nc.ok();nc.next()){
                final Node node = nc.node();
                if(TYPE_FAMILY.equals(typeData.get(node))){
                    childCounts.setInt(node, node.outDegree());
                }
            }
        }
    }

    protected void doLayoutCore(final LayoutGraph graph) {
        // sanity check
        if (graph.getDataProvider(DP_KEY_FAMILY_TYPE) == null) {
            throw new IllegalStateException("DataProvider " + DP_KEY_FAMILY_TYPE + " is not registered to the graph.");
        }
        final GraphHider groupIgnorer = new GraphHider(graph);

        // hide the group structure in the input graph from the RecursiveGroupLayouter which is 
        // used below to layout child components with a Hierarchic layouter

        final DataProvider oldGroupDP = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
        final DataProvider oldParentDP = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
        final DataProvider oldIdDP = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
        final DataProvider oldInsetsDP = graph.getDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
        // hides the edges that cross scopes
        final GraphHider scopeMan = new GraphHider(graph);
        // if there were group nodes in the input graph, edges connecting nodes across scopes
        // are hidden and recorded in order to route them afterwards
        EdgeMap oldEdgesCrossingScopes/*boolean map*/ = null;
        // group structure used during the layout of the family components
        final NodeMap intermediateGroupMap = Maps.createHashedNodeMap();
        final NodeMap intermediateParentIDMap = Maps.createHashedNodeMap();
        final NodeMap intermediateNodeIDMap = Maps.createHashedNodeMap();
        final NodeMap intermediateInsetsMap = Maps.createHashedNodeMap();
        // maps the original node ids to the original group nodes
        final DataMap oldNodesByNewIDMap = Maps.createHashedDataMap();
        // temporarily created group nodes
        NodeList newGroupNodeList = null;
        recordChildCounts(graph);

        if (oldGroupDP != null) {
            oldEdgesCrossingScopes = graph.createEdgeMap();
            boolean existEdgesCrossingScopes = false;
            //find & hide crossing edges
            for (final EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                final Edge e = ec.edge();
                // An edge crosses scopes when exactly one end is a group node. These edges are
                // hidden during the family layout and rerouted orthogonally at the end.
                if (oldGroupDP.getBool(e.source()) != oldGroupDP.getBool(e.target())) {
                    oldEdgesCrossingScopes.setBool(e, true);
                    scopeMan.hide(e);
                    existEdgesCrossingScopes = true;
                } else {
                    oldEdgesCrossingScopes.setBool(e, false);
                }
            }
            // don't keep old edge map if we don't have crossing edges
            if (!existEdgesCrossingScopes) {
                graph.disposeEdgeMap(oldEdgesCrossingScopes);
                oldEdgesCrossingScopes = null;
            }
            // hide all group nodes and temporarily save their group information
            for (final NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                final Node node = nc.node();
                if (oldGroupDP.getBool(node)) {
                    // Group nodes are indexed by their original id so that parent ids of their
                    // children can be resolved back to nodes while the original providers are
                    // still readable.
                    oldNodesByNewIDMap.set(oldIdDP.get(node), node);
                    // hide the group node
                    groupIgnorer.hide(node);
                    intermediateGroupMap.setBool(node, true);
                    //save them
                    intermediateParentIDMap.set(node, oldParentDP.get(node));
                    intermediateNodeIDMap.set(node, oldIdDP.get(node));
                    intermediateInsetsMap.set(node, oldInsetsDP != null ? oldInsetsDP.get(node) : null);
                }
            }
            if (oldGroupDP != null) {
                graph.removeDataProvider(oldGroupDP);
            }
            if (oldParentDP != null) {
                graph.removeDataProvider(oldParentDP);
            }
            if (oldIdDP != null) {
                graph.removeDataProvider(oldIdDP);
            }
            if (oldInsetsDP != null) {
                graph.removeDataProvider(oldInsetsDP);
            }
        }
        final FamilyCoreLayouter familyCoreLayouter = new FamilyCoreLayouter();
        applyFamilyPortConstraints(graph, familyCoreLayouter);

        // create a new grouping structure for an easy detection of couple groups among the childs of family components
        if (oldGroupDP != null) {
            final Grouping gi = new Grouping(graph);
            ArrayList list;
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                final Node node = nc.node();
                if (gi.isGroupNode(node)) {
                    list = new ArrayList();
                    oldGroupNodesReset:
                    intermediateGroupMap.setBool(node, false);
                    // collect the children that have distinct original parents
                    for (Iterator it = gi.getChildren(node).iterator(); it.hasNext();) {
                        final Node newChild = (Node) it.next();
                        Object parentId = oldParentDP.get(newChild);
                        if (parentId == null) {
                            continue;
                        }
                        // Compared by identity: children sharing the same parent id object are
                        // collapsed to one representative.
                        for (int index = 0; index < list.size(); index++) {
                            if (parentId == oldParentDP.get(list.get(index))) {
                                parentId = null;
                                break;
                            }
                        }
                        if (parentId == null) {
                            continue;
                        }
                        list.add(newChild);
                    }
                    // No child has an original parent, so the family group simply inherits the
                    // first child's ids. An empty group would throw here, but buildComponents
                    // creates groups only for components of two or more nodes.
                    if (list.size() == 0) {
                        final Node firstChild = gi.getChildren(node).firstNode();
                        intermediateParentIDMap.set(node, oldParentDP.get(firstChild));
                        intermediateNodeIDMap.set(node, oldIdDP.get(firstChild));
                        continue;
                    }

                    intermediateParentIDMap.set(node, oldParentDP.get(list.get(0)));
                    intermediateNodeIDMap.set(node, oldIdDP.get(list.get(0)));
                    if (list.size() > 1) {
                        // remove children whose original parent group encloses the original parent group of another child
                        for (int index = 0; index < list.size(); index++) {
                            final Node mainNode = (Node) oldNodesByNewIDMap.get(oldParentDP.get(list.get(index)));
                            for (int index2 = 0; index2 < list.size(); index2++) {
                                if (oldIdDP.get(
                                    (Node) oldNodesByNewIDMap.get(oldParentDP.get(list.get(index2)))).equals(
                                        oldParentDP.get(mainNode))) {
                                    list.remove(index2);
                                }
                            }
                        }
                        intermediateParentIDMap.set(node, oldParentDP.get(list.get(0)));
                        intermediateNodeIDMap.set(node, oldIdDP.get(list.get(0)));
                        if (list.size() == 1) {
                            continue;
                        }
                        // the remaining children get a new common group node
                        if (newGroupNodeList == null) {
                            newGroupNodeList = new NodeList();
                        }
                        final Node newSubInterfaceNode = graph.createNode();
                        final String newSubnodeId = PREFIX_NEW_GROUPNODEID + newSubInterfaceNode.index();
                        newGroupNodeList.add(newSubInterfaceNode);

                        intermediateGroupMap.setBool(newSubInterfaceNode, true);
                        intermediateNodeIDMap.set(newSubInterfaceNode, newSubnodeId);

                        // walk up the original group hierarchy until the first child and the current child
                        // have a common ancestor group
                        for (int index = 1; index < list.size(); index++) {
                            Node currentNode = (Node) list.get(0);
                            boolean equalITch = false;
                            while (currentNode != null) {
                                final Node grandParentMember = (Node) oldNodesByNewIDMap.get(
                                    oldParentDP.get(currentNode));
                                for (Node child = (Node) list.get(index); child != null; ) {
                                    final Node childParent = (Node) oldNodesByNewIDMap.get(oldParentDP.get(child));
                                    if (childParent == grandParentMember) {
                                        if (list.get(0) != currentNode) {
                                            for (int scanElements = 0; scanElements < index; scanElements++) {
                                                list.set(scanElements, currentNode);
                                            }
                                        }
                                        list.set(index, child);
                                        equalITch = true;
                                        break;
                                    }
                                    child = childParent;
                                }
                                if (equalITch) {
                                    break;
                                }
                                for (int scanElements = 0; scanElements < index; scanElements++) {
                                    list.set(scanElements, currentNode);
                                }
                                currentNode = grandParentMember;
                            }
                        }

                        // The collected ancestors are reparented under the new group node, which
                        // is itself placed under their common original parent. It is hidden until
                        // the family core stage unhides it.
                        for (int i = 0; i < list.size(); i++) {
                            intermediateParentIDMap.set(list.get(i), newSubnodeId);
                        }
                        intermediateParentIDMap.set(newSubInterfaceNode, oldParentDP.get(list.get(0)));
                        groupIgnorer.hide(newSubInterfaceNode);
                    }
                } else {
                    intermediateGroupMap.setBool(node, false);
                    intermediateParentIDMap.set(node, oldParentDP.get(node));
                    intermediateNodeIDMap.set(node, oldIdDP.get(node));
                }
            }

            // now the input graph is in a state on which the RecursiveGroupLayouter will operate
            gi.dispose();
        }

        {
            final EdgePointRecorder recorderStage = new EdgePointRecorder(getTopLayouter());
            // run the subgraph layout
            AbstractLayoutStage familyCore = new AbstractLayoutStage(recorderStage) {
                public boolean canLayout(final LayoutGraph graph) {
                    return true;
                }

                public void doLayout(final LayoutGraph graph) {
                    // remember the nodes hidden at this point
                    final NodeList hiddenGroupChildren = new NodeList(groupIgnorer.hiddenNodes());

                    // unhide temporarily all hidden nodes
                    groupIgnorer.unhideAll();
                    // prepare the graph
                    if (oldGroupDP != null) {
                        graph.addDataProvider(GroupingKeys.GROUP_DPKEY, intermediateGroupMap);
                        graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, intermediateParentIDMap);
                        graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, intermediateNodeIDMap);
                        graph.addDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY, intermediateInsetsMap);
                    }
                    // layout
                    doLayoutCore(graph);
                    // hide only those nodes that were hidden at the stage method start
                    groupIgnorer.hide(hiddenGroupChildren);

                    graph.removeDataProvider(GroupingKeys.GROUP_DPKEY);
                    graph.removeDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
                    graph.removeDataProvider(GroupingKeys.NODE_ID_DPKEY);
                    graph.removeDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
                }
            };
            final LayoutMultiplexer multiplexer = new LayoutMultiplexer();
            multiplexer.setCoreLayouter(familyCore);
            final RecursiveGroupLayouter rgl = new RecursiveGroupLayouter(multiplexer);
            // check sketch consideration
            rgl.setConsiderSketchEnabled(isIncrementalHierarchicCore());
            try {
                // here we perform the actual layout via the glued together layout stages   
                familyCore = new FamilyLayoutStage(rgl, familyCoreLayouter, recorderStage);
                familyCore.doLayout(graph);
            } finally {
                // The cleanup runs even on failure, so the input graph gets back its providers and
                // hidden edges and loses the temporary nodes. It must come before the cross-scope
                // routing, which needs the full graph.
                groupIgnorer.unhideAll();
                // undo all modifications made to the input graph
                graph.removeDataProvider(GroupingKeys.GROUP_DPKEY);
                graph.removeDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
                graph.removeDataProvider(GroupingKeys.NODE_ID_DPKEY);
                graph.removeDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
                // remove the temporarily created group nodes
                if (newGroupNodeList != null) {
                    for (int i = 0; i < newGroupNodeList.size(); i++) {
                        graph.removeNode((Node) newGroupNodeList.get(i));
                    }
                }
                // remove temporarily created data providers & maps
                releaseMaps(graph);
                if (oldGroupDP != null) {
                    graph.addDataProvider(GroupingKeys.GROUP_DPKEY, oldGroupDP);
                }
                if (oldParentDP != null) {
                    graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, oldParentDP);
                }
                if (oldIdDP != null) {
                    graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, oldIdDP);
                }
                if (oldInsetsDP != null) {
                    graph.addDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY, oldInsetsDP);
                }
                // restore hidden edges
                scopeMan.unhideAll();
            }
        }
        if (oldEdgesCrossingScopes != null) {
            graph.addDataProvider(ChannelEdgeRouter.AFFECTED_EDGES, oldEdgesCrossingScopes);
            final OrthogonalPatternEdgeRouter router = new OrthogonalPatternEdgeRouter();
            router.setAffectedEdgesDPKey(ChannelEdgeRouter.AFFECTED_EDGES);
            try {
                router.doLayout(graph);
            } finally {
                graph.removeDataProvider(ChannelEdgeRouter.AFFECTED_EDGES);
                graph.disposeEdgeMap(oldEdgesCrossingScopes);
            }
        }
    }
    /**
     * Layout stage that runs the layout and, for an incremental hierarchic core,
     * mirrors couples according to the recorded edge target points and runs
     * a second, incremental pass.
     */
    class FamilyLayoutStage extends AbstractLayoutStage {
    	private FamilyCoreLayouter familyCoreLayouter;
    	private EdgePointRecorder edgePointRecorder;
    	FamilyLayoutStage(final Layouter familyTreeLayouter, final FamilyCoreLayouter familyCoreLayouter,
                final EdgePointRecorder edgePointRecorder) {
    		super(familyTreeLayouter);
          this.familyCoreLayouter = familyCoreLayouter;
          this.edgePointRecorder = edgePointRecorder;
      }
        public boolean canLayout(final LayoutGraph graph) {
            return getCoreLayouter().canLayout(graph);
        }

	        private boolean isCoupleGroup(final NodeList children, final DataProvider typeDataProvider) {
	            int numFamilies = 0;
	            int numEnsurePatriarch = 0;
	            for (NodeCursor nc = children.nodes(); nc.ok(); nc.next()) {
	                final Node child = nc.node();
	                if (TYPE_FAMILY.equals(typeDataProvider.get(child))) {
	                    if (child.outDegree() > 0) {
	                        ++numFamilies;
	                    }
	                } else {
	                    // Sums the incoming edges of the individuals. A couple group is one where
	                    // exactly two edges enter its individuals, meaning both partners have
	                    // parents, with at most one family that has children.
	                    numEnsurePatriarch += child.inDegree();
	                }
	            }
	            // we need at most one family with children and two incoming edges of individuals
	            return numFamilies <= 1 && numEnsurePatriarch == 2;
	        }

	        private void markCouples(final Grouping grouping, final LayoutGraph graph, final NodeMap isCoupleGroup) {
	            final DataProvider typeDataProvider = graph.getDataProvider(DP_KEY_FAMILY_TYPE);
	            for (NodeCursor nc = groupNodes.nodes(); nc.ok(); nc.next()) {
	                final Node group = nc.node();
	                final NodeList children = grouping.getChildren(group);
	                if (isCoupleGroup(children, typeDataProvider)) {
	                    isCoupleGroup.setBool(group, true);
	                    for (NodeCursor it3 = children.nodes(); it3.ok(); it3.next()) {
	                        final Node child = it3.node();
	                        // release the port constraints of the edges entering the individuals
	                        if (!TYPE_FAMILY.equals(typeDataProvider.get(child))) {
	                            for (EdgeCursor ec = child.inEdges(); ec.ok(); ec.next()) {
	                                // Dropping the north constraint lets the first run pick free
	                                // entry sides, whose recorded target points then show the side
	                                // each partner is reached from.
	                                targetPortConstraints.set(ec.edge(), null);
	                            }
	                        }
	                    }
	                }
	            }
	        }

	        private void mirrorCouples(final LayoutGraph graph, final Grouping grouping,
	                                              final DataProvider isCoupleGroup,
	                                              final EdgePointRecorder recorderStage) {
	            final DataProvider typeDataProvider = graph.getDataProvider(DP_KEY_FAMILY_TYPE);
	            for (NodeCursor nc = groupNodes.nodes(); nc.ok(); nc.next()) {
	                final Node group = nc.node();
	                if (isCoupleGroup.getBool(group)) {
	                    final NodeList children = grouping.getChildren(group);
	                    Node firstPartner = null;
	                    Node secondPartner = null;
	                    for (NodeCursor it2 = children.nodes(); it2.ok(); it2.next()) {
	                        final Node child = it2.node();
	                        if (TYPE_FAMILY.equals(typeDataProvider.get(child))) {
	                            continue;
	                        }
	                        if (child.inDegree() > 0) {
	                            if (firstPartner == null) {
	                                firstPartner = child;
	                            } else {
	                                secondPartner = child;
	                            }
	                        }
	                    }
	                    // check if we should mirror the couple position
	                    if (firstPartner == null || secondPartner == null) {
	                        continue;
	                    }
	                    final double firstPartnerCenter = graph.getCenterX(firstPartner);
	                    final double secondPartnerCenter = graph.getCenterX(secondPartner);
	                    final double firstPartnerTrgtX = recorderStage.getRecordedTargetPoint(firstPartner.firstInEdge()).x;
	                    final double secondPartnerTrgtX = recorderStage.getRecordedTargetPoint(secondPartner.firstInEdge()).x;
	                    // mirror if the partners are placed in the opposite order of their recorded edge target points
	                    final boolean mirrored = (firstPartnerCenter > secondPartnerCenter && firstPartnerTrgtX < secondPartnerTrgtX)
	                            || (firstPartnerCenter < secondPartnerCenter && firstPartnerTrgtX > secondPartnerTrgtX);
	                    if (mirrored) {
	                        final YRectangle groupR = graph.getRectangle(group);
	                        //mirror all children horizontally within the group bounds
	                        for (NodeCursor it2 = children.nodes(); it2.ok(); it2.next()) {
	                            final Node child = it2.node();
	                            graph.setCenter(child,
	                                            groupR.getX() + groupR.getWidth() -
	                                            (graph.getCenterX(child) - groupR.getX()), graph.getCenterY(child));
	                        }
	                    }
	                }
	            }

	        }

	        private void routeChildEdges(final LayoutGraph graph, final Grouping grouping,
	                                                final DataProvider isCoupleGroup) {
	            final DataProvider typeDataProvider = graph.getDataProvider(DP_KEY_FAMILY_TYPE);
	            for (NodeCursor nc = groupNodes.nodes(); nc.ok(); nc.next()) {
	                final Node group = nc.node();
	                if (isCoupleGroup.getBool(group)) {
	                    for (NodeCursor it2 = grouping.getChildren(group).nodes(); it2.ok(); it2.next()) {
	                        final Node localChild = it2.node();
	                        if (!TYPE_FAMILY.equals(typeDataProvider.get(localChild))) {
	                            // let the incoming edges end at the top of the individual
	                            for (EdgeCursor ec = localChild.inEdges(); ec.ok(); ec.next()) {
	                                final Edge edge = ec.edge();
	                                graph.setTargetPointRel(edge,
	                                        new YPoint(0.0d, -graph.getNodeLayout(localChild).getHeight() / 2.0d));
	                                targetPortConstraints.set(edge, PortConstraint.create(PortConstraint.NORTH, true));
	                            }
	                        }
	                    }
	                }
	            }
	        }

	        public void doLayout(final LayoutGraph graph) {

	            if (!isIncrementalHierarchicCore()) {
	                // run the core layouter only
	                getCoreLayouter().doLayout(graph);
	                return;
	            }

	            // mark the couple groups
	            final Grouping grouping = new Grouping(graph);
	            final NodeMap isCoupleGroup = Maps.createHashedNodeMap();
	            markCouples(grouping, graph, isCoupleGroup);
	            // stage 1 - first layout run
	            getCoreLayouter().doLayout(graph);
	            // mirror couples whose partners are placed contrary to their edge ports
	            mirrorCouples(graph, grouping, isCoupleGroup, edgePointRecorder);
	            routeChildEdges(graph, grouping, isCoupleGroup);
	            graph.addDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY, groupInsets);
	            // stage 2 - second layout run, ordering nodes by their center
	            final IncrementalHierarchicLayouter core = (IncrementalHierarchicLayouter)getUnwrappedTopLayouter();
	            // The second run uses layout mode 0 and sorts the family members by center, so the
	            // mirrored positions from the first run are kept as the sketch. Both settings are
	            // restored to mode 1 and no sorting for later calls.
	            core.setLayoutMode((byte) 0);
	            familyCoreLayouter.setSortByCenter(true);
	            getCoreLayouter().doLayout(graph);
	            core.setLayoutMode((byte) 1);
	            familyCoreLayouter.setSortByCenter(false);
	            graph.removeDataProvider(IncrementalHierarchicLayouter.INCREMENTAL_HINTS_DPKEY);
	            grouping.dispose();
	        }
	}

    private void applyFamilyPortConstraints(final LayoutGraph graph, final Layouter core) {
        final DataProvider typeData = graph.getDataProvider(DP_KEY_FAMILY_TYPE);
        // create maps for extra family port constraints
        sourceGroupIds = graph.createEdgeMap();
        targetGroupIds = graph.createEdgeMap();
        sourcePortConstraints = graph.createEdgeMap();
        targetPortConstraints = graph.createEdgeMap();

        // Sequence constraints are created only when the top layouter is itself an
        // IncrementalHierarchicLayouter. If it is wrapped or another layouter, the sex sort falls
        // back to the ordering in arrangeChildren.
        if(getTopLayouter() instanceof IncrementalHierarchicLayouter &&
            sortFamilyMembers != DO_NOT_SORT_BY_SEX)
        {
            sequenceConstraintFactory =
                ((IncrementalHierarchicLayouter)getTopLayouter()).createSequenceConstraintFactory(graph);
        }

        // search for family components in the graph and group them together
        buildComponents(graph, core);

        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            final Node node = nc.node();
            if (TYPE_FAMILY.equals(typeData.get(node))) {
                Node firstNode = null;

                for (EdgeCursor ecFamily = node.outEdges(); ecFamily.ok(); ecFamily.next()) {
                    final Node secondNode = ecFamily.edge().target();
                    if (firstNode == null) {
                        firstNode = secondNode;
                    }
                    // child edges leave the family node at the bottom and enter the child at the top
                    graph.setSourcePointRel(ecFamily.edge(), new YPoint(0,
                                                                 graph.getNodeLayout(ecFamily.edge().source()).
                                                                 getHeight() / 2));
                    graph.setTargetPointRel(ecFamily.edge(), new YPoint(0,
                                                                 -graph.getNodeLayout(ecFamily.edge().target()).
                                                                 getHeight() / 2));
                    sourcePortConstraints.set(ecFamily.edge(), PortConstraint.create(PortConstraint.SOUTH, true));
                    targetPortConstraints.set(ecFamily.edge(), PortConstraint.create(PortConstraint.NORTH, true));

                    // place the other children before or after the first child depending on their sex
                    if(sequenceConstraintFactory != null && (firstNode != secondNode))
                    {
                        if(sortFamilyMembers == MALE_ALWAYS_FIRST || sortFamilyMembers == MALE_FIRST)
                        {
                            if(TYPE_MALE.equals(typeData.get(secondNode)))
                            {
                                sequenceConstraintFactory.addPlaceNodeBeforeConstraint(firstNode, secondNode);
                            }
                            else
                            {
                                sequenceConstraintFactory.addPlaceNodeAfterConstraint(firstNode, secondNode);
                            }
                        }
                        else
                        {
                            if(TYPE_MALE.equals(typeData.get(secondNode)))
                            {
                                sequenceConstraintFactory.addPlaceNodeAfterConstraint(firstNode, secondNode);
                            }
                            else
                            {
                                sequenceConstraintFactory.addPlaceNodeBeforeConstraint(firstNode, secondNode);
                            }
                        }
                    }
                }

                final ArrayList cache = new ArrayList();
                final String anchor = PREFIX_CHILD_GROUPID + node.index();
                // assign all child connections to the same port group, at most one per target group
                for (EdgeCursor ecChild = node.outEdges(); ecChild.ok(); ecChild.next()) {
                    final Edge child1Edge = ecChild.edge();
                    sourceGroupIds.set(child1Edge, anchor);
                    final Object childParent = parentIds.get(child1Edge.target());
                    // The target group is given only once per original parent group among the
                    // children, so edges into one original group do not all share a port group.
                    if (childParent == null || cache.indexOf(childParent) == -1) {
                        targetGroupIds.set(child1Edge, anchor);
                        if (childParent != null) {
                            cache.add(childParent);
                        }
                    }
                }
            }
        }
        graph.addDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY, sourceGroupIds);
        graph.addDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY, targetGroupIds);
        graph.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, sourcePortConstraints);
        graph.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, targetPortConstraints);
    }

    private void buildComponents(final LayoutGraph graph,
            final Layouter core)
    {
        visited = new boolean[graph.nodeCount()];
        components = new ArrayList();
        final ArrayList groupIds = new ArrayList();
        groupNodes = new NodeList();

        nodeIds = graph.createNodeMap();
        parentIds = graph.createNodeMap();
        groupFlags = graph.createNodeMap();
        nodeLayouters = graph.createNodeMap();
        groupInsets = graph.createNodeMap();

        final DataProvider typeData = graph.getDataProvider(DP_KEY_FAMILY_TYPE);
        // run through all the nodes of the graph
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            final NodeList l = new NodeList();
            final Node node = nc.node();
            // Every node gets an id up front, because the grouping providers added below must
            // resolve ids for nodes outside components too.
            nodeIds.set(node, PREFIX_NODEID + node.index());
            // collect the component of the node unless it has already been visited
            if(TYPE_FAMILY.equals(typeData.get(node))) {
                collectFamilyComponent(node, l);
            } else {
                collectPersonComponent(node, l);
            }
            final ArrayList localComponents = new ArrayList();
            localComponents.add(l);
            // if we have formed some kind of chain, split the nodes accordingly
            splitChains(l, localComponents);
            for (int i = 0, localCompSize = localComponents.size(); i < localCompSize; i++) {
                final NodeList sl = (NodeList)localComponents.get(i);
                // Single nodes get no group. A group id lists the member indices, for example
                // GN3/5/8/ for nodes 3, 5 and 8.
                if (sl.size() > 1) {
                    final StringBuffer groupBuffer = new StringBuffer(PREFIX_GROUPNODEID);
                    for (int j = 0; j < sl.size(); j++) {
                        groupBuffer.append(String.valueOf(((Node)sl.get(j)).index()));
                        groupBuffer.append('/');
                    }
                    groupIds.add(groupBuffer.toString());
                    components.add(sl);
                }
            }
        }
        // setup family group information
        for (int i = 0; i < components.size(); i++) {
            final YInsets currentInsets = new YInsets(0, 0, 0, 0);
            // create new group node
            final Node group = graph.createNode();
            // register node
            final NodeList sl = (NodeList)components.get(i);
            groupNodes.add(group);
            // register nodes to this group
            for (int j = 0; j < sl.size(); j++) {
                final Node node = (Node)sl.get(j);
                parentIds.set(node, groupIds.get(i));
                nodeLayouters.set(node, core);
                groupInsets.set(node, currentInsets);
            }
            // prepare final group node
            groupInsets.set(group, currentInsets);
            groupFlags.setBool(group, true);
            nodeIds.set(group, groupIds.get(i));
        }

        graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, nodeIds);
        graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parentIds);
        graph.addDataProvider(GroupingKeys.GROUP_DPKEY, groupFlags);
        graph.addDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY, groupInsets);
        graph.addDataProvider(LayoutMultiplexer.LAYOUTER_DPKEY, nodeLayouters);
    }

    private void collectFamilyComponent(final Node family, final NodeList componentNodes) {
        final DataProvider typeData = family.getGraph().getDataProvider(DP_KEY_FAMILY_TYPE);
        if(!TYPE_FAMILY.equals(typeData.get(family))) {
            // we are in a family component but the given node is not a family node
            throw new WrongGraphStructure("Direct link between two individuals");
        }
        // don't collect a component twice
        if (visited[family.index()]) {
            return;
        }
        // add the node to the local family component
        componentNodes.add(family);
        visited[family.index()] = true;
        // a family node may have at most two parents
        int numParents = 0;
        // do the same for all its predecessors
        for (NodeCursor nc = family.predecessors(); nc.ok(); nc.next()) {
            final Node member = nc.node();
            collectPersonComponent(member, componentNodes);
            // Counted after recursing, so the exception comes only once a third parent has been
            // processed.
            if(++numParents > 2) {
                throw new WrongGraphStructure("Family node has more than two parent nodes");
            }
        }
    }

    private void collectPersonComponent(final Node person, final NodeList componentNodes) {
        final DataProvider typeData = person.getGraph().getDataProvider(DP_KEY_FAMILY_TYPE);
        if(TYPE_FAMILY.equals(typeData.get(person))) {
            // we are at an individual's successor but the given node is a family node
            throw new WrongGraphStructure("Direct link between two family nodes");
        }
        // don't collect a component twice
        if (visited[person.index()]) {
            return;
        }
        // add the node to the local family component
        componentNodes.add(person);
        visited[person.index()] = true;
        // do a recursive search for each family of the given person
        for (NodeCursor sc = person.successors(); sc.ok(); sc.next()) {
            collectFamilyComponent(sc.node(), componentNodes);
        }
    }

    /**
     * Splits off components where a family's child is in the same component (generations chained
     * together). The child and its families go into a new component, and both parts are split
     * again recursively.
     */
    private void splitChains(final NodeList component, final ArrayList chainNodes) {
        // search for a family node that has a child within the component
        int top = -1;
        Node familyA = null;
        int bottom = -1;
        Node child = null;
        for (int i = 0, componentNodesSize = component.size(); i < componentNodesSize; i++) {
            final Node n = (Node)component.get(i);

            final DataProvider typeData = n.getGraph().getDataProvider(DP_KEY_FAMILY_TYPE);

            if (TYPE_FAMILY.equals(typeData.get(n))) {
                // check if standing here we can see a child
                for (NodeCursor preds = n.successors(); preds.ok(); preds.next()) {
                    final Node successor = preds.node();
                    bottom = component.indexOf(successor);
                    if (bottom > -1) { // child
                        child = successor;
                        top = i;
                        familyA = n;
                        break;
                    }
                }
                if (top > -1) {
                    break;
                }
            }
        }
        if (top == -1) {
            // no children found
            return;
        }

        // the child and its families form a new component
        final NodeList singlePredCrossings = new NodeList();
        singlePredCrossings.add(child);

        Node leaderFamily = null;
        Node leaderIndividual = child;
        component.remove(leaderIndividual);

        for (NodeCursor nc = leaderIndividual.successors(); nc.ok(); nc.next()) {
            final Node son = nc.node();
            component.remove(son);
            singlePredCrossings.add(son);
            for (NodeCursor nc2 = son.predecessors(); nc2.ok(); nc2.next()) {
                final Node anotherParent = nc2.node();
                if (anotherParent != leaderIndividual) {
                    if (isPathClear(son, anotherParent, familyA, leaderIndividual)) {
                        moveConnectedNodes(son, component, singlePredCrossings);
                    } else {
                        leaderFamily = son;
                    }
                }
            }
        }
        // reset the ports of the edges entering the family from other parents
        EdgeCursor ec = leaderFamily.inEdges();
        for (; ec.ok(); ec.next()) {
            if (ec.edge().source() != leaderIndividual) {
                final LayoutGraph graph = (LayoutGraph)leaderIndividual.getGraph();
                graph.setSourcePointRel(ec.edge(), new YPoint(0d, 0d));
                graph.setTargetPointRel(ec.edge(), new YPoint(0d, 0d));
                sourcePortConstraints.set(ec.edge(), PortConstraint.create(PortConstraint.ANY_SIDE, true));
                targetPortConstraints.set(ec.edge(), PortConstraint.create(PortConstraint.ANY_SIDE, true));
            }
        }
        splitChains(component, chainNodes);
        splitChains(singlePredCrossings, chainNodes);
        chainNodes.add(singlePredCrossings);
    }

    private boolean isPathClear(final Node familyB,
                                       final Node sonOrGrandson,
                                       final Node partnerA,
                                       final Node breakPoint) {
        // follow the families of sonOrGrandson and their other parents:
        // reaching breakPoint clears the path, reaching partnerA blocks it
        for (NodeCursor nc = sonOrGrandson.successors(); nc.ok(); nc.next()) {
            final Node anotherParent = nc.node();
            if (anotherParent != familyB) {
                if (anotherParent == partnerA) {
                    return false;
                }

                for (NodeCursor nc2 = anotherParent.predecessors(); nc2.ok(); nc2.next()) {
                    final Node anotherPartner = nc2.node();
                    if (anotherPartner != sonOrGrandson) {
                        if (anotherPartner == breakPoint) {
                            return true;
                        }
                        if (!isPathClear(anotherParent, anotherPartner, partnerA, breakPoint)) {
                            return false;
                        }
                    }

                }
            }
        }
        return true;
    }

    private void moveConnectedNodes(final Node foster,
                                           final NodeList parentList,
                                           final NodeList familyList) {

        for (NodeCursor nc = foster.predecessors(); nc.ok(); nc.next()) {
            final Node anotherParent = nc.node();
            // Pulls the other parents of foster, and transitively their families, out of the
            // parent component into the split-off one, so partners whose only link is this family
            // move together.
            if (parentList.indexOf(anotherParent) >= 0) {
                parentList.remove(anotherParent);
                familyList.add(anotherParent);
                for (NodeCursor nc2 = anotherParent.successors(); nc2.ok(); nc2.next()) {
                    final Node foster2 = nc2.node();
                    if (parentList.indexOf(foster2) > -1) {
                        parentList.remove(foster2);
                        familyList.add(foster2);
                        moveConnectedNodes(foster2, parentList, familyList);
                    }
                }
            }
        }
    }

    private void releaseMaps(final LayoutGraph pg) {

        if (sourceGroupIds != null) {
            pg.removeDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
            pg.disposeEdgeMap(sourceGroupIds);
            sourceGroupIds = null;
        }

        if (targetGroupIds != null) {
            pg.removeDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);
            pg.disposeEdgeMap(targetGroupIds);
            targetGroupIds = null;
        }

        if (sourcePortConstraints != null) {
            pg.removeDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
            pg.disposeEdgeMap(sourcePortConstraints);
            sourcePortConstraints = null;
        }

        if (targetPortConstraints != null) {
            pg.removeDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
            pg.disposeEdgeMap(targetPortConstraints);
            targetPortConstraints = null;
        }

        if (groupInsets != null) {
            pg.removeDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
            pg.disposeNodeMap(groupInsets);
            groupInsets = null;
        }

        if (nodeLayouters != null) {
            pg.removeDataProvider(LayoutMultiplexer.LAYOUTER_DPKEY);
            pg.disposeNodeMap(nodeLayouters);
            nodeLayouters = null;
        }

        if (nodeIds != null) {
            pg.removeDataProvider(GroupingKeys.NODE_ID_DPKEY);
            pg.disposeNodeMap(nodeIds);
            nodeIds = null;
        }
        if (parentIds != null) {
            pg.removeDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
            pg.disposeNodeMap(parentIds);
            parentIds = null;
        }
        if (groupFlags != null) {
            pg.removeDataProvider(GroupingKeys.GROUP_DPKEY);
            pg.disposeNodeMap(groupFlags);
            groupFlags = null;
        }

        // Group nodes were created one per component in order, so index i of groupNodes belongs to
        // component i.
        if (components != null) {
            for (int i = 0; i < components.size(); i++) {
                final Node supNode = (Node)groupNodes.get(i);
                pg.removeNode(supNode);
            }
        }

        if(sequenceConstraintFactory != null)
        {
            sequenceConstraintFactory.dispose();
            sequenceConstraintFactory = null;
        }
    }

    /**
     * Layouter that places the members of a single family component.
     */
    private class FamilyCoreLayouter implements Layouter
    {
        private boolean sortByCenter = false;
        private SubtreeSizeComparator subtreeComparator;
        private NodeMap subtreeSizes;

        private FamilyCoreLayouter()
        {
            subtreeSizes = Maps.createHashedNodeMap();
            subtreeComparator = new SubtreeSizeComparator(subtreeSizes, childCounts);
        }

        public boolean isSortByCenter()
        {
            return sortByCenter;
        }

        public void setSortByCenter(final boolean sortByCenter)
        {
            this.sortByCenter = sortByCenter;
        }

        public boolean canLayout(final LayoutGraph graph)
        {
            return true;
        }

        public void doLayout(final LayoutGraph graph)
        {
            // A single node needs no arrangement, since its group placement is left to the
            // surrounding layouter.
            if (graph.nodeCount() == 1) {
                return;
            }
            // a single parent with its family node
            if (graph.nodeCount() == 2 && partnerlessBelow) {
                Node family = null;
                Node parent = null;
                for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                    final Node node = nc.node();
                    if (!TYPE_FAMILY.equals(graph.getDataProvider(DP_KEY_FAMILY_TYPE).get(node))) {
                        parent = node;
                    } else {
                        family = node;
                    }
                }
                if (parent != null && family != null) {
                    final NodeLayout parentLayout = graph.getNodeLayout(parent);
                    final NodeLayout familyLayout = graph.getNodeLayout(family);
                    // position the family node below the parent node
                    parentLayout.setLocation(-parentLayout.getWidth() / 2, 0);
                    familyLayout.setLocation(-familyLayout.getWidth() / 2, parentLayout.getHeight() + offsetForFamilyNodes);
                    // remove all bend points from the edges connected to the family node
                    for (EdgeCursor ec = family.inEdges(); ec.ok(); ec.next()) {
                        final EdgeLayout edgeLayout = graph.getEdgeLayout(ec.edge());
                        edgeLayout.clearPoints();
                        edgeLayout.setSourcePoint(new YPoint(0, 0));
                        edgeLayout.setTargetPoint(new YPoint(0, 0));
                    }
                    // exclude the family node from the group insets
                    final YInsets groupInset = (YInsets)groupInsets.get(parent);
                    // A negative bottom inset pulls the group bound up above the family node. The
                    // group then encloses only the parent, and the family node hangs below it.
                    final YInsets newGroupInset =
                            new YInsets(groupInset.top,
                                        groupInset.left, -offsetForFamilyNodes - graph.getNodeLayout(family).getHeight(),
                                        groupInset.right);
                    groupInsets.set(parent, newGroupInset);
                    return;
                }
            }

            NodeList families = new NodeList();
            NodeList persons = new NodeList();
            final NodeList originalPersonOrder = new NodeList();
            // determine the horizontal order of the nodes
            if(sortByCenter){
                originalPersonOrder.addAll(graph.nodes());
                originalPersonOrder.sort(new CenterXComparator(graph));
            } else{
                for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                    final Node node = nc.node();
                    if (!TYPE_FAMILY.equals(graph.getDataProvider(DP_KEY_FAMILY_TYPE).get(node))) {
                        persons.add(node);
                    } else {
                        families.add(node);
                    }
                }

                Node fatNode = null;
                int maxSucessors = 0;
                // start with the individual that has the most families
                for (int i = 0; i < persons.size(); i++) {
                    final Node myNode = (Node)persons.get(i);
                    if (myNode.successors().size() > maxSucessors) {
                        maxSucessors = myNode.successors().size();
                        fatNode = myNode;
                    }
                }
                // If no individual has a family, fatNode stays null and is still added to the
                // ordering. Callers reach this branch with components of at least two connected
                // nodes, which always include a parent with a family.
                persons.remove(fatNode);
                originalPersonOrder.add(fatNode);
                arrangeChildren(persons, families, originalPersonOrder, fatNode);
            }
            families = new NodeList();
            persons = new NodeList();

            // place the nodes from left to right
            final ArrayList familystack = new ArrayList();
            int x = 0;
            double topY = Double.MAX_VALUE;
            double bottomY = 0;
            for (int i = 0; i < originalPersonOrder.size(); i++) {
                final Node person = (Node)originalPersonOrder.get(i);
                final NodeLayout nodeLayout = graph.getNodeLayout(person);
                if (TYPE_FAMILY.equals(graph.getDataProvider(DP_KEY_FAMILY_TYPE).get(person))) {
                    families.add(person);
                    familystack.add(new Integer(i));
                    // Centers the family node in a slot of width spacingBetweenFamilyMembers, but
                    // keeps it at least a quarter of its width from the previous node. The advance
                    // below reserves at least 1.5 node widths.
                    nodeLayout.setLocation((x + Math.max((spacingBetweenFamilyMembers - nodeLayout.getWidth()) / 2, nodeLayout.getWidth() / 4)),
                                           -nodeLayout.getHeight() / 2);
                    x += Math.max(nodeLayout.getWidth() * 1.5, spacingBetweenFamilyMembers);
                } else {
                    persons.add(person);
                    // topY holds the smallest person height and bottomY the largest. They are used
                    // for the alignment and the vertical margin, not as coordinates.
                    topY = Math.min(nodeLayout.getHeight(), topY);
                    bottomY = Math.max(nodeLayout.getHeight(), bottomY);
                    nodeLayout.setLocation(x, -nodeLayout.getHeight() / 2);
                    x += nodeLayout.getWidth();
                }
            }
            // handle requested alignment
            if (alignment != ALIGN_CENTER) {
                for (int i = 0; i < persons.size(); i++) {
                    final NodeLayout personLayout = graph.getNodeLayout((Node)persons.get(i));
                    if (alignment == ALIGN_BOTTOM) {
                        personLayout.setLocation(personLayout.getX(),
                                                 -
                                                 ((personLayout.getHeight() - (topY / 2))));
                    }
                    else {
                        personLayout.setLocation(personLayout.getX(), -(topY / 2));
                    }
                }
            }
            final int[] preferredLayers = new int[originalPersonOrder.size()];
            // Starts at -2 so that lastLayerId == relatedPersonIndex - 1 cannot hold for the first
            // family (index 0 would need -1). The preferredLayers[lastLayerId] lookup is therefore
            // never reached with a negative index.
            int lastLayerId = -2;
            // decide which family nodes are placed below their parents
            for (int i = 0; i < families.size(); i++) {
                final Node child = (Node)families.get(i);
                final int relatedPersonIndex = ((Integer)familystack.get(i)).intValue();
                boolean totallyFree = false;
                if (familyNodesAlwaysBelow
                    || (lastLayerId == relatedPersonIndex - 1) && (preferredLayers[lastLayerId] == 0)) {
                    // A family node goes below its parents when requested, when the previous
                    // family sat directly to its left and stayed between its parents, or when a
                    // parent lies more than two slots away in the horizontal order. Otherwise it
                    // stays inline between its parents.
                    totallyFree = true;
                } else {
                    final NodeCursor nc = child.predecessors();
                    while (nc.ok()) {
                        final int relatedPersonTmpIndex = Math.abs(originalPersonOrder.indexOf(nc.node()) - relatedPersonIndex);
                        if (relatedPersonTmpIndex > 2) {
                            totallyFree = true;
                            break;
                        }
                        nc.next();
                    }
                }
                if (totallyFree) {
                    // Marks the slot as occupied by a family node placed below. The crossing count
                    // later sums these marks to choose the row of each lower family node.
                    preferredLayers[relatedPersonIndex] = 1;
                } else {
                    // the family node stays between its parents
                    final YPoint startPoint = new YPoint(0, 0);
                    EdgeCursor ec = child.inEdges();
                    for (; ec.ok(); ec.next()) {
                        final Edge intraParentEdge = ec.edge();
                        final EdgeLayout intraParentLayout = graph.getEdgeLayout(intraParentEdge);
                        intraParentLayout.clearPoints();
                        if (alignment == ALIGN_CENTER) {
                            intraParentLayout.setSourcePoint(startPoint);
                        } else {
                            final Node finalePartner = intraParentEdge.source();
                            final NodeLayout partnerLayout = graph.getNodeLayout(finalePartner);
                            final double sourceX = partnerLayout.getX() + partnerLayout.getWidth() / 2;
                            final double sourceY = 0;
                            graph.setSourcePointAbs(intraParentEdge, new YPoint(sourceX, sourceY));
                        }
                        intraParentLayout.setTargetPoint(startPoint);

                    }
                    // Inline families are dropped from both lists so that only families placed
                    // below are positioned afterwards. The index is decremented so the next
                    // element, now at i, is not skipped.
                    families.remove(i);
                    familystack.remove(i--);
                }
                lastLayerId = relatedPersonIndex;
            }

            double yMargin = bottomY / 2;
            yMargin = alignment == ALIGN_BOTTOM ? (topY / 2) : yMargin;
            yMargin = alignment == ALIGN_TOP ? (bottomY - topY / 2) : yMargin;

            // place the family nodes below their parents, one row per family node in between
            double familyBottom = yMargin;
            for (int i = 0; i < families.size(); i++) {
                final Node child = (Node)families.get(i);
                final int relatedPersonIndex = ((Integer)familystack.get(i)).intValue();
                int horizontalCrossings = 0;
                for (NodeCursor nc = child.predecessors(); nc.ok(); nc.next()) {
                    final int parentIndex = originalPersonOrder.indexOf(nc.node());
                    final int min = Math.min(relatedPersonIndex, parentIndex);
                    final int max = Math.max(relatedPersonIndex, parentIndex);
                    int crossings = 0;
                    // Counts the lower family nodes between this family and each parent,
                    // inclusive. With k such families the node is pushed k - 1 rows below the
                    // first row. For example, 2 crossings, height 20 and offset 10 give yMargin +
                    // 10 + 30.
                    for (int j = min; j <= max; j++) {
                        crossings += preferredLayers[j];
                    }
                    horizontalCrossings = Math.max(crossings, horizontalCrossings);
                }
                final NodeLayout nodeLayout = graph.getNodeLayout(child);
                final double heightIndent = yMargin + offsetForFamilyNodes +
                                            (nodeLayout.getHeight() + offsetForFamilyNodes) * (horizontalCrossings - 1);
                nodeLayout.setLocation(nodeLayout.getX(), heightIndent);
                familyBottom = Math.max(familyBottom, heightIndent + nodeLayout.getHeight());
            }

            // route the edges from the individuals to the family nodes placed below
            for (int i = 0; i < persons.size(); i++) {
                final Node person = (Node)persons.get(i);
                final int relationIndex = originalPersonOrder.indexOf(person);
                final EdgeList edgeList = new EdgeList();
                int edgeCount = 0;
                for (EdgeCursor ec = person.outEdges(); ec.ok(); ec.next()) {
                    final Edge crossEdge = ec.edge();
                    if (preferredLayers[originalPersonOrder.indexOf(crossEdge.target())] > 0) {
                        edgeList.add(crossEdge);
                        edgeCount++;
                    }
                }
                if (edgeCount > 0) {
                    final double freeSeg = graph.getNodeLayout(person).getWidth() / (edgeCount + 1);
                    final int[] myIntOffsetList = new int[edgeList.size()];
                    final double[] myDoubleOffsetList = new double[edgeList.size()];
                    // distribute the edge ports over the width of the individual
                    for (int k = 0; k < edgeList.size(); k++) {
                        myIntOffsetList[k] = originalPersonOrder.indexOf(((Edge)edgeList.get(k)).target()) - relationIndex;
                        if (myIntOffsetList[k] > 0) {
                            // Targets to the right are shifted by twice the order size so they
                            // sort before every target on the left. The port order then depends on
                            // the order side first and the distance second.
                            myIntOffsetList[k] -= 2 * originalPersonOrder.size();
                        }
                        myDoubleOffsetList[k] = freeSeg;
                        // This is an insertion count. Each edge ends up with freeSeg times its
                        // rank among the sorted offsets. For width 60 and two edges, freeSeg is 20
                        // and the ports sit at 20 and 40 from the left edge.
                        for (int m = 0; m < k; m++) {
                            if (myIntOffsetList[k] > myIntOffsetList[m]) {
                                myDoubleOffsetList[m] += freeSeg;
                            } else {
                                myDoubleOffsetList[k] += freeSeg;
                            }
                        }
                    }
                    for (int k = 0; k < edgeList.size(); k++) {
                        final Edge crossEdge = (Edge)edgeList.get(k);
                        final EdgeLayout upcomingLayout = graph.getEdgeLayout(crossEdge);
                        upcomingLayout.clearPoints();
                        upcomingLayout.setTargetPoint(new YPoint(0, 0));
                        double useOffset = myDoubleOffsetList[k];
                        final NodeLayout interParentLayout = graph.getNodeLayout(crossEdge.target());

                        double targetY = interParentLayout.getY() + (interParentLayout.getHeight() / 2);
                        final NodeLayout sourceLayout = graph.getNodeLayout(person);
                        upcomingLayout.setSourcePoint(new YPoint((useOffset - sourceLayout.getWidth() / 2), 0));
                        // The single bend drops vertically from the port to the height of the
                        // family node's center, so the last segment runs horizontally into the
                        // family node.
                        upcomingLayout.addPoint(sourceLayout.getX() + useOffset, targetY);

                    }
                }
            }

            // adjust the group insets to the placed family nodes
            final YInsets olderGroupInset = (YInsets)groupInsets.get((Node)persons.get(0));
            double newMinY = olderGroupInset.top;
            double newMaxY = olderGroupInset.bottom;

            if ((olderGroupInset != null) && (alignment == ALIGN_CENTER)) {
                // Top inset is replaced by the depth reached by the lower family nodes below the
                // individuals. Only the center and bottom alignments adjust the insets.
                newMinY = familyBottom - yMargin;
            } else if ((olderGroupInset != null) && (alignment == ALIGN_BOTTOM)) {
                newMaxY = yMargin - familyBottom;
            }

            final YInsets adjustedGroupInset =
                    new YInsets(newMinY, olderGroupInset.left, newMaxY, olderGroupInset.right);
            groupInsets.set((Node)persons.get(0), adjustedGroupInset);
        }

        private void arrangeChildren(NodeList persons, NodeList families, NodeList localOrdering, final Node fatNode) {
            final NodeList tmpNodeList = new NodeList();
            final NodeCursor nc = fatNode.successors();
            for (; nc.ok(); nc.next()) {
                final Node nodeToFix = nc.node();
                if (families.remove(nodeToFix)) {
                    final int subtreeSizeCount = countSubtree(nodeToFix, fatNode,
                            new NodeList(fatNode));
                    subtreeSizes.setInt(nodeToFix, subtreeSizeCount);
                    tmpNodeList.add(nodeToFix);
                }
            }
            tmpNodeList.sort(subtreeComparator);

            final DataProvider typeDataProvider = fatNode.getGraph().getDataProvider(DP_KEY_FAMILY_TYPE);
            // A pure chain has one family and the individual at the right end, so the family is
            // appended to the right instead of alternating sides.
            boolean pureChain = (tmpNodeList.size() == 1) && (localOrdering.indexOf(fatNode) == localOrdering.size() - 1);

            //sort by sex if option is set
            if(sortFamilyMembers == FEMALE_ALWAYS_FIRST || sortFamilyMembers == MALE_ALWAYS_FIRST)
            {
                for(int i = 0; i < tmpNodeList.size(); i++) {
                    boolean isMale = (sortFamilyMembers == MALE_ALWAYS_FIRST);
                    // In the "always" modes the families go right of the individual when its sex
                    // matches the requested first sex, and to the far left otherwise. This keeps
                    // every member of one sex on one side.
                    if (isMale == TYPE_MALE.equals(typeDataProvider.get(fatNode))) {
                        localOrdering.add(tmpNodeList.get(i));
                    }
                    else {
                        localOrdering.add(0, tmpNodeList.get(i));
                    }
                }

            }
            else if(sortFamilyMembers != DO_NOT_SORT_BY_SEX && localOrdering.size() == 1 && tmpNodeList.size() == 1)
            {
                // Relies on Java precedence, where == is left-associative. The expression is
                // (sortFamilyMembers == MALE_FIRST) == isMale, so the family goes right when the
                // requested first sex matches the individual's sex.
                if(sortFamilyMembers == MALE_FIRST == TYPE_MALE.equals(typeDataProvider.get(fatNode)))
                {
                    localOrdering.add(tmpNodeList.get(0));
                } else
                {
                    localOrdering.add(0, tmpNodeList.get(0));
                }
            }
            else
            {
                int insertionPoint = localOrdering.indexOf(fatNode);
                int leftPosition = localOrdering.indexOf(fatNode) + 1;

                for (int i = 0; i < tmpNodeList.size(); i++) {
                    // alternate between the left and the right side of the individual
                    if ((i % 2) == 0 && !pureChain) {
                        localOrdering.add(insertionPoint, tmpNodeList.get(i));
                    } else {
                        localOrdering.add(leftPosition, tmpNodeList.get(i));
                    }
                    leftPosition++;
                }
            }
            // place the other parents of the families next to them
            final NodeList parents = new NodeList();
            for (int k = 0; k < tmpNodeList.size(); k++) {
                Node itemParent = (Node)tmpNodeList.get(k);
                Node parentQueryResult = null;
                boolean hasOrderedParent = false;
                for (NodeCursor nc2 = itemParent.predecessors(); nc2.ok(); nc2.next()) {
                    parentQueryResult = nc2.node();
                    if (parentQueryResult != fatNode) {
                        hasOrderedParent = true;
                        break;
                    }
                }
                // Only a parent not yet ordered is placed, directly on the family's far side from
                // fatNode, and is later expanded recursively. A parent already placed instead
                // pulls the family next to the rightmost of its parents.
                if (persons.remove(parentQueryResult)) {
                    parents.add(parentQueryResult);
                    final int targetIndex = localOrdering.indexOf(itemParent);
                    if (localOrdering.indexOf(fatNode) > targetIndex) {
                        localOrdering.add(localOrdering.indexOf(itemParent), parentQueryResult);
                    } else {
                        localOrdering.add(localOrdering.indexOf(itemParent) + 1, parentQueryResult);
                    }
                } else if (hasOrderedParent) {
                    // the other parent is already ordered: move the family behind its rightmost parent
                    int offset = 0;
                    localOrdering.remove(itemParent);
                    final NodeCursor nc3 = itemParent.predecessors();
                    for (; nc3.ok(); nc3.next()) {
                        offset = Math.max(localOrdering.indexOf(nc3.node()), offset);
                    }

                    localOrdering.add(offset, itemParent);
                }
            }
            for (int i = 0; i < parents.size(); i++) {
                arrangeChildren(persons, families, localOrdering, (Node)parents.get(i));
            }
        }

        private int countSubtree(final Node startNode,
                                        final Node endNode, NodeList handledNodes) {
            // Counts the family itself plus, recursively, every family reachable through its other
            // parents, never going back through endNode. handledNodes keeps cycles from being
            // counted twice.
            int subtreeSize = 1;
            Node secondNode;
            for (NodeCursor nc = startNode.predecessors(); nc.ok(); nc.next()) {
                secondNode = nc.node();
                if ((secondNode != endNode) && (handledNodes.indexOf(secondNode) == -1)) {
                    handledNodes.add(secondNode);
                    for (NodeCursor nc2 = secondNode.successors(); nc2.ok(); nc2.next()) {
                        final Node pioneer = nc2.node();
                        if (pioneer != startNode) {
                            subtreeSize += countSubtree(pioneer, secondNode, handledNodes);
                        }
                    }
                }
            }
            return subtreeSize;
        }

        private class SubtreeSizeComparator implements Comparator
        {
            private DataProvider subtreeSizes;
            private DataProvider childCounts;

            SubtreeSizeComparator(final DataProvider subtreeSizes, final DataProvider childCounts)
            {
                this.subtreeSizes = subtreeSizes;
                this.childCounts = childCounts;
            }

            public int compare(final Object o1, final Object o2)
            {
                // Ascending by subtree size, ties broken by the number of children recorded before
                // any nodes were hidden.
                int result = Comparators.compare(subtreeSizes.getInt(o1), subtreeSizes.getInt(o2));
                if(result != 0){
                    return result;
                }
                //if subtreesizes are the same, compare the children count
                return Comparators.compare(childCounts.getInt(o1), childCounts.getInt(o2));

            }
        }

        private class CenterXComparator implements Comparator {
        	private LayoutGraph graph;
        	CenterXComparator(final LayoutGraph graph) {
        		this.graph = graph;
        	}
			public int compare(final Object o1, final Object o2) {
				return Comparators.compare(graph.getCenterX((Node)o1), graph.getCenterX((Node)o2));
			}
        	
        }
    }

    /**
     * Remembers for each edge the recorded target position.
     * Information is only collected for an incremental hierarchic
     * core.
     */
    class EdgePointRecorder extends AbstractLayoutStage {
    	private EdgeMap targetPoints = Maps.createHashedEdgeMap();

    	EdgePointRecorder(final Layouter topLayouter) {
        	super(topLayouter);
        }

    	public boolean canLayout(final LayoutGraph graph) {
            return true;
        }

        public YPoint getRecordedTargetPoint(final Edge edge) {
        	return (YPoint) targetPoints.get(edge);
        }

        public void doLayout(final LayoutGraph graph) {
        	//layout the given graph
        	getCoreLayouter().doLayout(graph);
        	//record the target points only for an incremental hierarchic core
        	if(isIncrementalHierarchicCore()) {
	    		// Records absolute target points after each run. mirrorCouples reads them for the
	    		// first incoming edge of each partner, so that edge must have been laid out here.
	    		for(NodeCursor node = graph.nodes(); node.ok(); node.next()) {
	    			for(EdgeCursor edge = node.node().inEdges(); edge.ok(); edge.next()) {
	    				targetPoints.set(edge.edge(), graph.getTargetPointAbs(edge.edge()));
	    			}
	    		}
        	}
        }
    }
}
