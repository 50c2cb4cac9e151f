/*
 * Orders the nodes of every layer by their current horizontal centers, after first moving nodes of
 * data types 1, 6 to 10, 12 and 13 onto computed centers. sequenceNodeLayers collects vertical
 * bounds per layer from type-0 nodes, fills bounds for layers that have none, derives one center y
 * per layer, then walks the layers in index order and places the other node types from edge
 * polylines or group bounds. interpolatePathX supplies the x of a polyline at a given y. A
 * GivenSequenceSequencer then sorts each layer by the centers just written, and the grouping
 * helper recomputes layer coordinates last.
 */
package y.layout.hierarchic.incremental;

import java.util.Arrays;
import java.util.Comparator;

import y.base.Edge;
import y.base.ListCell;
import y.base.Node;
import y.base.YList;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;
import y.util.Comparators;

/**
 * Sequences the nodes of each layer according to their current
 * x-coordinates, i.e. keeps the existing arrangement of the nodes.
 * Nodes that are not real nodes are first moved to x-coordinates derived
 * from the paths of their associated edges.
 */
public class AsIsSequencer extends Object implements Sequencer {
    /**
     * Grouping helper fetched from the graph at the start of every call; the type-12 and type-13
     * branches and the closing layer-coordinate step read it, so it must be set before the node
     * loop.
     */
    private GroupingSupport groupingSupport;

