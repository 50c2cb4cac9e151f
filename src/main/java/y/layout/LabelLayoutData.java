package y.layout;

import y.geom.OrientedRectangle;

/**
 * The box of one label, as seen by a layouter that places labels itself, together with the
 * label's preferred placement bits (those of {@link EdgeLabelLayout#getPreferredPlacement()}).
 */
public class LabelLayoutData {
  private OrientedRectangle bounds;
  private byte preferredPlacement;

  /**
   * Creates the data for a label with the given box and preferred placement.
   */
  public LabelLayoutData(OrientedRectangle bounds, byte preferredPlacement) {
    // The box is kept as given, not copied; LabelLayoutTranslator hands in a copy of the label's
    // box.
    this.bounds = bounds;
    this.preferredPlacement = preferredPlacement;
  }

  /**
   * Returns the label box.
   */
  public OrientedRectangle getBounds() {
    return bounds;
  }

  /**
   * Sets the label box; a layouter that places the label calls this.
   */
  public void setBounds(OrientedRectangle bounds) {
    // Replacing the box here does not move the label. After the core has run,
    // LabelLayoutTranslator turns this box into a model parameter.
    this.bounds = bounds;
  }

  /**
   * Returns the preferred placement bits.
   */
  public byte getPreferredPlacement() {
    return preferredPlacement;
  }

  /**
   * Sets the preferred placement bits.
   */
  public void setPreferredPlacement(byte preferredPlacement) {
    this.preferredPlacement = preferredPlacement;
  }
}
