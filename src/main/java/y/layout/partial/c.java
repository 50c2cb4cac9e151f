package y.layout.partial;

import java.util.BitSet;

/**
 * Bit set of a fixed initial size, used for the cells of an occupancy grid.
 */
class c extends BitSet {
  /**
   * Creates a bit set for <code>size</code> bits, all cleared.
   */
  c(int size) {
    super(size);
  }
}
