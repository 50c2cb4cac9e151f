/*
 * Keeps a GroupHierarchy of GroupInfo entries for the group nodes and uses it to make an
 * incremental hierarchic layout group-aware. It hides the group nodes during layering and reorders
 * layers so that group members stay contiguous. It redirects edges that end at group nodes to
 * connector proxies and group border nodes, and derives group bounds from the positions of those
 * border nodes. At the end it reconnects edges to the real group nodes and clips their paths to
 * the group rectangle. Nearly every operation first asks isActive, which asks the hierarchy
 * whether any groups exist, and does nothing or returns null or false otherwise. State is shared
 * across calls and some calls must be paired in order: hideGroupNodes before unhideGroupNodes,
 * hideSameLayerEdges before restoreHiddenEdges (which fills pendingEdges for
 * repositionPendingEdges), and assignSameLayerEdges before routeGroupEdgesPlaceholder, which reads
 * the proxy maps it fills.
 */
package y.layout.hierarchic.incremental;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.geom.BorderLine;
import y.geom.YDimension;
import y.geom.YInsets;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.EdgeLabelLayout;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;
import y.layout.grouping.GroupNodeHider;
import y.layout.grouping.GroupingKeys;
import y.util.Comparators;
import y.util.DataProviderAdapter;
import y.util.GraphHider;
import y.util.Maps;

/**
 * Most methods are package-private steps that a layouter calls in sequence. Their results live in
 * the hierarchy, in node and edge data from layoutData, and in the graph itself, not in return
 * values.
 */
public class GroupingSupport {
    /**
     * Same-layer edges that were hidden by hideSameLayerEdges.
     */
    final EdgeList hiddenSameLayerEdges = new EdgeList();

    /**
     * The associated graph.
     */
    LayoutGraph graph;

    /**
     * The associated LayoutDataProvider.
     */
    LayoutDataProvider layoutData;

    /**
     * The user-supplied swimlane descriptors
     */
    DataProvider swimLaneProvider;

    /**
     * Only used when there are no groups, where hideGroupNodes creates it. unhideGroupNodes reads
     * it in that mode, so hideGroupNodes has to run first there.
     */
    GroupNodeHider m_groupNodeHider;

    /**
     * The group hierarchy; maps group nodes to their group information.
     */
    private GroupHierarchy hierarchy;

    /**
     * Holds the provider that was registered under GROUP_DPKEY when this instance was built. The
     * constructor replaces it with an adapter and restoreGroupProvider registers it again.
     */
    DataProvider groupProvider;

    /**
     * Edge endpoints that were moved to group border nodes and are moved back
     * by repositionPendingEdges.
     */
    private YList pendingEdges = new YList();
    /**
     * Used only when groups exist. It is non-null between hideGroupNodes and unhideGroupNodes;
     * unhide clears it, so a second unhide without a new hide does nothing.
     */
    private GraphHider gh;

    /**
     * Only stored and returned here. enforceMinimumDistance takes its minimum as a parameter
     * instead of reading this field.
     */
    private double minimumGroupDistance = 0.0d;

    /**
     * Maps edges to the node that is restored as their source node.
     * <p/>
     * Maps from Edge objects to Node objects.
     */
    private final EdgeMap sourceProxies;

    /**
     * Maps edges to the node that is restored as their target node.
     * <p/>
     * Maps from Edge objects to Node objects.
     */
    private final EdgeMap targetProxies;

    /**
     * Cache from a group node to a two-element array holding its lowest and highest lane
     * descriptor. computeSwimLanes fills it lazily and nothing here clears it, so each group's
     * range is computed once per instance.
     */
    private final Map swimLaneDescriptors;

    /**
     * The fixed seed makes the random sort keys of sortLayers repeat between fresh instances.
     * Successive calls on one instance draw new keys from the same sequence.
     */
    private Random random = new Random(0);
    /**
     * Marks the swimlane comparator as a partial order for Comparators.sort. Its compare returns 0
     * for overlapping lane ranges that are not equal.
     */
    private interface OrderComparator extends Comparator, Comparators.PartialOrder {}

    /**
     * Optional provider passed to hierarchy.applyNodeOrder after each layer sort; stays null until
     * setNodeOrderProvider is called.
     */
    DataProvider nodeOrderProvider;

    /**
     * Callback of visitGroupDescendants. It receives each leaf node together with the node of the
     * GroupInfo that lists it; layoutTopLevelGroups treats a null group node as the top level.
     */
    public interface Visitor {
        void visit(Node node, Node groupNode);
    }

    /**
     * Map key used by proxyGroupEdges to share one connector proxy among all edges that have the
     * same group node and the same source or target group object on that side.
     */
    class NodeGroupKey {
        final Object first;
        final Object second;

        NodeGroupKey(Object _first, Object _second) {
            first = _first;
            second = _second;
        }

        /**
         * Two keys are equal when both parts are equal, where two null parts count as equal. Keys
         * that differ only in their second object get separate proxies.
         */
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            NodeGroupKey that = (NodeGroupKey) o;

            if (first != null ? !first.equals(that.first) : that.first != null) return false;
            return second != null ? second.equals(that.second) : that.second == null;

        }

