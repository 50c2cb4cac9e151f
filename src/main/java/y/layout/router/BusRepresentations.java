package y.layout.router;

import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import y.algo.SpanningTrees;
import y.base.DataAcceptor;
import y.base.DataMap;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.geom.Geom;
import y.geom.IntersectionAlgorithm;
import y.geom.LineSegment;
import y.geom.PlaneObject;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YPointPath;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;
import y.util.Comparators;
import y.util.DataProviderAdapter;
import y.util.DataProviders;
import y.util.GraphHider;
import y.util.Maps;

public class BusRepresentations
{
    /**
     * Key of the data provider holding the source ids of edges.
     */
    public static final Object SOURCE_ID_DPKEY  = "y.layout.router.BusRepresentations.SOURCE_ID_DPKEY";

    /**
     * Key of the data provider holding the target ids of edges.
     */
    public static final Object TARGET_ID_DPKEY  = "y.layout.router.BusRepresentations.TARGET_ID_DPKEY";

    /**
     * Creates lists of connected edge regions.
     */
    public static EdgeList[] toEdgeLists(final Graph graph, final DataProvider isHub)
    {
        final List edgeLists = new YList();
        final NodeMap hhNodes = graph.createNodeMap();
        for (final EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final Edge a = ec.edge();
            // Edges with no hub end form groups of their own; edges touching a hub are collected
            // by the search below.
            if (!isHub.getBool(a.source()) && !isHub.getBool(a.target())) {
                // edge will form a separate group
                final EdgeList edgeList = new EdgeList();
                edgeList.add(a);
                edgeLists.add(edgeList);
            }
        }
        for (final NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            // Every hub not yet visited starts a depth-first search, so connected hubs share one
            // edge list.
            if (isHub.getBool(nc.node()) && !hhNodes.getBool(nc.node())) {
                final EdgeList edgeList = new EdgeList();
                final NodeList stack = new NodeList();
                stack.add(nc.node());
                for (; !stack.isEmpty(); ) {
                    final Node current = stack.popNode();
                    if (hhNodes.getBool(current)) {
                        continue;
                    }
                    hhNodes.setBool(current, true);
                    for (EdgeCursor ec = current.edges(); ec.ok(); ec.next()) {
                        final Node neighbour = ec.edge().opposite(current);
                        if (!isHub.getBool(neighbour)) {
                            // Edges to non-hub nodes end the search but belong to the group; each
                            // such edge is added from its hub side once.
                            edgeList.add(ec.edge());
                        } else if (isHub.getBool(neighbour) && !hhNodes.getBool(neighbour)) {
                            stack.addLast(neighbour);
                            edgeList.add(ec.edge());
                        }
                    }
                }
                // An isolated hub yields an empty list, which is dropped.
                if (!edgeList.isEmpty()) {
                    edgeLists.add(edgeList);
                }
            }
        }
        graph.disposeNodeMap(hhNodes);
        return (EdgeList[]) edgeLists.toArray(new EdgeList[edgeLists.size()]);
    }

    /**
     * Replaces the orthogonal subgraphs consisting of hub-hub edges with equivalent subgraphs.
     * The new subgraphs are built of oriented edges with equivalent (non)orthogonal bend
     * points.
     *
     * @return an edge list containing all edges of the hub subset.
     */
    public static EdgeList replaceHubsBySubgraph(final LayoutGraph graph, final DataProvider isHub,
            final DataAcceptor busDpAcceptor)
    {
        return replaceHubsBySubgraph(graph, toEdgeLists(graph, isHub), isHub,
                DataProviders.createConstantDataProvider(Boolean.FALSE), busDpAcceptor);
    }

    /**
     * Replaces the orthogonal subgraphs consisting of hub-hub edges with equivalent subgraphs.
     * The new subgraphs are built of oriented edges with equivalent (non)orthogonal bend
     * points.
     *
     * @param graph The graph.
     * @param edgeLists A partitioning of the edges in the graph forming subsets of connected
     *         hub edges.
     * @param isHub Determines which nodes are a hub and which are not.
     * @param isBusEdge A data provider for the edge map of the <CODE>graph</CODE>
     *         which is queried for edges that are to be considered bus edges rather
     *         than hyper edges.
     * @param busDpAcceptor A data acceptor for the edge map of the <CODE>graph</CODE>
     *         which will be filled with {@link y.layout.router.BusDescriptor bus descriptors}.
     * @return an edge list containing all edges of the hub subset.
     */
    public static EdgeList replaceHubsBySubgraph(final LayoutGraph graph, final EdgeList[] edgeLists,
            final DataProvider isHub, final DataProvider isBusEdge, final DataAcceptor busDpAcceptor)
    {
        // No groups: no events are fired and the graph is left untouched.
        if (edgeLists.length == 0) {
            return new EdgeList();
        }
        // Pre and post events bracket all changes, even when building throws.
        graph.firePreEvent();
        try {
            return buildHubSubgraph(graph, edgeLists, isHub, isBusEdge, busDpAcceptor);
        } finally {
            graph.firePostEvent();
        }
    }

