/*
 * Places an edge label from a parameter holding a segment index, a ratio along it, a distance, a
 * side (center, right or left), a distance-to-center flag and an angle. Each placement, candidate
 * list or reverse lookup builds a fresh SmartEdgeLabelPlacer and configures it from a parameter or
 * from the label itself. Turning a free label rectangle back into a parameter runs
 * findBestParameter. That method asks the placer for a best fit under several side and center
 * settings and keeps the fit whose re-placed label lands nearest the given rectangle, breaking
 * near-ties by parameterCost.
 */
package y.view;

import y.base.YList;
import y.geom.LineSegment;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YPointPath;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelModel;
import y.layout.EdgeLayout;
import y.layout.LayoutTool;
import y.layout.NodeLayout;

public class SmartEdgeLabelModel implements EdgeLabelModel, MoveLabelMode.MoveLabelHelperProvider {
    /**
     * These are the indices accepted by createDiscreteModelParameter. Source variants use segment
     * 0 at ratio 0, target variants segment -1 at ratio 1, and center variants segment 0 at ratio
     * 0.5.
     */
    public static final int        POSITION_SOURCE_CENTER = 0;
    public static final int        POSITION_SOURCE_LEFT = 1;
    public static final int        POSITION_SOURCE_RIGHT = 2;
    public static final int        POSITION_TARGET_CENTER = 3;
    public static final int        POSITION_TARGET_LEFT = 4;
    public static final int        POSITION_TARGET_RIGHT = 5;
    public static final int        POSITION_CENTER = 6;
    public static final int        POSITION_LEFT = 7;
    public static final int        POSITION_RIGHT = 8;
    private static final double    tolerance = 1.e-4d;
    private double                 defaultDistance;
    /**
     * Defaults to false, and defaultAngle to 0, because the constructor sets only the distance.
     */
    private boolean                autoRotationEnabled;
    private double                 defaultAngle;
    
    public SmartEdgeLabelModel() 
    {
        this.defaultDistance = 10;
    }
    
    public boolean isAutoRotationEnabled() {
        return this.autoRotationEnabled;
    }
    
    public void setAutoRotationEnabled(final boolean autoRotationEnabled) {
        this.autoRotationEnabled = autoRotationEnabled;
    }
    
    public double getDefaultAngle() {
        return this.defaultAngle;
    }
    
    public void setDefaultAngle(final double defaultAngle) {
        this.defaultAngle = defaultAngle;
    }
    
    public double getDefaultDistance() {
        return this.defaultDistance;
    }
    
    public void setDefaultDistance(final double defaultDistance) {
        this.defaultDistance = defaultDistance;
    }
    
    /**
     * Returns segment 0, ratio 0, on the CENTER side, with the distance not measured to the label
     * center.
     */
    public Object getDefaultParameter() {
        return new ModelParameter(this.getDefaultDistance(), this.getDefaultAngle());
    }
    
    private static SmartEdgeLabelPlacer createHelper() {
        return new SmartEdgeLabelPlacer();
    }
    
    public Object createDiscreteModelParameter(final int position) {
        final double angle = this.getDefaultAngle();
        final double distance = this.getDefaultDistance();
        // Center positions use CENTER with the distance measured to the label center. Left
        // positions use LEFT (2) and right positions use RIGHT (1), without that flag. Unknown
        // indices fall back to the default parameter.
        switch (position) {
            case 0: {
                return new ModelParameter(0, 0.0, distance, true, (byte)0, angle);
            }
            case 1: {
                return new ModelParameter(0, 0.0, distance, false, (byte)2, angle);
            }
            case 2: {
                return new ModelParameter(0, 0.0, distance, false, (byte)1, angle);
            }
            case 3: {
                return new ModelParameter(-1, 1.0, distance, true, (byte)0, angle);
            }
            case 4: {
                return new ModelParameter(-1, 1.0, distance, false, (byte)2, angle);
            }
            case 5: {
                return new ModelParameter(-1, 1.0, distance, false, (byte)1, angle);
            }
            case 6: {
                return new ModelParameter(0, 0.5, distance, true, (byte)0, angle);
            }
            case 7: {
                return new ModelParameter(0, 0.5, distance, false, (byte)2, angle);
            }
            case 8: {
                return new ModelParameter(0, 0.5, distance, false, (byte)1, angle);
            }
            default: {
                return this.getDefaultParameter();
            }
        }
    }
    
