package y.layout.router;

import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import y.algo.SpanningTrees;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.geom.YPoint;
import y.geom.YPointPath;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.Layouter;
import y.layout.PortCandidate;
import y.layout.PortCandidateSet;
import y.layout.grouping.GroupingKeys;
import y.util.Comparators;
import y.util.DataProviderAdapter;
import y.util.GraphHider;

/**
 *   Helper class to {@link y.layout.router.BusRouter}.
 *   Bundles capabilities to layout a bus backbone.
 */
class BackboneRouter 
{
    private static final String BACKBONE_SUBGRAPH_DPKEY = "y.layout.router.SingleBusRouter.BACKBONE_SUBGRAPH_DPKEY";

    //persistent, external state
    private final OrthogonalEdgeRouter coreRouter;
    private final LayoutStage stage;
	
	//persistent, internal state
    private Map nodeLookup;
    private double bendCost;
    private int minBackboneDegree;
    private double penalty;
	
    /**
     *  Creates a backbone router using the orthogonal edge router found in
     *  the chain of core layouters of the given layout stage.
     */
	BackboneRouter(final LayoutStage stage)
	{
        this.stage = stage;
        coreRouter = findOrthogonalRouter(stage);
        // The router cannot work without an orthogonal core router, so construction fails early.
        if(coreRouter == null) {
            throw new IllegalArgumentException("No OrthogonalEdgeRouter set as core layouter.");
        }
	}

    /**
     *  Gets the cost per bend of a backbone edge.
     */
    double getBendCost()
    {
        return bendCost;
    }

    /**
     *  Sets the cost per bend of a backbone edge.
     */
    void setBendCost(double cost)
    {
        bendCost = cost;
    }

    /**
     *	Minimum backbone degree.
     */
    int getMinBackboneDegree()
    {
        return minBackboneDegree;
    }

    /**
     *	Sets the minimum backbone degree.
     */
    void setMinBackboneDegree(int minDegree)
    {
        minBackboneDegree = minDegree;
    }

    /**
     *  Penalty added to the cost of edges starting at penalized bus nodes.
     */
    double getPenalty()
    {
        return penalty;
    }

    /**
     *  Sets the penalty added to the cost of edges starting at penalized bus nodes.
     */
    void setPenalty(double penalty)
    {
        this.penalty = penalty;
    }

    //////////////////////////////////////////////////////////////////////////
    //layout algorithm
    //////////////////////////////////////////////////////////////////////////

    /**
     *  Layouts the backbone edges of one bus group. 
     *  Returns a {@link y.base.NodeList} containing the port nodes 
     *  that replace the edge ends at the BusNodes of 'busNodes'.
     *  <p>
     *  The actual layout is done by layoutBackbone(); this method temporarily
     *  replaces the node ID and port candidate data providers around it.
     *  </p>
     */
    NodeList routeBackbone(BusRouter.BusGroup group, List busNodes)
    {
        final OrthogonalEdgeRouter router = coreRouter;
		// Disabled for the whole group; this setting is never restored here.
		router.setLocalCrossingMinimizationEnabled(false);
		
		final LayoutGraph gi = group.getGraph();
        
        //wrap the NODE_ID provider so that nodes without an ID
        //use themselves as ID
        this.nodeLookup = new HashMap();
        final DataProvider oldNodeID = gi.getDataProvider( GroupingKeys.NODE_ID_DPKEY );
        if( oldNodeID != null ) {
            // Nodes without an ID use themselves as their ID, so ID lookups never return null
            // while the routing runs.
            DataProviderAdapter dpa = new DataProviderAdapter() {
                public Object get( Object key ) {
                    Object result = oldNodeID.get( key );
                    return ((result != null) ? result : key);
                }
            };
            gi.addDataProvider( GroupingKeys.NODE_ID_DPKEY, dpa );
        }

		final DataProvider oldNodePortCandidates = 
            gi.getDataProvider( PortCandidateSet.NODE_DP_KEY );
		final NodeMap portNodeMap = group.getPortCandidateMap();
		// The group's port candidate map replaces any user provider during routing; the old
		// provider is put back afterwards.
		gi.addDataProvider( PortCandidateSet.NODE_DP_KEY, portNodeMap );

        //add port candidates at the 4 compass rose positions (NSEW)
        int maxCap = group.getRoutes().size() + busNodes.size();
        for( Iterator it = busNodes.iterator() ; it.hasNext() ; ) {
            BusNode busNode =(BusNode) it.next();

            nodeLookup.put(busNode.getNode(), busNode);
			portNodeMap.set( busNode.getNode(), createPortCandidates(busNode, maxCap));
        }
        layoutBackbone( group, busNodes );
        keepMinimumSpanningEdges( gi, busNodes );

        //cleanup: restore user-provided data providers
        if( oldNodeID != null ) {
            gi.addDataProvider( GroupingKeys.NODE_ID_DPKEY, oldNodeID );
        }
		
        for( Iterator it = busNodes.iterator() ; it.hasNext() ; ) {
            BusNode busNode = (BusNode) it.next();
			// Candidates are cleared before the provider is removed so that the group map does not
			// keep them for later calls.
			portNodeMap.set( busNode.getNode(), null );		
        }
		gi.removeDataProvider( PortCandidateSet.NODE_DP_KEY );
		
		if( oldNodePortCandidates != null ) {
			gi.addDataProvider( PortCandidateSet.NODE_DP_KEY, oldNodePortCandidates);
		}
		
		// Clamping needs the final backbone paths; port nodes are inserted last because insertion
		// moves edge ends off the bus nodes.
		clampPathsToBounds(gi, busNodes);
        return insertPortNodes(gi, busNodes);
	}