    /**
     * Builds the subgraph representation of a hub subset.
     *
     * @param graph the graph.
     * @param edgeLists the partitioning subsets.
     * @param isHub which nodes are hub.
     * @param isBusEdge which edges are bus edges.
     * @param busDpAcceptor the dp acceptor to write the edge descriptors into.
     * @return a list containing all edges of the new subgraph.
     */
    private static EdgeList buildHubSubgraph(final LayoutGraph graph, final EdgeList[] edgeLists,
            final DataProvider isHub, final DataProvider isBusEdge, final DataAcceptor busDpAcceptor)
    {
        final DataProvider origEdgeSource = graph.getDataProvider(SOURCE_ID_DPKEY);
        final DataProvider origEdgeTarget = graph.getDataProvider(TARGET_ID_DPKEY);
        DataAcceptor newSourceDpAcceptor = null;
        DataAcceptor newTargetDpAcceptor = null;
        if (origEdgeSource instanceof DataAcceptor && origEdgeTarget instanceof DataAcceptor) {
            newSourceDpAcceptor = (DataAcceptor) origEdgeSource;
            newTargetDpAcceptor = (DataAcceptor) origEdgeTarget;
        }
        final EdgeMap hresEdgeToEdge = graph.createEdgeMap(); // maps generated edges to their first original edge
        final EdgeMap hresEdgeToHEdge = graph.createEdgeMap(); // maps generated edges to their second original edge
        final GraphHider graphHider = new GraphHider(graph);

        // hide all edges
        graphHider.hideEdges();

        final EdgeList parallelEdges = new EdgeList();
        final NodeList nodesToRemove = new NodeList();

        // process hub-hub subsets
        for (int p = 0; p < edgeLists.length; ++p) {
            final EdgeList pSet = edgeLists[p];
            final Integer pPos = new Integer(p);

            // reveal the edge set
            graphHider.unhideEdges(pSet);

            // Checked after unhiding, so an empty group only makes an empty unhide call before
            // being skipped.
            if (pSet.isEmpty()) {
                continue;
            }

            // hub nodes are collected in trees, all other connected nodes in hubs
            final NodeList trees = new NodeList();
            final NodeList hubs = new NodeList();
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                Node v = nc.node();
                // Nodes with no edge in this group are skipped since they take no part in it.
                if (v.degree() == 0) {
                    continue;
                }
                if (isHub.getBool(v)) {
                    trees.add(v);
                } else {
                    hubs.add(v);
                }
            }
            // Hub nodes are removed after the loop; hiding them here only keeps later groups from
            // seeing them.
            nodesToRemove.addAll(trees);
            // fewer than two end nodes: nothing to connect
            if (hubs.size() < 2) {
                graphHider.hide(trees.nodes());
                continue;
            }
            final Edge firstEdge = pSet.firstEdge();
            // A single edge is kept as it is, with end indices 0 and 0 in its bus descriptor.
            if (pSet.size() == 1) {
                parallelEdges.add(firstEdge);
                busDpAcceptor.set(firstEdge,
                        new BusDescriptor(pPos, isBusEdge.getBool(firstEdge), new Integer(0), new Integer(0)));
                graphHider.hide(firstEdge);
                continue;
            }
            // now will construct a subgraph
            // first choose representers
            final Node[] representers = hubs.toNodeArray();
            // collect the edges of each representer
            final EdgeList[] nbEdgeLists = new EdgeList[representers.length];
            for (int index = 0; index < representers.length; ++index) {
                nbEdgeLists[index] = new EdgeList(representers[index].edges());
            }
            // connect each pair of edges of different representers by a new edge
            final EdgeList subgraphEdgeList = new EdgeList();
            // For each pair of representers, i less than j, every edge at v is paired with every
            // edge at t, so the count of new edges is the product of their degrees summed over all
            // pairs.
            for (int i = 0; i < representers.length; ++i) {
                final Node v = representers[i];
                int sIndex = 0;
                for (EdgeCursor ec = nbEdgeLists[i].edges(); ec.ok(); ec.next(), ++sIndex) {
                    final Edge dirEdgeOrig1 = ec.edge();
                    final boolean vIsSource = v.equals(dirEdgeOrig1.source());
                    final YPoint a =
                            vIsSource ? graph.getSourcePointRel(dirEdgeOrig1) : graph.getTargetPointRel(dirEdgeOrig1);
                    for (int j = i + 1; j < representers.length; ++j) {
                        final Node t = representers[j];
                        int tIndex = 0;
                        for (final EdgeCursor ec2 = nbEdgeLists[j].edges(); ec2.ok(); ec2.next(), ++tIndex) {
                            final Edge dirEdgeOrig2 = ec2.edge();
                            // tIsTarget is true when t is the source of the old edge, so b is read
                            // from the end of that edge that touches t.
                            final boolean tIsTarget = t.equals(dirEdgeOrig2.source());
                            final YPoint b =
                                    tIsTarget ? graph.getSourcePointRel(dirEdgeOrig2)
                                            : graph.getTargetPointRel(dirEdgeOrig2);
                            // The new edge keeps the ports the two old edges had at v and t, so it
                            // leaves and enters where they did.
                            final Edge newEdge = graph.createEdge(v, t);
                            graph.setSourcePointRel(newEdge, a);
                            graph.setTargetPointRel(newEdge, b);
                            busDpAcceptor.set(newEdge, new BusDescriptor(pPos, isBusEdge.getBool(dirEdgeOrig1)
                                    && isBusEdge.getBool(dirEdgeOrig2), new Integer(sIndex), new Integer(tIndex)));
                            hresEdgeToEdge.set(newEdge, dirEdgeOrig1);
                            hresEdgeToHEdge.set(newEdge, dirEdgeOrig2);
                            subgraphEdgeList.add(newEdge);
                            if (newSourceDpAcceptor != null) {
                                // When both id maps accept values, the new edge takes the ids from
                                // the old edges' ends at v and t.
                                final Object similarEdge = vIsSource ? origEdgeSource.get(dirEdgeOrig1) : origEdgeTarget
                                        .get(dirEdgeOrig1);
                                final Object similarTarget = tIsTarget ? origEdgeSource.get(dirEdgeOrig2) : origEdgeTarget
                                        .get(dirEdgeOrig2);
                                newSourceDpAcceptor.set(newEdge, similarEdge);
                                newTargetDpAcceptor.set(newEdge, similarTarget);

                            }
                        }
                    }
                }

            }
            // report the generated edges
            parallelEdges.addAll(subgraphEdgeList);
            // hide the generated edges
            graphHider.hide(subgraphEdgeList);
            // build a simplified copy of the remaining hub structure
            final EdgeMap rMap = graph.createEdgeMap();
            final LayoutGraph shrinkedH = buildSimplifiedGraph(graph, isHub, rMap);
            // reveal the generated edges
            graphHider.unhideEdges(subgraphEdgeList);
            for (EdgeCursor ec = subgraphEdgeList.edges(); ec.ok(); ec.next()) {
                final Edge e2 = ec.edge();
                // The maps are rewritten from old edges to their segments in the copy, which
                // PathRestorer reads as source and target template edges.
                hresEdgeToEdge.set(e2, rMap.get(hresEdgeToEdge.get(e2)));
                hresEdgeToHEdge.set(e2, rMap.get(hresEdgeToHEdge.get(e2)));
            }
            final PathRestorer restorer = new PathRestorer();
            // Paths are built only from hub tree segments; spare template edges are not added as
            // detours.
            restorer.setKeepPaths(false);
            // restore edge paths involving shrinked trees
            restorer.restorePaths(subgraphEdgeList.edges(), shrinkedH, hresEdgeToEdge, hresEdgeToHEdge);
            // and now will remove the trees from view here
            graphHider.hide(trees.nodes());
            // hide all edges
            graphHider.hideEdges();
        }
        // reveal everything
        graphHider.unhideAll();

        // now let's remove all the trees
        for (NodeCursor nc = nodesToRemove.nodes(); nc.ok(); nc.next()) {
            graph.removeNode(nc.node());
        }