    /**
     * A null parameter falls back to the default. A parameter of any type other than
     * ModelParameter fails with a ClassCastException at the cast.
     */
    public OrientedRectangle getLabelPlacement(final YDimension labelSize, final EdgeLayout edge, final NodeLayout src, final NodeLayout tgt, Object modelParameter) {
        if (modelParameter == null) {
            modelParameter = this.getDefaultParameter();
        }
        final ModelParameter mp = (ModelParameter)modelParameter;
        final SmartEdgeLabelPlacer helper = createHelper();
        this.configureHelper(helper, mp, this.isAutoRotationEnabled());
        return helper.computeLabelRectangle(labelSize, edge, src, tgt, mp);
    }
    
    private void configureHelper(final SmartEdgeLabelPlacer helper, final ModelParameter mp, final boolean autoRotation) {
        this.configureHelperPosition(helper, mp.getPosition(), mp, autoRotation);
    }
    
    private void configureHelperPosition(final SmartEdgeLabelPlacer helper, final byte position, final ModelParameter mp, final boolean autoRotation) {
        helper.setDistanceToCenter(mp.isDistanceToCenter());
        helper.setAngleOffset(mp.getAngle());
        helper.setDistance(mp.getDistance());
        helper.setAutoRotate(autoRotation);
        helper.setPosition(position);
    }
    
    /**
     * When preferLeftRight is set or no parameter exists, the placer is configured from the label
     * itself: the angle offset is 2π minus the label's angle, the default distance applies, and
     * preferCenter sets distance-to-center. Otherwise the parameter's own settings are used.
     */
    private void configureHelperFallback(final SmartEdgeLabelPlacer helper, final byte position, final OrientedRectangle label, final boolean preferCenter, final boolean preferLeftRight, final ModelParameter mp, final boolean autoRotation) {
        if (preferLeftRight || mp == null) {
            helper.setDistanceToCenter(preferCenter);
            helper.setAngleOffset(6.283185307179586 - label.getAngle());
            helper.setDistance(this.getDefaultDistance());
            helper.setAutoRotate(autoRotation);
            helper.setPosition(position);
            return;
        }
        this.configureHelperPosition(helper, position, mp, autoRotation);
    }
    
    /**
     * Labels without a ModelParameter are treated as having the default one. Candidates for the
     * CENTER, LEFT and RIGHT sides are appended in that order, all sharing the parameter's
     * distance, angle and center flag.
     */
    public YList getLabelCandidates(final EdgeLabelLayout label, final EdgeLayout edge, final NodeLayout sourceNode, final NodeLayout targetNode) {
        final Object modelParameter = label.getModelParameter();
        ModelParameter mp;
        if (modelParameter instanceof ModelParameter) {
            mp = (ModelParameter)modelParameter;
        }
        else {
            mp = (ModelParameter)this.getDefaultParameter();
        }
        final YList candidates = new YList();
        final SmartEdgeLabelPlacer helper = createHelper();
        this.configureHelperPosition(helper, (byte)0, mp, this.isAutoRotationEnabled());
        candidates.splice(helper.createCandidates(label, edge, sourceNode, targetNode, mp));
        this.configureHelperPosition(helper, (byte)2, mp, this.isAutoRotationEnabled());
        candidates.splice(helper.createCandidates(label, edge, sourceNode, targetNode, mp));
        this.configureHelperPosition(helper, (byte)1, mp, this.isAutoRotationEnabled());
        candidates.splice(helper.createCandidates(label, edge, sourceNode, targetNode, mp));
        return candidates;
    }
    
