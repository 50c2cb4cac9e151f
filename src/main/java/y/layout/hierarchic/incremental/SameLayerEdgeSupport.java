package y.layout.hierarchic.incremental;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.YList;
import y.geom.BorderLine;
import y.geom.YDimension;
import y.geom.YPoint;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.NodeLayout;
import y.layout.PortConstraint;

/**
 * Basic support for the routing of same-layer edges in the layered layouter.
 * Same layer edges are removed temporarily from the current graph. The original graph is restored
 * by calling the method {@link #restoreSameLayerEdges(y.layout.LayoutGraph)} explicitly.
 */
class SameLayerEdgeSupport {
    /**
     * Edges hidden by addSameLayerEdge, in the order added. restoreSameLayerEdges unhides them and
     * takes them off this list.
     */
    private EdgeList sameLayerEdges;
    private LayoutDataProvider layoutDataProvider;
    private ItemFactory itemFactory;

    /**
     * Used by getEdgeOffset only for edges without an EdgeLayoutDescriptor. configure may override
     * it.
     */
    private double minimumEdgeDistance = 10;
    /**
     * Thickness given to every segment created in computeSameLayerBends and layoutEdgesBetween.
     */
    private double defaultThickness = 0.0;

    /**
     * End segment lengths used by getEndSegmentLength when the edge has no descriptor.
     */
    private static final double LONG_SEGMENT_LENGTH = 15.0d;
    private static final double SHORT_SEGMENT_LENGTH = 10.0d;

    public SameLayerEdgeSupport(LayoutDataProvider layoutDataProvider, ItemFactory itemFactory) {
        this.sameLayerEdges = new EdgeList();
        this.layoutDataProvider = layoutDataProvider;
        this.itemFactory = itemFactory;
    }

    /**
     * Missing keys or non-Number values keep the current settings. Numbers are taken as doubles
     * without any range check.
     */
    void configure(Map map) {
        final Object sameLayerEdgeDistance = map.get("SameLayerEdgeSupport.minimumEdgeDistance");
        if (sameLayerEdgeDistance instanceof Number) {
            this.setMinimumEdgeDistance(((Number) sameLayerEdgeDistance).doubleValue());
        }
        final Object sameLayerDefaultThickness = map.get("SameLayerEdgeSupport.defaultThickness");
        if (sameLayerDefaultThickness instanceof Number) {
            defaultThickness = ((Number) sameLayerDefaultThickness).doubleValue();
        }
    }