    /**
     *  Lays out the backbone edges from the bus nodes to the routes of the
     *  given group and prunes the resulting set of routes.
     */
    private void layoutBackbone(BusRouter.BusGroup group, List busNodes)
    {
        if(busNodes.size() == 0) {
            return;
        }
        final LayoutGraph gi = group.getGraph();
        final OrthogonalEdgeRouter router = coreRouter;

        final DataProvider oldTargetGroupDP = gi.getDataProvider( PortCandidate.TARGET_PCLIST_DPKEY );
		
		final EdgeMap targetCandidates = gi.createEdgeMap();		
		// Each backbone edge gets the target candidates of its route; the previous provider is
		// saved and restored after routing.
		gi.addDataProvider( PortCandidate.TARGET_PCLIST_DPKEY, targetCandidates );

        final NodeMap backboneRank = gi.createNodeMap();
        final EdgeMap edgeDataMap = gi.createEdgeMap();
        final EdgeMap backboneMap = gi.createEdgeMap();
        final EdgeList edgeList = new EdgeList();
        final NodeList nodes = new NodeList();
		
        int rank = 0;
        for( Iterator it = busNodes.iterator() ; it.hasNext() ; ) {
            Node node = ((BusNode) it.next()).getNode();
            // Ranks run from busNodes.size() down to 1 in list order, so the first bus node gets
            // the highest rank; with 3 bus nodes the ranks are 3, 2, 1. Higher rank wins ties in
            // both the edge and the node ordering below.
            backboneRank.setInt( node, busNodes.size() - (rank++) );

            nodes.add( node );
        }
        //add edges from nodes to routes
        for( Iterator it = group.getRoutes().iterator(); it.hasNext(); ) {
            BusRouter.BusRoute route = (BusRouter.BusRoute) it.next();
            for( NodeCursor nodeCursor = nodes.nodes(); nodeCursor.ok(); nodeCursor.next() ) {
                Node node = nodeCursor.node();
                Edge e = gi.createEdge( node, route.getRouteNode() );
                edgeList.add( e );

                edgeDataMap.set( e, new BackboneEdgeData( e, route, backboneRank.getInt( node ) ) );
                backboneMap.setBool( e, true );
				targetCandidates.set( e, route.getTargetPortCandidates() );
            }
        }
        //route only the selected backbone edges
        router.setSphereOfAction( (byte) 2 );
        router.setSelectedEdgesDpKey( BACKBONE_SUBGRAPH_DPKEY );
        gi.addDataProvider( BACKBONE_SUBGRAPH_DPKEY, backboneMap );

        //layout the backbone 1 node at a time
        GraphHider hider = new GraphHider( gi );
        // Every bus node is hidden first and then shown alone for its own layout pass, so each
        // pass routes only that node's edges to all routes and never sees the other bus nodes as
        // obstacles.
        hider.hide(nodes.nodes());
        for(NodeCursor nc = nodes.nodes() ; nc.ok() ; nc.next()) {
            final Node currNode = nc.node();
            // The second argument also restores the node's hidden adjacent edges; without it the
            // selected edges of this node would not be routed.
            hider.unhideNode( currNode, true );
            stage.doLayout( gi );
            // Hiding again before the next iteration keeps exactly one bus node visible per pass.
            hider.hide( currNode );
        }
        hider.unhideAll();
        gi.disposeEdgeMap(backboneMap);
		gi.disposeEdgeMap(targetCandidates);
		
        gi.removeDataProvider( BACKBONE_SUBGRAPH_DPKEY );
		gi.removeDataProvider( PortCandidate.TARGET_PCLIST_DPKEY );
        
		if(oldTargetGroupDP != null) {
			gi.addDataProvider( PortCandidate.TARGET_PCLIST_DPKEY, oldTargetGroupDP );
		}


        //edge inspection:
		//calculate the current cost of each backbone edge
        for( EdgeCursor ec = edgeList.edges() ; ec.ok() ; ec.next()) {
            Edge e = ec.edge();
            BackboneEdgeData bed = (BackboneEdgeData) edgeDataMap.get( e );
            // Costs come from the routed paths, so this step needs every layout pass above to be
            // finished. edgeCost reads nodeLookup, so every edge source must be a registered bus
            // node.
            bed.cost = edgeCost( gi, e, false );
        }

        //create a sorting criterion for the edges:
        //first key is edge cost
        //second key is backbone rank of the originating node (higher rank first)
        Comparator routeComparator = new Comparator() {
            public int compare( Object o1, Object o2 )
            {
                Edge e1 = (Edge) o1;
                Edge e2 = (Edge) o2;
                BackboneEdgeData bed1 = (BackboneEdgeData) edgeDataMap.get( e1 );
                BackboneEdgeData bed2 = (BackboneEdgeData) edgeDataMap.get( e2 );

                int result;
                result = BusRouter.compareValues( bed1.cost, bed2.cost ); 
                // Arguments are swapped on purpose: with equal cost, the edge from the
                // higher-ranked bus node sorts first, so earlier bus nodes are preferred.
                return (result != 0) ? result : Comparators.compare( bed2.rank, bed1.rank );
            }
        
        };
        //now sort all backbone edges for each route and keep track of their
        //ListCells on the way
        for(Iterator it = group.getRoutes().iterator() ; it.hasNext() ; ) {
            BusRouter.BusRoute route = (BusRouter.BusRoute) it.next();
            // Sorting puts the cheapest edge first; getFirstEdge() is then the route's current
            // best connection.
            route.sortEdges( routeComparator );
            for( ListCell cell = route.getEdges().firstCell() ; cell != null ; cell = cell.succ() ) {
                BackboneEdgeData eData = (BackboneEdgeData) edgeDataMap.get( cell.getInfo() );
                // Each edge's cell is cached so it can later be unlinked in constant time through
                // removeFromRoute; the cache stays valid only while the route list is not sorted
                // again.
                eData.cell = cell;
            }
        }

        //collect, for each bus node, the routes whose best edge starts there
        NodeMap backboneBestNode = gi.createNodeMap();
        for(Iterator it = group.getRoutes().iterator() ; it.hasNext() ; ) {
            BusRouter.BusRoute route = (BusRouter.BusRoute) it.next();
            Node node = route.getFirstEdge().source();
            Set edgeSet = (Set) backboneBestNode.get( node );
            if( edgeSet == null ) {
                edgeSet = new HashSet();
                backboneBestNode.set( node, edgeSet );
            }
            edgeSet.add( route.getRouteNode() );
        }

        //order nodes by the number of routes using them, then by backbone rank
        Comparator nodeComparator = new Comparator() {
            public int compare( Object o1, Object o2 ) {
                Set e1 = (Set) backboneBestNode.get( o1 );
                Set e2 = (Set) backboneBestNode.get( o2 );
                int result;

                result = 0;
                if( (e1 != null) || (e2 != null) ) {
                    if( (e1 != null) && (e2 != null) ) {
                        result = Comparators.compare( e1.size(), e2.size() );
                    } else {
                        // A node that is the best choice of no route sorts before every node that
                        // is, so it is removed first by the pruning loop.
                        return (e1 == null) ? -1 : 1;
                    }
                }

                // Ties, and nodes that are the best choice of no route, fall back to ascending
                // rank, so lower-ranked (later) bus nodes are pruned earlier.
                result = (result != 0) ? result : Comparators.compare( backboneRank.getInt( o1 ), backboneRank.getInt( o2 ) );
                return result;
            }
        };
        nodes.sort( nodeComparator );
        // Pruning loop: the weakest bus node is removed until the weakest one remaining is the
        // best node for at least minBackboneDegree routes. At least one bus node is always kept.
        for(;;) {
            //check if we still have nodes that need handling
            if( nodes.size() <= 1 ) {
                break;
            }
            Node currNode = nodes.firstNode();
            //check if node can remain, i.e., has enough routes
            Set edgeSet = (Set) backboneBestNode.get( currNode );
            // A null set counts as zero routes, so with minBackboneDegree <= 0 a node that is the
            // best for no route is still removed.
            if( (edgeSet != null) && (edgeSet.size() >= minBackboneDegree) ) {
                break;
            }

            //remove the node's backbone edges and re-sort the remaining nodes
            nodes.popNode();
            if( edgeSet != null ) {
                // The set is emptied rather than dropped; routes that move to other nodes are
                // counted there, and this node is no longer in 'nodes'.
                edgeSet.clear();
            }

            for(EdgeCursor ec = currNode.outEdges() ; ec.ok() ; ec.next()) {
                Edge e = ec.edge();
                BackboneEdgeData eData = (BackboneEdgeData) edgeDataMap.get( e );
                // This must be read before the edge leaves the route, because afterwards the
                // route's first edge is a different one.
                boolean removeSrc = e.equals( eData.route.getFirstEdge() );

                gi.removeEdge( e );
                // The edge has to leave both the graph and the route's sorted list; otherwise
                // getFirstEdge() could return a removed edge.
                eData.removeFromRoute();
                if( removeSrc ) {
                    //removal may have changed the best edge of the route
                    Node bestNode = eData.route.getFirstEdge().source();
                    //record the route for the new best node
                    edgeSet = (Set) backboneBestNode.get( bestNode );
                    if( edgeSet == null ) {
                        edgeSet = new HashSet();
                        backboneBestNode.set( bestNode, edgeSet );
                    }
                    edgeSet.add( eData.route.getRouteNode() );
                }
            }
            // Removing edges changes how many routes each remaining node serves, so the order must
            // be rebuilt before the next node is picked.
            nodes.sort( nodeComparator );
        }

        //implement fixes to handle routes sharing the same end point
        Map routeEndLookup = new HashMap();
        boolean recheckEndpoints = false;
        for(Iterator it = group.getRoutes().iterator() ; it.hasNext() ; ) {
            BusRouter.BusRoute currRoute = (BusRouter.BusRoute) it.next();
            // End points are normalized before they are used as map keys, so nearly equal
            // coordinates of different routes match as the same point.
            YPoint endPoint = BusRouter.normalizePoint( gi.getTargetPointAbs( currRoute.getFirstEdge() ) ); 

            recheckEndpoints = routeEndLookup.containsKey( endPoint );
            if( recheckEndpoints ) {
                // Only the route recorded last for this point takes part; the two routes are then
                // re-registered with their new end points.
                separateSharedEndRoutes( gi, 
                    new BusRouter.BusRoute[] { (BusRouter.BusRoute) routeEndLookup.get( endPoint ), currRoute },
                    routeEndLookup, edgeDataMap );
            }//possible shared endpoint
            else {
                routeEndLookup.put( endPoint, currRoute );
            }

        }
        //cleanup
        gi.disposeEdgeMap( edgeDataMap );
        gi.disposeNodeMap( backboneRank );
        gi.disposeNodeMap( backboneBestNode );

        //now with the routes in their new state, clean up the edges
        for(Iterator it = group.getRoutes().iterator() ; it.hasNext() ; ) {
            BusRouter.BusRoute route = (BusRouter.BusRoute) it.next();
            //use the target of the first edge
            route.setConnectionPoint( BusRouter.normalizePoint( gi.getTargetPointAbs( route.getEdges().popEdge() ) ) );
            for( EdgeCursor ec = route.remainingEdges() ; ec.ok() ; ec.next() ) {
                Edge e = ec.edge();
                // Only the best edge per route survives; all other candidate edges of the route
                // are removed from the graph.
                gi.removeEdge( e );
            }
        }

        //remove the BusNodes that are isolated now
        for(Iterator it = busNodes.iterator() ; it.hasNext() ; ) {
            BusNode busNode = (BusNode) it.next();
            // Bus nodes whose edges were all pruned are removed from the graph, from nodeLookup
            // and from the caller's list.
            if( busNode.getNode().degree() != 0 ) {
                continue;
            }
            nodeLookup.remove(busNode.getNode());
            gi.removeNode( busNode.getNode() );
            it.remove();
        }
        return;
	}
	
