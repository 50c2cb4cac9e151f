/*
 * Stores values for RouterNode keys in a HashMap and serves them as a DataProvider; defined checks
 * only the key's type, so unset nodes give null.
 */
package y.layout.router;

import java.util.HashMap;

import y.util.DataProviderAdapter;

class NodeDataMap extends DataProviderAdapter
{
  private HashMap map = new HashMap();
  
  public NodeDataMap() {}
  
  public boolean defined(Object paramObject)
  {
    return paramObject instanceof RouterNode;
  }
  
  public Object get(Object paramObject)
  {
    return this.map.get(paramObject);
  }
  
  public void put(RouterNode paramRouterNode, Object paramObject)
  {
    this.map.put(paramRouterNode, paramObject);
  }
}