    public void sequenceNodeLayers(final LayoutGraph g,
                                   final Layers layers,
                                   final LayoutDataProvider ldp,
                                   final ItemFactory factory) {
        groupingSupport = (GroupingSupport) g.getDataProvider(HierarchicLayouter.groupingKey).get(g);

        int layerSize = layers.size();
        double[] yMin = new double[layerSize];
        double[] yMax = new double[layerSize];
        // Sentinel starting values: any type-0 node lowers yMin and raises yMax, so a layer still
        // holding exactly these values has no type-0 node, which is what the two filling passes
        // below test for.
        Arrays.fill(yMin, Double.MAX_VALUE);
        Arrays.fill(yMax, -Double.MAX_VALUE);

        // first of all determine the minimum and maximum y coordinates
        // of the real nodes in the layers
        for (int i = 0; i < layerSize; i++) {
            Node v;
            NodeData wd;
            ListCell lc = layers.getLayer(i).getList().firstCell();
            while (lc != null) {
                v = (Node) lc.getInfo();
                wd = ldp.getNodeData(v);
                // Only type-0 nodes define the layer bounds; the current y of every other node is
                // ignored because those nodes are moved below.
                if (wd.getType() == 0) {
                    double h = g.getHeight(v);
                    double y = g.getY(v);
                    // For example, a first node at y = 100 with height 30 sets yMax to 130 and
                    // yMin to 100.
                    if (yMax[i] < y + h) {
                        yMax[i] = y + h;
                    }
                    if (yMin[i] > y) {
                        yMin[i] = y;
                    }
                }
                lc = lc.succ();
            }
        }

        // fill in the bounds of layers without real nodes so that the
        // given layer order is kept.
        int nonDet;
        // Forward pass: a layer without a minimum takes one unit past the maximum of the layer
        // before it, or one unit past that layer's filled minimum when it had no maximum. Example:
        // a layer with yMax 130 followed by an empty layer gives the empty layer yMin 131.
        for (nonDet = 0; nonDet < layerSize; nonDet++) {
            if (yMin[nonDet] == Double.MAX_VALUE) {
                if (nonDet < 1) {
                    yMin[nonDet] = yMax[nonDet] - 1.0;
                } else if (yMax[nonDet - 1] != -Double.MAX_VALUE) {
                    yMin[nonDet] = yMax[nonDet - 1] + 1.0;
                } else {
                    // the previous layer has no real nodes either: place this
                    // layer just below it
                    yMin[nonDet] = yMin[nonDet - 1] + 1.0;
                }
            }
        }

        // Backward pass runs after the forward one, so every yMin is already filled: a missing
        // maximum becomes the next layer's minimum, or one unit past its own minimum for the last
        // layer.
        for (nonDet = layerSize - 1; nonDet >= 0; nonDet--) {
            if (yMax[nonDet] == -Double.MAX_VALUE) {
                if (nonDet < layerSize - 1) {
                    yMax[nonDet] = yMin[nonDet + 1];
                } else {
                    yMax[nonDet] = yMin[nonDet] + 1.0;
                }
            }
        }

        final double[] y = new double[layerSize];

        // compute the center y coordinate of each layer; layers of type 2 and 3
        // are placed between their neighbouring layers.
        int type = 0;
        // Each layer gets one center y that every node moved in it receives. A type-2 layer
        // directly followed by a type-3 layer splits the gap between yMax[i-1] and yMin[i+2] into
        // quarters, e.g. 100 and 200 give 125 for the type-2 layer and 175 for the type-3 layer; a
        // lone type-2 or type-3 layer sits halfway between its neighbours.
        for (int i = 0; i < layerSize; i++) {
            Layer layer = layers.getLayer(i);
            type = layer.getType();
            // These branches read the layers on both sides, so a type-2 or type-3 layer is
            // expected to have a neighbour above and below.
            if (type == 2) {
                if (layers.getLayer(i + 1).getType() == 3) {
                    y[i] = (yMax[i - 1] * 3 + yMin[i + 2]) * 0.25;
                } else {
                    y[i] = (yMax[i - 1] + yMin[i + 1]) * 0.5;
                }
            } else {
                if (layer.getType() == 3) {

                    if (layers.getLayer(i - 1).getType() == 2) {
                        y[i] = (yMax[i - 2] + yMin[i + 1] * 3) * 0.25;
                    } else {
                        y[i] = (yMax[i - 1] + yMin[i + 1]) * 0.5;
                    }
                } else {
                    // Other layers use the midpoint of their own bounds, e.g. 100 and 130 give
                    // 115.
                    y[i] = (yMin[i] + yMax[i]) * 0.5;
                }
            }
        }

        boolean validResult = true;
        int layer = 0;

        // validResult only turns false once the index passes the last layer, so every layer is
        // visited exactly once, in order from 0.
        while (validResult) {

            if (layer < layerSize) {
                Layer al = layers.getLayer(layer);
                int layerUpIndex = layer;
                int layerDownIndex = layer;
                // layerUpIndex and layerDownIndex name the nearest layers above and below,
                // skipping the partner of an adjacent type-2/type-3 pair; the bottom of the upper
                // one limits the paths read for type-7 nodes and the top of the lower one limits
                // them for type-6 nodes.
                if (al.getType() == 2) {
                    layerUpIndex = layer - 1;
                    layerDownIndex = layers.getLayer(layer + 1).getType() == 3 ? layer + 2 : layer + 1;
                } else if (al.getType() == 3) {
                    layerDownIndex = layer + 1;
                    layerUpIndex = layers.getLayer(layer - 1).getType() == 2 ? layer - 2 : layer - 1;
                } else {
                    layerUpIndex = layer - 1;
                    layerDownIndex = layer + 1;
                }
                ListCell nodeCell = al.getList().firstCell();

                while (nodeCell != null) {
                    Node v = (Node) nodeCell.getInfo();
                    NodeData wd = ldp.getNodeData(v);

                    double cX = g.getCenterX(v);
                    byte nodeType = wd.getType();
                    // Type-0 nodes stay put, but their center still takes part in the final
                    // ordering.
                    if (nodeType == 0) {
                        // real nodes keep their position
                    } else if (nodeType == 6) {
                        // position node at the average x of the paths of its in-edges
                        EdgeData sed;
                        // The x is the average over all in-edges: each in-edge's associated edge,
                        // or that edge's own associated edge when there is one, gives a polyline
                        // read from its first point's y down to the top of the layer below, at
                        // this layer's center y. Example: paths giving 40 and 60 place the node at
                        // 50.
                        cX = 0;
                        Edge e = v.firstInEdge();
                        Edge se;
                        while (e != null) {
                            se = ldp.getEdgeData(e).getAssociatedEdge();
                            sed = ldp.getEdgeData(se);
                            if (sed != null && sed.getAssociatedEdge() != null) {
                                se = sed.getAssociatedEdge();
                            }
                            YList path = g.getPathList(se);
                            cX += interpolatePathX(path, ((YPoint) path.first()).y, yMin[layerDownIndex], y[layer]);
                            e = e.nextInEdge();
                        }
                        cX /= v.inDegree();
                        g.setCenter(v, cX, y[layer]);
                    } else if (nodeType == 7) {
                        // position node at the average x of the paths of its out-edges
                        EdgeData sed;
                        // Mirror of the type-6 branch over out-edges, reading each path from the
                        // bottom of the layer above down to its last point's y.
                        cX = 0;
                        Edge e = v.firstOutEdge();
                        Edge se;
                        while (e != null) {
                            se = ldp.getEdgeData(e).getAssociatedEdge();
                            sed = ldp.getEdgeData(se);
                            if (sed != null && sed.getAssociatedEdge() != null) {
                                se = sed.getAssociatedEdge();
                            }
                            YList path = g.getPathList(se);
                            cX += interpolatePathX(path, yMax[layerUpIndex], ((YPoint) path.last()).y, y[layer]);
                            e = e.nextOutEdge();
                        }
                        cX /= v.outDegree();
                        g.setCenter(v, cX, y[layer]);
                    } else if (nodeType == 8) {
                        // The bends of the associated edge, taken one level further when possible,
                        // are framed by the source point of the node's first same-layer edge and
                        // the edge's own target point.
                        Edge e = wd.getAssociatedEdge();
                        EdgeData ed = ldp.getEdgeData(e);
                        if (ed.getAssociatedEdge() != null) {
                            e = ed.getAssociatedEdge();
                        }
                        YList path = g.getPointList(e);
                        path.addFirst(g.getSourcePointAbs((Edge) wd.getFirstSameLayerEdgeCell().getInfo()));
                        path.addLast(g.getTargetPointAbs(e));
                        
                        YPoint p2 = (YPoint) path.last();
                        YPoint p1 = (YPoint) path.first();

                        // Scanning backwards from the second-to-last point, the first point whose
                        // y is smaller than both the first point's y and the layer's center y
                        // starts the segment, paired with its successor; without such a point the
                        // span from first to last point is used.
                        ListCell lc = path.lastCell().pred();
                        while (lc != null) {
                            YPoint pi = (YPoint) lc.getInfo();
                            if (pi.y < p1.y && pi.y < y[layer]) {
                                p1 = pi;
                                p2 = (YPoint) lc.succ().getInfo();
                                break;
                            }
                            lc = lc.pred();
                        }
                        // Linear interpolation at the layer's y: p1 = (0,0), p2 = (100,200) and y
                        // = 50 give x = 0 + 100 * (50 / 200) = 25.
                        cX = p1.x + (p2.x - p1.x) * ((y[layer] - p1.y) / (p2.y - p1.y));
                        g.setCenter(v, cX, y[layer]);
                    } else if (nodeType == 9) {
                        // Mirror of type 8: the edge's source point goes in front and the target
                        // point of the first same-layer edge at the end, and the scan moves
                        // forward from the second point to the first point whose y exceeds both
                        // the last point's y and the layer's center y.
                        Edge e = wd.getAssociatedEdge();
                        EdgeData ed = ldp.getEdgeData(e);
                        if (ed.getAssociatedEdge() != null) {
                            e = ed.getAssociatedEdge();
                        }
                        YList path = g.getPointList(e);
                        path.addLast(g.getTargetPointAbs((Edge) wd.getFirstSameLayerEdgeCell().getInfo()));
                        path.addFirst(g.getSourcePointAbs(e));
                        YPoint p2 = (YPoint) path.last();
                        YPoint p1 = (YPoint) path.first();

                        ListCell lc = path.firstCell().succ();
                        while (lc != null) {
                            YPoint pi = (YPoint) lc.getInfo();
                            if (pi.y > p2.y && pi.y > y[layer]) {
                                p1 = (YPoint) lc.pred().getInfo();
                                p2 = pi;
                                break;
                            }
                            lc = lc.succ();
                        }
                        cX = p1.x + (p2.x - p1.x) * ((y[layer] - p1.y) / (p2.y - p1.y));
                        g.setCenter(v, cX, y[layer]);
                    } else if (nodeType == 10) {
                        Edge e = wd.getAssociatedEdge();
                        PortConstraint spc = ldp.getEdgeData(e).getSPC();
                        PortConstraint tpc = ldp.getEdgeData(e).getTPC();
                        // sourceAtTop holds when the source port is constrained to the north or
                        // the target port to the south; it decides whether segments of increasing
                        // or of decreasing y are accepted in the scan below.
                        boolean sourceAtTop = (spc != null && spc.isAtNorth()) || (tpc != null && tpc.isAtSouth());
                        YList path = g.getPointList(e);

                        Edge e1 = (Edge) wd.getFirstSameLayerEdgeCell().getInfo();
                        Edge e2 = (Edge) wd.getFirstSameLayerEdgeCell().succ().getInfo();
                        // Of the two same-layer edges, the one whose far end is the edge's source
                        // adds its source point at the front and the other adds its target point
                        // at the back.
                        if (e1.opposite(v) == e.source()) {
                            path.addFirst(g.getSourcePointAbs(e1));
                            path.addLast(g.getTargetPointAbs(e2));
                        } else {
                            path.addFirst(g.getSourcePointAbs(e2));
                            path.addLast(g.getTargetPointAbs(e1));
                        }
                        YPoint p1 = (YPoint) path.first();
                        YPoint p2 = (YPoint) path.last();
                        double yMid = 0.5 * (p1.y + p2.y);
                        // find the segment running in the expected direction that crosses yMid
                        ListCell lc = path.firstCell().succ();
                        while (lc != null) {
                            YPoint prev = (YPoint) lc.pred().getInfo();
                            YPoint cur = (YPoint) lc.getInfo();
                            if (sourceAtTop == (cur.y > prev.y)) {
                                p1 = cur.y < prev.y ? cur : prev;
                                p2 = cur.y > prev.y ? cur : prev;
                                if (p1.y < yMid && p2.y >= yMid) {
                                    break;
                                }
                            }
                            lc = lc.succ();
                        }
                        // A segment of zero height would divide by zero, so the midpoint x of the
                        // path's end points is used instead.
                        if (p2.y - p1.y != 0) {
                            cX = p1.x + (p2.x - p1.x) * ((y[layer] - p1.y) / (p2.y - p1.y));
                        } else {
                            cX = 0.5 * (((YPoint) path.first()).x + ((YPoint) path.last()).x);
                        }
                        g.setCenter(v, cX, y[layer]);
                    } else if (nodeType == 1) {
                        Edge e = wd.getAssociatedEdge();
                        EdgeData ed;
                        ed = ldp.getEdgeData(e);
                        NodeData sNWD = ldp.getNodeData(e.source());
                        NodeData tNWD = ldp.getNodeData(e.target());
                        Edge refE;
                        YPoint sp = null;
                        YPoint tp = null;
                        Node sv = e.source();
                        Node tv = e.target();
                        // For edge data of type 3 a reference edge supplies the bends and both end
                        // points: the associated edge if set, otherwise one found among the
                        // source's in-edges, then the target's out-edges, whose associated edge's
                        // data names the same source and target groups as the end nodes.
                        if (ed.getType() == 3) {
                            refE = ed.getAssociatedEdge();
                            if (refE == null) {
                                // search an edge connecting the same groups
                                Edge sE = e.source().firstInEdge();
                                refE = ldp.getEdgeData(sE).getAssociatedEdge();
                                EdgeData refED = ldp.getEdgeData(refE);
                                while (sE != null) {
                                    if (sNWD.getGroupId().equals(refED.getSourceGroup())) {
                                        if (tNWD.getGroupId().equals(refED.getTargetGroup())) {
                                            break;
                                        }
                                    }
                                    sE = sE.nextInEdge();
                                    // Stopping here leaves sE null, which starts the search over
                                    // the target's out-edges.
                                    if (sE == null) {
                                        break;
                                    }
                                    refE = ldp.getEdgeData(sE).getAssociatedEdge();
                                    refED = ldp.getEdgeData(refE);
                                }
                                if (sE == null) {
                                    sE = e.target().firstOutEdge();
                                    refE = ldp.getEdgeData(sE).getAssociatedEdge();
                                    refED = ldp.getEdgeData(refE);
                                    while (sE != null) {
                                        if (sNWD.getGroupId().equals(refED.getSourceGroup())) {
                                            if (tNWD.getGroupId().equals(refED.getTargetGroup())) {
                                                break;
                                            }
                                        }
                                        sE = sE.nextOutEdge();
                                        refE = ldp.getEdgeData(sE).getAssociatedEdge();
                                        refED = ldp.getEdgeData(refE);
                                    }
                                }
                            }
                            sv = e.source();
                            tv = e.target();
                            e = refE;

                            sp = g.getSourcePointAbs(e);
                            tp = g.getTargetPointAbs(e);

                        } else {
                            // Otherwise an end node of type 6 or 7 swaps the edge for its
                            // associated edge, whose source or target point then frames the path.
                            if ((sNWD.getType() == 6) || (sNWD.getType() == 7)) {
                                sv = e.source();
                                e = ldp.getEdgeData(e).getAssociatedEdge();
                                tv = e.target();
                                sp = g.getSourcePointAbs(e);
                            }
                            if ((tNWD.getType() == 6) || (tNWD.getType() == 7)) {
                                tv = e.target();
                                e = ldp.getEdgeData(e).getAssociatedEdge();
                                sv = e.source();
                                tp = g.getTargetPointAbs(e);
                            }
                        }
                        YList path = g.getPointList(e);
                        Edge pe;
                        if (sp != null) {
                            // this is the source point of the edge
                            path.addFirst(sp);
                        } else {
                            // follow the in-edges upwards until the source node is reached
                            pe = v.firstInEdge();
                            while (pe != null && pe.source() != sv) {
                                pe = pe.source().firstInEdge();
                            }
                            if (pe != null) {
                                path.addFirst(g.getSourcePointAbs(pe));
                            }
                        }
                        if (tp != null) {
                            path.addLast(tp);
                        } else {
                            // follow the out-edges downwards until the target node is reached
                            pe = v.firstOutEdge();
                            while (pe != null && pe.target() != tv) {
                                pe = pe.target().firstOutEdge();
                            }
                            if (pe != null) {
                                path.addLast(g.getTargetPointAbs(pe));
                            }
                        }
                        // Unlike types 6 and 7, the path is read within this layer's own bounds.
                        cX = interpolatePathX(path, yMin[layer], yMax[layer], y[layer]);
                        g.setCenter(v, cX, y[layer]);
                    } else if (nodeType == 12) {
                        // Type-12 and type-13 nodes go to the x and x + width of their group
                        // node's input bounds.
                        g.setCenter(v, groupingSupport.getGroupInfo(wd.getGroupNode()).inputBounds.x, y[layer]);
                    } else if (nodeType == 13) {
                        GroupInfo nsInfo = groupingSupport.getGroupInfo(wd.getGroupNode());
                        g.setCenter(v, nsInfo.inputBounds.x + nsInfo.inputBounds.width, y[layer]);
                    }

                    nodeCell = nodeCell.succ();
                }
                layer++;
            } else {
                validResult = false;
            }
        }

        GivenSequenceSequencer seqSequencer =  new GivenSequenceSequencer();
        // The comparator reads centers from the graph at comparison time, so sorting must come
        // after the placement loop above.
        Comparator comp = new Comparator() {
            public int compare(Object o1, Object o2) {
                return Comparators.compare(g.getCenterX((Node)o1), g.getCenterX((Node)o2));
            }
        };

        seqSequencer.setSequenceComparator(comp);
        seqSequencer.sequenceNodeLayers(g,layers,ldp,factory);

        // Group layer coordinates are recomputed for the new sequence.
        groupingSupport.computeLayerCoordinates(layers);
    }