    /**
     *  Resolves two routes whose first edges end at the same point by trimming
     *  the start of one of them, then records the end points of both routes
     *  in the lookup.
     */
    private static void separateSharedEndRoutes( LayoutGraph gi, BusRouter.BusRoute[] contestants, 
            Map routeEndLookup, EdgeMap edgeDataMap ) 
    {
        boolean[] fixCandidate;
        double cost0;
        double cost1;
        fixCandidate = new boolean[] { 
            (contestants[0].isFixed() || allEdgesReachSharedPoint( gi, routeEndLookup, contestants[0] )),
            (contestants[1].isFixed() || allEdgesReachSharedPoint( gi, routeEndLookup, contestants[1] ))
        };

        // A fixed route, or one whose other edges all end at points already taken, cannot be
        // moved; if both are like that, the shared end point stays.
        if( fixCandidate[0] && fixCandidate[1] ) {
            //both routes stay as they are
        }
        else if( !fixCandidate[0] && !fixCandidate[1] ) {
            //trim the route with the smaller cost gap between its first and second edge
            BusRouter.BusRoute route;

            //gap == (cost of the second edge) - (cost of the first edge)
            cost0 = routeCostGap( contestants[0], edgeDataMap ); 
            cost1 = routeCostGap( contestants[1], edgeDataMap );
            // The route that loses least by moving to its second edge is trimmed. On equal gaps
            // the second contestant is trimmed.
            route = ((cost0 < cost1) ? contestants[0] : contestants[1]);
            trimRouteStart( gi, routeEndLookup, route );
        }
        //exactly one route may be trimmed
        else {
            if( !fixCandidate[0] ) {
                trimRouteStart( gi, routeEndLookup, contestants[0] );
            }
            else {
                trimRouteStart( gi, routeEndLookup, contestants[1] );
            }
        }

        //rebuild the current endpoint index lookup
        for( int jj = 0 ; jj < contestants.length ; ++jj ) {
            BusRouter.BusRoute contestant = contestants[ jj ];
            //now replace the current targets
            YPoint endPoint = BusRouter.normalizePoint( gi.getTargetPointAbs(contestant.getFirstEdge()));
            //and add it to the lookup
            routeEndLookup.put( endPoint, contestant );
        }
    }

