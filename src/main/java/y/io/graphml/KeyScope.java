package y.io.graphml;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * The kinds of owner a GraphML key is declared for, as named by the key's "for" attribute.
 * ALL stands for a key that applies to every kind.
 */
public enum KeyScope {
  /** Every kind of owner. */
  ALL,
  /** The graphml root element. */
  GRAPHML,
  /** Graph elements. */
  GRAPH,
  /** Node elements. */
  NODE,
  /** Edge elements. */
  EDGE,
  /** Port elements. */
  PORT;

  /**
   * Wrapped once, so callers share one list that they cannot change; values() would give a new
   * array on each call.
   */
  private static final Collection VALUES = Collections.unmodifiableList(Arrays.asList(values()));

  /**
   * Returns all six scopes, ALL included, in declaration order.
   */
  public static Collection getValues() {
    // The same unmodifiable list on every call.
    return VALUES;
  }
}