    /**
     * NaN bounds are rejected up front. Discrete mode hands auto-rotation to the placer's search
     * instead of to its configuration.
     */
    public Object createModelParameter(final OrientedRectangle label, final EdgeLayout edge, final NodeLayout sourceNode, final NodeLayout targetNode) {
        if (hasNaNBounds(label)) {
            throw new IllegalArgumentException("Invalid label bounds: " + label);
        }
        return this.findBestParameter(label, edge, sourceNode, targetNode, null, (byte)0, true);
    }
    
    public Object createRelativeModelParameter(final OrientedRectangle label, final EdgeLayout edge, final NodeLayout sourceNode, final NodeLayout targetNode) {
        if (hasNaNBounds(label)) {
            throw new IllegalArgumentException("Invalid label bounds: " + label);
        }
        return this.findBestParameter(label, edge, sourceNode, targetNode, null, (byte)0, false);
    }
    
    public MoveLabelMode.MoveLabelHelper createMoveLabelHelper() {
        return new SmartMoveLabelHelper(this);
    }
    
    /**
     * Arguments that are not a ModelParameter become an IllegalArgumentException. A null argument
     * passes the cast and throws NullPointerException.
     */
    public static double getAngle(final Object modelParameter) {
        try {
            return ((ModelParameter)modelParameter).getAngle();
        }
        catch (ClassCastException cce) {
            throw new IllegalArgumentException("Invalid model parameter type.");
        }
    }
    