    /**
     *  Returns the difference of the cost of the route's second and
     *  first edge.
     */
    private static double routeCostGap( BusRouter.BusRoute route, EdgeMap edgeDataMap )
    {
        Edge e1, e2;
        e1 = route.getFirstEdge();
        // Requires at least two edges on the route; get(1) is the second cheapest after sorting.
        e2 = (Edge) route.getEdges().get( 1 );

        return ((BackboneEdgeData) edgeDataMap.get( e2 )).cost - ((BackboneEdgeData) edgeDataMap.get( e1 )).cost;
    }

    /**
     *  Removes leading edges of the route as long as their targets coincide
     *  with the route's end point or with an already recorded end point;
     *  the last edge of the route is always kept.
     */
    private static void trimRouteStart( LayoutGraph gi, Map routeEndLookup, BusRouter.BusRoute toSplit ) 
    {
        Iterator it;
        YPoint fpoint;

        fpoint = BusRouter.normalizePoint( gi.getTargetPointAbs( toSplit.getFirstEdge() ));
        for( it = toSplit.getEdges().iterator() ; it.hasNext() ; ) {
            Edge e = (Edge) it.next();
            YPoint internTarget = BusRouter.normalizePoint( gi.getTargetPointAbs( e ));

            if( fpoint.equals( internTarget ) || routeEndLookup.containsKey( internTarget )) {
                // The last edge is never removed, so a route always keeps at least one edge even
                // if every target is taken.
                if( it.hasNext() ) {
                    it.remove();
                }
                else {
                    break;
                }
            }
            else {
                break;
            }
        }
    }

