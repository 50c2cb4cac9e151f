package y.io.graphml.input;

/**
 * Whether an edge is directed, as given by a graph's edgedefault or an edge's directed attribute.
 */
public enum Directedness {
  /** A directed edge. */
  DIRECTED,
  /** An undirected edge. */
  UNDIRECTED
}
