package y.layout.partial;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YList;
import y.geom.LineSegment;
import y.geom.YDimension;
import y.geom.YInsets;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.NodeLayout;
import y.layout.grouping.Grouping;
import y.layout.grouping.GroupingKeys;
import y.util.Comparators;
import y.util.Maps;

/**
 * Assigns layers to the subgraphs that are placed during partial layout and
 * computes the rectangles and segments in which they may be placed.
 *@see y.layout.partial.PartialLayouter
 */
class Layerfinder
{
    /**
     * This is the layer gap addLayer falls back on. layerDistance is used separately by
     * computeRectangle.
     */
    private static double defaultSpacing = 30.0;
    public final static double DEFAULT_SPACING = 30.0;
    
    SegmentFinder segmentFinder = new SegmentFinder();

    private double heightScale = 1.0;
    private double minNodeHeight = 0;
    private double maxNodeHeight = Double.MAX_VALUE;
    private double nodePadding = 0;

    /**
     * Both are rebuilt on every assignLayerIndices call. Entry i of layerPositions holds the
     * centre Y of layer i, in ascending order.
     */
    private NodeMap layerIndices;
    private ArrayList layerPositions;
    private double layerDistance;

    /**
     * Initializes a new <code>Layerfinder</code> instance.
     */
    public Layerfinder() {
        layerDistance = DEFAULT_SPACING;
    }
    
    /**
     * Sets the preferred distance between the drawn rectangle and any nodes.
     */
    public void setLayerDistance(double layerDistance) {
        this.layerDistance = layerDistance;
    }
    
    /**
     * Returns the preferred distance between the drawn rectangle and any nodes.
     */
    public double getLayerDistance() {
        return layerDistance;
    }
    
    /**
     * Places all subgraphs on the first line segment computed for each of them.
     * The subgraphs are moved vertically only.
     * @param graph the graph containing fixed edges and subgraphs to be placed.
     * @param subgraphs the list containing the subgraphs to be placed.
     * @param activeNodes a node list describing nodes that have already been 
     * placed.
     * @return a map from each subgraph to its computed line segments.
     */
    public Map placeSubgraphs(LayoutGraph graph, NodeList[] subgraphs, NodeList activeNodes) 
    {
        // A new list is built, so adding placed subgraphs does not grow the caller's activeNodes
        // list.
        NodeList particpatingNodes = new NodeList(activeNodes);
        Map movedSubgraphMap = new HashMap();
        for(int i = 0; i < subgraphs.length; i++) {
            NodeList sgNodeList = subgraphs[i];
            YList lineSegments = computeLineSegments(graph, sgNodeList, particpatingNodes);
            movedSubgraphMap.put(sgNodeList, lineSegments);
            //now, place subgraph at right position
            NodeList s = sgNodeList;
            // Segments are horizontal, so the first endpoint's Y is the layer's Y. The subgraph is
            // shifted so its first node's centre lands there. For example, a layer at 120 and a
            // centre at 80 give dy = 40.
            double upY = ((LineSegment)lineSegments.first()).getFirstEndPoint().getY();
            double midY = graph.getCenterY(s.firstNode());
            double dy = upY - midY;
            LayoutTool.moveSubgraph(graph, s.nodes(), 0, dy);
            // Later subgraphs are laid against the layers recomputed from this growing list, which
            // includes the ones placed before them.
            particpatingNodes.addAll(s);
        }
        return movedSubgraphMap;
    }