    private ModelParameter findBestParameter(final OrientedRectangle label, final EdgeLayout edge, final NodeLayout sourceNode, final NodeLayout targetNode, final ModelParameter initialParam, final byte initialPositionBias, final boolean discrete) {
        // At most one of these is true: the relative lookup lets the configured placer rotate, and
        // the discrete one lets the search rotate.
        final boolean autorotateOfflineWise = !discrete && this.isAutoRotationEnabled();
        final boolean autorotateInline = discrete && this.isAutoRotationEnabled();
        final boolean edgeCrossing = crossesEdge(label, edge, sourceNode, targetNode);
        final SmartEdgeLabelPlacer helper = createHelper();
        ModelParameter best = initialParam;
        double min;
        double relativeOffset;
        // Without an initial parameter, any first candidate wins. Otherwise the initial parameter
        // sets the error and cost to beat.
        if (best == null) {
            min = Double.MAX_VALUE;
            relativeOffset = Double.MAX_VALUE;
        }
        else {
            this.configureHelper(helper, best, autorotateOfflineWise);
            min = this.measureLabelError(helper, best, label, edge, sourceNode, targetNode);
            relativeOffset = parameterCost(best);
        }
        // Bias 2 makes each fallback configuration take its settings from the label rather than
        // the initial parameter. It also enables the center-distance pass for labels that cross
        // the edge.
        final boolean swapSourceTargetLimit = 2 == initialPositionBias;
        // A label overlapping the clipped edge path is first tried on the CENTER side.
        if (edgeCrossing) {
            this.configureHelperFallback(helper, (byte)0, label, false, swapSourceTargetLimit, initialParam, autorotateOfflineWise);
            ModelParameter newModel = helper.findBestParameter(label, edge, sourceNode, targetNode, initialParam, initialPositionBias, autorotateInline);
            double newCost = this.measureLabelError(helper, newModel, label, edge, sourceNode, targetNode);
            if (isBetterCandidate(newModel, newCost, best, min, relativeOffset)) {
                min = newCost;
                best = newModel;
                relativeOffset = parameterCost(best);
            }
            // The search stops early once the re-placed label matches within 1e-4 and the ratio
            // lies between 0 and 1, so later passes cannot replace an exact fit.
            if (min < 1.e-4d && best.getRatio() >= 0.0 && best.getRatio() <= 1.0) {
                return best;
            }
        }
        // Tries RIGHT, then LEFT, without distance-to-center. This pass runs for new labels clear
        // of the edge, or when the initial parameter does not measure to the center.
        if ((initialParam == null && !edgeCrossing) || (initialParam != null && !initialParam.isDistanceToCenter())) {
            this.configureHelperFallback(helper, (byte)1, label, false, swapSourceTargetLimit, initialParam, autorotateOfflineWise);
            ModelParameter newModel = helper.findBestParameter(label, edge, sourceNode, targetNode, initialParam, initialPositionBias, autorotateInline);
            double newCost = this.measureLabelError(helper, newModel, label, edge, sourceNode, targetNode);
            if (isBetterCandidate(newModel, newCost, best, min, relativeOffset)) {
                min = newCost;
                best = newModel;
                relativeOffset = parameterCost(best);
            }
            this.configureHelperFallback(helper, (byte)2, label, false, swapSourceTargetLimit, initialParam, autorotateOfflineWise);
            newModel = helper.findBestParameter(label, edge, sourceNode, targetNode, initialParam, initialPositionBias, autorotateInline);
            newCost = this.measureLabelError(helper, newModel, label, edge, sourceNode, targetNode);
            if (isBetterCandidate(newModel, newCost, best, min, relativeOffset)) {
                min = newCost;
                best = newModel;
                relativeOffset = parameterCost(best);
            }
            if (min < 1.e-4d && best.getRatio() >= 0.0 && best.getRatio() <= 1.0) {
                return best;
            }
        }
        // Tries the same two sides again, now measuring the distance to the label center.
        if (initialParam == null || initialParam.isDistanceToCenter() || (edgeCrossing && swapSourceTargetLimit)) {
            this.configureHelperFallback(helper, (byte)1, label, true, swapSourceTargetLimit, initialParam, autorotateOfflineWise);
            ModelParameter newModel = helper.findBestParameter(label, edge, sourceNode, targetNode, initialParam, initialPositionBias, autorotateInline);
            double newCost = this.measureLabelError(helper, newModel, label, edge, sourceNode, targetNode);
            if (isBetterCandidate(newModel, newCost, best, min, relativeOffset)) {
                min = newCost;
                best = newModel;
                relativeOffset = parameterCost(best);
            }
            this.configureHelperFallback(helper, (byte)2, label, true, swapSourceTargetLimit, initialParam, autorotateOfflineWise);
            newModel = helper.findBestParameter(label, edge, sourceNode, targetNode, initialParam, initialPositionBias, autorotateInline);
            newCost = this.measureLabelError(helper, newModel, label, edge, sourceNode, targetNode);
            if (isBetterCandidate(newModel, newCost, best, min, relativeOffset)) {
                min = newCost;
                best = newModel;
            }
            if (min < 1.e-4d && best.getRatio() >= 0.0 && best.getRatio() <= 1.0) {
                return best;
            }
        }
        // Reached only if no pass produced a candidate.
        if (best == null) {
            return (ModelParameter)this.getDefaultParameter();
        }
        // ModelParameter does not override equals, so this holds only when the initial instance
        // itself survived. The placer is then reconfigured from it and searched again with bias 1.
        if (initialParam != null && best.equals(initialParam)) {
            this.configureHelper(helper, initialParam, autorotateOfflineWise);
            return helper.findBestParameter(label, edge, sourceNode, targetNode, initialParam, (byte)1, autorotateInline);
        }
        return best;
    }
    
    private double measureLabelError(final SmartEdgeLabelPlacer helper, final ModelParameter mp, final OrientedRectangle label, final EdgeLayout edge, final NodeLayout sourceNode, final NodeLayout targetNode) {
        // A label of the same size is placed with the parameter. If the given rectangle contains
        // it within 1e-4, the error is 0. Otherwise the error is the distance between centers,
        // e.g. 5 for centers 3 and 4 apart on the two axes.
        final OrientedRectangle placedLabel = helper.computeLabelRectangle(label.getSize(), edge, sourceNode, targetNode, mp);
        if (OrientedRectangle.contains(label, placedLabel, 1.e-4d)) {
            return 0.0;
        }
        return YPoint.distance(label.getCenter(), placedLabel.getCenter());
    }
    
