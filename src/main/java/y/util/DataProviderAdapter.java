package y.util;

import y.base.DataProvider;

/**
 * A data provider whose getters all return default values (null, 0, false). Subclasses
 * override the getters they need.
 */
public class DataProviderAdapter implements DataProvider {
  /**
   * Returns null.
   */
  public Object get(Object dataHolder) {
    // A subclass that overrides only the typed getters still answers get with null for every
    // holder.
    return null;
  }

  /**
   * Returns 0.
   */
  public int getInt(Object dataHolder) {
    return 0;
  }

  /**
   * Returns 0.
   */
  public double getDouble(Object dataHolder) {
    // The int literal widens, so this returns 0.0.
    return 0;
  }

  /**
   * Returns false.
   */
  public boolean getBool(Object dataHolder) {
    return false;
  }
}