    public SortedSet computeCandidateSegments(LayoutGraph graph, NodeList currentSubgraph, NodeList activeNodes, NodeMap reversedEdges, Map subgraph2edgeList, YPoint origin, boolean dobfs, PlacementRegion globalLayerContext, NodeMap groupNodeDPKey, NodeMap group2sizeDPKey) {
        Rectangle bbox =  graph.getBoundingBox();
        double left = bbox.getMinX();
        double right = bbox.getMaxX();

        // subgraph2edgeList must hold an EdgeList for currentSubgraph.
        RectangleWithPreferredPoint groupRect = computeRectangle(graph, currentSubgraph, reversedEdges, (EdgeList)subgraph2edgeList.get(currentSubgraph), origin, globalLayerContext, groupNodeDPKey, group2sizeDPKey);
        SortedSet possibleSegments = null;
        if (dobfs) {
            possibleSegments = segmentFinder.findSegments(graph, activeNodes, currentSubgraph, groupRect, origin, true);
        } else {
            possibleSegments = new TreeSet(CandidateSegments.CandidateSegment.ORDER);
            // Without a search, there is a single candidate at the preferred Y, three graph widths
            // long. For example, a graph spanning 0 to 100 gives -100 to 200.
            double leftX, rightX, y = groupRect.getPrefferedPoint().getY();
            leftX = left;
            rightX = right;
            leftX -= right - left;
            rightX += right - left;

            YPoint a = new YPoint(leftX, y);
            YPoint b = new YPoint(rightX, y);
            possibleSegments.add(new CandidateSegments.CandidateSegment(a, b, 0));
        }
        return possibleSegments;
    }

    /**
     * Computes the rectangle in which the given nodes should be placed,
     * together with their preferred position inside it.
     * If the nodes represent a group node, the stored size of the group is
     * updated as well.
     */
    public RectangleWithPreferredPoint computeRectangle(LayoutGraph graph, NodeList participatingNodes, NodeMap reversedEdges, EdgeList incidentEdges, YPoint origin, PlacementRegion globalLayerContext, NodeMap groupNodeDPKey, NodeMap group2sizeDPKey)
    {
        Rectangle bbox = graph.getBoundingBox();
        double left = bbox.getMinX();
        double right = bbox.getMaxX();
        double top = bbox.getMinY();
        double bottom = bbox.getMaxY();
        double height = bottom - top;

        Rectangle2D nodeMinimalBoundingBox = LayoutTool.getBoundingBox(graph, participatingNodes.nodes());
        double minY = nodeMinimalBoundingBox.getMinY();

        if (groupNodeDPKey.getBool(participatingNodes.firstNode())) {
            Grouping grouping = new Grouping(graph);
            Node representativeGroupNode = participatingNodes.firstNode();
            EdgeList groupIn = grouping.getEdgesGoingIn(representativeGroupNode);
            EdgeList groupOut = grouping.getEdgesGoingOut(representativeGroupNode);
            // fall back to the node's own edges if the grouping provides no context edges
            if ((groupIn == null || groupIn.size() == 0)
                && (groupOut == null || groupOut.size() == 0)) {
                groupIn.addAll(representativeGroupNode.inEdges());
                groupOut.addAll(representativeGroupNode.outEdges());
            }

            // Because y grows downward, this loop keeps the lowest predecessor centre. Only
            // sources strictly below the graph's top count, so a source at exactly the top leaves
            // hasIn false.
            double groupTopPos = top;
            double groupTopI = 0;
            boolean hasIn = false;
            EdgeCursor groupInCursor = groupIn.edges();
            while (groupInCursor.ok()) {
                Edge e = groupInCursor.edge();
                if (graph.getCenterY(e.source()) > groupTopPos) {
                    groupTopPos = graph.getCenterY(e.source());
                    groupTopI = nodeMinimalBoundingBox.getCenterY() - graph.getCenterY(e.target());
                    hasIn = true;
                }
                groupInCursor.next();
            }
            // This keeps the highest successor centre. Only targets strictly above the graph's
            // bottom count.
            double groupBotPos = bottom;
            double groupBotI = 0;
            boolean hasOut = false;
            EdgeCursor groupOutCursor = groupOut.edges();
            while (groupOutCursor.ok()) {
                Edge e = groupOutCursor.edge();
                if (graph.getCenterY(e.target()) < groupBotPos) {
                    groupBotPos = graph.getCenterY(e.target());
                    groupBotI = nodeMinimalBoundingBox.getCenterY() - graph.getCenterY(e.source());
                    hasOut = true;
                }
                groupOutCursor.next();
            }


            YDimension dim = (YDimension) group2sizeDPKey.get(representativeGroupNode);
            double groupKeyHeight = dim.getHeight();
            double rectHeight = groupKeyHeight;
            if (hasIn && hasOut) {
                double heightWithArrows = groupBotPos - groupTopPos;
                rectHeight = heightWithArrows;
            }

            // The group never gets smaller than its stored height. For example, neighbours at 100
            // and 300 with a stored height of 150 give 200.
            double groupSetHeight = Math.max(groupKeyHeight, rectHeight);

            YDimension newDim = new YDimension(dim.getWidth(),
                                               groupSetHeight);
            // The stored size and the node's actual size are kept equal.
            group2sizeDPKey.set(representativeGroupNode, newDim);
            graph.setSize(representativeGroupNode, newDim);

            double middleY = 0;
            YInsets insets = YInsets.asYInsets(graph.getDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY).get(representativeGroupNode));
            // With both sides, the group is centred between the neighbours: 100 and 300 give 200.
            // With one side, it is pushed half its height plus layerDistance and the matching
            // inset away from that neighbour. With neither, middleY stays 0.
            if (hasIn && hasOut) {
                middleY = groupTopPos + (groupBotPos - groupTopPos) / 2;
            } else if (hasIn && !hasOut) {
                middleY = groupTopPos + newDim.getHeight() / 2 + layerDistance + insets.top;
            } else if (!hasIn && hasOut) {
                middleY = groupBotPos - newDim.getHeight() / 2 - layerDistance - insets.bottom;
            }

            // The rectangle's y is middleY itself. Its width is three graph widths, starting one
            // width left of the graph.
            RectangleWithPreferredPoint relativeRect = new RectangleWithPreferredPoint(
                    left - (right - left),
                    middleY,
                    (right - left) * 3,
                    groupSetHeight,
                    new YPoint(origin.getX(), middleY));
            return relativeRect;
        }

