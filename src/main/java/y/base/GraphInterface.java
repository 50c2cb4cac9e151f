package y.base;

import java.util.Iterator;

/**
 * The read-only view of a graph whose nodes and edges can be any objects.
 */
public interface GraphInterface {
  /**
   * Returns the data provider registered under the given key, or null.
   */
  DataProvider getDataProvider(Object dataKey);

  /**
   * Returns the keys of all registered data providers.
   */
  Object[] getDataProviderKeys();

  /**
   * Returns an iterator over the node objects.
   */
  Iterator nodeObjects();

  /**
   * Returns an iterator over the edge objects.
   */
  Iterator edgeObjects();

  /**
   * Returns the source node object of the given edge object.
   */
  Object getSource(Object edgeObject);

  /**
   * Returns the target node object of the given edge object.
   */
  Object getTarget(Object edgeObject);
}