    /**
     *  Tries to put a candidate edge of the route in front of its edges whose
     *  target is neither the route's end point nor an already recorded end point.
     *  Returns 'true' on success and 'false' on failure.
     */
    private static boolean extendRouteStart( LayoutGraph gi, Map routeEndLookup, BusRouter.BusRoute currRoute ) 
    {
        YPoint fEndPoint = BusRouter.normalizePoint( gi.getTargetPointAbs( currRoute.getFirstEdge() ));
        Edge secondEdge = null;
        //search the first matching candidate edge of the current route
        for( EdgeCursor ec = currRoute.candidateEdges() ; ec.ok() ; ec.next()) {
            Edge backboneEdge = ec.edge();
            YPoint interTarget = BusRouter.normalizePoint( gi.getTargetPointAbs( backboneEdge ));
            // Candidates ending at the current end point or at any recorded end point are skipped,
            // because they would create a shared end again.
            if( fEndPoint.equals( interTarget ) || routeEndLookup.containsKey( interTarget )) {
                continue;
            }
            secondEdge = backboneEdge;
            break;
        }
        if( secondEdge != null ) {
            YPoint sEndPoint = BusRouter.normalizePoint( gi.getTargetPointAbs( secondEdge ));
            currRoute.getEdges().addFirst( secondEdge );
            // The new end point is recorded right away, so later routes avoid it.
            routeEndLookup.put( sEndPoint, currRoute );
            return true;
        }
        return false;
    }

    /**
     *  Checks, if every remaining edge of the given route ends at the route's
     *  end point or at an already recorded end point.
     */
    private static boolean allEdgesReachSharedPoint( LayoutGraph gi, Map routeEndLookup, BusRouter.BusRoute candidate ) 
    {
        boolean result = true;
        EdgeCursor ec = candidate.remainingEdges();
        YPoint endPoint = BusRouter.normalizePoint( gi.getTargetPointAbs( candidate.getFirstEdge() ));
        for( ; ec.ok() ; ec.next()) {
            boolean rep;

            YPoint interPoint = BusRouter.normalizePoint( gi.getTargetPointAbs( ec.edge() ) );

            rep = interPoint.equals( endPoint );
            // Returns true for a route with no remaining edges, which means such a route counts as
            // one that cannot be trimmed.
            if( rep || routeEndLookup.containsKey(interPoint)) {
                continue;
            }
            result = false;
            break;
        }

        return result;
    }

