/*
 * Generates candidate positions for node and edge labels as lists of NodeLabelCandidate or
 * EdgeLabelCandidate objects. createNodeLabelCandidates and createEdgeLabelCandidates first
 * resolve the label's current box through its model. In fill mode they return only that box. With
 * a different control model they generate candidates for a temporary label in that model and snap
 * each one back into the label's own model. Otherwise they call getNodeCandidates or
 * getEdgeCandidates, which test the model against three fixed rectangles; free or missing models
 * get geometric candidates (a ring around the node bounds, or samples along the edge path clipped
 * at the node boxes), and other models supply their own list. The fields are static finals that
 * the code only reads, so calls need no particular order.
 */
package y.layout.labeling;

import y.base.Edge;
import y.base.Node;
import y.base.YCursor;
import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YPointCursor;
import y.geom.YPointPath;
import y.geom.YRectangle;
import y.geom.YVector;
import y.layout.DefaultNodeLayout;
import y.layout.EdgeLabelCandidate;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelLayoutImpl;
import y.layout.EdgeLabelModel;
import y.layout.EdgeLayout;
import y.layout.FreeEdgeLabelModel;
import y.layout.FreeNodeLabelModel;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.NodeLabelCandidate;
import y.layout.NodeLabelLayout;
import y.layout.NodeLabelLayoutImpl;
import y.layout.NodeLabelModel;
import y.layout.NodeLayout;

/**
 * A factory class that creates label candidates for various layouts.
 */
class LabelCandidateFactory {

    /**
     * Side codes used by the edge sampling helpers: CENTER means on the segment, and LEFT and
     * RIGHT are tested by isLeadingSide and isTrailingSide against the segment direction.
     */
    static final byte LEFT = 0;
    static final byte CENTER = 1;
    static final byte RIGHT = 3;
    static final byte AUTO = 4;

    /**
     * Distance limit for edge candidates when the preferred placement's low bits ask for nearness
     * to the source or target node; createNodeSurroundCandidates has a parameter of the same name
     * that hides this field.
     */
    private static final double maxGap = 100;
    // a set of fixed test rectangles to verify the placements provided by a model
    private static final OrientedRectangle[] candidateShapes = {
            new OrientedRectangle(15, 5, 30, 10, 1, 0),
            new OrientedRectangle(-15, -15, 100, 30, 0.5, 0.5),
            new OrientedRectangle(50, 90, 40, 15, 0.0, -1)};
    /**
     * Fixed 30 by 30 node at the origin, on which canFitNodeModel probes node label models.
     */
    private static final NodeLayout defaultNodeLayout = new DefaultNodeLayout(0.0, 0.0, 30.0, 30.0);

    private LabelCandidateFactory() {}
    

    /**
     * Node candidates use the surround pattern with a gap of 4, not the class-wide 100, so they
     * sit 4 units outside each side of the node bounds.
     */
    private static YList createNodeCandidates(final NodeLabelLayout label, final LayoutGraph layoutGraph, final Node owner) {
        return createNodeSurroundCandidates(label, layoutGraph, 4, owner);
    }