    /**
     * Temporarily removes all same layer edges from given graph to not influence
     * the layering- and ordering-algorithm
     *
     * @param graph the given graph
     */
    public void hideSameLayerEdges(LayoutGraph graph) {
        // hide all same layer edges from the graph
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final Edge edge = ec.edge();
            // Relies on layer indices already stored in the node data. Ends with equal indices,
            // including a self-loop, count as same-layer.
            if (layoutDataProvider.getNodeData(edge.source()).getLayer() == layoutDataProvider.getNodeData(edge.target()).getLayer()) {
                addSameLayerEdge(graph, edge);
            }
        }
    }

    /**
     * Just hides this edge from given graph if not already hidden
     * and add it to the list of same layer edges
     *
     * @param graph the graph containing given edge
     * @param edge  the same layer edge to hide
     */
    public void addSameLayerEdge(final LayoutGraph graph, final Edge edge) {
        // Hides only edges still in the graph, but registers and appends on every call, so adding
        // an edge twice lists it twice.
        if (graph.contains(edge)) {
            // hide edge temporarily during layering
            graph.hide(edge);
        }
        // add edge to same layer edges
        itemFactory.registerSameLayerEdge(edge);
        sameLayerEdges.add(edge);
    }

    /**
     * Just shows the given edge if it is hidden.
     *
     * @param graph the given graph
     * @param edge  the give edge
     */
    public void showEdge(LayoutGraph graph, Edge edge) {
        // The guard lets duplicate list entries and already visible edges pass without a second
        // unhide.
        if (!graph.contains(edge)) {
            graph.unhide(edge);
        }
    }

    /**
     * Restores the edges which were temporarily hidden before.
     *
     * @param graph the given graph
     */
    public void restoreSameLayerEdges(final LayoutGraph graph) {
        // restore the temporarily hidden same layer edges
        for (ListCell cell = sameLayerEdges.firstCell(); cell != null; ) {
            // Each visited cell is removed from the list before its edge is shown.
            sameLayerEdges.removeCell(cell);
            showEdge(graph, (Edge) cell.getInfo());
            cell = cell.succ();
        }
    }

    /**
     * Hook for subclasses that require border lines for the final layout.
     *
     * @param graph     The graph which contains the hidden nodes and is to be layouted.
     * @param dpKey     the layout data provider
     * @param line      The cluster border line which contains the information about the
     *                  same layer edges to route.
     * @param layer     the current node
     * @param nl        the node layout of the drawn layer node
     * @param nd        the node information loaded from DP
     * @param divide    coordinate of the separation between upper and lower border
     * @param isUpper   marks upper border
     */
    public void applyBorderLine(final LayoutGraph graph,
                                final LayoutDataProvider dpKey,
                                final BorderLine line,
                                final Node layer,
                                final NodeLayout nl,
                                final NodeData nd,
                                final double divide,
                                final boolean isUpper) {
        // Default implementation for this method does nothing.
    }

    /**
     * If a new direction is assigned to an edge the same edge needs to get assigned the same direction for all
     * its partial same-layer edges. To provide this correctly, we also need to check early, if same-layer edges
     * are able to route and also will get their direction assigned.
     *
     * @param graph      the given laid out graph
     * @param layers     the container of all layers
     * @param dataProvider   the layout data provider
     * @param factory    the item factory
     *
     * @return indicates the number of routed same layer edges.
     */
    public int assignFallbackDirections(final LayoutGraph graph,
                                        final Layers layers,
                                        final LayoutDataProvider dataProvider,
                                        final ItemFactory factory) {

        // Counts every edge passing the filters below, whether or not a direction gets set.
        int routedSameLayerEdges = 0;

        // We have to find all same layer edges we are going to route.
        List previousLayers = new ArrayList(120);
        // The lookup previousLayers.get(oppositePosition) below treats a node's position as its
        // index in this list, so the list must hold this layer's visited cells in layer order, one
        // per node.
        for (int i = 0, n = layers.size(); i < n; ++i) {
            final Layer layer = layers.getLayer(i);
            // Layers of type 1 are skipped entirely.
            if (layer.getType() == 1) {
                continue;
            }
            // Reset for each layer. A same-layer edge is handled only from its later end, because
            // the earlier end must already be in this list.
            previousLayers.clear();
            for (ListCell lc = layer.getList().firstCell(); lc != null; lc = lc.succ()) {
                // check for same layer edge
                final Node node = (Node) lc.getInfo();
                final NodeData data = dataProvider.getNodeData(node);
                if (data.sameLayerEdgeCount() > 0) {
                    // check the direction for each same-layer edge.
                    ListCell edgeCell = data.getFirstSameLayerEdgeCell();
                    for (; edgeCell != null; edgeCell = edgeCell.succ()) {
                        final Edge edge = (Edge) edgeCell.getInfo();
                        final EdgeData edgeData = dataProvider.getEdgeData(edge);

                        // Edges of type 4 are neither counted nor given a direction.
                        if(edgeData.getType() == 4) {
                            continue;
                        }

                        final Node opposite = edge.opposite(node);
                        final NodeData oppositeData = dataProvider.getNodeData(opposite);
                        // Only opposite nodes of type 0, 12, 13 or 15 qualify.
                        switch (oppositeData.getType()) {
                            case 0:
                            case 12:
                            case 13:
                            case 15:
                                break;
                            default:
                                continue;
                        }

                        // only non-general port compatible edges will be considered for routing
                        final int oppositePosition = dataProvider.getNodeData(opposite).getPosition();
                        // Skips edges whose opposite end has not been visited yet, since they are
                        // handled from that end later. A self-loop is skipped here too, because
                        // its own cell is added only after its edges. Also skips edges whose
                        // source or target port constraint is neither at any side, east or west.
                        if (oppositePosition >= previousLayers.size() || !(edgeData.getSPC() == null || edgeData
                                .getSPC()
                                .isAtAnySide() || edgeData.getSPC().isAtEast() || edgeData.getSPC().isAtWest())
                                || !(edgeData.getTPC() == null || edgeData
                                .getTPC()
                                .isAtAnySide() || edgeData.getTPC().isAtEast() || edgeData.getTPC().isAtWest())) {
                            continue;
                        }
                        // If this same layer edge is going to be routed, it will turn into a direction.
                        // The current order of the nodes is used to find out, which direction is the better choice.
                        routedSameLayerEdges++;

                        int upperWeight = 0;
                        int lowerWeight = 0;

                        final ListCell first = (ListCell) previousLayers.get(oppositePosition);
                        // The counted range is half-open, from firstOpposite up to but not
                        // including lastOpposite. The earlier end is counted only when its port is
                        // on the west, and the later end only when its port is on the east. For
                        // nodes A B C D and an edge A->D with no constraints, only B and C count.
                        // A west source constraint adds A, and an east target constraint adds D.
                        ListCell firstOpposite = first, lastOpposite = lc;

                        // Include all nodes between both end nodes to find a upper and lower border.
                        if (edge.source() == opposite) {
                            if (edgeData.getSPC() == null || !edgeData.getSPC().isAtWest()) {
                                firstOpposite = first.succ();
                            }
                            if (edgeData.getTPC() != null && edgeData.getTPC().isAtEast()) {
                                lastOpposite = lastOpposite.succ();
                            }
                        } else {
                            if (edgeData.getTPC() == null || !edgeData.getTPC().isAtWest()) {
                                firstOpposite = first.succ();
                            }
                            if (edgeData.getSPC() != null && edgeData.getSPC().isAtEast()) {
                                lastOpposite = lastOpposite.succ();
                            }
                        }

                        // We have the outermost borders of a smaller area. We will find out, which direction will be
                        // the better choice, counting all the edges which might be affected by crossing edges.
                        for (ListCell fc = firstOpposite; fc != lastOpposite; fc = fc.succ()) {
                            final Node between = (Node) fc.getInfo();
                            upperWeight += between.inDegree();
                            lowerWeight += between.outDegree();
                            // Consider all same layer edges whose opposite node lies outside of the
                            // considered range.
                            final NodeData betweenData = dataProvider.getNodeData(between);
                            if (betweenData.sameLayerEdgeCount() > 0) {
                                ListCell betweenEdgeCell = betweenData.getFirstSameLayerEdgeCell();
                                for (; betweenEdgeCell != null; betweenEdgeCell = betweenEdgeCell.succ()) {
                                    final Edge betweenEdge = (Edge) betweenEdgeCell.getInfo();
                                    Node betweenOpposite = betweenEdge.opposite(between);
                                    final NodeData betweenOppositeData = dataProvider.getNodeData(betweenOpposite);
                                    // Same-layer edges of in-between nodes count only when their
                                    // other end lies before the earlier end or after the current
                                    // node. Positions from oppositePosition to
                                    // previousLayers.size(), inclusive, count as inside and are
                                    // skipped.
                                    if (!(betweenOppositeData.getPosition() < oppositePosition || betweenOppositeData
                                            .getPosition() > previousLayers.size())) {
                                        continue;
                                    }

                                    EdgeData betweenEdgeData = dataProvider.getEdgeData(betweenEdge);
                                    if (betweenEdgeData.isUpperSameLayerEdge()) {
                                        upperWeight++;
                                    } else {
                                        lowerWeight++;
                                    }
                                }
                            }
                        }

                        // The side with the smaller weight wins. With upper 2 and lower 4 the edge
                        // gets an upper fallback. A tie leaves the fallback as it was.
                        if (upperWeight != lowerWeight) {
                            // At least we have a meaning weight for the direction in this case.
                            edgeData.setFallbackUpperSameLayerEdge(upperWeight < lowerWeight);
                        }
                    }
                }
                // Added only after this node's edges are handled, so its own position equals
                // previousLayers.size() while they are checked.
                previousLayers.add(lc);
            }
        }

        return routedSameLayerEdges;
    }

    /**
     * Registers a segment for each same layer edge of the given layer together with its displacement bounds.
     * This method is called before actual routes of the same layer edges are calculated.
     *
     * @param graph     the current laid out graph
     * @param segments  the shared instance to register regions and their bounds
     * @param layer     the current layer
     * @param dataProvider  the layout data provider
     * @param upper     if the upper or lower border is the current border
     * @param divide    coordinate of the separation between upper and lower border
     */
    public void computeSameLayerBends(final LayoutGraph graph,
                                      final ClusterBorder segments,
                                      final Layer layer,
                                      final LayoutDataProvider dataProvider,
                                      final boolean upper,
                                      final double divide) {
        final CustomDistanceProvider dp = CustomDistanceProvider.forGraph(graph);

        // Only same layer edges are considered, see assignFallbackDirections.
        for (ListCell cell = layer.getList().firstCell(); cell != null; cell = cell.succ()) {
            final Node node = (Node) cell.getInfo();
            final NodeData data = dataProvider.getNodeData(node);
            if (data.sameLayerEdgeCount() > 0) {
                // Create for each edge a segment w/o any coordinate assignment.
                for (ListCell ec = data.getFirstSameLayerEdgeCell(); ec != null; ec = ec.succ()) {
                    final Edge edge = (Edge) ec.getInfo();
                    // Each edge is handled once, from its source node.
                    if (edge.source() != node) {
                        continue;
                    }
                    if (upper != isUpperEdge(graph, dataProvider, edge)) {
                        // only the same layer edges for the current border are considered.
                        continue;
                    }

                    // These sentinels mean unbounded. They stay so when no end is a boundary node,
                    // or both ends have east or west constraints.
                    double minBound = Double.MAX_VALUE;
                    double maxBound = -Double.MAX_VALUE;

                    final EdgeData edgeData = dataProvider.getEdgeData(edge);
                    // Edges of type 4 get no segment.
                    if (edgeData.getType() == 4) {
                        continue;
                    }

                    final YPoint sourcePoint;
                    PortConstraint pc = edgeData.getSPC();
                    // With an east or west constraint the first layout point is used instead of
                    // the absolute port, and this end sets no bound.
                    if (pc != null && (pc.getSide() == PortConstraint.EAST || pc
                            .getSide() == PortConstraint.WEST)) {
                        sourcePoint = graph.getEdgeLayout(edge).getPoint(0);
                    } else {
                        sourcePoint = graph.getSourcePointAbs(edge);
                        // Upper-border edges get only minBound and lower ones only maxBound,
                        // matching how the bounds are registered below. Example upper: port y -20,
                        // divide 100, end length 10 gives minBound 70. Example lower: port y 30,
                        // end length 15 gives maxBound 45.
                        if (upper && isBoundaryNode(dataProvider.getNodeData(edge.source()))) {
                            double offset = getEndSegmentLength(dataProvider, edge, true);
                            minBound = sourcePoint.y + divide - offset;
                        } else if (isBoundaryNode(dataProvider.getNodeData(edge.source()))) {
                            double offset = getEndSegmentLength(dataProvider, edge, true);
                            maxBound = sourcePoint.y + offset;
                        }
                    }

                    final YPoint targetPoint;
                    pc = edgeData.getTPC();
                    if (pc != null && (pc.getSide() == PortConstraint.EAST || pc
                            .getSide() == PortConstraint.WEST)) {
                        final EdgeLayout edgeLayout = graph.getEdgeLayout(edge);
                        targetPoint = edgeLayout.getPoint(edgeLayout.pointCount() - 1);
                    } else {
                        targetPoint = graph.getTargetPointAbs(edge);
                        if (upper && isBoundaryNode(dataProvider.getNodeData(edge.target()))) {
                            double offset = getEndSegmentLength(dataProvider, edge, false);
                            // The two ends combine with min for the upper border and max for the
                            // lower one.
                            minBound = Math.min(minBound, targetPoint.y + divide - offset);
                        } else if (isBoundaryNode(dataProvider.getNodeData(edge.target()))) {
                            double offset = getEndSegmentLength(dataProvider, edge, false);
                            maxBound = Math.max(maxBound, targetPoint.y + offset);
                        }
                    }

                    final double offset = getEdgeOffset(graph, dataProvider, edge);
                    final double[] simpleMinDiff = new double[2];
                    // simpleMinDiff receives the left and right distances. The last flag tells
                    // whether the edge runs left to right.
                    dp.computeDistances(graph, edge, (byte) 0, simpleMinDiff, true, sourcePoint.x < targetPoint.x);

                    // Each extent is at least the edge offset. Both ends get the flag !upper.
                    ClusterBorder.Segment s = segments.createSegment(edge, defaultThickness,
                            Math.max(offset, simpleMinDiff[0]),
                            Math.max(offset, simpleMinDiff[1]),
                            sourcePoint.x, true ^ upper, targetPoint.x, true ^ upper);

                    // Register the displacement bounds
                    if (upper) {
                        s.minBound = minBound;
                    } else {
                        s.maxBound = maxBound;
                    }
                }
            }
        }
    }

    /**
     * Node types at the end of the edges whose end segment length limits the displacement.
     *
     * @param curr current node data.
     * @return whether the node is of type 0 or 5.
     */
    private static final boolean isBoundaryNode(NodeData curr) {
        return curr.getType() == 0 || curr.getType() == 5;
    }

    /**
     * @param dp        the provider to access the edge layout descriptor of the edge
     * @param edge      the edge to get the length of the end segment
     * @param leftEnd   the end of the edge
     * @return the length of the end segment
     */
    private final double getEndSegmentLength(LayoutDataProvider dp, Edge edge, boolean leftEnd) {
        // Ensure that the last segment length is at least the minimum length.
        EdgeData ed = dp.getEdgeData(edge);
        // For a reversed edge the first and last lengths swap ends. Without a descriptor a
        // non-reversed edge gets 10 at the source end and 15 at the target end, and a reversed
        // edge gets 15 and 10.
        final EdgeLayoutDescriptor descriptor = ed.getEdgeLayoutDescriptor();
        if (descriptor != null) {
            if (leftEnd) {
                return ed.isReversed() ?
                        descriptor.getMinimumLastSegmentLength() :
                        descriptor.getMinimumFirstSegmentLength();
            } else {
                return ed.isReversed() ?
                        descriptor.getMinimumFirstSegmentLength() :
                        descriptor.getMinimumLastSegmentLength();
            }
        } else {
            if (leftEnd) {
                return ed.isReversed() ? LONG_SEGMENT_LENGTH : SHORT_SEGMENT_LENGTH;
            } else {
                return ed.isReversed() ? SHORT_SEGMENT_LENGTH : LONG_SEGMENT_LENGTH;
            }
        }
    }

    /**
     * This method is used to query the graph whether it stores a layout dimension descriptor as
     * {@link DataProvider} instance using the {@link HierarchicLayouter#proxySizeKey} key.
     *
     * @param graph the layout graph whose layout dimension descriptor is to be retrieved
     * @return the layout dimension descriptor, or <code>null</code> if not present
     */
    private YDimension getGraphDimension(Graph graph) {
        // Returns null when no provider is registered under proxySizeKey.
        final DataProvider dp = graph.getDataProvider(HierarchicLayouter.proxySizeKey);
        if (dp == null) {
            return null;
        }
        return (YDimension) dp.get(graph);
    }

    /**
     * Returns the minimal offset of the edge to the node.
     * This may be an individual offset for an {@link EdgeLayoutDescriptor} instance
     * or a global offset.
     *
     * @param graph         the current graph
     * @param dataProvider  the layout data provider
     * @param edge          the edge to get the distances for
     * @return minimal offset to the splitted node parts
     */
    protected double getEdgeOffset(LayoutGraph graph, LayoutDataProvider dataProvider, Edge edge) {
        double offset = 0;
        final YDimension graphDimension = getGraphDimension(graph);
        if (graphDimension != null) {
            byte sourceType = dataProvider.getNodeData(edge.source()).getType();
            byte targetType = dataProvider.getNodeData(edge.target()).getType();
            // Adds half the stored dimension's height only when such a dimension exists and an end
            // has type 15. A height of 40 with no descriptor gives 20 + 10 = 30.
            if (sourceType == 15 ||
                    targetType == 15) {
                offset = 0.5 * graphDimension.height;
            }
        }

        EdgeLayoutDescriptor descriptor = dataProvider.getEdgeData(edge).getEdgeLayoutDescriptor();
        // A descriptor's minimum distance replaces minimumEdgeDistance rather than adding to it.
        return offset + (descriptor != null ? descriptor.getMinimumDistance() :
                minimumEdgeDistance);
    }

    /**
     * Layouts edges between two nodes.
     *
     * @param graph         the graph to layout edges
     * @param dp            key to access additional information
     * @param src           the source node of the edges.
     * @param tgt           the target node of the edges.
     * @param edges         the edges to layout.
     * @return bounds of the layout of parallel edges, or <code>null</code> if there are no edges
     */
    public Rectangle2D.Double layoutEdgesBetween(LayoutGraph graph,
                                                 LayoutDataProvider dp,
                                                 Node src, Node tgt, List edges) {

        final Rectangle2D.Double bounds;
        // An empty list returns null bounds.
        if (edges.size() > 0) {
            NodeLayout upper = graph.getNodeLayout(src);
            NodeLayout lower = graph.getNodeLayout(tgt);

            // We using a border line instance to compute the coordinates of the edges.
            ClusterBorder border = new ClusterBorder();
            // Grows to the largest shortfall of a descriptor's minimum length below the vertical
            // span. A minimum length of 30 with a span of 12 gives 18. It is the minimum width of
            // the returned bounds.
            double offset = 0;
            // The border gets 0 here. Later growth of offset affects only the bounds, not the
            // border.
            border.setOffset(offset);
            border.setEnabled(true);
            border.setBase(Double.NaN);

            double minY = Double.MAX_VALUE;
            double maxY = -Double.MAX_VALUE;

            // compute the distances of the edges and their positions in the layer.
            CustomDistanceProvider p = CustomDistanceProvider.forGraph(graph);

            for (int i = 0; i < edges.size(); i++) {
                Edge e = (Edge) edges.get(i);
                final EdgeLayout el = graph.getEdgeLayout(e);
                // Old bends are cleared first, so an edge whose segment gets no coordinate ends up
                // with no bends.
                el.clearPoints();
                final double edgeOffset = getEdgeOffset(graph, dp, e);
                double defaultThickness = this.defaultThickness;
                double[] simpleMinDiff = new double[2];
                YDimension po = new YDimension(0, 0);
                double[] simpleMaxDiff = new double[2];
                YDimension ci = new YDimension(0, 0);
                // We compute the displacement and border between the edge's port segments.
                if (e.source() == src) {

                    // When p is null, po and ci stay zero-sized and both diff arrays stay zero.
                    if (p != null) {
                        po = p.computeDimension(graph, e, (byte) 0, simpleMinDiff, true, true, (byte) 2);
                        ci = p.computeDimension(graph, e, (byte) 0, simpleMaxDiff, true, true, (byte) 1);
                    }

                    // Port offsets are relative to node centers. sl is the absolute y at the src
                    // end and tl at the tgt end.
                    final double sl = upper.getY() + upper.getHeight() * 0.5 + el.getSourcePoint().y;
                    final double tl = lower.getY() + lower.getHeight() * 0.5 + el.getTargetPoint().y;
                    final double offsetL, offsetR;
                    // Example: sl=50, tl=40, simpleMinDiff={3,4}, simpleMaxDiff={5,6}. Then
                    // offsetL=max(4,6-10)=4 and offsetR=-max(5,3-10)=-5, so the segment spans y 54
                    // to 35.
                    if (sl >= tl) {
                        offsetL = Math.max(simpleMinDiff[1], simpleMaxDiff[1] - sl + tl);
                        offsetR = -Math.max(simpleMaxDiff[0], simpleMinDiff[0] - sl + tl);
                    } else {
                        offsetL = -Math.max(simpleMinDiff[0], simpleMaxDiff[0] - tl + sl);
                        offsetR = Math.max(simpleMaxDiff[1], simpleMinDiff[1] - tl + sl);
                    }

                    minY = Math.min(minY, Math.min(sl + offsetL, tl + offsetR));
                    maxY = Math.max(maxY, Math.max(sl + offsetL, tl + offsetR));
                    border.createSegment(e, defaultThickness, Math.max(edgeOffset, po.width), Math.max(edgeOffset, ci.width), sl + offsetL, true, tl + offsetR, false);

                    EdgeLayoutDescriptor descriptor = dp.getEdgeData(e).getEdgeLayoutDescriptor();
                    if (descriptor != null) {
                        offset = Math.max(offset, descriptor.getMinimumLength() - Math.abs(sl - tl));
                    }
                } else {
                    if (p != null) {
                        po = p.computeDimension(graph, e, (byte) 0, simpleMinDiff, true, false, (byte) 2);
                        ci = p.computeDimension(graph, e, (byte) 0, simpleMaxDiff, true, false, (byte) 1);
                    }
                    // sl still belongs to src and tl to tgt, read here from the target and source
                    // points. The po and ci extents are therefore swapped when the segment is
                    // created.
                    final double sl = upper.getY() + upper.getHeight() * 0.5 + el.getTargetPoint().y;
                    final double tl = lower.getY() + lower.getHeight() * 0.5 + el.getSourcePoint().y;
                    final double offsetL, offsetR;
                    if (tl < sl) {
                        offsetL = Math.max(simpleMaxDiff[1], simpleMinDiff[1] - sl + tl);
                        offsetR = -Math.max(simpleMinDiff[0], simpleMaxDiff[0] - sl + tl);
                    } else {
                        offsetL = -Math.max(simpleMaxDiff[0], simpleMinDiff[0] - tl + sl);
                        offsetR = Math.max(simpleMinDiff[1], simpleMaxDiff[1] - tl + sl);
                    }

                    minY = Math.min(minY, Math.min(tl + offsetR, sl + offsetL));
                    maxY = Math.max(maxY, Math.max(tl + offsetR, sl + offsetL));
                    border.createSegment(e, defaultThickness, Math.max(edgeOffset, ci.width), Math.max(edgeOffset, po.width), sl + offsetL, true, tl + offsetR, false);

                    EdgeLayoutDescriptor descriptor = dp.getEdgeData(e).getEdgeLayoutDescriptor();
                    if (descriptor != null) {
                        offset = Math.max(offset, descriptor.getMinimumLength() - Math.abs(tl - sl));
                    }
                }
            }
            // We assign a coordinate to each edge using the cluster border algorithm.
            border.finish();

            double minX = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE;
            // Create the polyline representations for the edges.
            for (int i = 0; i < edges.size(); i++) {
                Edge e = (Edge) edges.get(i);
                final EdgeLayout el = graph.getEdgeLayout(e);
                final ClusterBorder.Segment segment = border.getSegment(e);

                // Add our route. The segment may be null.
                if (segment == null || Double.isNaN(segment.coordinate)) {
                    continue;
                }

                minX = Math.min(minX, segment.coordinate - segment.leftExtent);
                maxX = Math.max(maxX, segment.coordinate + segment.rightExtent);

                // Two bends at x=z: first at the source end's y, then at the target end's y.
                final double z = segment.coordinate;
                if (e.source() == src) {
                    el.addPoint(z, upper.getY() + upper.getHeight() * 0.5 + el.getSourcePoint().y);
                    el.addPoint(z, lower.getY() + lower.getHeight() * 0.5 + el.getTargetPoint().y);
                } else {
                    el.addPoint(z, lower.getY() + lower.getHeight() * 0.5 + el.getSourcePoint().y);
                    el.addPoint(z, upper.getY() + upper.getHeight() * 0.5 + el.getTargetPoint().y);
                }
            }

            // extent of laid out edges
            if(minX > maxX) {
                // no segment got a coordinate
                bounds = new Rectangle2D.Double(0.0, minY, offset, maxY - minY);
            } else {
                // use real bounds
                bounds = new Rectangle2D.Double(minX, minY, Math.max(offset, maxX - minX), maxY - minY);
            }

        } else {
            // There are no edges to route.
            bounds = null;
        }

        return bounds;
    }

    /**
     * Applies all relevant port constraints to the edges.
     *
     * @param graph         the current graph
     * @param layers        the current layers
     * @param dataProvider  the layout data provider
     * @param factory       item factory for temporary port constraints
     */
    public void applyPortConstraints(LayoutGraph graph, Layers layers, LayoutDataProvider dataProvider, ItemFactory factory) {

        for (int i = 0, n = layers.size(); i < n; ++i) {
            final Layer layer = layers.getLayer(i);
            if (layer.getType() == 1) {
                continue;
            }
            // processedNodes is the position of the current node in this layer. lastNormal is the
            // position of the latest type 0 node seen.
            int processedNodes = 0;
            final YList nodes = layer.getList();
            int lastNormal = -1;
            // consider only nodes of the relevant types of the current layer
            for (ListCell cell = nodes.firstCell(); cell != null; cell = cell.succ()) {
                final Node node = (Node) cell.getInfo();
                final NodeData nodeData = dataProvider.getNodeData(node);
                final byte type = nodeData.getType();
                if (type == 0 || type == 12 || type == 13 || type == 15) {
                    for (ListCell ec = nodeData.getFirstSameLayerEdgeCell(); ec != null; ec = ec.succ()) {
                        final Edge edge = (Edge) ec.getInfo();
                        final NodeData oppositeData = dataProvider.getNodeData(edge.opposite(node));
                        final int oppositePosition = oppositeData.getPosition();
                        // Skips ends not yet visited. It also skips ends lying before the most
                        // recent type 0 node visited earlier, so a type 0 node between the two
                        // ends excludes the edge.
                        if (oppositePosition >= processedNodes || lastNormal > oppositeData.getPosition()) {
                            // do not consider undiscovered or already checked nodes
                            continue;
                        }

                        final EdgeData edgeData = dataProvider.getEdgeData(edge);
                        final boolean forward = edge.source() == node;
                        final PortConstraint primaryPc;
                        final PortConstraint secondaryPc;
                        if (forward) {
                            primaryPc = edgeData.getSPC();
                            secondaryPc = edgeData.getTPC();
                        } else {
                            primaryPc = edgeData.getTPC();
                            secondaryPc = edgeData.getSPC();
                        }

                        // handle only non-general constraints
                        if ((primaryPc == null || primaryPc.isAtAnySide()
                                || primaryPc.isAtWest()) && (secondaryPc == null || secondaryPc
                                .isAtAnySide() || secondaryPc.isAtEast())) {
                            factory.setDirectlyConnectSameLayerEdge(edge);
                            if (forward) {
                                factory.setTemporaryPortConstraint(edge, true, PortConstraint.create(PortConstraint.WEST, primaryPc != null && primaryPc
                                        .isStrong()));
                                factory.setTemporaryPortConstraint(edge, false, PortConstraint.create(PortConstraint.EAST, secondaryPc != null && secondaryPc
                                        .isStrong()));
                            } else {
                                factory.setTemporaryPortConstraint(edge, false, PortConstraint.create(PortConstraint.WEST, primaryPc != null && primaryPc
                                        .isStrong()));
                                factory.setTemporaryPortConstraint(edge, true, PortConstraint.create(PortConstraint.EAST, secondaryPc != null && secondaryPc
                                        .isStrong()));
                            }
                        }
                    }
                }

                // Updated after this node's edges, so its own position never excludes its edges.
                if (type == 0) {
                    // remember discovered nodes of type 0
                    lastNormal = processedNodes;
                }
                processedNodes++;
            }
        }
    }

    /**
     * Routes all same layer edges registered in the cluster border.
     *
     * @param graph         the graph to layout.
     * @param segments      the borders coordinates.
     * @param layer         the current active layer.
     * @param dataProvider  the data access.
     * @param isUpper       indicator if this is upper border.
     * @param divide        y-coordinate of the dividing line between upper and lower border.
     */
    public void routeSameLayerEdges(LayoutGraph graph,
                                    ClusterBorder segments,
                                    Layer layer,
                                    LayoutDataProvider dataProvider,
                                    boolean isUpper,
                                    double divide) {
        for (ListCell cell = layer.getList().firstCell(); cell != null; cell = cell.succ()) {
            final Node node = (Node) cell.getInfo();

            final NodeData data = dataProvider.getNodeData(node);
            if (data.sameLayerEdgeCount() > 0) {
                for (ListCell ec = data.getFirstSameLayerEdgeCell(); ec != null; ec = ec.succ()) {
                    final Edge edge = (Edge) ec.getInfo();
                    if (edge.source() != node) {
                        continue;
                    }

                    // These edges are hidden at this point. Each one is unhidden only while its
                    // layout is written, then hidden again.
                    if (isUpper == isUpperEdge(graph, dataProvider, edge)) {
                        // only edges at current border are layouted.
                        graph.unhide(edge);
                        final EdgeLayout edgeLayout = graph.getEdgeLayout(edge);
                        EdgeData edgeData = dataProvider.getEdgeData(edge);
                        // A type 4 edge keeps its layout untouched.
                        if(edgeData.getType() == 4) {
                            // hide the edge again without modifying its layout
                            graph.hide(edge);
                            continue;
                        }

                        YPoint sourcePoint, targetPoint;
                        PortConstraint pc = edgeData.getSPC();
                        if (pc != null && (pc.getSide() == PortConstraint.EAST || pc
                                .getSide() == PortConstraint.WEST)) {
                            // The first point keeps its x and moves to the port y plus divide.
                            sourcePoint = edgeLayout.getPoint(0);
                            edgeLayout.setPoint(0, sourcePoint.x, graph.getSourcePointAbs(edge).y + divide);
                        } else {
                            sourcePoint = graph.getSourcePointAbs(edge);
                        }
                        pc = edgeData.getTPC();
                        if (pc != null && (pc.getSide() == PortConstraint.EAST || pc
                                .getSide() == PortConstraint.WEST)) {
                            targetPoint = edgeLayout.getPoint(edgeLayout.pointCount() - 1);
                            edgeLayout.setPoint(edgeLayout.pointCount() - 1, sourcePoint.x, segments.getBendCoordinate(edge));
                            edgeLayout.addPoint(targetPoint.x, segments.getBendCoordinate(edge));
                            edgeLayout.addPoint(targetPoint.x, graph.getTargetPointAbs(edge).y + divide);
                        } else {
                            targetPoint = graph.getTargetPointAbs(edge);
                            // Two bends at the border coordinate join the two port x positions.
                            edgeLayout.addPoint(sourcePoint.x, segments.getBendCoordinate(edge));
                            edgeLayout.addPoint(targetPoint.x, segments.getBendCoordinate(edge));
                        }
                        // remove edge from the graph again
                        graph.hide(edge);
                    }
                }
            }
        }
    }

    /**
     * @param graph the current graph
     * @param dpKey the layout data provider
     * @param edge the edge to check
     * @return true if this edge is belonging to the upper border, else false
     */
    public boolean isUpperEdge(LayoutGraph graph, LayoutDataProvider dpKey, Edge edge) {
        // Decided solely by the edge data flag. The graph argument is not read.
        return dpKey.getEdgeData(edge).isUpperSameLayerEdge();
    }

    /**
     * @return the same layer edge list
     */
    public EdgeList getSameLayerEdges() {
        // Returns the live list, so callers changing it change this object's state.
        return sameLayerEdges;
    }

    /**
     * @return the minimum edge distance
     */
    public double getMinimumEdgeDistance() {
        return minimumEdgeDistance;
    }

    /**
     * @param minimumEdgeDistance the minimum edge distance
     */
    public void setMinimumEdgeDistance(double minimumEdgeDistance) {
        this.minimumEdgeDistance = minimumEdgeDistance;
    }
}
