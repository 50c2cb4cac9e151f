package y.base;

/**
 * Binds data to the edges of a graph.
 */
public interface EdgeMap extends DataMap {
}
