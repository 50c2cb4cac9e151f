package y.io.graphml.input;

import java.util.HashMap;

/**
 * The values known about a graph element before it is created (its id, whether it is a group
 * node, its directedness, its ports), keyed by name. The graph element factory reads them.
 */
public class CreationProperties extends HashMap {
  /**
   * Creates an empty set of properties.
   */
  public CreationProperties() {
  }
}