        /**
         * Matches equals. With a null second part the hash is 31 times the first part's hash, and
         * with both parts null it is 0.
         */
        public int hashCode() {
            int result;
            result = (first != null ? first.hashCode() : 0);
            result = 31 * result + (second != null ? second.hashCode() : 0);
            return result;
        }
    }

    /**
     * Initializes a new instance of GroupingSupport using the specified graph as
     * the graph to layout.
     */
    GroupingSupport(LayoutGraph layoutGraph, LayoutDataProvider layoutDataProvider, DataProvider swimLaneProvider) {
        graph = layoutGraph;
        layoutData = layoutDataProvider;
        this.swimLaneProvider = swimLaneProvider;
        // The hierarchy is built from the graph and layout data here, so isActive, isGroupNode and
        // every other lookup depend on the groups known at construction time.
        this.hierarchy = new GroupHierarchy(this, layoutGraph, layoutDataProvider);
        swimLaneDescriptors = new HashMap();
        sourceProxies = Maps.createHashedEdgeMap();
        targetProxies = Maps.createHashedEdgeMap();

        // Only when a group provider already exists is it replaced by an adapter that answers
        // getBool from isGroupNode. Later stages then see exactly the group nodes the hierarchy
        // knows. The adapter overrides only getBool.
        groupProvider = layoutGraph.getDataProvider(GroupingKeys.GROUP_DPKEY);
        if (groupProvider != null) {
            DataProviderAdapter dpa = new DataProviderAdapter() {
                public boolean getBool(Object dataHolder) {
                    return isGroupNode((Node) dataHolder);
                }
            };
            layoutGraph.addDataProvider(GroupingKeys.GROUP_DPKEY, dpa);
        }
    }

    boolean hasSwimLaneProvider() {
        return swimLaneProvider != null;
    }

    public void hideGroupNodes() {
        // Without groups, hiding is delegated to a GroupNodeHider. It is kept in m_groupNodeHider
        // so the matching unhide can reach it.
        if (!isActive()) {
            m_groupNodeHider = new GroupNodeHider();
            m_groupNodeHider.hideGroupNodes(graph);
            return;
        }
        gh = new GraphHider(graph);

        // Hides every hierarchy entry that still has a node in a graph. An entry with a null node,
        // or whose node has been removed, is skipped.
        for (int i = 0; i < this.hierarchy.items.size(); i++) {
            GroupInfo info = (GroupInfo) this.hierarchy.items.get(i);
            // skip group nodes that are no longer part of a graph
            if (info.node != null && info.node.getGraph() != null) {
                gh.hide(info.node);
            }
        }
    }

    public void unhideGroupNodes() {
        if (!isActive()) {
            m_groupNodeHider.unhideGroupNodes(graph);
            return;
        }
        // Checks for a hider because unhide may run without a prior hide, for example via
        // layersToString.
        if (gh != null) {
            gh.unhideAll();
            gh = null;
        }
    }

    void updateGroupLayers(Layers layers) {
        updateGroupLayersMapped(layers, null);
    }

    /**
     * Lets the hierarchy record each group's layer extent. The map may be null; markGroupNodes
     * passes its marked-node map here.
     */
    void updateGroupLayersMapped(Layers layers, NodeMap normalNodeToEdgeGroupMap) {
        if (!isActive()) {
            return;
        }
        hierarchy.recordLayerExtents(layers, normalNodeToEdgeGroupMap);
    }


    void refreshLayerOrder(Layers layers) {
        if (!isActive()) {
            return;
        }
        // The layers argument is not used. Only the hierarchy's chain groups are resolved, using
        // the layout data.
        hierarchy.resolveChainGroups(layoutData);
    }

   void assignGroupLayers(Layers layers) {
       if (!isActive()) {
            return;
        }
       this.hierarchy.assignInnerLayers(layers, hierarchy);
   }

    void assignGroupNodes(Layers layers) {
        if (!isActive()) {
            return;
        }
        this.hierarchy.assignBoundaryEdgeGroups(layers, layoutData);
    }


     /**
      * Derives each group's layoutBounds from its border nodes. Begin nodes (type 12) contribute
      * their left x and end nodes (type 13) their right x. Begin nodes on the group's first and
      * last inner layer also stretch the box up by topSpace and down by bottomSpace. Example: a
      * begin node at x 10, y 50 on the first inner layer with topSpace 20 adds the points (10,50)
      * and (10,30). The second loop copies every box except the root's into the node's size and
      * location, so each group needs at least one border node in a layer of another type.
      */
     void updateGroupBounds(Layers layers) {
        if (!isActive()) return;
        for(int i = 0; i < layers.size(); i++) {
            Layer layer = layers.getLayer(i);
            // layers of type 2 and 3 do not contribute to the group bounds
            if (layer.getType() == 2 || layer.getType() == 3) {
                continue;
            }
            for(ListCell cell = layer.getList().firstCell(); cell != null; cell = cell.succ()) {
                Node a = (Node)cell.getInfo();
                NodeData ad = layoutData.getNodeData(a);
                // group begin (12) and group end (13) border nodes
                if (ad.getType() == 12 || ad.getType() == 13) {
                    double x = graph.getX(a);
                    if (ad.getType() == 13) {
                        x += graph.getWidth(a);
                    }
                    GroupInfo ahi = getGroupInfo(ad.getGroupNode());
                    // The first border node seen starts a zero-size rectangle; every later one
                    // grows it with Rectangle2D.add.
                    if (ahi.layoutBounds == null) {
                        ahi.layoutBounds = new Rectangle2D.Double(x, graph.getY(a), 0, 0);
                    } else {
                        ahi.layoutBounds.add(x, graph.getY(a));
                    }
                    if (ad.getType() == 12 && ahi.firstInnerLayer == layer) {
                        ahi.layoutBounds.add(x, graph.getY(a) - ahi.topSpace);
                    }
                    if (ad.getType() == 12 && ahi.lastInnerLayer == layer) {
                        ahi.layoutBounds.add(x, graph.getY(a) + ahi.bottomSpace);
                    }
                }
            }
        }
        for (Iterator it = hierarchy.items.iterator(); it.hasNext();) {
            GroupInfo ri = (GroupInfo) it.next();
            if (ri == hierarchy) {
                continue;
            }
            graph.setSize(ri.node, ri.layoutBounds.getWidth(), ri.layoutBounds.getHeight());
            graph.setLocation(ri.node, ri.layoutBounds.getX(), ri.layoutBounds.getY());
        }

	}

	/**
	 * Only acts when groups and a swimlane provider are both present. It moves the layers of
	 * groups apart where other nodes lie in lanes that the group spans, then drops layers left
	 * empty.
	 */
	void layoutTopLevelGroups(final Layers layers) {
        if (!isActive() || !hasSwimLaneProvider()) {
            return;
        }

        final NodeList topLevel = new NodeList();

        // collects the top-level ancestor of each node
        visitGroupDescendants(hierarchy, new Visitor() {
                public void visit(Node node, Node parent) {
                    if (parent == null) {
                        topLevel.add(node);
                        return;
                    }
                    visit(parent, getParentNode(parent));
                }
            });


        // The set removes repeats, because every leaf under a top-level group reports that same
        // group.
        Set added = new HashSet();
        for (Iterator iterator = topLevel.iterator(); iterator.hasNext();) {
            Node a = (Node) iterator.next();
            if(!added.contains(a)){
                added.add(a);
                // Only group nodes are processed; placeGroupNodes then recurses into nested groups
                // itself.
                if (!isGroupNode(a)) {
                    continue;
                }

                placeGroupNodes(a, layers);
            }
        }

        // Counts down so that removing layer i does not shift the layers still to be checked.
        for (int i = layers.size(); i-- > 0;) {
            if (layers.getLayer(i).getList().isEmpty()) {
                layers.remove(i);
            }
        }
    }

    /**
     * For one group, finds nodes outside it that lie in its layers and in swimlanes inside its
     * lane range ("moved"), and the group's own descendants ("kept"). The kept nodes go into fresh
     * layers and the groups of the moved nodes are stacked into new layers before or after them,
     * so that the groups no longer share layers. Child groups are handled afterwards by recursion.
     */
    private void placeGroupNodes(Node gnode, Layers layers) {
        GroupInfo ginfo = getGroupInfo(gnode);
        if (ginfo == null) {
            return;
        }


        Node parent = getParentNode(gnode);

        // Despite the parent prefix these hold gnode's own lowest and highest lane. Both are 0
        // when no descriptor exists.
        SwimLaneDescriptor minDesc = getMinSwimLane(gnode);
        int parentMinIdx = minDesc != null ? minDesc.getComputedLaneIndex() : 0;

        SwimLaneDescriptor maxDesc = getMaxSwimLane(gnode);
        int parentMaxIdx = maxDesc != null ? maxDesc.getComputedLaneIndex() : 0;

        int groupBegin = ginfo.minLayer.getIndex();
        int groupEnd = ginfo.maxLayer.getIndex();

        // One list of kept nodes per layer of the group. Example: a group on layers 3 to 5 gets
        // three lists, where index 0 is layer 3.
        YList[] keptBegin = new YList[groupEnd - groupBegin + 1];
        // These track the layer span of all moved parent groups. They are later used as the offset
        // and length of the moved-layer arrays.
        int movedMinIdx = Integer.MAX_VALUE;
        int movedMaxIdx = Integer.MIN_VALUE;

        NodeList movedNodes = new NodeList();
        Set movedNodesS = new HashSet();

        NodeList movedParents = new NodeList();
        Set movedParentsS = new HashSet();

        for (int i = groupBegin; i < groupEnd + 1; i++) {
            keptBegin[i - groupBegin] = new YList();
            for(NodeCursor ec = layers.getLayer(i).getList().nodes(); ec.ok(); ec.next()){
                Node a = ec.node();
                SwimLaneDescriptor desc = layoutData.getNodeData(a).getSwimLaneDescriptor();
                // Descendants of gnode are kept whatever their lane. Non-descendants without a
                // lane descriptor are left alone.
                if(isDescendant(a, gnode)){
                    keptBegin[i - groupBegin].add(a);
                }
                else if (desc == null) {
                    continue;
                }
                else {
                    int idx = desc.getComputedLaneIndex();
                    boolean moved = false;
                    // A lane strictly inside the group's range always counts as moved. Example:
                    // range 2 to 5 moves a node in lane 3 but not one in lane 6.
                    if (parentMinIdx < idx && parentMaxIdx > idx) {
                        moved = true;
                    } else if (parentMinIdx != parentMaxIdx) {
                        Node p = getParentNode(a);
                        if (p != null) {
                            if (parentMinIdx == idx) {
                                desc = getMaxSwimLane(p);
                                moved |= desc != null && desc.getComputedLaneIndex() > parentMinIdx;
                            }
                            if (parentMaxIdx == idx) {
                                desc = getMinSwimLane(p);
                                moved |= desc != null && desc.getComputedLaneIndex() < parentMaxIdx;
                            }
                        }
                    }
                    
                    // Each moved node is recorded once. Its parent group is recorded once too,
                    // unless it is gnode's own parent or null, and that group's layer span widens
                    // movedMinIdx and movedMaxIdx.
                    if(moved && !movedNodesS.contains(a)){
                        movedNodes.add(a); movedNodesS.add(a);
                        Node p = getParentNode(a);
                        if(p != null && p != parent && !movedParentsS.contains(p)){
                            movedParents.add(p);
                            movedParentsS.add(p);
                            GroupInfo gp = getGroupInfo(p);
                            if(gp != null){
                                if(movedMinIdx > gp.minLayer.getIndex()){
                                    movedMinIdx = gp.minLayer.getIndex();
                                }
                                if(movedMaxIdx < gp.maxLayer.getIndex()){
                                    movedMaxIdx = gp.maxLayer.getIndex();
                                }
                            }
                        }
                    }
                }
            }
        }

        if(!movedNodes.isEmpty()){
            //check whether already kept nodes should be moved
            boolean keptOr = false;
            boolean keptAnd = false;
            int allowedEnd = Integer.MIN_VALUE;
            int allowedStart = Integer.MAX_VALUE;
            Set keptNodesS = new HashSet();
            
            for(int i = 0; i < keptBegin.length; i++){
                keptNodesS.addAll(keptBegin[i]);
            }
            
            for(Iterator nit = movedNodes.iterator(); nit.hasNext();) {
                Node node = (Node) nit.next();
                Node p = getParentNode(node);
                if(p == null || p == parent){
                    NodeData data = layoutData.getNodeData(node);
                    int lIdx = data.getLayer();
                    if( isLayerBalanced(keptNodesS, node) ){
                        keptAnd = true;
                        if(allowedEnd < lIdx){
                            allowedEnd = lIdx;
                        }
                    }
                    else{
                        keptOr = true;
                        if(allowedStart > lIdx){
                            allowedStart = lIdx;
                        }
                    }
                }
            }
            
            int movedNodeStart;
            // Both arrays span the moved parents' layer range, so index i stands for layer
            // movedMinIdx + i. Groups go to movedNodeList or appendedNodeList depending on their
            // edge balance.
            YList[] movedNodeList = new YList[movedMaxIdx - movedMinIdx + 1];
            YList[] appendedNodeList = new YList[movedNodeList.length];
            for(int i = 0; i < movedNodeList.length; i++){
                movedNodeList[i] = new YList();
                appendedNodeList[i] = new YList();
            }

            // All nodes are collected and removed from their layers here, before any layer is
            // inserted, because the removals use the layer indices stored in the node data.
            for (Iterator iterator = movedParents.iterator(); iterator.hasNext();) {
                Node p = (Node) iterator.next();
                // A group whose ancestor is also in the set is skipped, since collecting the
                // ancestor already recurses into it.
                boolean move = hasAncestorInSet(p, movedParentsS);
                if(move){
                    continue;
                }
                NodeList decendants = getDecendants(p);
                // A group with no more inbound than outbound edges from nodes in the layer range
                // goes into the block placed above the kept nodes; the others go into the block
                // appended below them.
                if(isLayerRangeBalanced(decendants, groupBegin, groupEnd)){
                    collectGroupNodes(p, layers, movedNodeList, movedMinIdx);
                    continue;
                }
                collectGroupNodes(p, layers, appendedNodeList, movedMinIdx);
            }
            
            // When both kinds of siblings exist, the kept block starts at the midpoint of the two
            // bounds, rounded up. Example: allowedEnd 7 and allowedStart 4 give a sum of 11 and a
            // start of 6; a sum of 10 gives 5.
            if(keptAnd && keptOr){
                int sum = allowedEnd + allowedStart;
                movedNodeStart = sum % 2 == 0 ? (sum / 2) : (sum / 2 + 1);
            }
            else if(keptAnd){
                movedNodeStart = allowedEnd + 1;
            }
            else if(keptOr){
                movedNodeStart = allowedStart;
            }
            else{
                movedNodeStart = groupBegin;
            }

            int appendStart;
            // Kept nodes are only relocated when some sibling gave a bound. Otherwise they stay
            // where they are and appended groups go directly below the group's last layer.
            if(keptAnd || keptOr){
                //take the kept nodes out of their layers
                for (int i = 0; i < keptBegin.length; i++) {
                    if(keptBegin[i].isEmpty()){
                        continue;
                    }
                    Layer l = layers.getLayer(groupBegin + i);
                    for(YCursor ycur = keptBegin[i].cursor(); ycur.ok(); ycur.next()){
                        Node node = (Node) ycur.current();
                        l.remove(node);
                    }
                }
                
                //insert the kept nodes into new layers
                int offset = 0;
                // Only non-empty kept lists get a new layer, so the kept block is packed without
                // gaps. offset counts the layers created, and the appended block starts right
                // after them.
                for (int i = 0; i < keptBegin.length; i++) {
                    if(keptBegin[i].isEmpty()){
                        continue;
                    }
                    Layer l = layers.insert((byte) 0, movedNodeStart + offset);
                    for(YCursor ycur = keptBegin[i].cursor(); ycur.ok(); ycur.next()){
                        Node node = (Node) ycur.current();
                        l.add(node);
                    }
                    offset++;
                }
                appendStart = movedNodeStart + offset;
            }
            else{
                appendStart = groupEnd + 1;
            }
            
            for (int i = 0; i < appendedNodeList.length; i++) {
                Layer l = layers.insert((byte) 0, appendStart + i);
                for(YCursor ycur = appendedNodeList[i].cursor(); ycur.ok(); ycur.next()){
                    Node node = (Node) ycur.current();
                    l.add(node);
                }
            }
            // These layers are inserted last, at the kept block's start. They push the kept and
            // appended layers down, so the final order is: moved groups, kept nodes, appended
            // groups.
            for (int i = 0; i < movedNodeList.length; i++) {
                Layer l = layers.insert((byte) 0, movedNodeStart + i);
                for(YCursor ycur = movedNodeList[i].cursor(); ycur.ok(); ycur.next()){
                    Node node = (Node) ycur.current();
                    l.add(node);
                }
            }
            
            //update the group layers for the new layer assignment
            updateGroupLayers(layers);
        }

        for (NodeCursor nc = getChildren(gnode).nodes(); nc.ok(); nc.next()) {
            Node c = nc.node();
            if(isGroupNode(c)){
                placeGroupNodes(c, layers);
            }
        }
    }

    /**
     * cin counts in-edges from kept nodes on the same or an earlier layer. cout counts out-edges
     * to kept nodes on the same or a later layer. Returns true when cin <= cout, so a node with no
     * such edges is balanced. Example: one incoming and two outgoing edges give true.
     */
    private boolean isLayerBalanced(Set keptNodesS, Node node) {
        int cin = 0;
        int cout = 0;
        int layerIdx = layoutData.getNodeData(node).getLayer();
        Node outgoing;
        for(EdgeCursor ec = node.inEdges(); ec.ok(); ec.next()){
            outgoing = ec.edge().source();
            if(keptNodesS.contains(outgoing) && layoutData.getNodeData(outgoing).getLayer() <= layerIdx){
                cin++;
            }
        }
        
        for(EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()){
            outgoing = ec.edge().target();
            if(keptNodesS.contains(outgoing) && layoutData.getNodeData(outgoing).getLayer() >= layerIdx){
                cout++;
            }
        }
        return cin <= cout;
    }


    /**
     * Like isLayerBalanced, but for a whole set of leaves, counting only edges to nodes outside
     * the set. In-edges count when their source layer lies between groupBegin and the leaf's
     * layer; out-edges count when their target layer lies between the leaf's layer and groupEnd.
     */
    private boolean isLayerRangeBalanced(NodeList decendants, int groupBegin, int groupEnd) {
        int cin = 0;
        int cout = 0;
        Set decendantsS = new HashSet(decendants);

        NodeCursor nc = decendants.nodes();
        for (; nc.ok(); nc.next()) {
            NodeData data = layoutData.getNodeData(nc.node());
            int layerIdx = data.getLayer();
            for(EdgeCursor ec = nc.node().inEdges(); ec.ok(); ec.next()){
                Node outgoing = ec.edge().source();
                if(decendantsS.contains(outgoing)){
                    continue;
                }
                else{
                    int outgoingL = layoutData.getNodeData(outgoing).getLayer();
                    if(outgoingL >= groupBegin && outgoingL <= layerIdx){
                        cin++;
                    }
                }
            }

            for(EdgeCursor ec = nc.node().outEdges(); ec.ok(); ec.next()){
                Node outgoing = ec.edge().target();
                if(decendantsS.contains(outgoing)){
                    continue;
                }
                else{
                    int outgoingL = layoutData.getNodeData(outgoing).getLayer();
                    if(outgoingL <= groupEnd && outgoingL >= layerIdx){
                        cout++;
                    }
                }
            }

        }
        return cin <= cout;
    }

    Node getCommonGroupNode(Node group1, Node group2){
        return hierarchy.commonAncestor(group1,group2);
    }

    /**
     * Recursively removes every leaf under gnode from its current layer and appends it to
     * output[layer - offset]. Each leaf's layer must lie within the range the output array covers.
     */
    private void collectGroupNodes(Node gnode, Layers layers, YList[] output, int offset) {
        NodeCursor nc = getChildren(gnode).nodes();
        while(nc.ok()){
            Node c = nc.node();
            if(isGroupNode(c)){
                collectGroupNodes(c, layers, output, offset);
            }
            else{
                int layerIdx = layoutData.getNodeData(c).getLayer();
                layers.getLayer(layerIdx).remove(c);
                output[layerIdx - offset].add(c);
            }
            nc.next();
        }
    }

    /**
     * Walks up from n's parent and stops at the first ancestor found in the set; n itself is not
     * tested.
     */
    private boolean hasAncestorInSet(Node n, Set group) {
        Node p = getParentNode(n);
        while(p != null){
            if(group.contains(p))
                return true;
            p = getParentNode(p);
        }
        return false;
    }

    /**
     * Returns the lowest lane descriptor among the leaves below n. Returns null without a swimlane
     * provider or when no leaf has a descriptor.
     */
    SwimLaneDescriptor getMinSwimLane(Node n) {
        if (hasSwimLaneProvider()) {
            computeSwimLanes(n);
            return ((SwimLaneDescriptor[]) swimLaneDescriptors.get(n))[0];
        }
        return null;
    }

    SwimLaneDescriptor getMaxSwimLane(Node n) {
        if (hasSwimLaneProvider()) {
            computeSwimLanes(n);
            return ((SwimLaneDescriptor[]) swimLaneDescriptors.get(n))[1];
        }
        return null;
    }

    /**
     * Memoised post-order recursion. Child groups are resolved first and their cached bounds
     * merged in. A leaf uses the descriptor in its node data, or else what the provider returns
     * when that is a SwimLaneDescriptor. Example: leaves in lanes 3, 1 and 4 give {1, 4}. Because
     * the comparisons are strict, the first descriptor found wins a tie.
     */
    private void computeSwimLanes(Node n) {
        if (swimLaneDescriptors.containsKey(n)) {
            return;
        }

        SwimLaneDescriptor[] result = new SwimLaneDescriptor[]{null, null};
        for (NodeCursor nc = getChildren(n).nodes(); nc.ok(); nc.next()) {
            if (isGroupNode(nc.node())) {
                computeSwimLanes(nc.node());

                SwimLaneDescriptor[] tmp = (SwimLaneDescriptor[]) swimLaneDescriptors.get(nc.node());

                if (tmp[0] != null && (result[0] == null || result[0].getComputedLaneIndex() > tmp[0].getComputedLaneIndex())) {
                    result[0] = tmp[0];
                }

                if (tmp[1] != null && (result[1] == null || result[1].getComputedLaneIndex() < tmp[1].getComputedLaneIndex())) {
                    result[1] = tmp[1];
                }

            } else {
                SwimLaneDescriptor c = layoutData.getNodeData(nc.node()).getSwimLaneDescriptor();
                if (c == null) {
                    Object data = swimLaneProvider.get(nc.node());
                    if (data instanceof SwimLaneDescriptor) {
                        c = (SwimLaneDescriptor) data;
                    }
                }

                if (c != null) {
                    if (result[0] == null || result[0].getComputedLaneIndex() > c.getComputedLaneIndex()) {
                        result[0] = c;
                    }

                    if (result[1] == null || result[1].getComputedLaneIndex() < c.getComputedLaneIndex()) {
                        result[1] = c;
                    }
                }
            }
        }

        swimLaneDescriptors.put(n, result);
    }


    /**
     * Re-sorts every layer inside the hierarchy's layer range. Each node's current position in its
     * layer is its sort key, so existing order is kept except where group nesting forces a change.
     * The sorted order is written back into the layer list.
     */
    void computeLayerCoordinates(Layers layers) {
        if (!isActive()) {
            return;
        }
        //position of each node within its layer
        float [] yPos = new float[graph.N()];

        // Resets the cached order of every group, so sortLayerItems recomputes each one.
        invalidateLayers(0, layers.size());

        if (hierarchy.minLayer == null || hierarchy.maxLayer == null) {
            return;
        }

        int start = hierarchy.minLayer.getIndex();
        int end = hierarchy.maxLayer.getIndex();
        for (int gIdx = start; gIdx <= end; gIdx++) {
            Layer l = layers.getLayer(gIdx);
            YList ll = l.getList();

            int idx = 0;
            for(ListCell cell = ll.firstCell(); cell != null; cell = cell.succ()){
                Node a = (Node)cell.getInfo();
                yPos[a.index()] = idx;
                idx++;
            }

            // Three steps in fixed order: sort group items by key, apply the optional node order,
            // then write the result into the layer's node list.
            hierarchy.sortLayerItems(gIdx, yPos);
            hierarchy.applyNodeOrder(gIdx, getNodeOrderProvider());
            hierarchy.writeLayerOrder(gIdx, ll.firstCell());
        }
        updateAllGroupBounds();
    }

    void setNodeOrderProvider(DataProvider nodeOrderProvider) {
        this.nodeOrderProvider = nodeOrderProvider;
    }

    DataProvider getNodeOrderProvider() {
        return nodeOrderProvider;
    }

    /**
     * Delegates to the hierarchy, which drops its item orders starting at the given layer.
     */
    void invalidateLayers(int startLayer) {
        if (!isActive()) {
            return;
        }
        hierarchy.invalidateItemOrders(startLayer);
    }

    /**
     * Like computeLayerCoordinates, but on plain lists. The keys are either the caller's layer
     * indices or random floats, and the new positions are written back into layerIndices for later
     * passes.
     */
    void sortLayers(YList[] layers, int[] layerIndices, boolean useIndices) {
        if (!isActive()) {
            return;
        }
        DataProvider order = getNodeOrderProvider();

        float[] yPos = new float[graph.N()];
        int groupLayerMinimum = 0;
        if (useIndices) {
            for (int i = 0; i < yPos.length; i++) {
                yPos[i] = layerIndices[i];
            }
        } else {
            for (int i = 0; i < yPos.length; i++) {
                yPos[i] = random.nextFloat();
            }
        }
        invalidateLayers(0, layers.length);
        // Reads the hierarchy's range without the null check that computeLayerCoordinates
        // performs, so a layer range has to exist here.
        groupLayerMinimum = hierarchy.minLayer.getIndex();

        int start = groupLayerMinimum;
        int end = hierarchy.maxLayer.getIndex();
        for (int gIdx = start; gIdx <= end; gIdx++) {
            YList ll = layers[gIdx];

            hierarchy.sortLayerItems(gIdx, yPos);
            hierarchy.applyNodeOrder(gIdx, order);
            hierarchy.writeLayerOrder(gIdx, ll.firstCell());
            recordLayerIndices(ll, layerIndices);
        }
        updateAllGroupBounds();
        return;
    }

    /**
     * Clears the cached order of each group whose whole layer range lies within
     * fromLayer..toLayer. Groups without a range are skipped. Example: a group on layers 2 to 4 is
     * reset for 0..5 but not for 0..3.
     */
    void invalidateLayers(int fromLayer, int toLayer) {
        if (!isActive()) {
            return;
        }
        ArrayList hiList = hierarchy.items;
        for (int i = hiList.size() - 1; i >= 0; i--) {
            GroupInfo hi = (GroupInfo) hiList.get(i);
            if (hi.minLayer == null || hi.maxLayer == null) {
                continue;
            }
            if (hi.minLayer.getIndex() >= fromLayer && hi.maxLayer.getIndex() <= toLayer) {
                hi.orderedLayer = -1;
            }
        }
    }

    /**
     * Stores each node's zero-based position in the list under its node index.
     */
    private void recordLayerIndices(YList ll, int[] layerIndices) {
        int idx = 0;
        if (!isActive()) {
            return;
        }
        for(ListCell cell = ll.firstCell(); cell != null; cell = cell.succ()){
            Node a = (Node)cell.getInfo();
            layerIndices[a.index()] = idx;
            idx++;
        }
    }

    /**
     * Single-layer variant of sortLayers using the caller's keys; the priorityOnly flag is not
     * read.
     */
    void sortListWithCoords(YList l, int layerIndex, float[] yPos, int[] layerIndices, boolean priorityOnly) {
        if (!isActive()) {
            return;
        }
        final DataProvider order = getNodeOrderProvider();
        hierarchy.sortLayerItems(layerIndex, yPos);
        hierarchy.applyNodeOrder(layerIndex, order);
        hierarchy.writeLayerOrder(layerIndex, l.firstCell());
        recordLayerIndices(l, layerIndices);
    }

    void clearGroupGeometry() {
        if (!isActive()) {
            return;
        }
        hierarchy.clearGeometry();
    }

    /**
     * Discards the group hierarchy and restores the data provider that was
     * registered for GROUP_DPKEY when this instance was created.
     */
    void restoreGroupProvider() {
        hierarchy = null;
        if (groupProvider != null) {
            graph.addDataProvider(GroupingKeys.GROUP_DPKEY, groupProvider);
        }
    }

    /**
     * Removes all edges of the group border nodes.
     */
    void removeGroupEdges() {
        // Removing an edge changes what firstInEdge and firstOutEdge return, so each loop runs
        // until the node has no edges left of that direction.
        if (!isActive()) {
            return;
        }

        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node a = nc.node();
            byte type = layoutData.getNodeData(a).getType();
            // group begin (12) and group end (13) border nodes
            if(type == 12 || type == 13){
                //cut all edges of a
                while(a.inDegree() > 0){
                    graph.removeEdge(a.firstInEdge());
                }
                while(a.outDegree() > 0){
                    graph.removeEdge(a.firstOutEdge());
                }
            }
        }
    }

    /**
     * Adds edges connecting the border nodes on each layer of a group.
     */
    void createGroupBorderEdges(Layers layers, ItemFactory itemFactory) {
        // Walks layers top to bottom and remembers, per group, the last begin node and the last
        // end node seen. Each new border node is linked to its predecessor, which gives one chain
        // of begin nodes and one of end nodes per group. An edge already present in that direction
        // is not created again.
        if (!isActive()) {
            return;
        }
        HashMap prevLowerNodes = new HashMap();
        HashMap prevUpperNodes = new HashMap();

        for(int i = 0; i < layers.size(); i ++) {
            for(ListCell cell = layers.getLayer(i).getList().firstCell(); cell != null; cell = cell.succ()) {
                Node a = (Node)cell.getInfo();
                NodeData ad = layoutData.getNodeData(a);
                byte type = ad.getType();
                if(type == 12) {
                    Node gn = ad.getAssociatedNode();
                    Node prev = (Node)prevLowerNodes.get(gn);
                    if (prev != null && prev.getEdgeTo(a) == null) {
                        itemFactory.createGroupBorderEdge(prev, a);
                    }
                    prevLowerNodes.put(gn, a);
                }
                if(ad.getType() == 13) {
                    Node gn = ad.getAssociatedNode();
                    Node prev = (Node)prevUpperNodes.get(gn);
                    if (prev != null && prev.getEdgeTo(a) == null) {
                        itemFactory.createGroupBorderEdge(prev, a);
                    }
                    prevUpperNodes.put(gn, a);
                }
            }
        }
    }

    void createGroupProxies(Layers layers, ItemFactory itemFactory) {
        if (!isActive()) {
            return;
        }

        // Bounds are refreshed first so the hierarchy builds its layer items from current group
        // geometry.
        updateAllGroupBounds();

        hierarchy.assignLayerItems(layers, itemFactory);
    }

    void updateAllGroupBounds() {
        // The root's bounds are computed first, then those of every entry in items.
        hierarchy.updateBounds();

        for (Iterator iterator = hierarchy.items.iterator(); iterator.hasNext();) {
            GroupInfo ri = (GroupInfo) iterator.next();
            ri.updateBounds();
        }
    }

    /**
     * Removes the group border nodes from the layers and from the graph.
     */
    void removeGroupNodesFromLayers(Layers layers) {
        if (!isActive()) {
            return;
        }

        // Nodes are first dropped from the layer lists, then from the hierarchy's items, and last
        // from the graph. setNodeOrder is called per layer so each layer matches its shortened
        // list.
        for (int i = 0; i < layers.size(); i++) {
            Layer l = layers.getLayer(i);
            NodeList nl = l.getList();
            for(ListCell cell = nl.firstCell(); cell != null; cell = cell.succ()){
                Node a = (Node)cell.getInfo();
                byte type = layoutData.getNodeData(a).getType();
                if (type == 12 || type == 13) {
                    nl.removeCell(cell);
                }
            }
            l.setNodeOrder(nl);
        }
        hierarchy.removeBorderNodeItems(layoutData);
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node c = nc.node();
            byte type = layoutData.getNodeData(c).getType();
            if(type == 12 || type == 13) {
                graph.removeNode(c);
            }
        }
    }

    /**
     * Prints the given nodes to standard out.
     */
    void printNodeList(NodeList l) {
        for (NodeCursor nc = l.nodes(); nc.ok(); nc.next()) {
            System.out.print(describeNode(nc.node()) + " ");
        }
        System.out.println();
    }

    String describeNode(Node n) {
        DataProvider d = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
        // Uses the node's id from NODE_ID_DPKEY when present and falls back to toString when the
        // id is null.
        return n == null ? "<null>" : (d.get(n) != null ? d.get(n).toString() : n.toString());
    }

    /**
     * Unhides group nodes while printing and hides them again afterwards. Calling it therefore
     * leaves group nodes hidden even if they were visible before.
     */
    String layersToString(Layers layers, String prefix) {
        unhideGroupNodes();
        StringBuffer result = new StringBuffer();
        result.append(prefix + "\n");
        for (int i = 0; i < layers.size(); i++) {
            result.append(layerToString(layers.getLayer(i)));
            result.append('\n');
        }
        hideGroupNodes();
        return result.toString();
    }

    String listsToString(YList[] layers, String prefix) {
        unhideGroupNodes();
        StringBuffer result = new StringBuffer();
        result.append(prefix + "\n");
        for (int i = 0; i < layers.length; i++) {
            result.append(listToString(layers[i]));
            result.append('\n');
        }
        hideGroupNodes();
        return result.toString();
    }

    String listToString(YList l) {
        StringBuffer result = new StringBuffer();
        for (YCursor yc = l.cursor(); yc.ok(); yc.next()) {
            Node node = (Node) yc.current();
            NodeData nd = layoutData.getNodeData(node);
            result.append(describeNodeData(node, nd) + "  ");
        }
        return result.toString();
    }

    String layerToString(Layer l) {
        StringBuffer result = new StringBuffer();
        result.append("TYPE=" + l.getType() + ": ");
        for (NodeCursor nc = l.getList().nodes(); nc.ok(); nc.next()) {
            Node node = nc.node();
            NodeData nd = layoutData.getNodeData(node);
            result.append((describeNodeData(node, nd) + "  "));
        }
        return result.toString();
    }

    /**
     * Returns an empty string without an id provider. Begin and end border nodes print as BEGIN or
     * END with their associated node's id, type 0 as N(id)[parent id], and any other type as
     * ?(toString)[parent id].
     */
    String describeNodeData(Node node, NodeData nd) {
        DataProvider d = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
        if (d == null) {
            return "";
        }
        String result = "?(" + String.valueOf(node.toString()) + ")";
        GroupInfo info = hierarchy.getParentItem(node);
        Object g = "?";
        if (info != null && info.node != null) {
            g = d.get(info.node);
        }
        result = result + "[" + g + "]";
        switch (nd.getType()) {
            case 12:
                HierarchicLayouter.BorderNodeData gn1 = (HierarchicLayouter.BorderNodeData) nd;
                result = "BEGIN(" + d.get(gn1.getAssociatedNode()) + ")";
                break;
            case 13:
                HierarchicLayouter.BorderNodeData gn2 = (HierarchicLayouter.BorderNodeData) nd;
                result = "END(" + d.get(gn2.getAssociatedNode()) + ")";
                break;
            case 0:
                result = "N(" + d.get(node) + ")[" + g + "]";
                break;
        }
        return result;
    }

    String getNodeId(Node n) {
        DataProvider d = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
        return "" + d.get(n);
    }


    /**
     * Returns the group insets for a group node.
     */
    YInsets getGroupInsets(Node n) {
        // Falls back to zero insets when no insets provider exists or it gives nothing that
        // converts to YInsets. Returns null when there are no groups.
        if (!isActive()) {
            return null;
        }
        YInsets ins = null;

        DataProvider dp = graph.getDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
        if (dp != null) {
            ins = YInsets.asYInsets(dp.get(n));
        }
        if (ins == null) {
            ins = new YInsets(0, 0, 0, 0);
        }
        return ins;
    }

    void updateGroupBorders(GroupBorders b, Layer layer, boolean isDown, double d) {
        if (!isActive()) {
            return;
        }
        hierarchy.recordGroupBorders(b, layer, isDown, d);
    }

    /**
     * For each begin border node whose group has a border in b, sets the gap between the node and
     * the border line m. Moving down on the group's first inner layer: topSpace = y + d - m.
     * Example: y 100, d 10, m 80 gives 30. The upper line is raised to m plus the top inset over
     * the group's span. Moving up on the last inner layer: bottomSpace = m - d - y. Example: m
     * 200, d 10, y 150 gives 40.
     */
    void setGroupBorderMaxima(GroupBorders b, Layer layer, boolean isDown, double d) {
        if (!isActive()) {
            return;
        }
        BorderLine line = b.getUpperLine();
        ListCell cell = layer.getList().firstCell();
        while (cell != null) {
            Node a = (Node) cell.getInfo();
            NodeData aid = layoutData.getNodeData(a);
            if (aid.getType() == 12) {
                Node gn = aid.getGroupNode();
                GroupInfo hi = getGroupInfo(gn);
                if (b.hasBorder(hi)) {
                    double m = b.getCoordinate(hi);
                    YInsets ins = getGroupInsets(hi.node);
                    if (isDown && hi.firstInnerLayer == layer) {
                        hi.topSpace = graph.getY(a) + d - m;
                        hi.topBorder = m;
                        if (line != null) {
                            GroupBorders.Span coord = b.getSpan(hi);
                            line.setMaxValue(coord.from, coord.to, m + ins.top);
                        }
                    } else if (!isDown && hi.lastInnerLayer == layer) {
                        hi.bottomBorder = m + d;
                        hi.bottomSpace = m - d - graph.getY(a);
                        if (line != null) {
                            GroupBorders.Span coord = b.getSpan(hi);
                            line.setMaxValue(coord.from, coord.to, m);
                        }
                    }
                }
            }
            cell = cell.succ();
        }
    }

    public double getMinimumGroupDistance() {
        return minimumGroupDistance;
    }

    public void setMinimumGroupDistance(double minimumGroupDistance) {
        this.minimumGroupDistance = minimumGroupDistance;
    }

    void restoreGroupLayers(Layers layers) {
        if (isActive()) {
            hierarchy.layoutItems(layers, layoutData);
        }
    }

    void finalizeGroupLayers(Layers layers) {
        if (isActive()) {
            hierarchy.assignPortGroups(layers, layoutData);
        }
    }

    /**
     * First marks every border node, so the layer ranges computed next account for all of them.
     * Then it unmarks those lying inside their group's range, leaving only border nodes outside
     * their group marked.
     */
    void markGroupNodes(Layers layers, NodeMap markedNodes) {
        if (!isActive()) {
            return;
        }
        
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node a = nc.node();
            NodeData ad = layoutData.getNodeData(a);
            byte type = ad.getType();
            if(type == 12 || ad.getType() == 13) {
                markedNodes.setBool(a, true);
            }
        }
        updateGroupLayersMapped(layers, markedNodes);
        assignGroupLayers(layers);

        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node a = nc.node();
            NodeData ad = layoutData.getNodeData(a);
            byte type = ad.getType();
            if(type == 12 || ad.getType() == 13) {
                GroupInfo ghi = getGroupInfo(ad.getGroupNode());
                // border nodes within the layer range of their group are unmarked
                if (ghi.minLayer != null && ghi.maxLayer != null
                        && ghi.minLayer.getIndex() <= ad.getLayer() && ghi.maxLayer.getIndex() >= ad.getLayer()) {
                    markedNodes.setBool(a, false);
                }
            }
        }
    }

    public void assignEdgeGroupNodesToGroups(Layers layers) {
        if (!isActive()) {
            return;
        }
        hierarchy.assignBoundaryItems(layers);
    }

    public void removeEdgeGroupAssignment(Layers layers){
        if (!isActive()) {
            return;
        }
        // Nodes of type 6 or 7 lose their group node and are assigned to the root, after which the
        // group layer ranges are recomputed without them.
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node a = nc.node();
            NodeData ad = layoutData.getNodeData(a);
            if(ad.getType() == 6 || ad.getType() == 7){
                HierarchicLayouter.LayouterNodeData jen = (HierarchicLayouter.LayouterNodeData) ad;
                jen.setGroupNode(null);
                hierarchy.setGroupOf(a, hierarchy);
            }
        }

        updateGroupLayers(layers);
        assignGroupLayers(layers);
    }

    public boolean isGroupNode(Node n) {
        if (!isActive()) {
            return false;
        }
        // A node counts as a group node when the hierarchy has an entry for it.
        return hierarchy.itemByNode.get(n) != null;
    }

    /**
     * Group nodes are unhidden so their edges can be reached. For each edge with a group endpoint,
     * a connector proxy is found or created in a chosen layer of that group, the endpoint is moved
     * onto it, and the proxy is centred at the old absolute port. Proxies are shared when the edge
     * names a source or target group. Group nodes are hidden again afterwards.
     */
    void proxyGroupEdges(Layers layers, ItemFactory factory) {
        if (!isActive()) {
            return;
        }

        unhideGroupNodes();

        Map nodeGroupMap = new HashMap();
        NodeList tmpProxies = new NodeList();

        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();
            EdgeData ed = layoutData.getEdgeData(edge);


            Node sourcenode = edge.source();
            Node targetnode = edge.target();

            if (isGroupNode(sourcenode)) {
                Node sourceproxy = null;

                NodeGroupKey key = null;
                // Without a source group there is no key, so such an edge always gets a proxy of
                // its own.
                if (ed.getSourceGroup() != null) {
                    key = new NodeGroupKey(sourcenode, ed.getSourceGroup());

                    if (key != null) {
                        sourceproxy = (Node) nodeGroupMap.get(key);
                    }
                }

                if (sourceproxy == null) {
                    GroupInfo ginfo = getGroupInfo(sourcenode);
                    Layer topLayer = ginfo.minLayer;
                    Layer bottomLayer = ginfo.maxLayer;

                    NodeData targetnodedata = layoutData.getNodeData(targetnode);

                    if (targetnodedata != null) {
                        Layer proxyLayer = null;

                        // A constraint is kept only when it names a specific side. It is then
                        // replaced by a temporary constraint of that same side.
                        PortConstraint spc = ed.getSPC() != null && !ed.getSPC().isAtAnySide() ? ed.getSPC() : null;

                        if (spc != null) {
                            factory.setTemporaryPortConstraint(edge, true, PortConstraint.create(spc.getSide()));
                        }

                        if (spc != null && spc.isAtNorth()) {
                            proxyLayer = topLayer;
                        } else if (spc != null && spc.isAtSouth()) {
                            proxyLayer = bottomLayer;
                        } else {
                            if (!isGroupNode(targetnode)) {
                                // The proxy goes on the group layer nearest the target. Example: a
                                // group on layers 4 to 8 uses layer 4 for a target on layer 2,
                                // layer 8 for one on layer 10, and the target's own layer 6 if the
                                // target is not inside the group.
                                if (topLayer.getIndex() > targetnodedata.getLayer()) {
                                    proxyLayer = topLayer;
                                } else if (bottomLayer.getIndex() < targetnodedata.getLayer()) {
                                    proxyLayer = bottomLayer;
                                } else if (spc == null && isDescendant(targetnode, sourcenode)) {
                                    proxyLayer = bottomLayer;
                                    factory.setTemporaryPortConstraint(edge, true, PortConstraint.create((byte) 2));

                                    PortConstraint tpc = ed.getTPC() != null && !ed.getTPC().isAtAnySide() ? ed.getTPC() : null;

                                    if (tpc == null) {
                                        factory.setTemporaryPortConstraint(edge, false, PortConstraint.create((byte) 1));
                                    }
                                } else {
                                    proxyLayer = layers.getLayer(targetnodedata.getLayer());
                                }
                            } else {
                                GroupInfo targetgroup = getGroupInfo(targetnode);

                                // Edges between a group and a group nested in it (either way
                                // round) also use the last layer.
                                if (isDescendant(targetnode, sourcenode) || isDescendant(sourcenode, targetgroup.node)) {
                                    proxyLayer = bottomLayer;
                                    if (spc == null) {
                                        factory.setTemporaryPortConstraint(edge, true, PortConstraint.create((byte) 2));
                                    }
                                } else if (sourcenode == targetgroup.node) {
                                    // An edge from a group to itself uses the first layer, unless
                                    // it has a side source constraint of the kind tested here
                                    // together with a target constraint on the side tested by
                                    // isAtSouth.
                                    PortConstraint tpc = ed.getTPC() != null && !ed.getTPC().isAtAnySide() ? ed.getTPC() : null;
                                    if (spc != null && tpc != null && tpc.isAtSouth() && (spc.isAtEast() || spc.isAtWest())) {
                                        proxyLayer = bottomLayer;
                                    } else {
                                        proxyLayer = topLayer;
                                    }
                                    if (spc == null) {
                                        factory.setTemporaryPortConstraint(edge, true, PortConstraint.create((byte) 2));
                                    }
                                } else if (topLayer.getIndex() > targetgroup.maxLayer.getIndex()) {
                                    proxyLayer = topLayer;
                                } else if (bottomLayer.getIndex() < targetgroup.minLayer.getIndex()) {
                                    proxyLayer = bottomLayer;
                                } else {
                                    // Overlapping ranges place the proxy in the middle of the
                                    // overlap. Example: source group 3 to 9 and target group 6 to
                                    // 12 overlap on 6 to 9, giving layer 7. The two branches above
                                    // already exclude disjoint ranges.
                                    int resGb = Math.max(topLayer.getIndex(), targetgroup.minLayer.getIndex());
                                    int resE = Math.min(bottomLayer.getIndex(), targetgroup.maxLayer.getIndex());
                                    if (resE < resGb) throw new IllegalStateException("huh?");
                                    proxyLayer = layers.getLayer((resGb + resE) / 2);
                                }
                            }
                        }

                        sourceproxy = factory.createConnectorProxyForGroup(sourcenode, ginfo, proxyLayer, edge);
                        if (key != null) {
                            nodeGroupMap.put(key, sourceproxy);
                        }
                        tmpProxies.add(sourceproxy);
                        hierarchy.addItem((Object) sourceproxy, ginfo);
                    } else {
                        throw new IllegalStateException("nodeData == null for node " + targetnode);
                    }
                }

                // The absolute port is read before changeEdge, because the relative port would
                // otherwise be measured from the proxy. The proxy is then centred on that point
                // and the port set to its centre.
                YPoint sourcePoint = graph.getSourcePointAbs(edge);

                graph.changeEdge(edge, sourceproxy, edge.target());
                graph.setCenter(sourceproxy, sourcePoint);
                graph.setSourcePointRel(edge, YPoint.ORIGIN);
            }

            if (isGroupNode(targetnode)) {
                Node targetproxy = null;

                NodeGroupKey key = null;
                if (ed.getTargetGroup() != null) {
                    key = new NodeGroupKey(targetnode, ed.getTargetGroup());

                    if (key != null) {
                        targetproxy = (Node) nodeGroupMap.get(key);
                    }
                }


                if (targetproxy == null) {
                    // Mirrors the source case: the proxy goes on the group layer nearest the
                    // source node or source group.
                    GroupInfo ginfo = getGroupInfo(targetnode);
                    Layer topLayer = ginfo.minLayer;
                    Layer bottomLayer = ginfo.maxLayer;

                    NodeData sourcenodedata = layoutData.getNodeData(sourcenode);

                    if (sourcenodedata != null) {

                        Layer proxyLayer = null;

                        PortConstraint tpc = ed.getTPC() != null && !ed.getTPC().isAtAnySide() ? ed.getTPC() : null;

                        if (tpc != null) {
                            factory.setTemporaryPortConstraint(edge, false, PortConstraint.create(tpc.getSide()));
                        }

                        if (tpc != null && tpc.isAtNorth()) {
                            proxyLayer = topLayer;
                        } else if (tpc != null && tpc.isAtSouth()) {
                            proxyLayer = bottomLayer;
                        } else {
                            if (!isGroupNode(sourcenode)) {
                                if (topLayer.getIndex() > sourcenodedata.getLayer()) {
                                    proxyLayer = topLayer;
                                } else if (bottomLayer.getIndex() < sourcenodedata.getLayer()) {
                                    proxyLayer = bottomLayer;
                                } else if (tpc == null && isDescendant(sourcenode, targetnode)) {
                                    proxyLayer = topLayer;
                                    PortConstraint spc = ed.getSPC() != null && !ed.getSPC().isAtAnySide() ? ed.getSPC() : null;

                                    if (spc == null) {
                                        factory.setTemporaryPortConstraint(edge, true, PortConstraint.create((byte) 2));
                                    }

                                    factory.setTemporaryPortConstraint(edge, false, PortConstraint.create((byte) 1));
                                } else {
                                    proxyLayer = layers.getLayer(sourcenodedata.getLayer());
                                }
                            } else {
                                GroupInfo sourcegroup = getGroupInfo(sourcenode);

                                if (isDescendant(sourcenode, targetnode) || isDescendant(targetnode, sourcegroup.node)) {
                                    proxyLayer = topLayer;
                                    if (tpc == null) {
                                        factory.setTemporaryPortConstraint(edge, false, PortConstraint.create((byte) 1));
                                    }
                                } else if (targetnode == sourcegroup.node) {
                                    PortConstraint spc = ed.getSPC() != null && !ed.getSPC().isAtAnySide() ? ed.getSPC() : null;
                                    if (spc != null && tpc != null && spc.isAtSouth() && (tpc.isAtEast() || tpc.isAtWest())) {
                                        proxyLayer = bottomLayer;
                                    } else {
                                        proxyLayer = topLayer;
                                    }
                                    if (tpc == null) {
                                        factory.setTemporaryPortConstraint(edge, false, PortConstraint.create((byte) 1));
                                    }
                                } else if (topLayer.getIndex() > sourcegroup.maxLayer.getIndex()) {
                                    proxyLayer = topLayer;
                                } else if (bottomLayer.getIndex() < sourcegroup.minLayer.getIndex()) {
                                    proxyLayer = bottomLayer;
                                } else {
                                    int resGb = Math.max(topLayer.getIndex(), sourcegroup.minLayer.getIndex());
                                    int resE = Math.min(bottomLayer.getIndex(), sourcegroup.maxLayer.getIndex());
                                    if (resE < resGb) throw new IllegalStateException("huh?");
                                    proxyLayer = layers.getLayer((resGb + resE) / 2);
                                }
                            }
                        }

                        targetproxy = factory.createConnectorProxyForGroup(targetnode, ginfo, proxyLayer, edge);
                        if (key != null) {
                            nodeGroupMap.put(key, targetproxy);
                        }
                        tmpProxies.add(targetproxy);
                        hierarchy.addItem((Object) targetproxy, ginfo);
                    } else {
                        throw new IllegalStateException("nodeData == null for node " + sourcenode);
                    }
                }

                YPoint targetPoint = graph.getTargetPointAbs(edge);

                graph.changeEdge(edge, edge.source(), targetproxy);
                graph.setCenter(targetproxy, targetPoint);
                graph.setTargetPointRel(edge, YPoint.ORIGIN);
            }
        }
        hideGroupNodes();

        // With a configured proxy size, each new proxy gets half the proxy width as both border
        // distances. Example: width 10 gives 5. Both border-distance providers must be NodeMaps
        // registered on the graph.
        YDimension proxySize = getGroupDimension();
        if(proxySize != null){
            double proxyGPos = proxySize.width * .5;

            NodeMap firstBorderDistances = (NodeMap) graph.getDataProvider(GroupBorderDistanceKeys.FIRST_BORDER_DISTANCE_DPKEY);
            NodeMap lastBorderDistances = (NodeMap) graph.getDataProvider(GroupBorderDistanceKeys.LAST_BORDER_DISTANCE_DPKEY);
            for (NodeCursor nc = tmpProxies.nodes(); nc.ok(); nc.next()) {
                Node node = nc.node();
                firstBorderDistances.setDouble(node, proxyGPos);
                lastBorderDistances.setDouble(node, proxyGPos);
            }
        }
    }

    /**
     * The proxy size provider is queried with the graph itself as the key; returns null when no
     * provider is registered.
     */
    private YDimension getGroupDimension() {
        DataProvider proxySizeProvider = graph.getDataProvider(HierarchicLayouter.proxySizeKey);
        if (proxySizeProvider == null) {
            return null;
        }

        return (YDimension)proxySizeProvider.get(graph);
    }

    private boolean hasWestConstraint(Node n, Edge e, LayoutDataProvider ld) {
        return hasPortConstraintSide(n, e, ld, (byte) 8);
    }

    private boolean hasEastConstraint(Node n, Edge e, LayoutDataProvider ld) {
        return hasPortConstraintSide(n, e, ld, (byte) 4);
    }

    /**
     * Reads the source constraint when n is the edge's source (including self-loops), otherwise
     * the target constraint, and compares its side with the given byte.
     */
    private boolean hasPortConstraintSide(Node n, Edge e, LayoutDataProvider ld, byte side) {
        boolean isSourceNode = n == e.source();
        EdgeData ied = ld.getEdgeData(e);
        PortConstraint portConstraint = isSourceNode ? ied.getSPC() : ied.getTPC();

        return portConstraint != null && portConstraint.getSide() == side;
    }

    /**
     * Fast path: a begin node at the head of the list is returned right away, without checking
     * that it belongs to groupNode.
     */
    private Node findFirstGroupBorder(Node groupNode, YList list, LayoutDataProvider nd) {
        Node first = (Node) list.first();
        if (nd.getNodeData(first).getType() == 12) {
            return first;
        }
        return findBorderNode(groupNode, list, nd, (byte) 12);
    }

    private Node findLastGroupBorder(Node groupNode, YList list, LayoutDataProvider nd) {
        Node last = (Node) list.last();
        if (nd.getNodeData(last).getType() == 13) {
            return last;
        }
        return findBorderNode(groupNode, list, nd, (byte) 13);
    }

    /**
     * Skips entries that are not nodes, such as nested GroupInfo items. Returns null when the
     * group has no border node of that type in the list.
     */
    private Node findBorderNode(Node gn, YList list, LayoutDataProvider nd, byte borderType) {
        for (ListCell cur = list.firstCell(); cur != null; cur = cur.succ()) {
            if (!(cur.getInfo() instanceof Node)) {
                continue;
            }
            Node m = (Node) cur.getInfo();
            NodeData mht = nd.getNodeData(m);
            if (mht.getGroupNode() == gn && mht.getType() == borderType) {
                return m;
            }
        }
        return null;
    }

    void repositionPendingEdges() {
        if (!isActive()) {
            return;
        }

        // Redirects run in the order they were added. For a hidden edge, the source redirect runs
        // before the target redirect, and each one needs the border node to be an endpoint at that
        // moment.
        for (YCursor yc = pendingEdges.cursor(); yc.ok(); yc.next()) {
             EndpointRedirect er = (EndpointRedirect) yc.current();
             er.moveEndpoint();
        }
    }

    /**
     * Runs even without groups. It hides edges between two type-15 nodes of the same group whose
     * source constraint is the very same object as the target constraint (identity, not equals)
     * and lies on the side tested as east or west.
     */
    void hideSameLayerEdges(LayoutGraph lg, LayoutDataProvider id) {
        hiddenSameLayerEdges.clear();
        for (EdgeCursor ec = lg.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            EdgeData ied = id.getEdgeData(e);
            NodeData source = id.getNodeData(e.source());
            NodeData target = id.getNodeData(e.target());
            PortConstraint spc = ied.getSPC();
            // edges between two nodes of type 15 of the same group that share an east or west constraint
            if (source.getType() == 15 && target.getType() == source.getType()
                    && source.getGroupNode() == target.getGroupNode()
                    && spc != null && (spc == ied.getTPC()) && (spc.isAtEast() || spc.isAtWest())) {
                hiddenSameLayerEdges.add(e);
                lg.hide(e);
            }
        }
    }

    /**
     * Spacing = half the proxy width + minimum distance (default 5) + the larger of the widest
     * label and the longer minimum end segment (default 15). Example: no descriptor, one label 30
     * wide, proxy width 10 gives 5 + 5 + 30 = 40. Both branches use this formula; without labels
     * the label term is 0.
     */
    private double getEdgeSpacing(Edge e) {
        //the spacing has to fit the widest edge label
        EdgeData d = layoutData.getEdgeData(e);
        EdgeLayoutDescriptor elp = d.getEdgeLayoutDescriptor();
        double distance = elp != null ? Math.max(elp.getMinimumFirstSegmentLength(), elp.getMinimumLastSegmentLength()) : 15.0d;
        double dl = 0.0d;
        EdgeLabelLayout[] layouts = graph.getEdgeLabelLayout(e);
        if (layouts != null) {
            for (int i = 0; i < layouts.length; i++) {
                dl = Math.max(dl, layouts[i].getBox().getWidth());
            }
            double minDistance = 5.0d;

            if (elp != null) {
                minDistance = elp.getMinimumDistance();
            }

            YDimension sizeCap = getGroupDimension();
            double gPos = (sizeCap != null ? sizeCap.width : 0) * .5;
            return gPos + minDistance + Math.max(dl, distance);
        }
        double minDistance = 5.0d;

        if (elp != null) {
            minDistance = elp.getMinimumDistance();
        }

        YDimension sizeCap = getGroupDimension();
        double gPos = (sizeCap != null ? sizeCap.width : 0) * .5d;
        return gPos + minDistance + Math.max(dl, distance);
    }

    /**
     * Offset = half the proxy width + minimum distance + one minimum segment length. The first
     * segment applies when node is the source of an edge that is not reversed, or the target of a
     * reversed one; otherwise the last segment applies. Without a descriptor this is just half the
     * proxy width plus 5.
     */
    private double getEdgeOffset(Edge e, Node node) {
        double dl = 0.0d;
        EdgeLayoutDescriptor elp = layoutData.getEdgeData(e).getEdgeLayoutDescriptor();
        if (elp != null) {
            boolean reversed = layoutData.getEdgeData(e).isReversed();
            if ((e.source() == node && !reversed) || (e.target() == node && reversed)) {
                dl = elp.getMinimumFirstSegmentLength();
            } else {
                dl = elp.getMinimumLastSegmentLength();
            }
        }

        double minDistance = 5.0d;

        if (elp != null) {
            minDistance = elp.getMinimumDistance();
        }

        YDimension sizeCap = getGroupDimension();
        double gPos = (sizeCap != null ? sizeCap.width : 0) * .5d;
        return gPos + minDistance + dl;
    }

    /**
     * Reattaches edges at group border nodes in two passes. First, each hidden edge becomes a
     * self-loop on the first or last border node of its group's layer. Second, each type-15 node's
     * edges constrained to a side tested as west or east are moved onto the matching border node.
     * Every move is recorded in pendingEdges and widens the border node's distance.
     */
    void restoreHiddenEdges(Layers layers, SameLayerEdgeHandler el) {
        if (!isActive()) {
            return;
        }

        // Redirects from an earlier run are dropped so repositionPendingEdges only sees this run's
        // moves.
        pendingEdges.clear();

        NodeMap firstBorderDistances = (NodeMap) graph.getDataProvider(GroupBorderDistanceKeys.FIRST_BORDER_DISTANCE_DPKEY);
        NodeMap lastBorderDistances = (NodeMap) graph.getDataProvider(GroupBorderDistanceKeys.LAST_BORDER_DISTANCE_DPKEY);

        for (EdgeCursor ec = hiddenSameLayerEdges.edges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();
            graph.unhide(edge);
            Node sourcenode = edge.source();
            NodeData sourcenodedata = layoutData.getNodeData(sourcenode);
            Node targetnode = edge.target();
            NodeData targetnodedata = layoutData.getNodeData(targetnode);

            boolean isSourceAtWest = hasWestConstraint(sourcenode, edge, layoutData);
            Node group = sourcenodedata.getAssociatedNode();
            LayerItemList layerList = getGroupInfo(group).layerItems(sourcenodedata.getLayer());

            // A source constrained to the west side uses the group's first border node in that
            // layer, otherwise the last.
            Node borderNode = isSourceAtWest ? findFirstGroupBorder(group, layerList, layoutData) : findLastGroupBorder(group, layerList, layoutData);

            // Two redirects for one edge: after the first moves the source back, the border node
            // is still the target, so the second can move the target back.
            pendingEdges.add(new EndpointRedirect(edge, sourcenode, borderNode));
            pendingEdges.add(new EndpointRedirect(edge, targetnode, borderNode));

            graph.changeEdge(edge, borderNode, borderNode);

            Layer l1 = layers.getLayer(sourcenodedata.getLayer());

            // Endpoints left with no edges and no same-layer edges are hidden and removed from
            // both their layer and their group's layer items. repositionPendingEdges unhides them
            // later.
            if (sourcenode.degree() == 0 && sourcenodedata.sameLayerEdgeCount() == 0) {
                graph.hide(sourcenode);
                l1.getList().remove(sourcenode);
                getGroupInfo(sourcenodedata.getGroupNode()).layerItems(sourcenodedata.getLayer()).remove(sourcenode);
            }

            l1.setNodeOrder(l1.getList());

            Layer l2 = layers.getLayer(targetnodedata.getLayer());

            if (targetnode.degree() == 0 && targetnodedata.sameLayerEdgeCount() == 0) {
                graph.hide(targetnode);
                l2.getList().remove(targetnode);
                getGroupInfo(targetnodedata.getGroupNode()).layerItems(targetnodedata.getLayer()).remove(targetnode);
            }

            l2.setNodeOrder(l2.getList());

            // The border distance only grows. Keeping the maximum means the widest edge on that
            // side decides the spacing.
            if (isSourceAtWest) {
                firstBorderDistances.setDouble(borderNode, Math.max(firstBorderDistances.getDouble(borderNode), getEdgeSpacing(edge)));
            } else {
                lastBorderDistances.setDouble(borderNode, Math.max(lastBorderDistances.getDouble(borderNode), getEdgeSpacing(edge)));
            }

            el.addSameLayerEdge(graph, edge);
        }
        for (int i = 0; i < layers.size(); i++) {
            Layer l = layers.getLayer(i);
            boolean isSide = false;
            for (ListCell cell = l.getList().firstCell(); cell != null; cell = cell.succ()) {
                Node node = (Node) cell.getInfo();
                NodeData nde = layoutData.getNodeData(node);
                if (nde.getType() == 15) {
                    HierarchicLayouter.LayouterNodeData ne = (HierarchicLayouter.LayouterNodeData) nde;
                    // Iterates over a copy of the edges because changeEdge below detaches edges
                    // from node.
                    for (EdgeCursor c = new EdgeList(node.edges()).edges(); c.ok(); c.next()) {
                        Edge e = c.edge();
                        boolean source = hasWestConstraint(node, e, layoutData);
                        boolean targ = hasEastConstraint(node, e, layoutData);
                        if (source || targ) {
                            Node group = ne.getAssociatedNode();
                            LayerItemList layerList = getGroupInfo(group).layerItems(ne.getLayer());

                            Node borderNode = source ? findFirstGroupBorder(group, layerList, layoutData) : findLastGroupBorder(group, layerList, layoutData);

                            pendingEdges.add(new EndpointRedirect(e, node, borderNode));
                            if(e.source() == node){
                                graph.changeEdge(e, borderNode, e.target());
                            }
                            else{
                                graph.changeEdge(e, e.source(), borderNode);
                            }

                            layoutData.getEdgeData(e).getEdgeLayoutDescriptor();

                            if (source) {
                                firstBorderDistances.setDouble(borderNode, Math.max(firstBorderDistances.getDouble(borderNode), getEdgeOffset(e, node)));
                            } else {
                                lastBorderDistances.setDouble(borderNode, Math.max(lastBorderDistances.getDouble(borderNode), getEdgeOffset(e, node)));
                            }

                            if (node.degree() == 0 && nde.sameLayerEdgeCount() == 0) {
                                graph.hide(node);
                                l.getList().removeCell(cell);
                                isSide = true;
                                getGroupInfo(ne.getGroupNode()).layerItems(ne.getLayer()).remove(node);
                            }
                        }
                    }
                    // Same-layer edges are handed over to the border node's own same-layer list,
                    // in addition to having their endpoint moved.
                    ListCell nc = nde.getFirstSameLayerEdgeCell();
                    while (nc != null) {
                        Edge e = (Edge) nc.getInfo();

                        boolean source = hasWestConstraint(node, e, layoutData);
                        boolean targ = hasEastConstraint(node, e, layoutData);
                        if (source || targ) {
                            Node group = ne.getAssociatedNode();
                            LayerItemList layerList = getGroupInfo(group).layerItems(ne.getLayer());

                            Node borderNode = source ? findFirstGroupBorder(group, layerList, layoutData) : findLastGroupBorder(group, layerList, layoutData);

                            NodeData borderNodeData = layoutData.getNodeData(borderNode);
                            ((HierarchicLayouter.LayouterNodeData) borderNodeData).addSameLayerEdge(e);
                            ne.removeSameLayerEdgeCell(nc);

                            pendingEdges.add(new EndpointRedirect(e, node, borderNode));
                            if(e.source() == node){
                                graph.changeEdge(e, borderNode, e.target());
                            }
                            else{
                                graph.changeEdge(e, e.source(), borderNode);
                            }


                            if (source) {
                                firstBorderDistances.setDouble(borderNode, Math.max(firstBorderDistances.getDouble(borderNode), getEdgeOffset(e, node)));
                            } else {
                                lastBorderDistances.setDouble(borderNode, Math.max(lastBorderDistances.getDouble(borderNode), getEdgeOffset(e, node)));
                            }

                            if (node.degree() == 0 && nde.sameLayerEdgeCount() == 0) {
                                graph.hide(node);
                                l.getList().removeCell(cell);
                                isSide = true;
                                getGroupInfo(ne.getGroupNode()).layerItems(ne.getLayer()).remove(node);
                            }
                        }
                        nc = nc.succ();
                    }
                }
            }
            // Layer order is refreshed only where nodes were removed.
            if (isSide) {
                l.setNodeOrder(l.getList());
            }
        }
    }

    /**
     * Undoes assignSameLayerEdges. Each recorded proxy is unhidden if needed, centred on the
     * current endpoint node, and the edge is reattached to it while its absolute port point is
     * kept.
     */
    void routeGroupEdgesPlaceholder(LayoutGraph graph) {
        if (!isActive()) {
            return;
        }

        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();

            Node sourceproxy = (Node) sourceProxies.get(e);

            if (sourceproxy != null) {
                if (!graph.contains(sourceproxy)) {
                    graph.unhide(sourceproxy);
                }

                YPoint sourcePoint = graph.getSourcePointAbs(e);
                graph.setCenter(sourceproxy, graph.getCenter(e.source()));
                graph.changeEdge(e, sourceproxy, e.target());
                graph.setSourcePointAbs(e, sourcePoint);
            }

            Node targetproxy = (Node) targetProxies.get(e);

            if (targetproxy != null) {
                if (!graph.contains(targetproxy)) {
                    graph.unhide(targetproxy);
                }

                YPoint targetPoint = graph.getTargetPointAbs(e);
                graph.setCenter(targetproxy, graph.getCenter(e.target()));
                graph.changeEdge(e, e.source(), targetproxy);
                graph.setTargetPointAbs(e, targetPoint);
            }
        }
    }

    /**
     * For type-15 nodes with same-layer edges, moves those edges from the node to the first or
     * last item of its group's layer and records the node in sourceProxies or targetProxies.
     * Afterwards the whole layer order is rebuilt.
     */
    void assignSameLayerEdges(Layers layers) {
        if (!isActive()) {
            return;
        }

        for(int i=0; i < layers.size(); i++){
            Layer l = layers.getLayer(i);
            boolean dirtyLayer = false;
            YList dirtyList = null;
            for (ListCell cell = l.getList().firstCell(); cell != null; cell = cell.succ()) {
                Node node = (Node) cell.getInfo();
                NodeData nnd = layoutData.getNodeData(node);

                byte type = nnd.getType();
                if(type == 15){
                    ListCell nc = nnd.getFirstSameLayerEdgeCell();
                    if(nc != null){
                        HierarchicLayouter.SameLayerEdgeNodeData ne = (HierarchicLayouter.SameLayerEdgeNodeData) nnd;
                        GroupInfo ginfo = getGroupInfo(ne.getGroupNode());

                        Edge e = (Edge) nc.getInfo();
                        EdgeData ied = layoutData.getEdgeData(e);

                        PortConstraint constraint = e.source() == node ? ied.getSPC() : ied.getTPC();

                        //check settings for edge
                        Node sameLayerPartner = e.opposite(node);
                        HierarchicLayouter.LayouterNodeData pdata = (HierarchicLayouter.LayouterNodeData) layoutData.getNodeData(sameLayerPartner);
                        // Only the first same-layer edge is checked. The node is skipped unless
                        // its partner is in another group and not of type 8 or 9, the constraint
                        // is not north or south, and either the edge is of type 4 or it is not an
                        // upper same-layer edge in the group's first layer nor a lower one in its
                        // last. If the check passes, all of the node's same-layer edges move.
                        if(!(pdata.getGroupNode() != ginfo.node && pdata.getType() != 8 && pdata.getType() != 9
                                && (constraint == null || (!constraint.isAtNorth() && !constraint.isAtSouth()))
                                && (ied.getType() == 4
                                || ((ginfo.minLayer.getIndex() != ne.getLayer() || !ied.isUpperSameLayerEdge())
                                && (ginfo.maxLayer.getIndex() != ne.getLayer() || ied.isUpperSameLayerEdge()))))){
                            //illegal conditions
                            continue;
                        }

                        dirtyList = ginfo.layerItems(ne.getLayer());
                        Node fl = (Node) dirtyList.first();
                        Node ll = (Node) dirtyList.last();

                        HierarchicLayouter.LayouterNodeData fldata = (HierarchicLayouter.LayouterNodeData) layoutData.getNodeData(fl);
                        HierarchicLayouter.LayouterNodeData lldata = (HierarchicLayouter.LayouterNodeData) layoutData.getNodeData(ll);

                        while (nc != null){
                            e = (Edge) nc.getInfo();

                            sameLayerPartner = e.opposite(node);
                            pdata = (HierarchicLayouter.LayouterNodeData) layoutData.getNodeData(sameLayerPartner);

                            Node pl;
                            HierarchicLayouter.LayouterNodeData pldata;

                            // A partner left of the group's first item uses the first item, and
                            // one right of the last item uses the last. Otherwise the side of the
                            // node decides. Example: first at 2, last at 9, partner at 5 and node
                            // at 7 choose the last item.
                            if(pdata.getPosition() < fldata.getPosition()){
                                pl = fl; pldata = fldata;
                            }
                            else if(pdata.getPosition() > lldata.getPosition()){
                                pl = ll; pldata = lldata;
                            }
                            else if(ne.getPosition() > pdata.getPosition()){
                                pl = ll; pldata = lldata;
                            }
                            else{
                                pl = fl; pldata = fldata;
                            }

                            pldata.addSameLayerEdge(e);
                            ne.removeSameLayerEdgeCell(nc);

                            if (e.source() == node) {
                                graph.changeEdge(e, pl, e.target());
                                sourceProxies.set(e, node);
                            } else {
                                graph.changeEdge(e, e.source(), pl);
                                targetProxies.set(e, node);
                            }

                            nc = nc.succ();
                        }

                        // A node left without edges is hidden and removed from the layer and from
                        // its group's layer list.
                        if (node.degree() == 0 && ne.sameLayerEdgeCount() == 0) {
                            graph.hide(node);
                            l.getList().removeCell(cell);
                            dirtyLayer = true;
                            dirtyList.remove(node);
                        }

                    }
                }
            }

            // Only the group layer list processed last in this layer is cleared of nodes no longer
            // in the graph.
            if(dirtyLayer){
                l.setNodeOrder(l.getList());
                //remove nodes that are no longer in the graph from the list
                for(ListCell cell = dirtyList.firstCell(); cell != null; cell = cell.succ()){
                    if((cell.getInfo() instanceof Node) && ((Node)cell.getInfo()).getGraph() == null){
                        dirtyList.removeCell(cell);
                    }
                }

            }
        }

        updateLayerOrder(layers);
    }

    /**
     * Prepares the hierarchy's per-layer items, then writes the hierarchy order into each layer
     * list and applies it to the layer.
     */
    void updateLayerOrder(Layers layers) {
        if(!isActive()){
            return;
        }

        hierarchy.prepareItemLayers(layers, this.layoutData);

        for(int i=0; i < layers.size(); i++) {
            final YList ll = layers.getLayer(i).getList();
            //update hierarchic structure
            hierarchy.writeLayerOrder(i, ll.firstCell());

            layers.getLayer(i).setNodeOrder(ll);
        }
    }

    /**
     * Returns group edges to the real group nodes. Edges of type-15 nodes are reconnected and
     * those nodes are deleted. Edges of border nodes, except type 6, are reconnected too. Because
     * reroute stays false, each path is clipped at its group end to the group's layoutBounds.
     */
    void routeGroupEdges() {
        if (!isActive()) {
            return;
        }

        boolean reroute = false;
        // connect group edges to their respective group nodes
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node a = nc.node();
            NodeData ad = layoutData.getNodeData(a);

            byte type = ad.getType();
            if(type == 15) {
                // Edge lists are copied because changeEdge removes each edge from a's adjacency
                // while the loop runs.
                for (EdgeCursor ec1 = new EdgeList(a.inEdges()).edges(); ec1.ok(); ec1.next()) {
                    Edge e = ec1.edge();
                    layoutData.getEdgeData(e);

                    GroupInfo ginfo = getGroupInfo(ad.getGroupNode());

                    Node realgroup = ginfo.node;
                    Rectangle2D box = ginfo.layoutBounds;

                    YList pathList = graph.getPathList(e);

                    if (!reroute) {
                        // An edge entering the group is clipped at its end; one leaving the group
                        // is clipped at its start.
                        clipPath(pathList, false, true, new YRectangle(box.getX(), box.getY(), box.getWidth(), box.getHeight()));
                    }

                    graph.changeEdge(e, e.source(), realgroup);
                    graph.setPath(e, pathList);
                }
                for (EdgeCursor ec1 = new EdgeList(a.outEdges()).edges(); ec1.ok(); ec1.next()) {
                    Edge e = ec1.edge();
                    layoutData.getEdgeData(e);

                    GroupInfo ginfo = getGroupInfo(ad.getGroupNode());

                    Node realgroup = ginfo.node;

                    YList pathList = graph.getPathList(e);


                    Rectangle2D box = ginfo.layoutBounds;

                    graph.changeEdge(e, realgroup, e.target());

                    if (!reroute) {
                        clipPath(pathList, true, false, new YRectangle(box.getX(), box.getY(), box.getWidth(), box.getHeight()));
                    }

                    graph.setPath(e, pathList);
                }
                graph.removeNode(a);
                continue;
            }
            if(ad.getType() == 12 || ad.getType() == 13){
                for(EdgeCursor ec1 = new EdgeList(a.edges()).edges(); ec1.ok(); ec1.next()){
                    Edge e = ec1.edge();
                    Node other = e.opposite(a);
                    layoutData.getNodeData(other);
                    EdgeData ied = layoutData.getEdgeData(e);
                    if(ied.getType() == 6) continue;

                    GroupInfo ginfo = getGroupInfo(ad.getGroupNode());

                    Node realgroup = ginfo.node;

                    if(e.target() == a){
                        YList pathList = graph.getPathList(e);

                        Rectangle2D box = ginfo.layoutBounds;

                        if (!reroute) {
                            clipPath(pathList, false, true, new YRectangle(box.getX(), box.getY(), box.getWidth(), box.getHeight()));
                        }

                        graph.changeEdge(e, e.source(), realgroup);

                        graph.setPath(e, pathList);
                    }
                    else if(e.source() == a){
                        YList pathList = graph.getPathList(e);

                        Rectangle2D box = ginfo.layoutBounds;

                        graph.changeEdge(e, realgroup, e.target());

                        if (!reroute) {
                            clipPath(pathList, true, false, new YRectangle(box.getX(), box.getY(), box.getWidth(), box.getHeight()));
                        }

                        graph.setPath(e, pathList);
                    }
                }
            }
        }
    }

    /**
     * After stretching border nodes per layer, and only if a proxy size is configured, each border
     * node's height is raised to at least the number of its non-type-6 edges times the proxy
     * height. Example: 3 such edges, proxy height 8 and current height 20 give 24.
     */
    void resizeGroupNodes(Layers layers) {
        if (!isActive()) {
            return;
        }

        for(int i=0; i < layers.size(); i++){
            this.hierarchy.stretchBorderNodes(layers.getLayer(i), graph);
        }


        YDimension proxySize = getGroupDimension();
        if(proxySize != null){
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                Node a = nc.node();
                NodeData ad = layoutData.getNodeData(a);

                byte type = ad.getType();
                if(type == 12 || ad.getType() == 13){
                    int nonGroupPorts = 0;
                    for(EdgeCursor ec1 = a.edges(); ec1.ok(); ec1.next()){
                        Edge e = ec1.edge();
                        EdgeData ied = layoutData.getEdgeData(e);
                        if(ied.getType() == 6) {
                            continue;
                        }
                        nonGroupPorts++;
                    }
                    double dw = nonGroupPorts * proxySize.height;
                    double ds = Math.max(dw, graph.getHeight(a));

                    graph.setSize(a, new YDimension(graph.getWidth(a), ds));
                }
            }
        }
    }

    /**
     * Positions count every node in the layer, so a node's position always equals its index in the
     * list even when some nodes carry no LayouterNodeData.
     */
    void assignPositionIndices(Layers layers) {
        if(!isActive()){
            return;
        }

        for(int layer = 0; layer < layers.size(); layer++){
            Layer l = layers.getLayer(layer);
            int pos = 0;
            for(ListCell cell = l.getList().firstCell(); cell != null; cell = cell.succ()){
                Node a = (Node) cell.getInfo();
                NodeData ad = layoutData.getNodeData(a);
                if(ad instanceof HierarchicLayouter.LayouterNodeData){
                    HierarchicLayouter.LayouterNodeData nde = (HierarchicLayouter.LayouterNodeData) ad;
                    nde.setPosition(pos);
                }
                pos++;
            }
        }
    }

    /**
     * Removes the leading and/or trailing path points that lie inside the rectangle and
     * replaces them with a point clipped to the rectangle. Restores the original path if
     * fewer than two points remain.
     */
    void clipPath(YList in, boolean clipStart, boolean clipEnd, YRectangle r) {
        if (in.size() < 2) {
            return;
        }

        // A copy of the path is kept so it can be restored if clipping leaves fewer than two
        // points.
        YList backup = new YList(in.cursor());
        YPoint from = null;
        YPoint last = null;
        // Example: path (5,5),(15,5),(30,5) and rectangle 0..20 by 0..10. The first two points are
        // popped, from is (15,5) and last is (30,5), and clipPoint adds (20,5), giving
        // (20,5),(30,5).
        if (clipStart) {
            //first point outside rectangle; a point on its border counts as inside
            while (!in.isEmpty()) {
                YPoint p = (YPoint) in.first();
                if (YRectangle.contains(r.x, r.y, r.width, r.height, p.x, p.y, true)) {
                    from = (YPoint) in.pop();
                }
                else{
                    last = (YPoint) in.first();
                    break;
                }
            }
            if(from != null){
                in.addFirst(clipPoint(from, last, r));
            }
        }

        if (clipEnd) {
            from = null;
            last = null;
            while (!in.isEmpty()) {
                YPoint p = (YPoint) in.last();
                if (YRectangle.contains(r.x, r.y, r.width, r.height, p.x, p.y, true)) {
                    from = (YPoint) in.popLast();
                }
                else{
                    last = (YPoint) in.last();
                    break;
                }
            }
            if(from != null){
                in.addLast(clipPoint(from, last, r));
            }
        }
        // If every point lay inside, clipPoint got no outer point and added null, leaving one
        // entry, so the backup is restored here.
        if(in.size() < 2){
            in.clear();
            in.splice(backup);
        }
    }

    //from point clipped to rectangle
    private YPoint clipPoint(YPoint from, YPoint to, YRectangle r) {
        // Moves from onto the rectangle side facing to, separately for x and y. This is an
        // axis-wise clamp, not a line intersection. Returns null if either point is null.
        if (from == null || to == null) {
            return null;
        }

        double x = from.getX();
        double y = from.getY();

        if (to.x < r.getX()) {
            x = r.getX();
        } else if (to.x > r.getX() + r.getWidth()) {
            x = r.getX() + r.getWidth();
        }
        if (to.y < r.getY()) {
            y = r.getY();
        } else if (to.y > r.getY() + r.getHeight()) {
            y = r.getY() + r.getHeight();
        }
        return new YPoint(x,y);
    }

    /**
     * In layers of type 1, walks left to right with a stack of enclosing groups. A begin node
     * pushes its group, an end node pops back to the outer group, and nodes of type 1 or 4 join
     * the group on top and are clamped to its swimlane. Begin and end nodes must be nested
     * properly for the stack to match.
     */
    public void assignLabelNodesToGroups(Layers layers, ItemFactory factory) {
        if (!isActive()) {
            return;
        }
        boolean hadSLS = false;
        for (int i = 0; i < layers.size(); i++) {
            Layer l = layers.getLayer(i);
            byte type = l.getType();

            if(type == 1){
                hadSLS = true;
                GroupInfo hi = this.hierarchy;
                //stack of the groups that enclose the current node
                YList zoneStack = new YList();
                zoneStack.add(hi);

                for(ListCell cell = l.getList().firstCell(); cell != null; cell = cell.succ()){
                    Node a = (Node) cell.getInfo();
                    HierarchicLayouter.LayouterNodeData nnd = (HierarchicLayouter.LayouterNodeData) layoutData.getNodeData(a);
                    if (nnd.getType() == 1 || nnd.getType() == 4) {
                        nnd.setGroupNode(hi.node);
                        hi.addItem(a);
                        this.hierarchy.clampSwimLane(hi.node, nnd);
                    } else {
                        if (nnd.getType() == 12) {
                            hi = getGroupInfo(nnd.getGroupNode());
                            zoneStack.push(hi);
                        }
                        if (nnd.getType() == 13) {
                            zoneStack.pop();
                            hi = (GroupInfo) zoneStack.peek();
                        }
                    }
                }
            }
        }
        if(hadSLS){
            assignGroupNodes(layers);
            // recompute position indices after nodes were added and deleted
            assignPositionIndices(layers);
        }
    }

    boolean isGroupBoundaryNode(Node n) {
        NodeData nnd = layoutData.getNodeData(n);
        byte type = nnd.getType();
        return (type == 12 || type == 13);
    }

    /**
     * Runs even without groups, when isGroupNode is always false. For each edge touching a group
     * node, both port constraints are cleared, and for LayouterEdgeData also the source and target
     * group.
     */
    void updateGroupEdgeConstraints() {
        for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()){
            Edge e = ec.edge();
            if(isGroupNode(e.source()) || isGroupNode(e.target())){
                EdgeData ed = layoutData.getEdgeData(e);
                if (ed instanceof HierarchicLayouter.LayouterEdgeData) {
                    HierarchicLayouter.LayouterEdgeData ied = (HierarchicLayouter.LayouterEdgeData) ed;
                    ied.setPortConstraint(true, null);
                    ied.setSourceGroup(null);
                } else if (ed instanceof HierarchicLayouter.HierarchicEdgeData) {
                    HierarchicLayouter.HierarchicEdgeData ied = (HierarchicLayouter.HierarchicEdgeData) ed;
                    ied.setPortConstraint(true, null);
                }
            }

            if(isGroupNode(e.target()) || isGroupNode(e.source())){
                EdgeData ed = layoutData.getEdgeData(e);
                if (ed instanceof HierarchicLayouter.LayouterEdgeData) {
                    HierarchicLayouter.LayouterEdgeData ied = (HierarchicLayouter.LayouterEdgeData) ed;
                    ied.setPortConstraint(false, null);
                    ied.setTargetGroup(null);
                } else if (ed instanceof HierarchicLayouter.HierarchicEdgeData) {
                    HierarchicLayouter.HierarchicEdgeData ied = (HierarchicLayouter.HierarchicEdgeData) ed;
                    ied.setPortConstraint(false, null);
                }
            }
        }
    }

    /**
     * Measures copies of the upper and lower border lines. If they are closer than the minimum,
     * the lower line moves down by the shortfall and d grows by it. Example: distance 12 and
     * minimum 20 move the line by 8.
     */
    double enforceMinimumDistance(GroupBorders b, double minGroupDistance, double d) {
        if (isActive()) {
            BorderLine up = b.getUpperLine().createCopy(false, false);
            BorderLine down = b.getLowerLine().createCopy(false, false);
            double distance = up.getDistanceTo(down);

            if (distance < minGroupDistance) {
                double spacing = minGroupDistance - distance;
                b.moveLowerLine(spacing);
                d += spacing;
            }
        }
        return d;
    }

    /**
     * Shifts the swimlane positions of the nodes in each layer so that groups spanning
     * several swimlanes get positions of their own. The number of added positions
     * per layer is added to {@code swnum}.
     */
    void computeSwimLaneOrder(YList[] layers, final int[] swIndex, int[] swnum) {
        //swimlane range of each group for a given layer
        final int[] slMin = new int[this.hierarchy.items.size()];
        final int[] slMax = new int[this.hierarchy.items.size()];

        // Leaves occupy a single lane and groups their lane range. Two single-lane items compare
        // by lane. Otherwise disjoint ranges are ordered, and overlapping ones compare as 0 unless
        // they only touch at a boundary. Example: group 2..4 before node 5; node 3 versus group
        // 2..4 gives 0.
        OrderComparator comparator = new OrderComparator() {
            public int compare(Object o1, Object o2) {
                int min1, max1, min2, max2;
                boolean specialRange1, specialRange2;

                if(o1 instanceof Node){
                    min1 = swIndex[((Node)o1).index()];
                    max1 = min1;
                    specialRange1 = false;
                }
                else{
                    GroupInfo s1 = (GroupInfo)o1;
                    min1 = slMin[s1.index];
                    max1 = slMax[s1.index];
                    specialRange1 = min1 != max1;
                }
                if(o2 instanceof Node){
                    min2 = swIndex[((Node)o2).index()];
                    max2 = min2;
                    specialRange2 = false;
                }
                else{
                    GroupInfo s2 = (GroupInfo)o2;
                    min2 = slMin[s2.index];
                    max2 = slMax[s2.index];
                    specialRange2 = min2 != max2;

                }
                if(!specialRange1 && !specialRange2){
                    return Comparators.compare(max1, max2);
                } else {
                    // at least one item spans several swimlanes
                    if (max1 < min2) {
                        return -1;
                    } else if (max2 < min1) {
                        return 1;
                    } else if (specialRange1 && specialRange2) {
                        if (max1 <= min2) {
                            return -1;
                        } else if (max2 <= min1) {
                            return 1;
                        }
                        return 0;
                    } else if (specialRange1) {
                        if (min2 >= max1) {
                            return -1;
                        } else if (max2 <= min1) {
                            return 1;
                        }
                        return 0;
                    } else if (min1 >= max2) {
                        return 1;
                    } else if (max1 <= min2) {
                        return -1;
                    }
                    return 0;
                }
            }
        };

        // Numbers every group so slMin and slMax can be indexed by group.
        for (int j = 0; j < this.hierarchy.items.size(); j++) {
            //index of each group into slMin and slMax
            ((GroupInfo) this.hierarchy.items.get(j)).index = j;
        }
        ArrayList swList = new ArrayList();
        // Per layer: compute each group's lane range, then shift lanes starting at position 0, and
        // add the number of extra positions to swnum for that layer.
        for (int j = 0; j < layers.length; j++) {
            GroupHierarchy root = this.hierarchy;
            computeSwimLaneRange(root, swIndex, j, slMin, slMax);
            swnum[j] += assignSwimLanePositions(root, j, swIndex, slMin, slMax, comparator, 0);
        }
    }

    /**
     * Adds the current position offset to the swimlane positions of the nodes of the given
     * group and layer, increasing the offset around groups that span several swimlanes.
     *
     * @return the position offset after processing the group
     */
    private int assignSwimLanePositions(GroupInfo root, int layerIndex,
                      int[] swIndex, int[] slMin, int[] slMax, Comparator comparator, int curPos) {
        // Children are sorted by lane with the partial-order comparator. A group spanning several
        // lanes gets an extra position before it when the previous item touches its lowest lane,
        // and one after it when the next item starts at or below its highest lane. Example: a node
        // in lane 2 followed by a group on lanes 2..3 raises curPos to 1, shifting the group's
        // nodes by 1.
        LayerItemList childNodes = root.layerItems(layerIndex);
        ArrayList localChildList = new ArrayList(childNodes);

        Comparators.sort(localChildList, comparator);

        for (int i = 0; i < localChildList.size(); i++) {
            Object item = localChildList.get(i);
            if (item instanceof GroupInfo) {
                GroupInfo crit = (GroupInfo) item;
                boolean hasSLChange, hasPrevChangedNode, hasSuccChangedNode;
                hasSLChange = slMin[crit.index] != slMax[crit.index];
                if (hasSLChange && i > 0) {
                    Object prev = localChildList.get(i - 1);
                    if( prev instanceof Node) {
                        // The previous node was already shifted by curPos, so subtracting it
                        // recovers the original lane.
                        int prevPos = swIndex[((Node)prev).index()] - curPos;
                        hasPrevChangedNode = prevPos == -1 || prevPos == slMin[crit.index];
                    }
                    else {
                        hasPrevChangedNode = slMin[((GroupInfo) prev).index] == slMax[crit.index];
                    }
                    if(hasPrevChangedNode){
                        curPos++;
                    }
                }

                curPos = assignSwimLanePositions(crit, layerIndex, swIndex, slMin, slMax, comparator, curPos);

                if(hasSLChange && i < localChildList.size() - 1){
                    Object succ = localChildList.get(i + 1);
                    if(succ instanceof Node){
                        hasSuccChangedNode = swIndex[((Node)succ).index()] <= slMax[crit.index];
                    }
                    else{
                        hasSuccChangedNode = slMin[((GroupInfo)succ).index] <= slMax[crit.index];
                    }
                    if(hasSuccChangedNode){
                        curPos++;
                    }
                }
            } else {
                Node crit = (Node) localChildList.get(i);
                // Negative lanes mark nodes without a lane and are not shifted.
                if (swIndex[crit.index()] >= 0) {
                    swIndex[crit.index()] += curPos;
                }
            }
        }
        return curPos;
    }

    /**
     * Computes the minimum and maximum swimlane index of the nodes in the given group
     * and layer.
     */
    private void computeSwimLaneRange(GroupInfo root, int[] swIndex, int layerIndex, int[] slMin, int[] slMax) {
        int pos;

        //init max and min values
        slMin[root.index] = Integer.MAX_VALUE;
        // A group without any lanes keeps Integer.MAX_VALUE and -1. Its parent ignores both, since
        // min with MAX_VALUE changes nothing and -1 fails the check.
        slMax[root.index] = - 1;
        LayerItemList list = root.layerItems(layerIndex);
        for(ListCell cell = list.firstCell(); cell != null; cell = cell.succ()){
            if(cell.getInfo() instanceof GroupInfo){
                GroupInfo next = (GroupInfo) cell.getInfo();
                computeSwimLaneRange(next, swIndex, layerIndex, slMin, slMax);
                pos = slMin[next.index];
                if(pos >= 0){
                    slMin[root.index] = Math.min(slMin[root.index], pos);
                }
                pos = slMax[next.index];
                if (pos >= 0) {
                    slMax[root.index] = Math.max(slMax[root.index], pos);
                }
            }
            else{
                Node a = (Node) cell.getInfo();
                pos = swIndex[a.index()];
                if(pos >= 0){
                    slMin[root.index] = Math.min(slMin[root.index], pos);
                    slMax[root.index] = Math.max(slMax[root.index], pos);
                }
            }
        }
    }

    /**
     * Returns the group information associated with the specified group node.
     * @param groupNode the group node to query.
     * @return the group information associated with the specified group node.
     */
    GroupInfo getGroupInfo(Node groupNode) {
        if (!isActive()) {
            return null;
        }
        return (GroupInfo) hierarchy.itemByNode.get(groupNode);
    }

    public boolean isActive() {
        // All other methods gate on this, so it decides whether group handling happens at all.
        return hierarchy.hasGroups();
    }

    public void visitDecendants(Node groupNode, Visitor v){
        if(!isActive()){
            return;
        }

        visitGroupDescendants(getGroupInfo(groupNode), v);
    }

    /**
     * Recurses through current children and calls the visitor only for leaf nodes, passing the
     * node of the GroupInfo that directly holds each one.
     */
    private void visitGroupDescendants(GroupInfo group, Visitor v){
        if (!isActive()) {
            return;
        }

        for (Object o : group.currentChildren()) {
            if(o instanceof Node){
                v.visit((Node) o, group.node);
            }
            else if(o instanceof GroupInfo){
                visitGroupDescendants((GroupInfo) o, v);
            }
        }
    }

    /**
     * Collects every leaf below n at any depth; nested group nodes themselves are not included.
     */
    public NodeList getDecendants(Node n){
        if(!isActive()){
            return null;
        }

        final NodeList result = new NodeList();
        visitGroupDescendants(getGroupInfo(n), new Visitor(){

            public void visit(Node node, Node groupNode) {
                result.add(node);
            }
        });
        return result;
    }

    /**
     * Direct children only, where a nested group appears as its group node.
     */
    public NodeList getChildren(Node gnode) {
        if (!isActive()) {
            return null;
        }

        GroupInfo groupInfo = getGroupInfo(gnode);
        final NodeList result = new NodeList();

        for (Object o : groupInfo.currentChildren()) {
            if (o instanceof Node) {
                result.add(o);
            } else {
                result.add(((GroupInfo) o).node);
            }
        }

        return result;
    }

    public Node getParentNode(Node node) {
        if (!isActive()) {
            return null;
        }

        return hierarchy.getParentItem(node).node;
    }

    /**
     * Climbs parents until it meets group or runs out. With a null group it returns true, which
     * isEdgeWithinGroup treats specially. Example: a leaf two levels below G reaches G on the
     * second step.
     */
    public boolean isDescendant(Node a, Node group) {
        Node aparent = getParentNode(a);
        while(group != aparent && aparent != null){
            aparent = getParentNode(aparent);
        }
        return aparent == group;
    }

    boolean isEdgeWithinGroup(Node groupNode, Edge edge){
        if(groupNode == null){
            return true;
        }
        Node sourceNode = edge.source();
        Node targetNode = edge.target();
        return isDescendant(sourceNode, groupNode) && isDescendant(targetNode, groupNode);
    }

    /**
     * Records that an edge endpoint was moved from node to a border node (target) and how to move
     * it back.
     */
    class EndpointRedirect {
        final Edge edge;
        final Node node;
        final Node target;

        EndpointRedirect(Edge e, Node n, Node symTarget) {
            edge = e;
            node = n;
            target = symTarget;
        }

        /**
         * The border node must still be an endpoint of the edge. The original node is unhidden if
         * needed, takes the border node's size and centre, and becomes the endpoint in place of
         * the border node.
         */
        private void moveEndpoint() {
            if (edge.source() != target && edge.target() != target) {
                throw new RuntimeException("Edge should contain endpoint " + target);
            }
            if (!graph.contains(node)) {
                graph.unhide(node);
            }
            graph.setSize(node, graph.getSize(target));
            graph.setCenter(node, graph.getCenter(target));
            if (edge.source() == target) {
                graph.changeEdge(edge, node, edge.target());
            } else {
                graph.changeEdge(edge, edge.source(), node);
            }
        }

    }

}