        //compute node positions relative to top (normalize node positions)
            NodeMap normNodeY = graph.createNodeMap();
        {
            NodeCursor nodes = participatingNodes.nodes();
            while (nodes.ok()) {
                Node n = nodes.node();
                // Offsets are measured from the subgraph's bounding-box top, using each node's
                // upper-left corner. For example, a node at y 140 with minY 100 gets 40.
                normNodeY.setDouble(n, graph.getLocation(n).getY() - minY);
                nodes.next();
            }
        }
        //find limits to preferred position of node -------------------------
        LayerBound[] constraints = new LayerBound[incidentEdges.size()];
        {
            int i = 0;
            EdgeCursor parentEdges = incidentEdges.edges();
            while (parentEdges.ok()) {
                Edge pe = parentEdges.edge();
                boolean reversed = reversedEdges.getBool(pe.source());

                if (reversed) {
                    //upper limit for source node is above other
                    double upperLimit = graph.getCenterY(pe.source()) + graph.getHeight(pe.source())/2 + layerDistance;
                    double dU = upperLimit - normNodeY.getDouble(pe.target());
                    constraints[i] = new LayerBound(dU, LayerBound.SIDE_LOWER);
                }

                if (reversedEdges.getBool(pe.target())) {
                //end vertex constraint
                    double lowerLimit = graph.getCenterY(pe.target()) - graph.getHeight(pe.target()) / 2
                             - layerDistance
                            - graph.getHeight(pe.source())
                            ;
                    double dL = lowerLimit - normNodeY.getDouble(pe.source());
                    constraints[i] = new LayerBound(dL, LayerBound.SIDE_UPPER);
                }
                parentEdges.next(); //switch to next edge
                i++;
            }

            graph.disposeNodeMap(normNodeY);
        }

