package y.layout.hierarchic.incremental;

/**
 * An ordered list of {@link Layer}s.
 */
public interface Layers {
  /** Returns the number of layers. */
  int size();

  /** Returns the layer at the given index. */
  Layer getLayer(int index);

  /** Inserts a new empty layer of the given type at the given index and returns it. */
  Layer insert(byte type, int index);

  /** Removes the layer at the given index. */
  void remove(int index);

  /** Returns a new, empty layering of the same kind. */
  Layers createInstance();
}
