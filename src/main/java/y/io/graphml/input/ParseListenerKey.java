package y.io.graphml.input;

/**
 * The lookup key of the parse listener: a {@link ParseListener} registered in the parse context
 * under this type is told about every element read.
 */
public interface ParseListenerKey {
}