    /**
     *  Connects every pair of bus nodes by an edge, routes the edges of bus
     *  nodes without an intersection point and removes all edges that do not
     *  belong to a minimum spanning tree weighted by edge cost.
     */
    private void keepMinimumSpanningEdges(LayoutGraph gi, Collection busNodes)
    {
		// One bus node needs no connecting edges; with two or more, every pair gets an edge, so n
		// nodes give n*(n-1)/2 edges before the tree is chosen.
		if(busNodes.size() < 2) {
			return;
		}
        final OrthogonalEdgeRouter router = coreRouter;

        EdgeMap backboneMap = gi.createEdgeMap();

        Graph subGraph = new Graph();

        Map entitiesTable = new HashMap();
        BusNode[] busNodeRing = new BusNode[busNodes.size()];
        busNodes.toArray( busNodeRing );

        Node[] subGraphNodes = new Node[busNodeRing.length];
        for( int i = 0 ; i < busNodeRing.length ; ++i ) {
            subGraphNodes[i] = subGraph.createNode();

            for( int j = 0 ; j < i ; ++j ) {
                Edge current = gi.createEdge( busNodeRing[j].getNode(), busNodeRing[i].getNode() );

                // Overlapping bus nodes are joined at the intersection point with a zero-length
                // edge; only disjoint pairs are routed by the core router.
                Point2D intersect = 
                    BusRouter.calculateIntersection( busNodeRing[i].getBounds(), busNodeRing[j].getBounds(), true );
				
                //edges between intersecting bus nodes are fixed at the
                //intersection point, all other edges get routed
				if(intersect != null) {
					YPoint point = new YPoint(intersect.getX(), intersect.getY());
					gi.setSourcePointAbs( current, point );
					gi.setTargetPointAbs( current, point );
				}
				else {
					backboneMap.setBool( current, true );
				}
                // subGraph mirrors the complete graph on the bus nodes so the spanning tree can be
                // computed apart from the layout graph; entitiesTable maps mirror edges back.
                entitiesTable.put( subGraph.createEdge(subGraphNodes[j], subGraphNodes[i]), current );
            }
        }

        router.setSphereOfAction( (byte) 2 );
        router.setSelectedEdgesDpKey( BACKBONE_SUBGRAPH_DPKEY );
        gi.addDataProvider( BACKBONE_SUBGRAPH_DPKEY, backboneMap );
        stage.doLayout( gi );
        gi.removeDataProvider( BACKBONE_SUBGRAPH_DPKEY );
        gi.disposeEdgeMap( backboneMap );

        EdgeMap edgeCostMap = subGraph.createEdgeMap();
        for(EdgeCursor ec = subGraph.edges() ; ec.ok() ; ec.next()) {
            Edge current = ec.edge();
            Edge original = (Edge) entitiesTable.get( current );

			// Local cost leaves out the penalty, so the tree depends only on bends and path
			// length.
			edgeCostMap.setDouble( current, edgeCost( gi, original, true ) );
        }
        EdgeList mst = SpanningTrees.minimum( subGraph, edgeCostMap );

        //mark the edges of the minimum spanning tree
        EdgeMap deletionMap = subGraph.createEdgeMap();
        BusRouter.markEdges( deletionMap, mst );

        for( EdgeCursor ec = subGraph.edges() ; ec.ok() ; ec.next()) {
            Edge current = ec.edge();
            Edge original = (Edge) entitiesTable.get( current );
            //we remove every edge not in the MST
            if( !deletionMap.getBool( current ) ) {
                // Edges outside the minimum spanning tree are removed, leaving n-1 edges that
                // connect the n bus nodes at the lowest total cost.
                gi.removeEdge( original );
            }
        }
        subGraph.disposeEdgeMap( edgeCostMap );
        subGraph.disposeEdgeMap( deletionMap );
        return;
    }

