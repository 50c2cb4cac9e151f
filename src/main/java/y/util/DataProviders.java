package y.util;

import y.base.DataProvider;

/**
 * Factory methods for data providers.
 */
public class DataProviders {
  private DataProviders() {
  }

  /**
   * Returns a provider that gives the given value for every key. The typed getters unbox it.
   */
  public static DataProvider createConstantDataProvider(final Object value) {
    return new DataProvider() {
      public Object get(Object dataHolder) {
        return value;
      }

      public int getInt(Object dataHolder) {
        // A value that is not a Number throws ClassCastException, and a null value throws
        // NullPointerException, on every call.
        return ((Number) value).intValue();
      }

      public double getDouble(Object dataHolder) {
        return ((Number) value).doubleValue();
      }

      public boolean getBool(Object dataHolder) {
        // Only a Boolean value works here; anything else fails like the numeric getters.
        return ((Boolean) value).booleanValue();
      }
    };
  }
}
