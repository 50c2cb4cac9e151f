/*
 * Presents an int-valued map as a DataProvider whose get returns IntValueHolder objects. Reads
 * through a holder go to the provider and writes go to the acceptor. The single-map constructors
 * pass the same map as both. getBool, getDouble and getInt always return false or 0.
 */
package y.layout.hierarchic.incremental;

import y.base.DataAcceptor;
import y.base.DataMap;
import y.base.DataProvider;
import y.base.EdgeMap;
import y.base.NodeMap;

/**
 * Adapter class between <code>IntValueHolder</code> and <code>DataProvider</code>.
 */
public class IntValueHolderAdapter implements DataProvider{
  private DataProvider valueProvider;
  private DataAcceptor valueAcceptor;
  private KeyedValueHolder valueHolder = new KeyedValueHolder();
  
  public IntValueHolderAdapter(DataMap dataMap) {
    this(dataMap,dataMap);
  }
  
  public IntValueHolderAdapter(NodeMap nodeMap) {
    this(nodeMap,nodeMap);
  }

  public IntValueHolderAdapter(EdgeMap edgeMap) {
    this(edgeMap,edgeMap);
  }
  
  public IntValueHolderAdapter(DataAcceptor acceptor, DataProvider provider) {
    valueProvider = provider;
    valueAcceptor = acceptor;
  }
  /* (non-Javadoc)
   * @see y.base.DataProvider#get(java.lang.Object)
   */
  public Object get(Object dataHolder) {
    // The one holder is reused for every key, so each call re-keys any holder handed out before.
    valueHolder.key = dataHolder;
    return valueHolder;
  }

  public boolean getBool(Object dataHolder) {
    return false;
  }

  public double getDouble(Object dataHolder) {
    return 0;
  }

  public int getInt(Object dataHolder) {
    return 0;
  }
  final class KeyedValueHolder implements IntValueHolder {
    Object key;
    public int getValue() {
      // Throws IllegalStateException when no key or provider is set, which is exactly when
      // providesValue returns false.
      if (key != null && valueProvider != null) {
        return valueProvider.getInt(key);
      } 
      else 
        throw new IllegalStateException();
    }

    public boolean providesValue() {
      return key != null && valueProvider != null;
    }

    public void setValue(int value) {
      // Writing needs the acceptor instead, so a holder can be readable but fail on setValue.
      if (key != null && valueAcceptor != null) {
        valueAcceptor.setInt(key,value);
      }
      else 
        throw new IllegalStateException();
    }
  }
}