    /**
     *  Moves the first segment of each outgoing and the last segment of each
     *  incoming edge of a bus node onto the bus coordinate if it leaves the
     *  bus node's extent; otherwise the port is centered across the bus.
     */
    private void clampPathsToBounds(final LayoutGraph gi, final Collection busNodes)
    {
        for(Iterator it = busNodes.iterator() ; it.hasNext() ; ) {
            BusNode bNode = (BusNode) it.next();
			// The bus coordinate is the fixed axis value; segments that leave the bus extent are
			// moved onto it so they start on the bus line.
			double freeSpaceY = bNode.getCoordinate();
            Edge e;
			boolean endpoint = false;
			
            for(EdgeCursor ec = bNode.getNode().outEdges() ; ec.ok() ; ec.next()) {
                e = ec.edge();
				YPoint[] path = gi.getPath(e).toArray();
				
				//2nd point outside of the bus node's extent?
				endpoint = bNode.isHorizontal();
				// Needs at least two path points, which holds because getPath includes both end
				// points. Only the first segment is changed; later bends keep their coordinates.
				if(endpoint && (path[1].x < bNode.getBounds().getMinX() || path[1].x > bNode.getBounds().getMaxX())) {
					path[0] = new YPoint(path[0].x, freeSpaceY);
					path[1] = new YPoint(path[1].x, freeSpaceY);
					gi.setPath(e, new YPointPath(path));								
					continue;
				}

				if(!bNode.isHorizontal() && (path[1].y < bNode.getBounds().getMinY() || path[1].y > bNode.getBounds().getMaxY())) { 
					path[0] = new YPoint(freeSpaceY, path[0].y);
					path[1] = new YPoint(freeSpaceY, path[1].y);
					gi.setPath(e, new YPointPath(path));								
					continue;	
				}
				
				if( bNode.isHorizontal()) {
					YPoint port = gi.getSourcePointRel(e);
					// Inside the extent the port keeps its position along the bus and is centered
					// across it.
					gi.setSourcePointRel(e, new YPoint(port.x, 0));
				}
				else {
					YPoint port = gi.getSourcePointRel(e);
					gi.setSourcePointRel(e, new YPoint(0, port.y));
				}
			}
			
			//same for the last segment of the incoming edges
			for(EdgeCursor ec = bNode.getNode().inEdges() ; ec.ok() ; ec.next()) {
				e = ec.edge();
				YPoint[] path = gi.getPath(e).toArray();
			
				int lastPoint = path.length - 1;
				endpoint = bNode.isHorizontal();
				
				//2nd last point outside of the bus node's extent?
				if(endpoint && (path[lastPoint - 1].x < bNode.getBounds().getMinX() || path[lastPoint - 1].x > bNode.getBounds().getMaxX())) {
					path[lastPoint] = new YPoint(path[lastPoint].x, freeSpaceY);
					path[lastPoint - 1] = new YPoint(path[lastPoint - 1].x, freeSpaceY);
					gi.setPath(e, new YPointPath(path));								
					continue;
				}

				if(!bNode.isHorizontal() && (path[lastPoint - 1].y < bNode.getBounds().getMinY() || path[lastPoint - 1].y > bNode.getBounds().getMaxY())) { 
					path[lastPoint] = new YPoint(freeSpaceY, path[lastPoint].y);
					path[lastPoint - 1] = new YPoint(freeSpaceY, path[lastPoint - 1].y);
					gi.setPath(e, new YPointPath(path));								
					continue;	
				}

				if( bNode.isHorizontal() ) {
					YPoint port = gi.getTargetPointRel(e);
					gi.setTargetPointRel(e, new YPoint(port.x, 0));
				}
				else {
					YPoint port = gi.getTargetPointRel(e);
					gi.setTargetPointRel(e, new YPoint(0, port.y));
				}
			}
			
        }		
	}
	
    /**
     *  Replaces each end of the edges at a bus node by a new port node placed
     *  at that end point and connects the two outermost port nodes of each
     *  bus node. Returns the created port nodes.
     */
    private NodeList insertPortNodes(LayoutGraph gi, Collection busNodes)
    {
        final NodeList portNodes = new NodeList();
        for(Iterator it = busNodes.iterator() ; it.hasNext() ; ) {
            BusNode bNode = (BusNode) it.next();
            Node current  = bNode.getNode();
			if(current.outDegree() == 0) {
				//skip bus nodes without outgoing edges
				continue;
			}
            // Starting values lie past any real coordinate, so the first port sets both the
            // minimum and the maximum.
            YPoint bestPoint = new YPoint(Double.MAX_VALUE, Double.MAX_VALUE);
            YPoint worstPoint = new YPoint(-Double.MAX_VALUE, -Double.MAX_VALUE);
            Node northNode = null;
            Node southNode = null;

            //important: make a snapshot of the edgelist, to allow for changes
            //of the underlying data storage
			EdgeList edgeSnapshotList = new EdgeList(current.edges());
            for( EdgeCursor ec = edgeSnapshotList.edges() ; ec.ok() ; ec.next() ) {
                Edge e = ec.edge();
                Node node = e.opposite(current);

                boolean atSource = e.source().equals( current );
				
				YPoint portPoint = atSource ? 
								BusRouter.normalizePoint( gi.getSourcePointAbs(e) ) :
								BusRouter.normalizePoint( gi.getTargetPointAbs(e) );
                //create a port node at the edge's end point and reconnect the edge to it
                Node nearestNode = gi.createNode();
                portNodes.add( nearestNode );
				gi.setCenter( nearestNode, portPoint );

                if( e.source().equals( current  ) ) {
                    // The edge keeps its other end and now starts at the port node with a zero
                    // offset, so its absolute end point stays unchanged.
                    gi.changeEdge( e, nearestNode, node );
					gi.setSourcePointRel( e, new YPoint(0, 0) );
                }
                else {
                    gi.changeEdge( e, node, nearestNode );
					gi.setTargetPointRel( e, new YPoint(0, 0) );
                }
				
                double currPathCost = BusRouter.getAxisCoordinate( portPoint, bNode.isHorizontal() );
                if( currPathCost < BusRouter.getAxisCoordinate( bestPoint, bNode.isHorizontal() )) {
                    //replace with new minimum
                    bestPoint = portPoint;
                    northNode = nearestNode;
                }
                if( currPathCost > BusRouter.getAxisCoordinate( worstPoint, bNode.isHorizontal() )) {
                    //replace with new maximum
                    worstPoint = portPoint;
                    southNode = nearestNode;
                }
            }
            //connect the outermost port nodes
            if( (northNode != null) && !northNode.equals( southNode ) ) {
		            gi.createEdge( northNode, southNode );
            }
        }
		return portNodes;
	}
	
