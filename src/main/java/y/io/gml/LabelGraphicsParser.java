package y.io.gml;

import java.util.HashMap;
import java.util.Map;

/**
 * The names under which label settings are written, mapped to the byte values of
 * {@link y.view.EdgeLabel}.
 */
public class LabelGraphicsParser {
  /**
   * Edge label positions: the nine positions of the discrete models, by bit index, from "shead"
   * (0) to "tcenter" (8).
   */
  public static final Map edgeLabelPosMap = new HashMap();

  /**
   * Edge label models: "two_pos" 0, "centered" 1, "six_pos" 2, "three_center" 3, "free" 4,
   * "center_slider" 5, "side_slider" 6.
   */
  public static final Map edgeLabelModelMap = new HashMap();

  /**
   * Preferred placements: "anywhere" 0, along the edge "source" 1, "target" 2, "center" 4, and
   * the sides "on_edge" 8, "left" 16, "right" 32.
   */
  public static final Map edgeLabelPrefMap = new HashMap();

  static {
    // The array index is the byte value, so the order must match the EdgeLabel positions.
    String[] positions = {"shead", "head", "thead", "stail", "tail", "ttail", "scenter", "center", "tcenter"};
    for (int i = 0; i < positions.length; i++) {
      edgeLabelPosMap.put(positions[i], new Byte((byte) i));
    }
    String[] models = {"two_pos", "centered", "six_pos", "three_center", "free", "center_slider", "side_slider"};
    for (int i = 0; i < models.length; i++) {
      edgeLabelModelMap.put(models[i], new Byte((byte) i));
    }
    String[] placements = {"anywhere", "source", "target", "center", "on_edge", "left", "right"};
    // Parallel to placements, so both arrays must keep the same length and order. The values are
    // distinct powers of two, apart from 0 for "anywhere".
    byte[] bits = {0, 1, 2, 4, 8, 16, 32};
    for (int i = 0; i < placements.length; i++) {
      edgeLabelPrefMap.put(placements[i], new Byte(bits[i]));
    }
  }

  /**
   * Not instantiable; only the static maps are used.
   */
  private LabelGraphicsParser() {
  }
}
