package y.base;

/**
 * Binds data to the nodes of a graph.
 */
public interface NodeMap extends DataMap {
}