        // rMap is taken from the graph every group and not disposed here.
        graph.disposeEdgeMap(hresEdgeToEdge);
        graph.disposeEdgeMap(hresEdgeToHEdge);
        return parallelEdges;
    }

    /**
     * Replaces subgraphs which might represent bus edges by equivalent (reoriented)
     * representations.
     *
     * @param graph The graph containing the subgraph.
     * @param subgraphEdges The set of edges forming the replacees' connected subgraph.
     * @param isBusEdge A data provider for the edge map of the <CODE>graph</CODE>
     *         which is queried for edges that are to be considered bus edges rather
     *         than hyper edges.
     * @param busDpAcceptor A data acceptor for the edge map of the <CODE>graph</CODE>
     *         which will be filled with {@link y.layout.router.BusDescriptor bus descriptors}.
     */
    public static void replaceSubgraphByHubs(final LayoutGraph graph, final EdgeCursor subgraphEdges,
            final DataProvider isBusEdge, final DataAcceptor busDpAcceptor)
    {
        graph.firePreEvent();
        try {
            replaceSubgraphByHubsImpl(graph, subgraphEdges, isBusEdge, busDpAcceptor);
        } finally {
            graph.firePostEvent();
        }
    }

    /**
     * Replaces subgraphs which might represent bus edges, by equivalent (reoriented)
     * representations.
     */
    private static void replaceSubgraphByHubsImpl(final LayoutGraph graph, final EdgeCursor subgraphEdges,
            final DataProvider isBusEdge, final DataAcceptor busDpAcceptor)
    {
        final DataProvider edgeSourceNode = graph.getDataProvider(SOURCE_ID_DPKEY);
        final DataProvider edgeTargetNode = graph.getDataProvider(TARGET_ID_DPKEY);
        final Map subgraphPointToNode;
        // Port ids are tracked only when both id maps can also be written.
        if (edgeSourceNode instanceof DataAcceptor && edgeTargetNode instanceof DataAcceptor) {
            subgraphPointToNode = new HashMap();
        } else {
            subgraphPointToNode = null;
        }

        final BusRouter.Bus[] buses = BusRouter.createBuses(graph, subgraphEdges, isBusEdge);

        final Map busToBusSubgraph = new HashMap(); // maps bus ids to the edges of their new subgraphs

        // mark the nodes that existed before
        final NodeMap ownNodes = graph.createNodeMap();
        for (final NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            ownNodes.setBool(nc.node(), true);
        }

        final GraphHider graphHider = new GraphHider(graph);

        // The outer try disposes ownNodes on any failure; the inner one undoes the partial rebuild
        // only for IllegalStateException, which the sweeper throws for bad paths.
        try {
            try {
                // for each bus representation
                for (int i = 0; i < buses.length; ++i) {
                    final BusRouter.Bus bus = buses[i];
                    // Taken before the edges are hidden; the map links path end points to the old
                    // end nodes so SubgraphCopier can attach the new edges.
                    final Map endPortPoints = mapHubPoints(graph, bus.edges());

                    final SegmentSweeper busBuilder = new SegmentSweeper();
                    for (final EdgeCursor sec = bus.edges(); sec.ok(); sec.next()) {
                        final Edge edge = sec.edge();
                        final YPoint[] points = BusRouter.normalizePoints(graph.getPath(edge).toArray());
                        busBuilder.addPath(points);

                        // keep the end points as nodes of the new representation
                        busBuilder.addBendPoint(points[0]);
                        busBuilder.addBendPoint(points[points.length - 1]);

                        if (subgraphPointToNode != null) {
                            subgraphPointToNode.put(points[0], edgeSourceNode.get(edge));
                            subgraphPointToNode.put(points[points.length - 1], edgeTargetNode.get(edge));
                        }
                    }

                    // hide the original edges of the bus and copy its new representation into the graph
                    graphHider.hide(bus.edges());

                    busBuilder.buildGraph();
                    final EdgeList busSubgraph = new SubgraphCopier().copyEdges(graph, busBuilder.graph, endPortPoints,
                            subgraphPointToNode);
                    busToBusSubgraph.put(bus.createDescriptor(), busSubgraph);

                    // set the bus descriptors accordingly
                    if (busDpAcceptor != null) {
                        for (final EdgeCursor bsc = busSubgraph.edges(); bsc.ok(); bsc.next()) {
                            final Edge edge = bsc.edge();
                            busDpAcceptor.set(edge, bus.createDescriptor());
                        }
                    }
                }
                // Edges are unhidden before removal, since removing hidden edges of a GraphHider
                // is not done here.
                graphHider.unhideAll();

                // remove the original edges of all buses
                for (int i = 0; i < buses.length; ++i) {
                    for (final EdgeCursor ec = buses[i].edges(); ec.ok(); ec.next()) {
                        graph.removeEdge(ec.edge());
                    }
                }
            } catch (final IllegalStateException ex) {
                // undo: remove the created edges and nodes and reveal the original edges
                for (final Iterator it = busToBusSubgraph.values().iterator(); it.hasNext();) {
                    for (final EdgeCursor ec = ((EdgeList) it.next()).edges(); ec.ok(); ec.next()) {
                        graph.removeEdge(ec.edge());
                    }
                }
                for (final NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                    final Node node = nc.node();
                    // Nodes created during the rebuild are removed so the graph holds only the
                    // nodes it had before.
                    if (!ownNodes.getBool(node)) {
                        graph.removeNode(node);
                    }
                }
                graphHider.unhideAll();
                // The same exception is thrown again once the graph is back in its earlier state.
                throw ex;
            }
        } catch (final Throwable t) {
            graph.disposeNodeMap(ownNodes);
            throw t;
        }
        graph.disposeNodeMap(ownNodes);
    }

    /**
     * Rebuilds the paths of the bus edges on an orthogonal representation of the given edges
     * and obstacles.
     *
     * @return the bus edges whose end points are not connected in that representation.
     */
    static EdgeList buildSubgraphFromEdges(final BusRouter.Bus theBus, final EdgeList compoundEdges,
            final Collection obstacles)
    {
        final LayoutGraph TheGraph = theBus.getGraph();

        final SegmentSweeper ss = new SegmentSweeper();
        if (obstacles != null) {
            for (final Iterator it = obstacles.iterator(); it.hasNext();) {
                final LineSegment obst = (LineSegment) it.next();
                ss.addOrthogonalSegment(obst.getFirstEndPoint(), obst.getSecondEndPoint(), true);
            }
        }
        for (EdgeCursor ec = compoundEdges.edges(); ec.ok(); ec.next()) {
            ss.addPath(BusRouter.normalizePoints(TheGraph.getPath(ec.edge()).toArray()));
        }
        for (EdgeCursor ec = theBus.edges(); ec.ok(); ec.next()) {
            final Edge currentEdge = ec.edge();
            // Each bus edge's end points are kept as bend points, so the restored paths can start
            // and end there.
            ss.addBendPoint(theBus.getSourceEnd(currentEdge).getPoint());
            ss.addBendPoint(theBus.getTargetEnd(currentEdge).getPoint());
        }
        ss.buildGraph();

        final EdgeMap source = TheGraph.createEdgeMap();
        final EdgeMap target = TheGraph.createEdgeMap();
        EdgeList edgesByTheObstacle = new EdgeList();
        EdgeList svertices = new EdgeList();
        for (EdgeCursor daBus = theBus.edges(); daBus.ok(); daBus.next()) {
            final Edge current = daBus.edge();
            final Node s = (Node) ss.nodeByPoint.get(theBus.getSourceEnd(current).getPoint());
            final Node t = (Node) ss.nodeByPoint.get(theBus.getTargetEnd(current).getPoint());
            // either node is missing or has no incoming edge
            if (s == null || s.firstInEdge() == null || t == null || t.firstInEdge() == null) {
                edgesByTheObstacle.add(current);
            } else {
                svertices.add(current);
                source.set(current, s.firstInEdge());
                target.set(current, t.firstInEdge());
            }
        }
        // restore the paths of the remaining edges
        final PathRestorer restoreProcedure = new PathRestorer();
        // Spare template edges are added as detours only when theBus.getBusEdges() is empty.
        restoreProcedure.setKeepPaths(theBus.getBusEdges().size() == 0);
        restoreProcedure.restorePaths(svertices.edges(), ss.graph, source, target);
        TheGraph.disposeEdgeMap(source);
        TheGraph.disposeEdgeMap(target);
        return edgesByTheObstacle;
    }

    /**
     * Returns a mapping of points to nodes, where the points are the starts and endpoints
     * of the paths of the edges of the <code>edges</code> cursor, mapped to the source and
     * target nodes of these edges.
     */
    private static Map mapHubPoints(final LayoutGraph graph, final EdgeCursor edges)
    {
        final Map result = new HashMap();
        for (edges.toFirst(); edges.ok(); edges.next()) {
            final Edge edge = edges.edge();
            for (int i = 0; i < 2; ++i) {
                final YPoint p;
                final Node n;
                if (i == 0) {
                    // Points are passed through BusRouter.normalizePoint so they match the points addPath
                    // stores; two edges sharing an end point leave the last node in the map.
                    p = BusRouter.normalizePoint(graph.getSourcePointAbs(edge));
                    n = edge.source();
                } else {
                    p = BusRouter.normalizePoint(graph.getTargetPointAbs(edge));
                    n = edge.target();
                }
                result.put(p, n);
            }
        }
        return result;
    }

    /**
     * Builds a graph that copies the hub nodes and splits every edge path into single segments.
     * The acceptor maps each edge to the segment at its non-hub end.
     */
    private static LayoutGraph buildSimplifiedGraph(final LayoutGraph g, final DataProvider isBusEdge,
            final DataAcceptor dpMap)
    {
        final LayoutGraph rounded = new DefaultLayoutGraph();
        final NodeMap subgraphMap = g.createNodeMap();
        final YDimension side = new YDimension(10.0d, 10.0d);
        for (NodeCursor constructedNode = g.nodes(); constructedNode.ok(); constructedNode.next()) {
            final Node m = constructedNode.node();
            // Only nodes accepted by the provider are copied with size and place; the caller
            // passes isHub.
            if (isBusEdge.getBool(m)) {
                final Node siblingM = rounded.createNode();
                rounded.setSize(siblingM, g.getSize(m));
                rounded.setLocation(siblingM, g.getLocation(m));
                subgraphMap.set(m, siblingM);
            }
        }
        for (EdgeCursor rednodeEdges = g.edges(); rednodeEdges.ok(); rednodeEdges.next()) {
            final Edge constructedEdge = rednodeEdges.edge();

            final Node sourceNode;
            final Node targetNode;

            // A non-hub end gets a fresh small node at its port point, so every edge has its own
            // end node.
            if (isBusEdge.getBool(constructedEdge.source())) {
                sourceNode = (Node) subgraphMap.get(constructedEdge.source());
            } else {
                sourceNode = rounded.createNode();
                rounded.setSize(sourceNode, side);
                rounded.setCenter(sourceNode, BusRouter.normalizePoint(g.getSourcePointAbs(constructedEdge)));
            }
            if (isBusEdge.getBool(constructedEdge.target())) {
                targetNode = (Node) subgraphMap.get(constructedEdge.target());
            } else {
                targetNode = rounded.createNode();
                rounded.setSize(targetNode, side);
                rounded.setCenter(targetNode, BusRouter.normalizePoint(g.getTargetPointAbs(constructedEdge)));
            }
            // now realise construction plan
            final YPoint[] points = g.getPath(constructedEdge).toArray();

            Node previous = sourceNode;

            final EdgeList edges = new EdgeList();

            // Each inner bend point becomes a node, so the path becomes a chain of single-segment
            // edges.
            for (int i = 1; i < points.length - 1; ++i) {
                final Node current = rounded.createNode();
                rounded.setSize(current, side);
                rounded.setCenter(current, BusRouter.normalizePoint(points[i]));
                edges.add(rounded.createEdge(previous, current));
                previous = current;

            }
            edges.add(rounded.createEdge(previous, targetNode));
            // For an edge from a non-hub end, its first segment is reversed so that its target is
            // the non-hub end node; PathRestorer reads that target as the path end.
            if (!isBusEdge.getBool(constructedEdge.source())) {
                final Edge realEdge = edges.firstEdge();
                rounded.reverseEdge(realEdge);
                dpMap.set(constructedEdge, realEdge);
            } else if (!isBusEdge.getBool(constructedEdge.target())) {
                dpMap.set(constructedEdge, edges.lastEdge());
            }
        }
        return rounded;
    }

    private static YPoint[] orderPoints(final YPoint a, final YPoint b, final boolean horizontal)
    {
        // The point with the smaller sweep position comes first, which makes it the start event.
        return BusRouter.getAxisCoordinate(a, horizontal) < BusRouter.getAxisCoordinate(b, horizontal) ? new YPoint[] { a, b } : new YPoint[] { b, a };
    }

    /**
     * Hidden constructor.
     */
    private BusRepresentations()
    {
    }

    /**
     * Helper class that wraps the delegate map and returns the delegate values
     * subtracted from the maximum value.
     */
    private static class ReversedDataMap implements DataMap
    {
        private final DataMap delegate;
        private double maxValue;
        private final double offset;

        private ReversedDataMap(final DataMap delegate, final double offset)
        {
            this.delegate = delegate;
            this.offset = offset;
            // Starts at the lowest finite double so the first finite value always becomes the
            // maximum.
            maxValue = -Double.MAX_VALUE;
        }

        /**
         * Returns the delegate map.
         * @return the delegate map.
         */
        public DataMap getDelegate()
        {
            return delegate;
        }

        public void set(final Object key, final Object value)
        {
            if (value instanceof Double) {
                setDouble(key, ((Double) value).doubleValue());
            }
        }

        public void setDouble(final Object key, final double value)
        {
            delegate.setDouble(key, value);
            // Non-finite values are stored but never raise the maximum, so one NaN marker cannot
            // shift the costs of all other edges.
            if (!Double.isInfinite(value) && !Double.isNaN(value)) {
                if (value > maxValue) {
                    maxValue = value;
                }
            }
        }

        public Object get(final Object key)
        {
            return new Double(getDouble(key));
        }

        public double getDouble(final Object key)
        {
            final double del = delegate.getDouble(key);
            // NaN and infinite values read as 0, below every finite result because offset plus a
            // non-negative difference is at least offset; that is how flagged edges win the
            // minimum spanning tree.
            if (Double.isNaN(del) || Double.isInfinite(del)) {
                return 0d;
            } else {
                // The largest finite value maps to offset and smaller ones to larger results; with
                // max 30, offset 1 and a stored 10 the result is 21, and with a stored 30 the
                // result is 1.
                return offset + Math.max(maxValue - del, 0d);
            }
        }

        public Object getDelegateValue(final Object key)
        {
            return delegate.get(key);
        }

        public double getDelegateDouble(final Object key)
        {
            return delegate.getDouble(key);
        }

        public void setInt(final Object key, final int value)
        {
            throw new UnsupportedOperationException();
        }

        public void setBool(final Object key, final boolean value)
        {
            throw new UnsupportedOperationException();
        }

        public int getInt(final Object key)
        {
            throw new UnsupportedOperationException();
        }

        public boolean getBool(final Object key)
        {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Helper class that wraps edges to be used for intersection tests.
     */
    private static class EdgeSegment implements PlaneObject
    {
        private final Edge edge;
        private final SegmentBox segment;
        private final YRectangle boundingBox;
        private final Set intersections;

        EdgeSegment(final Edge e)
        {
            final YPoint[] points = BusRouter.normalizePoints(((LayoutGraph) e.getGraph()).getPath(e).toArray());
            // Only single-segment edges are accepted; the sweeper creates every edge between two
            // adjacent chain points, so a bent path here means the graph came from elsewhere.
            if (points.length != 2) {
                throw new IllegalArgumentException("Edge path length must be equal to 2.");
            }
            // Sorting makes points[0] the lower corner, so the bounding box width and height are
            // never negative; for example (5,2)-(1,2) becomes (1,2)-(5,2), width 4 and height 0.
            Arrays.sort(points);

            this.edge = e;
            this.segment = new SegmentBox(points[0].x, points[0].y, points[1].x, points[1].y);
            this.boundingBox = new YRectangle(points[0].x, points[0].y, points[1].x - points[0].x, points[1].y
                    - points[0].y);
            this.intersections = new HashSet();
        }

        /* (non-Javadoc)
         * @see y.geom.PlaneObject#getBoundingBox()
         */
        public YRectangle getBoundingBox()
        {
            return boundingBox;
        }

        SegmentBox getSegment()
        {
            return segment;
        }

        Edge getEdge()
        {
            return edge;
        }

        void addIntersection(final YPoint p)
        {
            intersections.add(p);
        }
        
        YList getSortedPoints()
        {
            final YList sortedPoints = new YList(intersections);
            final YPoint[] points = BusRouter.normalizePoints(((LayoutGraph) edge.getGraph()).getPath(edge).toArray());
            if (!intersections.contains(points[0])) {
                sortedPoints.add(points[0]);
            }
            if (!intersections.contains(points[points.length - 1])) {
                sortedPoints.add(points[points.length - 1]);
            }
            Collections.sort(sortedPoints);
            return sortedPoints;
        }
    }

    /**
     * Helper class for the sweep algorithm.
     */
    private static class SweepEvent implements Comparable
    {
        /** Start of a segment. */
        private static final int TYPE_START = 0;
        /** Single point. */
        private static final int TYPE_POINT = 1;
        /** End of a segment. */
        private static final int TYPE_END = 2;
        /** The type of the sweep event. */
        private final int type;
        /** Location of this event. */
        private final YPoint point;
        private final YPoint otherPoint;
        private final boolean horizontal;
        private final boolean fixed;

        private SweepEvent(final YPoint point, final boolean horizontal)
        {
            this(point, null, TYPE_POINT, horizontal, false);
        }

        private SweepEvent(final YPoint point, final YPoint otherPoint, final int type, final boolean horizontal,
                final boolean fixed)
        {
            this.otherPoint = otherPoint;
            this.type = type;
            this.point = point;
            this.horizontal = horizontal;
            this.fixed = fixed;
        }

        private int getType()
        {
            return type;
        }

        private double getPosition()
        {
            return BusRouter.getAxisCoordinate(point, horizontal);
        }

        private YPoint getPoint()
        {
            return point;
        }

        private boolean isHorizontal()
        {
            return horizontal;
        }

        public boolean isFixed()
        {
            return fixed;
        }

        /* (non-Javadoc)
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        public int compareTo(final Object o)
        {
            final SweepEvent evt2 = (SweepEvent) o;
            // At equal position, starts sort before points and points before ends, so touching
            // segments are joined into one chain and not split apart.
            int cmp = BusRouter.compareValues(getPosition(), evt2.getPosition());
            if (cmp == 0) {
                cmp = Comparators.compare(getType(), evt2.getType());
            }
            return cmp;
        }

        public String toString()
        {
            return "SweepEvent [" + typeName(type) + //@NONLS
                ", horizontal=" + horizontal + ", fixed=" + fixed + //@NONLS
                ", " + point + ']'; //@NONLS
        }

        private static String typeName(final int type)
        {
            switch (type) {
                case TYPE_START:
                    return "START"; //@NONLS
                case TYPE_POINT:
                    return "POINT"; //@NONLS
                case TYPE_END:
                    return "END"; //@NONLS
                default:
                    return "NONE"; //@NONLS
            }
        }
    }

    /**
     * Helper class that calculates orthogonal representations from a set of
     * orthogonal paths.
     */
    static class SegmentSweeper
    {
        private final LayoutGraph graph;

        /** Maps points to nodes. */
        private final Map nodeByPoint;
        /** All horizontal event lists. */
        private final Map horizontalEvents;
        /** All vertical event list. */
        private final Map verticalEvents;
        /** Fixed flags for edges that were created on top of original segments. */
        private final EdgeMap edgeFlags;

        private final Set bendPoints;

        SegmentSweeper()
        {
            graph = new DefaultLayoutGraph();
            nodeByPoint = new HashMap();
            horizontalEvents = new HashMap();
            verticalEvents = new HashMap();
            edgeFlags = Maps.createHashedEdgeMap();
            bendPoints = new HashSet();
        }

        /**
         * Turns the events into edges, splits crossing edges and removes collinear
         * degree 2 nodes.
         */
        void processEvents()
        {
            for (final Iterator it = horizontalEvents.values().iterator(); it.hasNext();) {
                final List sorted = (List) it.next();
                processEventList(sorted);
            }
            for (final Iterator it = verticalEvents.values().iterator(); it.hasNext();) {
                final List sorted = (List) it.next();
                processEventList(sorted);
            }
            splitCrossings();
            removeDegreeTwoNodes();
        }

        /**
         * Builds the orthogonal graph from all paths added so far.
         */
        void buildGraph()
        {
            processEvents();
            removeNonTreeEdges();
            removeIsolatedNodes();
            subdivideSingleEdge();
            // Orienting runs last because it needs the final tree, with non-tree edges and
            // isolated nodes already removed.
            orientEdges(1, null);
        }

        LayoutGraph getGraph()
        {
            return graph;
        }

        /**
         * Adds a bendpoint to the set of known bendpoints.
         */
        void addBendPoint(final YPoint ep)
        {
            bendPoints.add(ep);
        }

        /**
         * Adds a path to the list of current events.
         */
        void addPath(final YPoint[] path)
        {
            if (path.length < 1) {
                return;
            }
            YPoint previous = path[0];
            for (int i = 1; i < path.length; ++i) {
                addSegment(previous, path[i]);
                previous = path[i];
            }
        }

        /**
         * Adds a segment to the list of known horizontal/vertical segments.
         */
        void addSegment(final YPoint a, final YPoint b)
        {
            addOrthogonalSegment(a, b, false);
        }

        /**
         * Adds a segment to the list of known horizontal/vertical segments.
         */
        void addOrthogonalSegment(final YPoint a, final YPoint b, final boolean fixed)
        {
            final boolean horizontal = BusRouter.equalsRounded(a.getY(), b.getY());
            final boolean vertical = BusRouter.equalsRounded(a.getX(), b.getX());
            // Both coordinates equal means a zero-length segment, which is dropped and not treated
            // as an error.
            if (vertical && horizontal) { // degenerate segment
                return;
            }
            if (!horizontal && !vertical) {
                throw new IllegalStateException("Segment is not orthogonal: " + a + " " + b); //@NONLS
            }
            final YPoint[] points = BusRepresentations.orderPoints(a, b, horizontal);
            // Both end points also go into the perpendicular sweep as point events, so crossing
            // segments there are split where this segment ends.
            addEvent(new SweepEvent(points[0], !horizontal));
            addEvent(new SweepEvent(points[1], !horizontal));
            addEvent(new SweepEvent(points[0], points[1], SweepEvent.TYPE_START, horizontal, fixed));
            addEvent(new SweepEvent(points[1], points[0], SweepEvent.TYPE_END, horizontal, fixed));
        }

        /**
         * Adds a SweepEvent to the appropriate map/list.
         */
        private void addEvent(final SweepEvent evt)
        {
            // Horizontal segments are grouped by y and vertical ones by x, so each list holds the
            // events of one coordinate line; Double keys make -0.0 and 0.0 separate lines.
            final Double position = new Double(evt.isHorizontal() ? evt.getPoint().getY() : evt.getPoint().getX());
            final Map eventMap = evt.isHorizontal() ? horizontalEvents : verticalEvents;
            final List eventList;
            if (!eventMap.containsKey(position)) {
                eventList = new YList();
                eventMap.put(position, eventList);
            } else {
                eventList = (List) eventMap.get(position);
            }
            eventList.add(evt);
        }

        /**
         * Processes a sorted list of sweep events.
         */
        private void processEventList(final List sorted)
        {
            Collections.sort(sorted);

            int sl = 0; // number of open segments
            int fl = 0; // number of open fixed segments
            final YList pointBuffer = new YList();
            final YList fixedBuffer = new YList();
            for (final Iterator it = sorted.iterator(); it.hasNext();) {
                final SweepEvent evt = (SweepEvent) it.next();
                switch (evt.getType()) {
                    case SweepEvent.TYPE_START:
                        if (evt.isFixed()) {
                            ++fl;
                        }
                        if (pointBuffer.isEmpty() || !evt.getPoint().equals(pointBuffer.last())) {
                            pointBuffer.add(evt.getPoint());
                            fixedBuffer.add(fl > 0 ? Boolean.TRUE : Boolean.FALSE);
                        } else {
                            // A start at the same point as the last buffered one only merges the
                            // fixed flag, so a point already marked fixed keeps that mark.
                            final boolean sticky = ((Boolean) fixedBuffer.last()).booleanValue();
                            fixedBuffer.lastCell().setInfo((sticky || fl > 0) ? Boolean.TRUE : Boolean.FALSE);
                        }
                        ++sl;
                        break;
                    case SweepEvent.TYPE_END:
                        if (pointBuffer.isEmpty() || !evt.getPoint().equals(pointBuffer.last())) {
                            pointBuffer.add(evt.getPoint());
                            fixedBuffer.add(fl > 0 ? Boolean.TRUE : Boolean.FALSE);
                        }
                        // all open segments ended: create the chain
                        if (--sl == 0) {
                            final Edge[] created = createChainEdges(pointBuffer);
                            int count = 0;
                            // Each created edge takes the flag of its starting point in the
                            // buffer; count stops at created.length because the last buffered
                            // point starts no edge.
                            for (final YCursor yc = fixedBuffer.cursor(); yc.ok() && count < created.length; yc.next(), ++count) {
                                final Boolean b = (Boolean) yc.current();
                                edgeFlags.setBool(created[count], b.booleanValue());
                            }
                            pointBuffer.clear();
                            fixedBuffer.clear();
                        } else if (sl < 0) {
                            // Reached when ends outnumber starts at one coordinate line, which
                            // addOrthogonalSegment never produces by itself.
                            throw new IllegalStateException("Event list contains too many end events.");
                        }
                        // fl falls only after the chain is emitted, so the end point of a fixed
                        // segment is still buffered with fixed set.
                        if (evt.isFixed()) {
                            --fl;
                        }
                        break;
                    default:
                        // point events only split open segments
                        if (!pointBuffer.isEmpty() && !evt.getPoint().equals(pointBuffer.last())) {
                            pointBuffer.add(evt.getPoint());
                            fixedBuffer.add(fl > 0 ? Boolean.TRUE : Boolean.FALSE);
                        }
                        break;
                }
            }
            if (sl > 0) {
                throw new IllegalStateException("Event list contains too many start events.");
            }
        }

        /**
         * Splits the crossings.
         */
        private void splitCrossings()
        {
            final YList cachedEdges = new YList();
            for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                cachedEdges.add(new EdgeSegment(ec.edge()));
            }
            IntersectionAlgorithm.intersect(cachedEdges, new IntersectionAlgorithm.IntersectionHandler()
            {
                public void checkIntersection(final Object a, final Object b)
                {
                    final EdgeSegment as = (EdgeSegment) a;
                    final EdgeSegment bs = (EdgeSegment) b;
                    // Only true crossings are recorded; each point is stored on both segments so
                    // that both get split at the same node.
                    final Point2D is = BusRouter.calculateIntersection(as.getSegment(), bs.getSegment(), true);
                    if (is != null) {
                        final YPoint i = new YPoint(is.getX(), is.getY());
                        as.addIntersection(i);
                        bs.addIntersection(i);
                    }
                }
            });
            // split the crossed edges
            for (final YCursor yc = cachedEdges.cursor(); yc.ok(); yc.next()) {
                final EdgeSegment segment = (EdgeSegment) yc.current();
                final YList points = segment.getSortedPoints();
                // Two points mean no crossing touched the interior of this segment, so it stays as
                // one edge.
                if (points.size() > 2) {
                    final Edge[] created = createChainEdges(points);
                    if (edgeFlags.getBool(segment.getEdge())) {
                        for (int i = 0; i < created.length; ++i) {
                            edgeFlags.setBool(created[i], true);
                        }
                    }
                    // The original edge takes over the first chain piece and that piece is
                    // deleted, so data bound to the original edge survives the split while the
                    // other pieces are new edges.
                    graph.changeEdge(segment.getEdge(), created[0].source(), created[0].target());
                    graph.removeEdge(created[0]);
                }
            }
        }

        /**
         * Creates a chain of edges from a given list of sorted consecutive points.
         * Will never return an edge instance whose endpoints form a loop.
         */
        private Edge[] createChainEdges(final List pointBuffer)
        {
            if (pointBuffer.size() < 2) {
                return new Edge[0];
            }
            Node lastNode = null;
            final List edges = new YList();
            for (final Iterator it = pointBuffer.iterator(); it.hasNext();) {
                final YPoint p = (YPoint) it.next();
                final Node currentNode = getNodeFor(p);
                // avoid self loop
                if (lastNode != null && !currentNode.equals(lastNode)) {
                    final Edge currentEdge = graph.createEdge(lastNode, currentNode);
                    edges.add(currentEdge);
                }
                if (lastNode == null || !currentNode.equals(lastNode)) {
                    lastNode = currentNode;
                }
            }
            return (Edge[]) edges.toArray(new Edge[] {});
        }

        private Node getNodeFor(final YPoint p)
        {
            if (nodeByPoint.containsKey(p)) {
                return (Node) nodeByPoint.get(p);
            } else {
                final Node result = graph.createNode();
                graph.setSize(result, 10d, 10d);
                graph.setCenter(result, p.getX(), p.getY());
                nodeByPoint.put(p, result);
                return result;
            }
        }

        /**
         * Removes all isolated nodes.
         */
        private void removeIsolatedNodes()
        {
            final NodeList toRemove = new NodeList();
            for (NodeCursor nc = new NodeList(graph.nodes()).nodes(); nc.ok(); nc.next()) {
                if (nc.node().degree() == 0) {
                    toRemove.add(nc.node());
                }
            }
            for (NodeCursor nc = toRemove.nodes(); nc.ok(); nc.next()) {
                graph.removeNode(nc.node());
            }
        }

        /**
         * Removes all degree 2 nodes that are no bend points and lie on a line with their neighbors.
         */
        private void removeDegreeTwoNodes()
        {
            for (NodeCursor nc = new NodeList(graph.nodes()).nodes(); nc.ok(); nc.next()) {
                final Node n = nc.node();
                if (n.degree() == 2 && !bendPoints.contains(graph.getCenter(n))) {
                    final EdgeList edges = new EdgeList(n.edges());
                    final Edge e1 = edges.firstEdge();
                    final Edge e2 = edges.lastEdge();
                    if (Geom.collinear(graph.getCenter(e1.opposite(n)), graph.getCenter(e2.opposite(n)),
                            graph.getCenter(n))) {
                        if (e1.source().equals(n)) {
                            graph.changeEdge(e1, edges.lastEdge().opposite(n), e1.target());
                        } else {
                            graph.changeEdge(e1, e1.source(), edges.lastEdge().opposite(n));
                        }
                        // e1 now spans both neighbours, so e2 and the middle node are redundant;
                        // nodeByPoint is keyed by points, so removing the node as a key changes
                        // nothing there and the stale point entry stays.
                        graph.removeEdge(e2);
                        graph.removeNode(n);
                        nodeByPoint.remove(n);
                    }
                }
            }
        }

        /**
         * Replaces a graph of at most one edge by two edges from the midpoint of that edge.
         */
        private void subdivideSingleEdge()
        {
            // With two or more edges nothing happens; with exactly one edge a new middle node
            // becomes the hub for orientEdges. With no edge at all, firstEdge returns null and the
            // removal fails.
            if (graph.E() > 1) {
                return;
            }
            final Edge edge = graph.firstEdge();
            graph.removeEdge(edge);
            final Node center = graph.createNode();
            graph.setCenter(center, YPoint.midPoint(graph.getCenter(edge.source()), graph.getCenter(edge.target())));
            graph.createEdge(center, edge.source());
            graph.createEdge(center, edge.target());
        }

        /**
         * Annotates the edges of the graph with their spanning tree membership and cost.
         */
        private void annotateDebugInfo()
        {
            final ReversedDataMap spanningTreeWeight = createWeightedMap(true);
            final EdgeList mst = y.algo.SpanningTrees.minimum(graph, spanningTreeWeight);
            final EdgeMap mstMap = graph.createEdgeMap();
            BusRouter.markEdges(mstMap, mst);
            final NodeMap mstDegMap = graph.createNodeMap();
            for (EdgeCursor ec = mst.edges(); ec.ok(); ec.next()) {
                mstDegMap.setInt(ec.edge().source(), mstDegMap.getInt(ec.edge().source()) + 1);
                mstDegMap.setInt(ec.edge().target(), mstDegMap.getInt(ec.edge().target()) + 1);
            }
            final NodeList mstEndNodes = new NodeList();
            for (NodeCursor nc0 = graph.nodes(); nc0.ok(); nc0.next()) {
                final Node n0 = nc0.node();
                if (mstDegMap.getInt(n0) == 1 && n0.degree() > 1) {
                    mstEndNodes.add(n0);
                }
            }
            // prune the tree ends
            while (!mstEndNodes.isEmpty()) {
                final Node current = mstEndNodes.popNode();
                Edge theMSTEdge = null;
                for (EdgeCursor ec = current.edges(); ec.ok(); ec.next()) {
                    theMSTEdge = ec.edge();
                    if (mstMap.getBool(theMSTEdge)) {
                        break;
                    }
                }
                if (theMSTEdge == null) {
                    throw new IllegalStateException("Node without MST edge found: " + theMSTEdge); //@NONLS
                }
                mstMap.setBool(theMSTEdge, false);
                final Node neighbor = theMSTEdge.opposite(current);
                mstDegMap.setInt(neighbor, mstDegMap.getInt(neighbor) - 1);
                if (mstDegMap.getInt(neighbor) == 1) {
                    mstEndNodes.addLast(neighbor);
                }
            }
            final DataMap debugDP = (DataMap) graph.getDataProvider("y.layout.router.BusRouter.DEBUG_INFO_DPKEY");
            for (EdgeCursor ec1 = graph.edges(); ec1.ok(); ec1.next()) {
                Edge currentEdge = ec1.edge();
                String debugInfo = debugDP.get(currentEdge) == null ? "" : debugDP.get(currentEdge) + " "; //@NONLS
                if (mstMap.getBool(currentEdge)) {
                    debugInfo += "tree "; //@NONLS
                }
                debugDP.set(currentEdge, debugInfo + "cost=" + spanningTreeWeight.getDouble(currentEdge)); //@NONLS
            }
            graph.disposeNodeMap(mstDegMap);
            graph.disposeEdgeMap((EdgeMap) spanningTreeWeight.getDelegate());
            graph.disposeEdgeMap(mstMap);
        }

        /**
         * Removes all edges that are not part of a minimum spanning tree, together with
         * the dangling edges at nodes that are no bend points.
         */
        void removeNonTreeEdges()
        {
            final ReversedDataMap spanningTreeWeight = createWeightedMap(true);

            final EdgeList mst = y.algo.SpanningTrees.minimum(graph, spanningTreeWeight);
            final EdgeMap mstMap = graph.createEdgeMap();
            // The MST is computed on the reversed weights, so long chains get low cost and are
            // preferred; flagged edges carry NaN, which the map reads as 0, the lowest possible
            // cost.
            BusRouter.markEdges(mstMap, mst);

            final EdgeList nonTreeEdges = new EdgeList();
            for (EdgeCursor ec1 = graph.edges(); ec1.ok(); ec1.next()) {
                final Edge current = ec1.edge();
                if (!mstMap.getBool(current)) {
                    nonTreeEdges.add(current);
                }

            }
            // remove all non tree edges, while any of the arising dangling ends proceed
            while (!nonTreeEdges.isEmpty()) {
                Edge currentEdge = nonTreeEdges.popEdge();
                // The end nodes are read from currentEdge after removal; the edge object still
                // knows its old source and target.
                graph.removeEdge(currentEdge);
                Node[] nodes = new Node[] { currentEdge.source(), currentEdge.target() };
                for (int i = 0; i < nodes.length; ++i) {
                    Node currentNode = nodes[i];
                    // Pruning runs on until it reaches a bend point or a junction, so end points
                    // given as bend points are never cut off as dangling ends.
                    if (currentNode.degree() == 1 && !bendPoints.contains(graph.getCenter(currentNode))) {
                        final Edge repEdge =
                            currentNode.firstInEdge() != null ? currentNode.firstInEdge() : currentNode.firstOutEdge();
                        // The single edge left at a non-bend-point node is queued, so dead-end
                        // branches of the tree shrink one edge at a time.
                        nonTreeEdges.addLast(repEdge);
                    }
                }
            }
            graph.disposeEdgeMap((EdgeMap) spanningTreeWeight.getDelegate());
        }

        /**
         * Creates the edge weights for the spanning tree: each edge gets the value of its chain,
         * flagged edges get NaN if requested.
         */
        private ReversedDataMap createWeightedMap(final boolean horizontalPriority)
        {
            final ReversedDataMap sw = new ReversedDataMap(graph.createEdgeMap(), 1.0d);
            for (final Iterator it = collectEvents().iterator(); it.hasNext();) {
                final BusRouter.CollinearChain chain = (BusRouter.CollinearChain) it.next();
                for (EdgeCursor ec = chain.getEdges().edges(); ec.ok(); ec.next()) {
                    if (horizontalPriority && edgeFlags.getBool(ec.edge())) {
                        // make sure not to remove flagged edges!
                        sw.setDouble(ec.edge(), Double.NaN);
                    } else {
                        sw.setDouble(ec.edge(), chain.getLength());
                    }
                }
            }
            return sw;
        }

        /**
         * Collects the horizontal and the vertical chains.
         */
        private List collectEvents()
        {
            final List result = new YList();
            result.addAll(collectGroups(true));
            result.addAll(collectGroups(false));
            return result;
        }

        List collectGroups(final boolean horizontal)
        {
            final List eps = new YList();
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                eps.add(graph.getCenter(nc.node()));
            }

            // visit the node centers in sorted order
            Collections.sort(eps);
            final List result = new YList();
            final NodeMap visited = graph.createNodeMap();
            for (Iterator it = eps.iterator(); it.hasNext();) {
                YPoint p = (YPoint) it.next();
                final Node currentNode = getNodeFor(p);
                if (visited.getBool(currentNode)) {
                    continue;
                }
                final BusRouter.CollinearChain chain = BusRouter.CollinearChain.collect(graph, currentNode, horizontal);
                // A chain with no edges means the node has no edges in that direction; it is
                // skipped and not marked visited.
                if (chain.getEdges().isEmpty()) {
                    continue;
                }
                result.add(chain);
                // All nodes of a chain are marked, so each collinear run is collected once no
                // matter which of its nodes is reached first.
                for (EdgeCursor ec2 = chain.getEdges().edges(); ec2.ok(); ec2.next()) {
                    visited.setBool(ec2.edge().source(), true);
                    visited.setBool(ec2.edge().target(), true);
                }
            }
            graph.disposeNodeMap(visited);
            return result;
        }

        /**
         * Recursively orients all edges of this orthogonal representation
         * for later reassembly.
         */
        private void orientEdges(final int depth, final Edge parent)
        {
            // The top call starts at the hub; every other edge at a node is turned so it points
            // away from it, giving a tree directed outward from the root.
            final Node hubNode = parent == null ? findHubNode() : parent.target();

            // The in-edges are copied first because reversing edges while walking the live in-edge
            // list would change that list.
            for (EdgeCursor ec = new EdgeList(hubNode.inEdges()).edges(); ec.ok(); ec.next()) {
                if (!ec.edge().equals(parent)) {
                    graph.reverseEdge(ec.edge());
                }
            }
            for (EdgeCursor ec = hubNode.outEdges(); ec.ok(); ec.next()) {
                orientEdges(depth + 1, ec.edge());
            }
        }

        /**
         * Returns the last node of degree greater than one that is no bend point.
         */
        private Node findHubNode()
        {
            Node result = null;
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                Node n = nc.node();
                // Only the last matching node in node order is kept, so with several candidates
                // the choice depends on node order; with none, null is returned.
                if (n.degree() > 1 && !bendPoints.contains(graph.getCenter(n))) {
                    result = n;
                }
            }
            return result;
        }
    }

    /**
     * Helper class for restoring edge paths in a template graph from the source graph.
     */
    static class PathRestorer
    {
        /** The graph whose edge paths are restored. */
        private LayoutGraph sourceGraph;
        /** Tells whether a node is a leaf. */
        private DataProvider leafProvider;
        /** Maps node centers to template nodes. */
        private Map centerToNode;
        /** Maps path points to the edge whose path contains them. */
        private Map pointToEdge;
        /** Contains all template edges not yet covered by a path. */
        private Set remainingEdges;
        /** The template graph the paths are taken from. */
        private LayoutGraph templateGraph;
        /** Breadth-first levels of the template nodes. */
        private NodeMap nodeLevels;
        /** Edge to the parent of each template node. */
        private NodeMap parentEdges;
        /** Maps each edge to the template edge at its source. */
        private DataProvider sourceProvider;
        /** Maps each edge to the template edge at its target. */
        private DataProvider targetProvider;
        /** Contains list of edges for which paths could not be found. */
        private EdgeList failedEdges;
        /** Whether the remaining template edges are added to the restored paths. */
        private boolean keepPaths = true;

        boolean isKeepPaths()
        {
            return keepPaths;
        }

        /**
         * Sets whether the remaining template edges are added to the restored paths.
         * @param keepPaths
         */
        void setKeepPaths(final boolean keepPaths)
        {
            this.keepPaths = keepPaths;
        }

        /**
         * Returns the edges whose paths could not be restored.
         * @return list of edges.
         */
        EdgeList getFailedEdges()
        {
            return failedEdges;
        }

        /**
         * Restores the paths of the edges in <CODE>sourceEdgeCursor</CODE> from the template graph.
         */
        void restorePaths(final EdgeCursor sourceEdgeCursor, final LayoutGraph templateGraph,
                final DataProvider sourceProvider, final DataProvider targetProvider)
        {
            if (sourceEdgeCursor.size() == 0) {
                return;
            }
            sourceEdgeCursor.toFirst();
            if (!(sourceEdgeCursor.edge().getGraph() instanceof LayoutGraph)) {
                throw new IllegalStateException("Edges must be part of a LayoutGraph.");
            }
            this.sourceGraph = (LayoutGraph) sourceEdgeCursor.edge().getGraph();
            this.templateGraph = templateGraph;
            this.sourceProvider = sourceProvider;
            this.targetProvider = targetProvider;
            initialize();
            assignLevels();
            for (EdgeCursor ec1 = templateGraph.edges(); ec1.ok(); ec1.next()) {
                remainingEdges.add(ec1.edge());
            }
            sourceEdgeCursor.toFirst();
            while (sourceEdgeCursor.ok()) {
                restorePath(sourceEdgeCursor.edge());
                sourceEdgeCursor.next();
            }
            // Each pass adds the remaining template edges with an end on a path; the passes end
            // once one adds none, so edges that no path reaches are left out.
            for (boolean extended = keepPaths; extended;) {
                extended = false;
                for (Iterator it = new YList(remainingEdges).iterator(); it.hasNext();) {
                    extended |= extendPath((Edge) it.next(), pointToEdge);
                }
            }
            dispose();
        }

        /**
         * Allocates all data structures to be used on restoring partial paths.
         */
        private void initialize()
        {
            parentEdges = templateGraph.createNodeMap();
            nodeLevels = templateGraph.createNodeMap();
            centerToNode = new HashMap();
            pointToEdge = new HashMap();
            remainingEdges = new HashSet();
            failedEdges = new EdgeList();

            leafProvider = new DataProviderAdapter()
            {
                public Object get(final Object dataHolder)
                {
                    return getBool(dataHolder) ? Boolean.TRUE : Boolean.FALSE;
                }

                public boolean getBool(final Object dataHolder)
                {
                    return dataHolder instanceof Node && ((Node) dataHolder).degree() == 1;
                }
            };

        }

        /**
         * Disposes all allocated data.
         */
        private void dispose()
        {
            templateGraph.disposeNodeMap(nodeLevels);
            templateGraph.disposeNodeMap(parentEdges);
            remainingEdges = null;
            pointToEdge = null;
            sourceProvider = null;
            targetProvider = null;
            templateGraph = null;
        }

        /**
         * Restores the path of the given edge from the template graph.
         * Edges whose path cannot be restored are recorded as failed.
         */
        private void restorePath(final Edge forward)
        {
            try {
                // The template edges from the providers point toward the real end nodes, so their
                // targets are the template nodes where the path starts and ends.
                final Node sr = ((Edge) sourceProvider.get(forward)).target();
                final Node tr = ((Edge) targetProvider.get(forward)).target();
                final YList resultPath;
                if (!sr.equals(tr)) {
                    resultPath = buildPathBetween(sr, tr);
                } else {
                    // Both ends on one template node gives an out-and-back path to its parent,
                    // four points long with the parent center twice.
                    resultPath = buildLeafPath(sr);
                }
                sourceGraph.setPath(forward, resultPath);
                for (YCursor yc = resultPath.cursor(); yc.ok(); yc.next()) {
                    pointToEdge.put((YPoint) yc.current(), forward);
                }
            } catch (final IllegalStateException ex) {
                // Only IllegalStateException marks an edge as failed; other exceptions, such as a
                // missing provider entry, still escape.
                failedEdges.add(forward);
            }
        }

        /**
         * Extends the path of an already restored edge by a detour over the given template edge,
         * if an end of that edge lies on a restored path.
         * @return whether a path was extended.
         */
        private boolean extendPath(final Edge e2, final Map ptoe)
        {
            if (!ptoe.containsKey(templateGraph.getCenter(e2.source()))
                    && !ptoe.containsKey(templateGraph.getCenter(e2.target()))) {
                return false;
            }

            final YPoint known;
            final YPoint target;
            if (ptoe.containsKey(templateGraph.getCenter(e2.source()))) {
                known = templateGraph.getCenter(e2.source());
                target = templateGraph.getCenter(e2.target());
            } else {
                known = templateGraph.getCenter(e2.target());
                target = templateGraph.getCenter(e2.source());
            }
            final Edge se = (Edge) ptoe.get(known);
            ptoe.put(target, se);
            // e2 has been processed by attempting the combination
            remainingEdges.remove(e2);

            final YPoint[] currentPoints = BusRouter.normalizePoints(sourceGraph.getPath(se).toArray());
            final YPoint[] newPoints = new YPoint[currentPoints.length + 2];
            int pos = 0;
            // Scanning stops at the first occurrence of the known point; known must lie on se's
            // path, which ptoe guarantees, or the loop runs past the array.
            while (!currentPoints[pos].equals(known)) {
                newPoints[pos] = currentPoints[pos];
                ++pos;
            }
            // The known point appears twice with target between them, so the path makes a detour
            // out and back along e2; two extra slots hold it.
            newPoints[pos] = known;
            newPoints[pos + 1] = target;
            while (pos < currentPoints.length) {
                newPoints[pos + 2] = currentPoints[pos];
                ++pos;
            }
            sourceGraph.setPath(se, new YPointPath(newPoints));
            return true;
        }

        /**
         * Builds the path that runs from the leaf to its parent and back.
         */
        private YList buildLeafPath(final Node leaf)
        {
            final YList result = new YList();
            result.add(templateGraph.getCenter(leaf));
            result.add(templateGraph.getCenter(leaf.firstInEdge().source()));
            result.add(templateGraph.getCenter(leaf.firstInEdge().source()));
            result.add(templateGraph.getCenter(leaf));
            remainingEdges.remove(leaf.firstInEdge());
            return result;
        }

        /**
         * Builds a path through the template that goes along the parent edges between sr and tr,
         * climbing from the node with the higher level first.
         */
        private YList buildPathBetween(final Node sr, final Node tr)
        {
            final int sl = nodeLevels.getInt(sr);
            final int tl = nodeLevels.getInt(tr);
            if (sl == 0 || tl == 0) {
                throw new IllegalStateException("Reached level '0' which is not used in the template graph."); //@NONLS
            }
            // The deeper node climbs its parent edge until both levels match; then both climb
            // together until they meet, so the path is source part, meeting node, target part.
            if (tl < sl) {
                final Edge se = (Edge) parentEdges.get(sr);
                // Each used template edge is removed from remainingEdges, so later keepPaths
                // extension only adds edges no path has covered yet.
                remainingEdges.remove(se);
                final YList result = buildPathBetween(se.opposite(sr), tr);
                result.addFirst(templateGraph.getCenter(sr));
                return result;
            } else if (sl < tl) {
                final Edge te = (Edge) parentEdges.get(tr);
                remainingEdges.remove(te);
                final YList result = buildPathBetween(sr, te.opposite(tr));
                result.addLast(templateGraph.getCenter(tr));
                return result;
            } else if (sr.equals(tr)) {
                final YList result = new YList();
                result.add(templateGraph.getCenter(sr));
                return result;
            } else {
                final Edge se = (Edge) parentEdges.get(sr);
                remainingEdges.remove(se);
                final Edge te = (Edge) parentEdges.get(tr);
                remainingEdges.remove(te);

                final YList result = buildPathBetween(se.opposite(sr), te.opposite(tr));
                result.addFirst(templateGraph.getCenter(sr));
                result.addLast(templateGraph.getCenter(tr));
                return result;
            }
        }

        /**
         * Assigns breadth-first levels to the template nodes, starting at the leaves.
         */
        private void assignLevels()
        {
            final NodeList queue = new NodeList();
            for (NodeCursor nc = templateGraph.nodes(); nc.ok(); nc.next()) {
                final Node n = nc.node();
                // Each still unlevelled leaf starts a breadth-first pass at level 1; level 0 means
                // not reached, which buildPathBetween rejects.
                if (nodeLevels.getInt(n) <= 0 && leafProvider.getBool(n)) {
                    nodeLevels.setInt(n, 1);
                    centerToNode.put(templateGraph.getCenter(n), n);
                    queue.addLast(n);
                    while (!queue.isEmpty()) {
                        final Node current = queue.popNode();
                        final int newLevel = nodeLevels.getInt(current) + 1;
                        for (EdgeCursor ec = current.edges(); ec.ok(); ec.next()) {
                            final Node neighbour = ec.edge().opposite(current);
                            if (nodeLevels.getInt(neighbour) == 0) {
                                parentEdges.set(neighbour, ec.edge());
                                nodeLevels.setInt(neighbour, newLevel);
                                centerToNode.put(templateGraph.getCenter(neighbour), neighbour);
                                // Leaves reached from another leaf keep their level but are not
                                // expanded further.
                                if (!leafProvider.getBool(neighbour)) {
                                    queue.addLast(neighbour);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Helper class for copying subgraphs from one graph to another graph.
     */
    private static class SubgraphCopier
    {
        private LayoutGraph sourceGraph;
        private LayoutGraph targetGraph;
        private final Map nodeByCenter = new HashMap();
        private NodeMap pathData;
        private Map hubNodes;
        private DataMap endpointFlags;
        private EdgeList newEdges;

        /**
         * Sets up all internal data structures.
         */
        private void initialize(final LayoutGraph targetGraph, final LayoutGraph sourceGraph, final Map hubNodes)
        {
            this.sourceGraph = sourceGraph;
            this.targetGraph = targetGraph;
            this.hubNodes = hubNodes;
            this.newEdges = new EdgeList();
            this.pathData = targetGraph.createNodeMap();
            this.endpointFlags = null;
        }

        /**
         * Disposes the internal data structures.
         */
        private void dispose()
        {
            nodeByCenter.clear();
            targetGraph.disposeNodeMap(pathData);
            endpointFlags = null;
            sourceGraph = null;
            targetGraph = null;
            hubNodes = null;
        }

        /**
         * Copies edges from the given graph to a target graph.
         * Nodes of the source graph whose centers are keys in the hub node map are
         * connected with the node stored as value for that center.
         *
         * @param targetGraph the graph the edges are copied into
         * @param aSrcGraph the graph the edges are copied from
         * @param aHubNodes maps points to the real hub nodes
         * @param endorseEdgeDP maps points to the source and target ids of the new edges, may be null
         * @return the list of all created edges in the target graph. These edges represent the
         *         subgraph in the source graph.
         */
        EdgeList copyEdges(final LayoutGraph targetGraph, final LayoutGraph aSrcGraph, final Map aHubNodes,
                final Map endorseEdgeDP)
        {
            initialize(targetGraph, aSrcGraph, aHubNodes);
            final DataAcceptor edgeSourceProvider;
            final DataAcceptor edgeTargetProvider;
            if (targetGraph.getDataProvider(SOURCE_ID_DPKEY) instanceof DataAcceptor
                    && targetGraph.getDataProvider(TARGET_ID_DPKEY) instanceof DataAcceptor) {
                edgeSourceProvider = (DataAcceptor) targetGraph.getDataProvider(SOURCE_ID_DPKEY);
                edgeTargetProvider = (DataAcceptor) targetGraph.getDataProvider(TARGET_ID_DPKEY);
            } else {
                edgeSourceProvider = edgeTargetProvider = null;
            }
            for (EdgeCursor ec = aSrcGraph.edges(); ec.ok(); ec.next()) {
                final Edge edge = ec.edge();

                final Node s = resolveNode(edge.source());
                final Node t = resolveNode(edge.target());
                final Edge newEdge = targetGraph.createEdge(s, t);
                newEdges.add(newEdge);

                // Only edges that reach a real hub get explicit port points and copied ids; other
                // ends are new nodes placed at the template centers.
                if (pathData.getBool(s)) {
                    YPoint sp = aSrcGraph.getCenter(edge.source());
                    targetGraph.setSourcePointAbs(newEdge, sp);
                    if (endorseEdgeDP != null && edgeSourceProvider != null) {
                        edgeSourceProvider.set(newEdge, endorseEdgeDP.get(sp));
                    }

                }
                if (pathData.getBool(t)) {
                    YPoint tp = aSrcGraph.getCenter(edge.target());
                    targetGraph.setTargetPointAbs(newEdge, tp);
                    if (endorseEdgeDP != null && edgeTargetProvider != null) {
                        edgeTargetProvider.set(newEdge, endorseEdgeDP.get(tp));
                    }
                }
            }
            dispose();
            return newEdges;
        }

        /**
         * Resolves the node in the target graph with corresponding node in
         * template.
         */
        private Node resolveNode(final Node m)
        {
            final YPoint c = sourceGraph.getCenter(m);
            if ((hubNodes != null) && hubNodes.containsKey(c)) {
                // A degree-one template node at a hub point is the end of the bus, so the edge
                // ends at the real hub node and its port is set there.
                if (m.degree() == 1) {
                    final Node r2 = (Node) hubNodes.get(c);
                    pathData.setBool(r2, true);
                    return r2;
                } else if (nodeByCenter.containsKey(c)) {
                    return (Node) nodeByCenter.get(c);
                } else {
                    final Node result = getOrCreateNode(m);
                    // Create a connector
                    final Node r2 = (Node) hubNodes.get(c);
                    // An inner template node at a hub point gets a new node plus a connector to
                    // the real hub, so the hub still attaches when the bus passes through its
                    // port.
                    final Edge connector = targetGraph.createEdge(result, r2);
                    targetGraph.setTargetPointAbs(connector, c);
                    newEdges.add(connector);
                    return result;

                }
            } else {
                return getOrCreateNode(m);
            }
        }

        /**
         * Gets or allocates the target node for the given template node.
         */
        private Node getOrCreateNode(final Node m)
        {
            final YPoint c = sourceGraph.getCenter(m);
            if (nodeByCenter.containsKey(c)) {
                return (Node) nodeByCenter.get(c);
            } else {
                final Node newNode = targetGraph.createNode();
                targetGraph.setCenter(newNode, c);
                nodeByCenter.put(c, newNode);
                return newNode;
            }
        }
    }
}