    /**
     * Returns true if the model reproduces every test rectangle, i.e. it is able to place labels freely.
     * Free node label models always qualify.
     *
     * @param model the model to test
     * @return true if the model can place a label at each of the test rectangles
     */
    private static boolean canFitNodeModel(final NodeLabelModel model) {

        if (model instanceof FreeNodeLabelModel) {
            return true;
        }
        // Each test shape is turned into a model parameter and placed back on the same layout; if
        // any placed box is not contained in its test shape, the model cannot place labels freely
        // and its own candidates are used instead.
        for (int i = 0; i < candidateShapes.length; ++i) {
            final Object param = model.createModelParameter(candidateShapes[i], defaultNodeLayout);
            final OrientedRectangle box = model.getLabelPlacement(candidateShapes[i].getSize(), defaultNodeLayout, param);
            if (!OrientedRectangle.contains(candidateShapes[i], box, 1)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Edge counterpart of canFitNodeModel, probed on the real edge and end-node layouts; a model
     * that throws UnsupportedOperationException while creating or applying a parameter counts as
     * not free.
     */
    private static boolean canFitEdgeModel(final EdgeLabelModel model, final EdgeLayout layout, final NodeLayout ns, final NodeLayout nt) {
        if (model instanceof FreeEdgeLabelModel) {
            return true;
        }
        try {
            for (int i = 0; i < candidateShapes.length; ++i) {
                final Object param = model.createModelParameter(candidateShapes[i], layout, ns, nt);
                final OrientedRectangle box = model.getLabelPlacement(candidateShapes[i].getSize(), layout, ns, nt, param);
                if (!OrientedRectangle.contains(candidateShapes[i], box, 1)) {
                    return false;
                }
            }
        } catch (UnsupportedOperationException e) {
            return false;
        }
        return true;
    }

    /**
     * Creates label candidates for a given node.
     */
    static YList createNodeLabelCandidates(final Node node, final NodeLabelLayout label, final NodeLabelModel controlLabelModel, final boolean fillMode, final LayoutGraph layoutGraph) {
        final YList candidates = new YList();
        final NodeLayout nl = layoutGraph.getNodeLayout(node);
        final NodeLabelModel nlm = label.getLabelModel();
        // A missing parameter falls back to the model's default; with no model the stored
        // parameter, possibly null, is kept and the stored box is used as it is.
        final Object param = label.getModelParameter() == null && nlm != null ? nlm.getDefaultParameter() : label.getModelParameter();
        final OrientedRectangle current = nlm == null ? label.getOrientedBox() : nlm.getLabelPlacement(label.getOrientedBox().getSize(), nl, param);
        // Fill mode yields exactly one candidate, the label where it currently sits.
        if (fillMode) {
            candidates.add(new NodeLabelCandidate(current, param, label, false));
            return candidates;
        }
        // With a different control model, candidates are generated as if the label belonged to
        // that model, through a temporary label layout holding the control parameter for the
        // current box; relocateNodeCandidate then maps each one into the label's own model.
        if (controlLabelModel != null && controlLabelModel != nlm) {
            final Object controllParam = controlLabelModel.createModelParameter(current, nl);
            final YCursor controlLabelCandidates = getNodeCandidates(node, createNodeLabelLayout(label.getOrientedBox(), controlLabelModel, controllParam), controlLabelModel, layoutGraph).cursor();
            while (controlLabelCandidates.ok()) {
                candidates.add(relocateNodeCandidate((NodeLabelCandidate) controlLabelCandidates.current(), label, nlm, nl));
                controlLabelCandidates.next();
            }
            return candidates;
        }
        candidates.addAll(getNodeCandidates(node, label, nlm, layoutGraph));
        return candidates;
    }

    /**
     * Turns the candidate box into a parameter of nlm and back into that model's placement, so the
     * returned box can differ from the input; without a model the box is kept and the parameter is
     * null.
     */
    private static NodeLabelCandidate relocateNodeCandidate(final NodeLabelCandidate candidate, final NodeLabelLayout label, final NodeLabelModel nlm, final NodeLayout nl) {
        final Object param = nlm == null ? null : nlm.createModelParameter(candidate.getBox(), nl);
        final OrientedRectangle box = nlm == null ? candidate.getBox() : nlm.getLabelPlacement(candidate.getBox().getSize(), nl, param);
        return new NodeLabelCandidate(box, param, label, false);
    }


    /**
     * Edge counterpart of createNodeLabelCandidates with the same fill-mode and control-model
     * branches; anchorVertical is passed down to adjustPlacement.
     */
    static YList createEdgeLabelCandidates(final Edge edge, final EdgeLabelLayout label, final EdgeLabelModel controlLabelModel, final boolean fillMode, final boolean anchorVertical, final LayoutGraph layoutGraph) {
        final YList candidates = new YList();
        final EdgeLayout el = layoutGraph.getEdgeLayout(edge);
        final NodeLayout ls = layoutGraph.getNodeLayout(edge.source());
        final NodeLayout lt = layoutGraph.getNodeLayout(edge.target());
        final EdgeLabelModel elm = label.getLabelModel();
        final Object param = label.getModelParameter() == null && elm != null ? elm.getDefaultParameter() : label.getModelParameter();
        final OrientedRectangle current = elm == null ? label.getOrientedBox() : elm.getLabelPlacement(label.getOrientedBox().getSize(), el, ls, lt, param);
        if (fillMode) {
            candidates.add(new EdgeLabelCandidate(current, param, label, false));
            return candidates;
        }
        if (controlLabelModel != null && controlLabelModel != elm) {
            final Object controllParam = controlLabelModel.createModelParameter(current, el, ls, lt);
            // The temporary label keeps the real label's preferred placement, so the sides sampled
            // match those of the real label.
            final YCursor controlLabelCandidates = getEdgeCandidates(edge, createEdgeLabelLayout(label.getOrientedBox(), controlLabelModel, controllParam, label.getPreferredPlacement()), controlLabelModel, anchorVertical, layoutGraph).cursor();
            while (controlLabelCandidates.ok()) {
                candidates.add(relocateEdgeCandidate((EdgeLabelCandidate) controlLabelCandidates.current(), label, elm, el, ls, lt));
                controlLabelCandidates.next();
            }
            return candidates;
        }
        candidates.addAll(getEdgeCandidates(edge, label, elm, anchorVertical, layoutGraph));
        return candidates;
    }

    /**
     * Same mapping as relocateNodeCandidate, using the edge and both end-node layouts.
     */
    private static EdgeLabelCandidate relocateEdgeCandidate(final EdgeLabelCandidate candidate, final EdgeLabelLayout label, final EdgeLabelModel elm, final EdgeLayout el, final NodeLayout ls, final NodeLayout lt) {
        final Object param = elm == null ? null : elm.createModelParameter(candidate.getBox(), el, ls, lt);
        final OrientedRectangle box = elm == null ? candidate.getBox() : elm.getLabelPlacement(candidate.getBox().getSize(), el, ls, lt, param);
        return new EdgeLabelCandidate(box, param, label);
    }


    /**
     * Temporary label layout carrying the control model, its parameter and the original box; it
     * serves only as input for candidate generation.
     */
    private static NodeLabelLayout createNodeLabelLayout(final OrientedRectangle box, final NodeLabelModel labelModel, final Object param) {
        NodeLabelLayoutImpl labelLayout = new NodeLabelLayoutImpl();
        labelLayout.setLabelModel(labelModel);
        labelLayout.setModelParameter(param);
        labelLayout.setOrientedBox(box);
        return labelLayout;
    }

    private static EdgeLabelLayout createEdgeLabelLayout(final OrientedRectangle box, final EdgeLabelModel labelModel, final Object param, byte prefPos) {
        EdgeLabelLayoutImpl labelLayout = new EdgeLabelLayoutImpl();
        labelLayout.setEdgeLabelModel(labelModel);
        labelLayout.setModelParameter(param);
        labelLayout.setPreferredPlacement(prefPos);
        labelLayout.setOrientedBox(box);
        return labelLayout;
    }

    /**
     * Path sampling is used when there is no model or the model passes canFitEdgeModel; otherwise
     * the model enumerates its own candidates.
     */
    private static YList getEdgeCandidates(final Edge edge, final EdgeLabelLayout label, final EdgeLabelModel elm, final boolean anchorVertical, final LayoutGraph layoutGraph) {
        final EdgeLayout el = layoutGraph.getEdgeLayout(edge);
        final NodeLayout ls = layoutGraph.getNodeLayout(edge.source());
        final NodeLayout lt = layoutGraph.getNodeLayout(edge.target());
        if (elm == null || canFitEdgeModel(elm, el, ls, lt)) {
            return createPathCandidates(label, edge, layoutGraph, anchorVertical);
        } else {
            return elm.getLabelCandidates(label, el, ls, lt);
        }
    }

    private static YList getNodeCandidates(final Node node, final NodeLabelLayout label, final NodeLabelModel nlm, final LayoutGraph layoutGraph) {
        final NodeLayout nl = layoutGraph.getNodeLayout(node);
        if (nlm == null || canFitNodeModel(nlm)) {
            return createNodeCandidates(label, layoutGraph, node);
        } else {
            return nlm.getLabelCandidates(label, nl);
        }
    }

    /**
     * Builds a ring of candidates outside the node rectangle: rows down the left and right sides
     * and columns along the top and bottom. Each candidate copies the label's oriented box and is
     * moved by its center. The result holds twice the row count plus twice the column count.
     */
    private static YList createNodeSurroundCandidates(final NodeLabelLayout currentLabel, final LayoutGraph layoutGraph, final double maxGap, final Node owner) {
        final YList candidates = new YList();


        final OrientedRectangle box = currentLabel.getOrientedBox();
        final YDimension orientedBoxSize = currentLabel.getBox();
        final NodeLabelModel nlm = currentLabel.getLabelModel();
        final NodeLayout owningNodeLayout = layoutGraph.getNodeLayout(owner);
        YRectangle rect = layoutGraph.getRectangle(owner);

        // create candidates at the left and right of the bounding box of the owner node
        int sectionEdgesX;
        double gapX;
        double gapY;

        // slowly reduce candidate count for large graphs
        if (layoutGraph.nodeCount() > 500) {
            sectionEdgesX = 5;
        } else if (layoutGraph.nodeCount() > 100) {
            sectionEdgesX = 10;
        } else {
            sectionEdgesX = 15;
        }
        // Rows are as many as label heights fit into the node height, at least 3 and at most the
        // cap. Example: node height 30, label height 10 and a small graph give 3 rows and gapY =
        // (30-10)/2 = 10, so top edges sit at y, y+10 and y+20, and the last label ends flush with
        // the node's bottom. A label taller than the node makes gapY negative, so rows step upward
        // from the node's top.
        sectionEdgesX = (int) Math.min(Math.max(3.0, (rect.height / orientedBoxSize.height)), sectionEdgesX);
        gapY = (rect.height - orientedBoxSize.height) / (sectionEdgesX - 1);

        // spawn candidates along the left and right side
        final double startX = rect.getX() - maxGap - orientedBoxSize.width;
        final double endX = rect.getX() + rect.width + maxGap;
        double currY = rect.getY();
        for (int i = 0; i < sectionEdgesX; ++i) {
            // left
            final YPoint candBoxPosL = new YPoint(startX, currY);
            OrientedRectangle candBoxL = new OrientedRectangle(box);
            candBoxL.setCenter(candBoxPosL.getX() + orientedBoxSize.getWidth() * 0.5, candBoxPosL.getY() + orientedBoxSize.getHeight() * 0.5);
            Object modelParam = nlm == null ? null : nlm.createModelParameter(candBoxL, owningNodeLayout);
            candidates.add(new NodeLabelCandidate(candBoxL, modelParam, currentLabel, false));
            // right
            final YPoint candBoxPosR = new YPoint(endX, currY);
            OrientedRectangle candBoxR = new OrientedRectangle(box);
            candBoxR.setCenter(candBoxPosR.getX() + orientedBoxSize.getWidth() * 0.5, candBoxPosR.getY() + orientedBoxSize.getHeight() * 0.5);
            modelParam = nlm == null ? null : nlm.createModelParameter(candBoxR, owningNodeLayout);
            candidates.add(new NodeLabelCandidate(candBoxR, modelParam, currentLabel, false));

            currY += gapY;
        }

        // create candidates at top and bottom of the bounding box of the owner node
        sectionEdgesX = (int) Math.min(Math.max(3.0, rect.width / orientedBoxSize.width + 2.0), 15);
        // Columns span from a label ending at the node's left side to one starting at its right
        // side. Example: node width 30 and label width 10 give 5 columns and gapX = (30+10)/4 =
        // 10, with left edges at x-10, x, x+10, x+20 and x+30.
        gapX = (rect.width + orientedBoxSize.width) / (sectionEdgesX - 1);

        // spawn candidates along the top and bottom side
        final double startY = rect.getY() - maxGap - orientedBoxSize.height;
        final double endY = rect.getY() + rect.height + maxGap;
        double currX = rect.getX() - orientedBoxSize.width;
        for (int i = 0; i < sectionEdgesX; ++i) {
            // top
            final YPoint candBoxPosT = new YPoint(currX, startY);
            OrientedRectangle candBoxT = new OrientedRectangle(box);
            candBoxT.setCenter(candBoxPosT.getX() + orientedBoxSize.getWidth() * 0.5, candBoxPosT.getY() + orientedBoxSize.getHeight() * 0.5);
            Object modelParam = nlm == null ? null : nlm.createModelParameter(candBoxT, owningNodeLayout);
            candidates.add(new NodeLabelCandidate(candBoxT, modelParam, currentLabel, false));
            // bottom
            final YPoint candBoxPosB = new YPoint(currX, endY);
            OrientedRectangle candBoxB = new OrientedRectangle(box);
            candBoxB.setCenter(candBoxPosB.getX() + orientedBoxSize.getWidth() * 0.5, candBoxPosB.getY() + orientedBoxSize.getHeight() * 0.5);
            modelParam = nlm == null ? null : nlm.createModelParameter(candBoxB, owningNodeLayout);
            candidates.add(new NodeLabelCandidate(candBoxB, modelParam, currentLabel, false));

            currX += gapX;
        }

        return candidates;
    }

    // maps the side bits of the preferred placement to the sides that are sampled
    static private byte[] getPlacementSides(final EdgeLabelLayout label, final byte placement) {
        if (placement == 8) return new byte[]{CENTER};
        if (placement == 32) return new byte[]{RIGHT, RIGHT};
        if (placement == 16) return new byte[]{LEFT, LEFT};
        if (placement == 40)
            return new byte[]{CENTER, RIGHT, RIGHT};
        if (placement == 48)
            return new byte[]{LEFT, LEFT, RIGHT, RIGHT};
        if (placement == 24)
            return new byte[]{CENTER, LEFT, LEFT};
        // default
        return new byte[]{LEFT, LEFT, CENTER, RIGHT, RIGHT};
    }

    /**
     * Spacing factor per side, in an array parallel to sides: 5-entry lists get 2 on the outer
     * entries, which roughly halves their sample count in getSampleParameters, and shorter lists
     * get 1 everywhere.
     */
    static private double[] getSideWeights(final byte[] sides) {
        final double[] weights = new double[sides.length];
        if (sides.length < 5) {
            for (int i = 0; i < sides.length; i++) {
                weights[i] = 1.0;
            }
        } else if (sides.length == 5) {
            weights[0] = 2.0;
            weights[1] = 1.0;
            weights[2] = 1.0;
            weights[3] = 1.0;
            weights[4] = 2.0;
        }
        return weights;
    }

    /**
     * Distance factor per side: the normal is scaled by 1 + flag, so 1 gives twice the normal and
     * 40 gives 41 times it. Each side listed twice gets one near and one far copy, and the center
     * entry of a 3- or 5-entry list gets 1.
     */
    static private int[] getSideFlags(final byte[] sides) {
        final int[] flags = new int[sides.length];
        if (sides.length == 1) {
            flags[0] = 1;
        } else if (sides.length == 2) {
            flags[0] = 40;
            flags[1] = 1;
        } else if (sides.length == 3) {
            flags[0] = 1;
            flags[1] = 1;
            flags[2] = 40;
        } else if (sides.length == 4) {
            flags[0] = 40;
            flags[1] = 1;
            flags[2] = 1;
            flags[3] = 40;
        } else if (sides.length == 5) {
            flags[0] = 40;
            flags[1] = 1;
            flags[2] = 1;
            flags[3] = 1;
            flags[4] = 40;
        }
        return flags;
    }

    /**
     * Sample offset per side for getSampleParameters: 1 keeps samples strictly inside the stretch
     * and 0 includes both ends. Only the near copies in a 5-entry list get 1.
     */
    static private int[] getSideIndices(final byte[] sides) {
        final int[] indices = new int[sides.length];
        if (sides.length < 5) {
            for (int i = 0; i < sides.length; i++)
                indices[i] = 0;
        } else if (sides.length == 5) {
            indices[0] = 0;
            indices[1] = 1;
            indices[2] = 0;
            indices[3] = 1;
            indices[4] = 0;
        }
        return indices;
    }

    /**
     * Keeps only the side bits 0x38 of the preferred placement. With anchorVertical and a segment
     * whose start y is at most its end y (horizontal segments included), bits 0x10 and 0x20 are
     * swapped: 0x10 alone becomes 0x20, 0x20 alone becomes 0x10, and both or neither stay as they
     * are; 0x08 is untouched.
     */
    static private byte adjustPlacement(final EdgeLabelLayout label, final YPoint pos, final YPoint neg, final boolean anchorVertical) {
        byte placement = (byte) (label.getPreferredPlacement() & 0x38);
        // FOR UP TO DOWN EDGES WE FLIP PLACEMENT
        if (anchorVertical && pos.getY() <= neg.getY()) {
            final boolean belowFlag = (placement & 0x10) != 0;
            final boolean aboveFlag = (placement & 0x20) != 0;
            if (belowFlag) {
                placement |= 0x20;
            } else if (aboveFlag) {
                placement ^= 0x20;
            }
            if (aboveFlag) {
                placement |= 0x10;
            } else if (belowFlag) {
                placement ^= 0x10;
            }
        }
        return placement;
    }


    /**
     * For every segment of the clipped edge path and every side entry, creates a row of candidate
     * boxes along the segment, pushed off it by the scaled normal and optionally filtered by
     * distance to an end node.
     */
    private static YList createPathCandidates(final EdgeLabelLayout label, final Edge edge,
                                              final LayoutGraph layoutGraph, final boolean anchorVertical) {
        final YDimension labelSize = label.getBox();
        final double labelSizeX = labelSize.getWidth();
        final double labelSizeY = labelSize.getHeight();

        final Node sn = edge.source();
        final Node tn = edge.target();
        final EdgeLayout el = layoutGraph.getEdgeLayout(edge);
        final NodeLayout ls = layoutGraph.getNodeLayout(edge.source());
        final NodeLayout lt = layoutGraph.getNodeLayout(edge.target());

        final YPointPath bends = LayoutTool.getEdgeClippedOnBB(el, ls, lt, 0);
        final YList candidates = new YList();

        final YPointCursor cursor = bends.points();
        // An empty clipped path yields no candidates, and a single point yields none either
        // because the segment loop never runs.
        if (!cursor.ok()) {
            return candidates;
        }
        // determine number of samples per segment
        // slowly reduce candidate count for large graphs
        int samplesPerEdge;
        // The budget of 10, 15 or 30 samples is divided among the path's segments. Example: 4
        // points (3 segments) in a graph of up to 100 edges give floor(30/3) = 10 per segment,
        // while 20 segments would give 1, raised to 5 below.
        if (layoutGraph.edgeCount() > 500) {
            samplesPerEdge = (int) Math.floor((10.0 / (bends.length() - 1)));
        } else if (layoutGraph.edgeCount() > 100) {
            samplesPerEdge = (int) Math.floor((15.0 / (bends.length() - 1)));
        } else {
            samplesPerEdge = (int) Math.floor((30.0 / (bends.length() - 1)));
        }
        samplesPerEdge = Math.max(samplesPerEdge, 5); // at least five samples

        YPoint p1 = cursor.point();
        cursor.next();
        for (; cursor.ok(); cursor.next()) {
            // next segment
            final YPoint p0 = p1;
            p1 = cursor.point();

            // vector from p0 to p1
            final double dx = p1.getX() - p0.getX();
            final double dy = p1.getY() - p0.getY();
            // Placement is recomputed for each segment because the flip in adjustPlacement depends
            // on that segment's direction.
            final byte effectivePlacement = adjustPlacement(label, p0, p1, anchorVertical);

            // determine active sides
            final byte[] sides = getPlacementSides(label, effectivePlacement);
            final double[] sampleRadius = getSideWeights(sides);
            final int[] sideFlags = getSideFlags(sides);
            final int[] sideIndices = getSideIndices(sides);

            // The low three bits select the distance filter below; they come from the unadjusted
            // preferred placement.
            final int labelValue = label.getPreferredPlacement() & 7;

            // for each side: get sample positions and offset
            for (int currEdgeIndex = 0; currEdgeIndex < sides.length; currEdgeIndex++) {
                // sample positions along the segment, based on its length and the label size
                double[] samples = getSampleParameters(dx, dy, labelSizeX, labelSizeY, sampleRadius[currEdgeIndex], sideIndices[currEdgeIndex], samplesPerEdge);
                // normal at the edge on that side
                YVector normal = YVector.getNormal(getOffsetVector(dx, dy, labelSizeX, labelSizeY, sides[currEdgeIndex]));
                // Scaling by 1 + flag sets how far this copy sits from the segment.
                normal.scale(1.0 + sideFlags[currEdgeIndex]);

                for (int i = 0; i < samples.length; i++) {
                    // getAnchorPoint returns a top-left corner relative to p0; the normal is added
                    // and then p0, which gives absolute coordinates.
                    YPoint samplePoint = getAnchorPoint(samples[i], p0, p1, labelSize, sides[currEdgeIndex]);
                    // calculate and add vector by side flag
                    samplePoint = YPoint.add(YVector.add(samplePoint, normal), p0);
                    final YRectangle oRect = new YRectangle(samplePoint.getX(), samplePoint.getY(),
                            label.getBox().getWidth(), label.getBox().getHeight());

                    double dist = 0.0;
                    // Low bits 1 and 2 keep only samples whose distance against the source or
                    // target node rectangle is below maxGap (100). Any other value leaves dist at
                    // 0 and keeps every sample.
                    if (labelValue == 1) {
                        dist = LabelGeometry.distance(layoutGraph.getRectangle(sn), oRect);
                    } else if (labelValue == 2) {
                        dist = LabelGeometry.distance(layoutGraph.getRectangle(tn), oRect);
                    }
                    if (dist < maxGap) {
                        // The copy keeps the label's orientation and is centered on the
                        // axis-aligned sample rectangle.
                        final OrientedRectangle candBox = new OrientedRectangle(label.getOrientedBox());
                        candBox.setCenter(oRect.getX() + oRect.getWidth() * 0.5, oRect.getY() + oRect.getHeight() * 0.5);

                        final Object modelParam = label.getLabelModel() == null ? null : label.getLabelModel().createModelParameter(candBox, el, ls, lt);
                        candidates.add(new EdgeLabelCandidate(candBox, modelParam, label, false));
                    }
                }
            }
        }
        return candidates;
    }

    /**
     * Returns the shift that moves a box of size sx by sy from the segment to the given side, or
     * zero for CENTER. If the segment is flatter than the box's diagonal, the shift is vertical by
     * halfY + |halfX*slope|; otherwise it is horizontal by halfX + |halfY/slope|. Example: segment
     * (100, 0), label 40 by 10, LEFT: slope 0 is flatter than 10/40, so s = 5 and the result is
     * (0, -5). A vertical segment has an infinite slope and gets a horizontal shift of halfX.
     */
    private static YVector getOffsetVector(final double dx, final double dy, final double sx, final double sy, final byte side) {
        if (side == CENTER) {
            return new YVector(0.0, 0.0);
        }

        // check if we offset the box on the horizontal or vertical axis
        final double absDX = Math.abs(dx);
        final double absDY = Math.abs(dy);

        double cT = dy / dx;

        // happens if dx and dy are both zero
        if (Double.isNaN(cT)) {
            cT = 1;
        }

        // Clamping sizes to 0.01 keeps cB finite for a zero-width label.
        final double absSX = Math.max(0.01, sx);
        final double absSY = Math.max(0.01, sy);

        final double cB = absSY / absSX;

        final double halfX = absSX * 0.5;
        final double halfY = absSY * 0.5;

        if (absDY < absDX * cB) {
            // offset based on vertical axis
            final double s = halfY + Math.abs(halfX * cT);
            if (isLeadingSide(side, dx, dy)) {
                // move up
                return new YVector(0, -s);
            } else {
                // move down
                return new YVector(0, s);
            }
        } else {
            // offset based on horizontal axis
            final double s = halfX + Math.abs(halfY / cT);
            if (isTrailingSide(side, dx, dy)) {
                // move left
                return new YVector(-s, 0);
            } else {
                // move right
                return new YVector(s, 0);
            }
        }
    }

    /**
     * Returns the top-left corner, relative to p0, of a label box centered at fraction s of an
     * inner stretch. Both ends of the stretch lie on the segment's line, inset from p0 and p1 by
     * half the label extent plus 1 along the dominant axis. For a non-center side, both ends are
     * shifted off the line as in getOffsetVector.
     */
    private static YPoint getAnchorPoint(final double s, final YPoint p0, final YPoint p1, final YDimension size, final byte side) {
        final double dx = p1.getX() - p0.getX();
        final double dy = p1.getY() - p0.getY();

        // check if we offset the box on the horizontal or vertical axis
        final double absDX = Math.max(0.0000001, Math.abs(dx));
        final double absDY = Math.max(0.0000001, Math.abs(dy));

        double cT = dy / dx;

        // happens if dx and dy are both zero
        if (Double.isNaN(cT)) {
            cT = 1;
        }

        // size of the box
        final double absSX = Math.max(0.01, size.getWidth());
        final double absSY = Math.max(0.01, size.getHeight());

        // ratio
        final double aspectRatio = absSY / absSX;

        final double halfX = absSX * 0.5;
        final double halfY = absSY * 0.5;

        double cax, cax1;
        double cay, cay1;

        // check axis based on the smaller slope
        if (absDY < absDX * aspectRatio) {
            // offset based on horizontal axis
            if (dx > 0) {
                // target right of source
                cax = halfX + 1;
            } else {
                // target left of source
                cax = -(1 + halfX);
            }
            // cax1 is measured from p0 like cax, so the stretch ends halfX + 1 before p1 in x; cay
            // and cay1 follow the line's slope.
            cax1 = dx - cax;
            cay = cax * cT;
            cay1 = dy - cay;

            // move anchor to fit size
            if (side != CENTER) {
                // offset based on vertical axis
                final double s2 = halfY + Math.abs(halfX * cT);
                if (isLeadingSide(side, dx, dy)) {
                    // move up
                    cay -= s2;
                    cay1 -= s2;
                } else {
                    // move down
                    cay += s2;
                    cay1 += s2;
                }
            }
        } else {
            // offset based on vertical axis
            final double cT2 = 1 / cT;
            if (dy > 0) {
                // target below source
                cay = halfY + 1;
            } else {
                // target above source
                cay = -(halfY + 1);
            }
            cay1 = dy - cay;
            cax = cay / cT;
            cax1 = dx - cax;

            // move anchor to fit size
            if (side != CENTER) {
                // offset based on horizontal axis
                final double s2 = halfX + Math.abs(halfY * cT2);
                if (isTrailingSide(side, dx, dy)) {
                    // move left
                    cax -= s2;
                    cax1 -= s2;
                } else {
                    // move right
                    cax += s2;
                    cax1 += s2;
                }
            }

        }
        final double deltaX = cax1 - cax;
        final double deltaY = cay1 - cay;

        // If the segment is too short for the insets, the stretch runs backwards and the box is
        // centered on its midpoint, which is the segment midpoint plus any side shift. Example: dx
        // = 15 with label width 20 gives cax = 11, cax1 = 4 and deltaX = -7, so the center x is
        // 7.5.
        if (((deltaX * dx) < 0) || ((deltaY * dy) < 0)) {
            // fallback
            final YPoint p = new YPoint((cax + cax1) * 0.5 - halfX, (cay + cay1) * 0.5 - halfY);
            return p;
        }

        // Example: p0 (0,0), p1 (100,0), label 20 by 10, CENTER, s = 0.5: cax = 11, cax1 = 89 and
        // cay = cay1 = 0, so the corner is (11 + 39 - 10, -5) = (40, -5) and the center sits at
        // the segment midpoint (50, 0).
        final YPoint p = new YPoint(cax + deltaX * s - halfX, cay + deltaY * s - halfY);
        return p;
    }

    /**
     * A side leads when it is LEFT on a segment running toward positive x, or RIGHT on one running
     * toward negative x; CENTER and a zero x never lead, and y is not consulted.
     */
    private static boolean isLeadingSide(final byte side, final double x, final double y) {
        if (x > 0 && side == LEFT) {
            return true;
        }
        if (x < 0 && side == RIGHT) {
            return true;
        }
        return false;
    }

    /**
     * Trailing depends only on the y direction: RIGHT going toward positive y or LEFT toward
     * negative y.
     */
    private static boolean isTrailingSide(final byte side, final double x, final double y) {
        if (y > 0 && side == RIGHT) {
            return true;
        }
        if (y < 0 && side == LEFT) {
            return true;
        }
        return false;
    }

    /**
     * Returns the fractions along the inner stretch at which samples are taken. The count is how
     * many label lengths, times sampleRadius, fit along the segment's dominant axis, at least 2
     * and at most globalSampleCount; the caller passes at least 5, so the minimum of 2 always
     * holds.
     */
    static private double[] getSampleParameters(final double x, final double y, final double sx, final double sy, final double sampleRadius, final int offset, final int globalSampleCount) {
        final double myDX = Math.abs(x);
        final double myDY = Math.abs(y);
        final double myISX = Math.max(0.01, sx);
        int samples;
        // Example: dx 100, label width 20 and radius 1 give 5 samples, while radius 2 gives
        // floor(2.5) = 2.
        if (myDY < myDX * sy / myISX) {
            // using x
            samples = Math.max(2, (int) Math.floor(myDX / (myISX * sampleRadius)));
        } else {
            // using y
            samples = Math.max(2, (int) Math.floor(myDY / (sy * sampleRadius)));
        }
        samples = Math.min(samples, globalSampleCount);
        // Offset 0 spreads the samples from 0 to 1 inclusive, while offset 1 adds one gap at each
        // end so that all samples lie strictly inside. Example: 3 samples give 0, 0.5 and 1 with
        // offset 0, and 0.25, 0.5 and 0.75 with offset 1.
        double myGap = 1.0 / ((samples - 1) + 2 * offset);
        final double[] s = new double[samples];
        int index = 0;
        for (int i = offset; i < (offset + samples); i++) {
            s[index++] = myGap * i;
        }
        // Pinning the last value to exactly 1.0 keeps rounding in myGap * i from leaving the final
        // sample short of the stretch end.
        if (offset == 0) {
            s[samples - 1] = 1.0;
        }

        return s;
    }
}
