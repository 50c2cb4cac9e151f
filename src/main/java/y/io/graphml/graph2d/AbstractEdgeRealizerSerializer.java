package y.io.graphml.graph2d;

/**
 * Base of the deserializers that read an edge realizer. While one reads, the realizer is kept in
 * the parse context under the deserialization property {@link #c_3}, so that nested elements such
 * as edge labels can attach to it.
 */
public abstract class AbstractEdgeRealizerSerializer {
  /**
   * The key of the deserialization property that holds the edge realizer being read.
   */
  public static final Object c_3 = "y.io.graphml.graph2d.AbstractEdgeRealizerSerializer.EDGE_REALIZER";
}
