package y.base;

/**
 * Provides data for the elements of a graph or for arbitrary keys.
 */
public interface DataProvider {
  /**
   * Returns the value bound to the given key.
   */
  Object get(Object dataHolder);

  /**
   * Returns the int value bound to the given key.
   */
  int getInt(Object dataHolder);

  /**
   * Returns the double value bound to the given key.
   */
  double getDouble(Object dataHolder);

  /**
   * Returns the boolean value bound to the given key.
   */
  boolean getBool(Object dataHolder);
}
