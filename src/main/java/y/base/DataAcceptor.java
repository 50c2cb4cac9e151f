package y.base;

/**
 * Accepts data for the elements of a graph or for arbitrary keys.
 */
public interface DataAcceptor {
  /**
   * Binds the given value to the given key.
   */
  void set(Object dataHolder, Object value);

  /**
   * Binds the given int value to the given key.
   */
  void setInt(Object dataHolder, int value);

  /**
   * Binds the given double value to the given key.
   */
  void setDouble(Object dataHolder, double value);

  /**
   * Binds the given boolean value to the given key.
   */
  void setBool(Object dataHolder, boolean value);
}