    /**
     * Returns the x coordinate of the given path at height <code>y</code>,
     * considering only the part of the path between <code>yup</code> and
     * <code>ylow</code>.
     */
    private final static double interpolatePathX(final YList path, final double yup,
                                                 final double ylow, final double y) {
        // With two points or fewer the path is one segment: interpolate at y, or take the midpoint
        // x when it is horizontal. Example: (10,0) to (30,100) at y = 50 gives 20.
        if (path.size() < 3) {
            YPoint p1 = (YPoint) path.first();
            YPoint p2 = (YPoint) path.last();
            if (p2.y != p1.y) {
                return p1.x + (p2.x - p1.x) * ((y - p1.y) / (p2.y - p1.y));
            }
            return 0.5 * (p1.x + p2.x);
        }
        // lcUp becomes the first point after the first whose y is at least yup, or the last point
        // when none is.
        ListCell l = path.firstCell().succ();
        while (l.succ() != null) {
            if (((YPoint) l.getInfo()).y >= yup) {
                break;
            }
            l = l.succ();
        }
        ListCell lcUp = l;
        // Backward scan: the last point before the final one whose y is at most ylow, or the first
        // point when none is.
        l = path.lastCell().pred();
        while (l.pred() != null) {
            if (((YPoint) l.getInfo()).y <= ylow) {
                break;
            }
            l = l.pred();
        }
        // When both scans land on the same cell only that point lies in range. Otherwise the
        // search starts just before lcUp for the first point with y at least the target y, and the
        // segment ending there is interpolated. Example: points (0,0), (10,50), (40,150), (40,200)
        // with yup 0, ylow 200 and y 100 give lcUp (10,50), lcLow (40,150) and x = 10 + 30 * 0.5 =
        // 25.
        if (l != lcUp) {
            ListCell lcLow = lcUp.pred();
            while (lcLow.succ() != null) {
                if (((YPoint) lcLow.getInfo()).y >= y) {
                    break;
                }
                lcLow = lcLow.succ();
            }
            // lcLow has no predecessor only when lcUp was the second point and the first point
            // already reaches y.
            if (lcLow.pred() != null) {
                YPoint p1 = (YPoint) lcLow.pred().getInfo();
                YPoint p2 = (YPoint) lcLow.getInfo();
                if (p2.y != p1.y) {
                    return p1.x + (p2.x - p1.x) * ((y - p1.y) / (p2.y - p1.y));
                }
                return 0.5 * (p1.x + p2.x);
            } else {
                // no preceding point: use the x coordinate of this point
                return ((YPoint) lcLow.getInfo()).x;
            }
        } else {
            // only one point in range: use its x coordinate
            return ((YPoint) lcUp.getInfo()).x;
        }
    }
}