        //find optimum segment -------------------
        int nearestParentsFuncValue = 0;
        double limitsSegmentPos = 0;
        double bestUpperLimit = height;
        double bestLowerLimit = height;
        int i = 0;
        while (i < constraints.length) {
            LayerBound lb = constraints[i];
            if (lb == null) {
                i++;
                continue;
            }
            double yCand = constraints[i].getPosition();
            int neighborsNearCurrentCandidate = 0;
            //todo handle nodes which are occupying same area
            double upperLimit = height,
                    lowerLimit = height;
            int j = 0;
            while (j < constraints.length) {
                lb = constraints[j];
                if (lb == null) {
                    j++;
                    continue;
                }
                if (constraints[j].getPosition() >= yCand) {
                    if (constraints[j].getSide() == LayerBound.SIDE_UPPER) {
                        double altU = constraints[j].getPosition() - yCand;
                        if (altU < upperLimit) {
                            upperLimit = altU;
                        }

                        neighborsNearCurrentCandidate++;
                    }
                }
                if (constraints[j].getPosition() <= yCand) {
                    if (constraints[j].getSide() == LayerBound.SIDE_LOWER) {
                        double altL = yCand - constraints[j].getPosition();
                        if (altL < lowerLimit) {
                            lowerLimit = altL;
                        }

                        neighborsNearCurrentCandidate++;
                    }
                }
                j++;
            }
            if (neighborsNearCurrentCandidate > nearestParentsFuncValue) {
                nearestParentsFuncValue = neighborsNearCurrentCandidate;
                limitsSegmentPos = yCand;
                bestUpperLimit = upperLimit;
                bestLowerLimit = lowerLimit;
            }
            i++;
        }

