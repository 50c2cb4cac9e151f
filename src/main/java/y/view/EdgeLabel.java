package y.view;

import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelModel;
import y.layout.FreeEdgeLabelModel;
import y.layout.RotatedDiscreteEdgeLabelModel;
import y.layout.RotatedSliderEdgeLabelModel;

/**
 * A label of an edge, placed by its model relative to the path of its edge realizer. It starts
 * with a {@link SmartEdgeLabelModel} in the middle of the edge.
 * <p>
 * Besides any model set with {@link #setLabelModel}, a label knows built-in models by number
 * ({@link #setModel}): discrete positions 0 (beside the middle, both sides), 1 (the middle),
 * 2 (beside the middle and both ends, both sides) and 3 (on the edge at the middle and both ends);
 * 4 free; sliding along the edge 5 (on it) and 6 (beside it).
 */
public class EdgeLabel extends YLabel implements EdgeLabelLayout {
  // the candidate masks of the discrete models 0 to 3
  private static final int[] DISCRETE_MASKS = {64 | 256, 128, 1 | 4 | 8 | 32 | 64 | 256, 2 | 16 | 128};
  // the number getModel returns for a model set with setLabelModel
  private static final byte CUSTOM = 7;

  private EdgeLabelModel model;
  private byte modelType = CUSTOM;
  private byte preferredPlacement;
  EdgeRealizer owner;

  /**
   * Creates a label with empty text that belongs to no edge yet.
   */
  public EdgeLabel() {
    model = new SmartEdgeLabelModel();
    // The initial model is set directly, so modelType stays CUSTOM (7). getModel reports 7, and
    // setDistance, setRatio and setPosition do nothing until setModel picks a built-in model.
    modelParameter = ((SmartEdgeLabelModel) model).createDiscreteModelParameter(SmartEdgeLabelModel.POSITION_CENTER);
  }

  /**
   * Returns the edge realizer the label belongs to, or null.
   */
  public EdgeRealizer getOwner() {
    return owner;
  }

  /**
   * Returns the model that places the label.
   */
  public EdgeLabelModel getLabelModel() {
    return model;
  }

  /**
   * Sets the model that places the label; the parameter becomes the model's default one.
   */
  public void setLabelModel(EdgeLabelModel model) {
    this.model = model;
    modelType = CUSTOM;
    modelParameter = model.getDefaultParameter();
  }

  /**
   * Replaces the model with a new built-in model of the given number (0 to 6, see the class
   * comment) and its default parameter; other numbers are ignored.
   */
  public void setModel(byte type) {
    EdgeLabelModel m;
    // Numbers 0 to 3 index DISCRETE_MASKS, and each set bit is one candidate position. For
    // example, model 1 offers only 128, which is 1 << 7.
    if (type >= 0 && type < DISCRETE_MASKS.length) {
      m = new RotatedDiscreteEdgeLabelModel(DISCRETE_MASKS[type]);
    } else if (type == 4) {
      m = new FreeEdgeLabelModel();
    } else if (type == 5 || type == 6) {
      // Subtracting 5 passes 0 for model 5 (on the edge) and 1 for model 6 (beside it).
      m = new RotatedSliderEdgeLabelModel((byte) (type - 5));
    } else {
      return;
    }
    model = m;
    modelType = type;
    modelParameter = m.getDefaultParameter();
  }

  /**
   * Returns the number of the built-in model, or 7 when the model was set with
   * {@link #setLabelModel} (as the initial one was).
   */
  public byte getModel() {
    return modelType;
  }

  /**
   * Sets the gap between label and edge of a built-in discrete or slider model.
   */
  public void setDistance(double distance) {
    // modelType below 4 is only stored together with a RotatedDiscreteEdgeLabelModel, and 5 or 6
    // only with a RotatedSliderEdgeLabelModel, so each cast matches the model. CUSTOM (7) falls
    // through both branches.
    if (modelType < DISCRETE_MASKS.length) {
      ((RotatedDiscreteEdgeLabelModel) model).setDistance(distance);
    } else if (modelType == 5 || modelType == 6) {
      ((RotatedSliderEdgeLabelModel) model).setDistance(distance);
    }
  }

  /**
   * For a built-in slider model, puts the label at the ratio (0 to 1) along the first segment.
   */
  public void setRatio(double ratio) {
    if (modelType == 5 || modelType == 6) {
      // The ratio is not clamped. Segment 0 is the first segment from the source.
      modelParameter = new RotatedSliderEdgeLabelModel.ModelParameter(0, ratio, false);
    }
  }

  /**
   * For a built-in discrete model, puts the label at the position with the given bit index (0
   * to 8, see {@link RotatedDiscreteEdgeLabelModel}).
   */
  public void setPosition(byte position) {
    if (modelType < DISCRETE_MASKS.length) {
      // The position is a bit index, not a mask: position 3 gives parameter 8. It is not checked
      // against the model's candidate mask.
      modelParameter = new RotatedDiscreteEdgeLabelModel.ModelParameter(1 << position);
    }
  }

  /**
   * Returns the preferred placement bits, 0 for none.
   */
  public byte getPreferredPlacement() {
    return preferredPlacement;
  }

  /**
   * Sets the preferred placement bits: 1, 2, 4 for source, target, centre along the edge, and 8,
   * 16, 32 for on the edge, left, right.
   */
  public void setPreferredPlacement(byte placement) {
    preferredPlacement = placement;
  }

  /**
   * Returns the parameter of the current model that comes closest to putting the label's upper
   * left corner at (x, y), or null when the label is not on an edge of a graph.
   */
  public Object getBestModelParameterForLocation(double x, double y) {
    // A realizer only has a source realizer while its edge is in a Graph2D, and createParameter
    // needs both node realizers.
    if (owner == null || owner.getSourceRealizer() == null) {
      return null;
    }
    YDimension size = getSize();
    // The rectangle is given by its lower left corner, so adding the height puts the upper left
    // corner at (x, y). For example, y 10 and height 20 give anchor y 30.
    return createParameter(new OrientedRectangle(x, y + size.height, size.width, size.height));
  }

  OrientedRectangle placeLabel(YDimension size) {
    if (owner == null || owner.getSourceRealizer() == null) {
      // Without an edge, the box is anchored at (0, height), so its upper left corner is the
      // origin.
      return new OrientedRectangle(new YPoint(0, size.height), size);
    }
    return model.getLabelPlacement(size, owner, owner.getSourceRealizer(), owner.getTargetRealizer(),
        modelParameter);
  }

  Object model() {
    return model;
  }

  Object createParameter(OrientedRectangle box) {
    // The owner must be set and in a graph; callers check this first.
    return model.createModelParameter(box, owner, owner.getSourceRealizer(), owner.getTargetRealizer());
  }
}