	//////////////////////////////////////////////////////////////////////////
	//utility methods
	//////////////////////////////////////////////////////////////////////////
    /**
     *  Calculates an estimation of the cost of adding the given backbone edge.
     */
    private double edgeCost(LayoutGraph gi, Edge e, boolean isLocal)
    {
        double costPenalty = 0;
        // Only backbone edges from penalized bus nodes pay the penalty. The non-local case
        // requires the edge source to be in nodeLookup.
        if(!isLocal && ((BusNode) nodeLookup.get(e.source())).hasPenalty()) {
            costPenalty = penalty;
        }
        // Cost = point count * bendCost + length + penalty; a path of 4 points and length 100 with
        // bendCost 10 costs 140 before any penalty.
        return (gi.getEdgeLayout(e).pointCount() * bendCost) + 
            (gi.getPath( e ).calculateLength() ) + costPenalty;
    }
	
    /**
     *  Creates four port candidates for the given bus node, two of them at
     *  the ends of the bus node, each with the given capacity.
     */
    static PortCandidateSet createPortCandidates(final BusNode busNode, final int maxCapacity) 
    {
        PortCandidateSet selectedPorts = new PortCandidateSet();
        if(busNode.isHorizontal()) {
            selectedPorts.add(PortCandidate.createCandidate(0.5 * busNode.getLength(), 0, 4), maxCapacity);
            selectedPorts.add(PortCandidate.createCandidate(2), maxCapacity);
            selectedPorts.add(PortCandidate.createCandidate(-0.5 * busNode.getLength(), 0, 8), maxCapacity);
            selectedPorts.add(PortCandidate.createCandidate(1), maxCapacity);
            return selectedPorts;
		}		
            selectedPorts.add(PortCandidate.createCandidate(4), maxCapacity);
            selectedPorts.add(PortCandidate.createCandidate(0, 0.5 * busNode.getLength(), 2), maxCapacity);
            selectedPorts.add(PortCandidate.createCandidate(8), maxCapacity);
            selectedPorts.add(PortCandidate.createCandidate(0, -0.5 * busNode.getLength(), 1), maxCapacity);

        return selectedPorts;
    }
	
	/**
	 * Returns the first {@link OrthogonalEdgeRouter} in the chain of layout stages
	 * starting at the given layouter, or null if there is none.
	 */
	static OrthogonalEdgeRouter findOrthogonalRouter(Layouter layouter) {
        final OrthogonalEdgeRouter result; {
	        Layouter router = layouter;
            for(;;) {
                // The search stops at the first object that is not a LayoutStage, so a router
                // after a plain Layouter is not found.
                if(router instanceof LayoutStage == false) {
                    result = null;
                    break;
                }
                if(router instanceof OrthogonalEdgeRouter) {
                    result = (OrthogonalEdgeRouter) router;
                    break;
                }
                router = ((LayoutStage) router).getCoreLayouter();
            }
        }
		return result;
	}
	
	/**
	 * Cached data for a backbone edge.
	 */
	private static class BackboneEdgeData {
		 private final BusRouter.BusRoute route;
		 private final int rank;
		 private ListCell cell;
		 private double cost;

		 private BackboneEdgeData(Edge edge, BusRouter.BusRoute route, int busNodeRank) {
			 this.route = route;
			 this.rank = busNodeRank;
			 // Creating the data also appends the edge to its route and keeps the cell for later
			 // removal.
			 this.cell = route.addEdge(edge);
		 }

		 private void removeFromRoute() {
			 route.removeCell(cell);
		 }
	 }
}