        // The preferred point is the subgraph's vertical centre at the chosen top. The rectangle
        // runs from bestLowerLimit above it to bestUpperLimit below it. For example, a top of 130
        // and a subgraph height of 40 give y 150. With limits of 20 and 50, the rectangle spans
        // 130 to 200.
        double y = limitsSegmentPos + nodeMinimalBoundingBox.getHeight() / 2;
        RectangleWithPreferredPoint relativeRect = new RectangleWithPreferredPoint(
                left - (right - left), //x
                y - bestLowerLimit, //y
                (right - left) * 3, //width
                bestUpperLimit + bestLowerLimit,
                new YPoint(origin.getX(), y));
        if (Graph.z)
            PartialLayouter.z = true;
        return relativeRect;
    }

    /**
     * Computes horizontal line segments at the layer positions where the
     * subgraph may be placed, between the layers of its already placed
     * predecessors and successors. Adds a new layer if there is none.
     * @param g the graph containing the participatingNodes.
     * @param subGraph the subgraph containing the unplaced nodes.
     * @param participatingNodes the nodes that are already known to be placed.
     */
    private YList computeLineSegments(LayoutGraph g, NodeList subGraph, NodeList participatingNodes) {
        double defaultSegmentWidth = g.getBoundingBox().getWidth();
        double defaultSegmentHeight = g.getBoundingBox().getHeight();
        // Segments span three graph widths from one width left of the graph. For example, minX 0
        // and width 100 give -100 to 200.
        double segmentMinX = g.getBoundingBox().getMinX() - defaultSegmentWidth;
        double segmentMaxX = g.getBoundingBox().getMinX() + defaultSegmentWidth * 2;
        double segmentMinY = g.getBoundingBox().getMinY() - defaultSegmentHeight;
        double segmentMaxY = g.getBoundingBox().getMinY() + defaultSegmentHeight * 2;
        Rectangle2D ccBBox = LayoutTool.getBoundingBox(g, subGraph.nodes());
        double currentSubgraphHeight = ccBBox.getHeight();
        YList result = new YList();
        // assignLayerIndices must run before the loop because it rebuilds layerIndices and
        // layerPositions. Its result, the last layer index, is the start value, so any placed
        // successor can only lower it.
        int maxParentLayer = 0,
                minSuccessorLayer = assignLayerIndices(g, participatingNodes);
        int pc = 0, sc = 0; //parents, successors
        NodeCursor partNodes1 = subGraph.nodes();
        while (partNodes1.ok()) {
            Node pNode = partNodes1.node();
            NodeCursor preds = pNode.predecessors();
            boolean inGr = false;
            while (preds.ok()) {
                Node parent = preds.node();
                inGr = participatingNodes.contains(parent);
                if (inGr) {
                    pc++;
                    int li = layerIndices.getInt(parent);
                    if (li > maxParentLayer) {
                        maxParentLayer = li;
                    }
                }
                preds.next();
            }
            preds = pNode.successors();
            while (preds.ok()) {
                Node sProto = preds.node();
                inGr = participatingNodes.contains(sProto);
                if (inGr) {
                    sc++;
                    int li = layerIndices.getInt(sProto);
                    if (li < minSuccessorLayer) {
                        minSuccessorLayer = li;
                    }
                }
                preds.next();
            }
            partNodes1.next();
        }
        // No free layer lies strictly between the deepest parent and the shallowest successor.
        // With no parents and no successors, this always happens when the last layer index is at
        // most 1.
        if (maxParentLayer >= minSuccessorLayer - 1) {
            if (pc >= sc) {
                //place free segment under parent node 
                if (maxParentLayer >= layerPositions.size() - 1) {
                    addLayer(participatingNodes, false, subGraph);
                }
                double yPos = ((Double)layerPositions.get(maxParentLayer + 1)).doubleValue();
                result.add(new LineSegment(new YPoint(segmentMinX, yPos), new YPoint(segmentMaxX,
                        yPos)));
                return result;
            }
            //place free segment over successor node 
            if (minSuccessorLayer <= 0) {
                addLayer(participatingNodes, true, subGraph);
                minSuccessorLayer++;
            }
            double yPos = ((Double)layerPositions.get(minSuccessorLayer - 1)).doubleValue();
            result.add(new LineSegment(new YPoint(segmentMinX, yPos), new YPoint(segmentMaxX,
                        yPos)));
            return result;
        }
        // This is only reached without neighbours when there are at least three layers. The
        // topmost layer is used then.
        if ((pc == 0) && (sc == 0)) {
            double e = ((Double) layerPositions.get(0)).doubleValue();
            result.add(new LineSegment(new YPoint(segmentMinX, e), new YPoint(segmentMaxX, e)));
            return result;
        }
        // Each layer strictly between parents and successors yields one segment, top to bottom.
        // When there are no parents, maxParentLayer is 0, so layer 0 is never offered here.
        for (int i = maxParentLayer + 1; i < minSuccessorLayer; i++) {
            double value = ((Double) layerPositions.get(i)).doubleValue();
            result.add(new LineSegment(new YPoint(segmentMinX, value), new YPoint(segmentMaxX,
                    value)));
        }
        // Without parents, the list runs bottom up, so the first segment is the one nearest the
        // successors. placeSubgraphs only uses the first segment.
        if (pc == 0) //we should work from down to top
        {
            result.reverse();
        }
        return result;
    }

    /**
     * This method creates a new layer before or after all the existing layers.
     * The new layer gets the distance between the two outermost layers on that
     * side, or the default spacing if there are fewer than two layers.
     * @param participatingNodes the nodes that are already placed.
     * @param addFront determines whether the new layer should be added before
     * or after the existing ones.
     * @param subGraph the subgraph being currently processed.
     */
    private void addLayer(NodeList participatingNodes, boolean addFront, NodeList subGraph) {
        double spc = defaultSpacing;
        // Indices of the placed nodes move up by one so they still name the same layers after the
        // insertion at index 0.
        if (addFront) {
            NodeCursor participatingNodesCursor = participatingNodes.nodes();
            while (participatingNodesCursor.ok()) {
                Node n = participatingNodesCursor.node();
                int oldLayerIdx = layerIndices.getInt(n);
                layerIndices.setInt(n, oldLayerIdx + 1);
                participatingNodesCursor.next();
            }
            double firstLayerY = 0;
            if (layerPositions.size() > 0) {
                firstLayerY = ((Double) layerPositions.get(0)).doubleValue();
            }
            // The new layer copies the gap between the two outermost layers on that side, or
            // defaultSpacing with fewer than two layers. For example, layers at 50 and 90 give a
            // front layer at 10, or a back layer at 130.
            if (layerPositions.size() > 1) {
                spc = ((Double) layerPositions.get(1)).doubleValue() - firstLayerY;
            }
            Double value = new Double(firstLayerY - spc);
            layerPositions.add(0, value);
        } else {
            double lastLayerY = 0;
            if (layerPositions.size() > 0) {
                lastLayerY = ((Double) layerPositions.get(layerPositions.size() - 1)).doubleValue();
            }
            if (layerPositions.size() > 1) {
                spc = lastLayerY - ((Double) layerPositions.get(layerPositions.size() - 2)).doubleValue();
            }
            Double d = new Double(lastLayerY + spc);
            layerPositions.add(d);
        }
    }

    /**
     * Clusters the graph height into several levels and assigns nodes to these
     * levels. This algorithm is not concerned with the starts and ends of
     * edges. This method does not change any node positions.
     * Returns the index of the last level.
     */
    private int assignLayerIndices(final LayoutGraph compGraph, NodeList nodes)
    {
        int topLayer = 0;
        layerIndices = Maps.createHashedNodeMap();
        layerPositions = new ArrayList();
        Node[] nodeA = nodes.toNodeArray();
        java.util.Arrays.sort(nodeA,
                new Comparator()
                {
                    public int compare(Object o1, Object o2)
                    {
                        Node n1 = (Node) o1, n2 = (Node) o2;
                        return Comparators.compare(getNodeTop(compGraph, n1), getNodeTop(compGraph, n2));
                    }
                });
        // Nodes sorted by padded top are swept into bands. A node starts a new band only if its
        // top is strictly below the current band's bottom, so touching nodes share a layer. Each
        // layer's position is its band's middle. For example, spans 0-30, 20-50 and 60-90 give
        // layers at 25 and 75.
        if (nodeA != null && nodeA.length > 0)
        {
            double topY = compGraph.getY(nodeA[0]);
            double bottomY = compGraph.getHeight(nodeA[0]) + topY;
            layerIndices.setInt(nodeA[0], 0);
            for (int i = 1; i < nodeA.length; i++)
            {
                Node n = nodeA[i];
                double top = getNodeTop(compGraph, n);
                double bottom = getNodeBottom(compGraph, n);
                if (top > bottomY)
                {
                    layerPositions.add(topLayer, new Double(topY + (bottomY - topY) / 2));
                    topLayer++;
                    topY = top;
                    bottomY = bottom;
                }
                else
                {
                    if (bottom > bottomY)
                    {
                        bottomY = bottom;
                    }
                }
                layerIndices.setInt(n, topLayer);
            }
            layerPositions.add(topLayer, new Double(topY + (bottomY - topY) / 2));
        }
        else
        {
            // With no nodes, there is a single layer at 0, and 0 is returned.
            layerPositions.add(topLayer, new Double(0));
        }
        return topLayer;
    }

    /**
     * Clips the given point to the given rectangle if it is not already in the
     * rectangle. The rectangle is shrunk by the size of the given margin first.
     */
    private YPoint clipToRectangle(double originX, double originY, Rectangle2D margin, YRectangle rectangle) {
        YRectangle shiftedBounds = new YRectangle(rectangle.getX() + margin.getWidth() / 2,
                                                  rectangle.getY() + margin.getHeight() / 2,
                                                  rectangle.getWidth() - margin.getWidth(),
                                                  rectangle.getHeight() - margin.getHeight());
        double xbound = shiftedBounds.getX();
        double ybound = shiftedBounds.getY();
        double wbound = shiftedBounds.getWidth();
        double hbound = shiftedBounds.getHeight();

        if (!shiftedBounds.contains(originX, originY)) {
            if (originX <= xbound) {
                if (originY <= ybound) {
                    //links oben
                    originX = xbound;
                    originY = ybound;
                } else if (originY <= ybound + hbound) {
                    //links ~
                    originX = xbound;
                } else if (originY > ybound + hbound) {
                    //links unten
                    originX = xbound;
                    originY = ybound + hbound;
                }
            } else if (originX <= xbound + wbound) {
                if (originY <= ybound) {
                    //~ oben
                    originY = ybound;
                } else if (originY > ybound + hbound) {
                    //~ unten
                    originY = ybound + hbound;
                }
            } else if (originX > xbound + wbound) {
                if (originY <= ybound) {
                    //rechts oben
                    originX = xbound + wbound;
                    originY = ybound;
                } else if (originY <= ybound + hbound) {
                    //rechts ~
                    originX = xbound + wbound;
                } else if (originY > ybound + hbound) {
                    //rechts unten
                    originX = xbound + wbound;
                    originY = ybound + hbound;
                }
            }

        }
        YPoint newOrigin = new YPoint(originX, originY);
        return newOrigin;
    }

    /**
     * Returns the top of the node's area, with the node height scaled, padded
     * and clamped to the configured limits.
     */
    protected double getNodeTop(LayoutGraph graph, Node node) {
        NodeLayout nodeLayout = graph.getNodeLayout(node);
        // The height is scaled, padded by nodePadding on each side and clamped, then centred on
        // the node. For example, y 100, height 40, padding 5 and scale 1 give 50, so the top is
        // 95. With the defaults, this equals the node's own top.
        double height = Math.max(minNodeHeight, Math.min(maxNodeHeight, nodePadding * 2 + nodeLayout.getHeight() * heightScale));
        return nodeLayout.getY() + 0.5 * (nodeLayout.getHeight() - height);
    }

    /**
     * Returns the bottom of the node's area, with the node height scaled,
     * padded and clamped to the configured limits.
     */
    protected double getNodeBottom(LayoutGraph graph, Node node) {
        NodeLayout nodeLayout = graph.getNodeLayout(node);
        // The height is computed as in getNodeTop, so top and bottom stay centred on the same
        // point.
        double height = Math.max(minNodeHeight, Math.min(maxNodeHeight, nodePadding * 2 + nodeLayout.getHeight() * heightScale));
        return nodeLayout.getY() + 0.5 * (nodeLayout.getHeight() + height);
    }


    protected double getNodeLeft(LayoutGraph graph, Node node) {
        NodeLayout nodeLayout = graph.getNodeLayout(node);
        double width = Math.max(minNodeHeight, Math.min(maxNodeHeight, nodePadding * 2 + nodeLayout.getWidth() * heightScale));
        return nodeLayout.getX() + 0.5 * (nodeLayout.getWidth() - width);
    }

    protected double getNodeRight(LayoutGraph graph, Node node) {
        NodeLayout nodeLayout = graph.getNodeLayout(node);
        double width = Math.max(minNodeHeight, Math.min(maxNodeHeight, nodePadding * 2 + nodeLayout.getWidth() * heightScale));
        return nodeLayout.getX() + 0.5 * (nodeLayout.getWidth() + width);
    }


    /**
     * This is a modification of the normal <code>YRectangle</code> that also 
     * stores a point which represents the preferred position of a rectangle,
     * besides its bounds. 
     */
    public static class RectangleWithPreferredPoint extends YRectangle {
        private YPoint preferredPoint;

        public RectangleWithPreferredPoint(double x, double y, double w, double h, YPoint prefPoint) {
            super(x, y, w, h);
            this.preferredPoint = prefPoint;
        }

        /**
         * Returns the preferred position of this rectangle.
         */
        public YPoint getPrefferedPoint() {
            return preferredPoint;
        }

        /**
         * Sets the preferred position of this rectangle.
         */
        public void setPrefferedPoint(YPoint someX) {
            this.preferredPoint = someX;
        }

        /**
         * The preferred point is kept as it is, even when it lies outside the intersection.
         */
        public RectangleWithPreferredPoint createIntersection(YRectangle r) {
            Rectangle2D r1 = new Rectangle2D.Double(getX(), getY(), getWidth(), getHeight());
            Rectangle2D r2 = new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight());
            Rectangle2D i = r1.createIntersection(r2);
            return new RectangleWithPreferredPoint(i.getX(), i.getY(), i.getWidth(), i.getHeight(), getPrefferedPoint());
        }
    }

    /**
     * A class used to represent internal limits for nodes's placement.
     */
    static class LayerBound {
        private double position;
        private byte side;
        public static byte SIDE_LOWER = 0;
        public static byte SIDE_UPPER = 1;
        public static byte SIDE_SPARE_2 = 2;
        public static byte SIDE_SPARE_3 = 3;

        LayerBound(double position, byte side) {
            this.side = side;
            this.position = position;
        }

        public byte getSide() {
            return side;
        }

        public void setSide(byte side) {
            this.side = side;
        }

        public double getPosition() {
            return position;
        }

        public void setPosition(double position) {
            this.position = position;
        }
    }
}
