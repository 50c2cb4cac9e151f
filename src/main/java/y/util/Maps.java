package y.util;

import java.util.HashMap;
import java.util.Map;

import y.base.DataAcceptor;
import y.base.DataMap;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeMap;

/**
 * Factory methods for node, edge and data maps.
 */
public class Maps {
  private Maps() {
  }

  /**
   * Returns a node map backed by a hash map. Typed values are boxed, so
   * <code>setInt</code> followed by <code>get</code> returns an Integer.
   */
  public static NodeMap createHashedNodeMap() {
    return new MapBackedMap(new HashMap());
  }

  /**
   * Returns an edge map backed by a hash map, with the typed access of
   * {@link #createHashedNodeMap()}.
   */
  public static EdgeMap createHashedEdgeMap() {
    return new MapBackedMap(new HashMap());
  }

  /**
   * Returns a data map backed by a hash map, with the typed access of
   * {@link #createHashedNodeMap()}.
   */
  public static DataMap createHashedDataMap() {
    return new MapBackedMap(new HashMap());
  }

  /**
   * Returns a node map that stores its values in the given map.
   */
  public static NodeMap createNodeMap(Map map) {
    // Writes go straight into the given map, so the caller sees them and shares the storage.
    return new MapBackedMap(map);
  }

  /**
   * Returns a node map view on <code>data[node.index()]</code>.
   */
  public static NodeMap createIndexNodeMap(int[] data) {
    // The array must have an entry for every node index used; a larger index throws
    // ArrayIndexOutOfBoundsException.
    return new IntArrayMap(data, true);
  }

  /**
   * Returns a node map view on <code>data[node.index()]</code>.
   */
  public static NodeMap createIndexNodeMap(boolean[] data) {
    return new BoolArrayMap(data, true);
  }

  /**
   * Returns an edge map view on <code>data[edge.index()]</code>.
   */
  public static EdgeMap createIndexEdgeMap(int[] data) {
    return new IntArrayMap(data, false);
  }

  /**
   * Returns an edge map view on <code>data[edge.index()]</code>.
   */
  public static EdgeMap createIndexEdgeMap(boolean[] data) {
    return new BoolArrayMap(data, false);
  }

  /**
   * The key must be a Node when nodes is true and an Edge otherwise; any other key throws
   * ClassCastException.
   */
  private static int index(Object o, boolean nodes) {
    return nodes ? ((Node) o).index() : ((Edge) o).index();
  }

  /**
   * Int access through a given provider and acceptor. Keys the provider has no Number for
   * read as the default value.
   */
  public static class HighPerformanceIntMap {
    private final DataProvider provider;
    private final DataAcceptor acceptor;
    private final int defaultValue;

    /**
     * Creates an int map that reads through <code>provider</code>, writes through
     * <code>acceptor</code> and returns <code>defaultValue</code> for unset keys.
     */
    public HighPerformanceIntMap(DataProvider provider, DataAcceptor acceptor, int defaultValue) {
      this.provider = provider;
      this.acceptor = acceptor;
      this.defaultValue = defaultValue;
    }

    /**
     * Returns the int bound to the key, or the default value.
     */
    public int getInt(Object key) {
      Object v = provider.get(key);
      // Null, Boolean and any other non-Number read as the default. A Double 2.7 reads as 2,
      // because intValue truncates.
      return v instanceof Number ? ((Number) v).intValue() : defaultValue;
    }

    /**
     * Binds the int to the key.
     */
    public void setInt(Object key, int value) {
      // Writes go only to the acceptor. The value is read back only if the provider sees what the
      // acceptor stores.
      acceptor.setInt(key, value);
    }
  }

  /**
   * A map that keeps boxed values in a java.util.Map. Missing values read as null, 0 or false.
   */
  static final class MapBackedMap implements NodeMap, EdgeMap {
    private final Map map;

    MapBackedMap(Map map) {
      this.map = map;
    }

    public Object get(Object key) {
      return map.get(key);
    }

    public int getInt(Object key) {
      Object v = map.get(key);
      // Missing keys read as 0. A value stored with set that is not a Number throws
      // ClassCastException.
      return v == null ? 0 : ((Number) v).intValue();
    }

    public double getDouble(Object key) {
      Object v = map.get(key);
      return v == null ? 0 : ((Number) v).doubleValue();
    }

    public boolean getBool(Object key) {
      Object v = map.get(key);
      // A value that is not a Boolean throws ClassCastException; missing keys read as false.
      return v == null ? false : ((Boolean) v).booleanValue();
    }

    public void set(Object key, Object value) {
      map.put(key, value);
    }

    public void setInt(Object key, int value) {
      // The value is boxed, so get returns an Integer, and getDouble widens it: setInt 3 reads
      // back as 3.0.
      map.put(key, new Integer(value));
    }

    public void setDouble(Object key, double value) {
      map.put(key, new Double(value));
    }

    public void setBool(Object key, boolean value) {
      // The shared constants are stored, so get returns Boolean.TRUE or Boolean.FALSE themselves.
      map.put(key, value ? Boolean.TRUE : Boolean.FALSE);
    }
  }

  /**
   * A view on an int array indexed by node or edge index.
   */
  static final class IntArrayMap implements NodeMap, EdgeMap {
    private final int[] data;
    private final boolean nodes;

    IntArrayMap(int[] data, boolean nodes) {
      this.data = data;
      this.nodes = nodes;
    }

    public Object get(Object key) {
      // Each call boxes a fresh Integer, so two results are equal by equals but not by ==.
      return new Integer(data[index(key, nodes)]);
    }

    public int getInt(Object key) {
      return data[index(key, nodes)];
    }

    public double getDouble(Object key) {
      // The stored int widens exactly to a double, so 7 reads as 7.0.
      return data[index(key, nodes)];
    }

    public boolean getBool(Object key) {
      // Boolean access is refused instead of turning the int into a boolean.
      throw new UnsupportedOperationException();
    }

    public void set(Object key, Object value) {
      // The value must be a Number; it is truncated, so a Double 2.9 stores 2.
      data[index(key, nodes)] = ((Number) value).intValue();
    }

    public void setInt(Object key, int value) {
      data[index(key, nodes)] = value;
    }

    public void setDouble(Object key, double value) {
      throw new UnsupportedOperationException();
    }

    public void setBool(Object key, boolean value) {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * A view on a boolean array indexed by node or edge index.
   */
  static final class BoolArrayMap implements NodeMap, EdgeMap {
    private final boolean[] data;
    private final boolean nodes;

    BoolArrayMap(boolean[] data, boolean nodes) {
      this.data = data;
      this.nodes = nodes;
    }

    public Object get(Object key) {
      // Returns the shared constants, so == compares results reliably.
      return data[index(key, nodes)] ? Boolean.TRUE : Boolean.FALSE;
    }

    public int getInt(Object key) {
      throw new UnsupportedOperationException();
    }

    public double getDouble(Object key) {
      throw new UnsupportedOperationException();
    }

    public boolean getBool(Object key) {
      return data[index(key, nodes)];
    }

    public void set(Object key, Object value) {
      // The value must be a Boolean; anything else throws ClassCastException.
      data[index(key, nodes)] = ((Boolean) value).booleanValue();
    }

    public void setInt(Object key, int value) {
      throw new UnsupportedOperationException();
    }

    public void setDouble(Object key, double value) {
      throw new UnsupportedOperationException();
    }

    public void setBool(Object key, boolean value) {
      data[index(key, nodes)] = value;
    }
  }
}