    private static double parameterCost(final ModelParameter mp) {
        // CENTER costs only the ratio, while sides add the distance. Ratio 0.5 costs 0.5 on CENTER
        // but 10.5 on a side at distance 10, which favours CENTER on a tie.
        if (mp.getPosition() == 0) {
            return Math.abs(mp.getRatio());
        }
        return Math.abs(mp.getDistance()) + Math.abs(mp.getRatio());
    }
    
    private static boolean isBetterCandidate(final ModelParameter newModel, final double error, final ModelParameter oldModel, final double rError, final double relativeOffset) {
        // A candidate is accepted if nothing was chosen yet, if its error is lower by more than
        // 1e-4, or if it is at most 1e-4 worse and cheaper. For example, error 2.00005 beats 2.0
        // when its cost is lower.
        return oldModel == null || error + 1.e-4d < rError || (rError + 1.e-4d > error && parameterCost(newModel) < relativeOffset);
    }
    
    private static boolean crossesEdge(final OrientedRectangle label, final EdgeLayout edge, final NodeLayout sourceNode, final NodeLayout targetNode) {
        final YPointPath edgePath = LayoutTool.getEdgeClippedOnBB(edge, sourceNode, targetNode, 0.0);
        // Tests each segment between consecutive path points with zero tolerance. A path of fewer
        // than two points never counts as crossing.
        for (int i = 0; i < edgePath.length() - 1; ++i) {
            if (OrientedRectangle.intersects(label, edgePath.getLineSegment(i), 0.0)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Uses the realizer as the edge layout and its end realizers as the node layouts, always in
     * non-discrete mode.
     */
    ModelParameter createEdgeModelParameter(final OrientedRectangle label, final EdgeRealizer info, final ModelParameter initialParam, final byte initialPositionBias) {
        if (hasNaNBounds(label)) {
            throw new IllegalArgumentException("Invalid label bounds: " + label);
        }
        return this.findBestParameter(label, info, info.getSourceRealizer(), info.getTargetRealizer(), initialParam, initialPositionBias, false);
    }
    
    /**
     * True if any of the anchor, size or up-vector values is NaN.
     */
    static boolean hasNaNBounds(final OrientedRectangle label) {
        return Double.isNaN(label.getAnchorX()) || Double.isNaN(label.getAnchorY()) || Double.isNaN(label.getWidth()) || Double.isNaN(label.getHeight()) || Double.isNaN(label.getUpX()) || Double.isNaN(label.getUpY());
    }
    
    /**
     * Immutable apart from the cached line segment.
     */
    public static class ModelParameter
    {
        /**
         * Byte codes matching the position values passed to the placer throughout the model.
         */
        public static final byte CENTER = 0;
        public static final byte RIGHT = 1;
        public static final byte LEFT = 2;
        private final double ratio;
        private final double distance;
        private final double angle;
        private final int segment;
        private final byte position;
        private final boolean distanceToCenter;
        /**
         * Set only through setLine and null until then.
         */
        private LineSegment line;
        
        ModelParameter(final double distance, final double angle) {
            this(0, 0.0, distance, false, (byte)0, angle);
        }
        
        public ModelParameter(final int segment, final double ratio, final double distance, final boolean distanceToCenter, final byte lCR, final double angle) {
            this.segment = segment;
            this.ratio = ratio;
            // Stored as an absolute value, so -5 becomes 5.
            this.distance = Math.abs(distance);
            this.distanceToCenter = distanceToCenter;
            this.position = lCR;
            this.angle = angle;
        }
        
        public int getSegment() {
            return this.segment;
        }
        
        public double getRatio() {
            return this.ratio;
        }
        
        public double getDistance() {
            return this.distance;
        }
        
        public boolean isDistanceToCenter() {
            return this.distanceToCenter;
        }
        
        public byte getPosition() {
            return this.position;
        }
        
        public double getAngle() {
            return this.angle;
        }
        
        void setLine(final double x1, final double y1, final double x2, final double y2) {
            this.line = new LineSegment(new YPoint(x1, y1), new YPoint(x2, y2));
        }
        
        LineSegment getLine() {
            return this.line;
        }
    }
}
