package y.layout.hierarchic.incremental;

import y.base.Edge;
import y.base.EdgeList;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.layout.LayoutGraph;

/**
 * Adapts a layerer from y.layout.hierarchic to the incremental Layerer interface.
 */
public class OldLayererWrapper implements Layerer {
  private y.layout.hierarchic.Layerer oldLayerer;
  
  
  /**
   * Creates a new wrapper for the specified old layerer.
   * @param toWrap the old layerer that is wrapped by this instance.
   * It must not be <code>null</code>.
   * @throws NullPointerException if <code>toWrap</code> is <code>null</code>.
   * @see #setOldLayerer
   */
  public OldLayererWrapper(y.layout.hierarchic.Layerer toWrap) {
    if (toWrap == null) {
      throw new NullPointerException();
    }
	  this.oldLayerer = toWrap;
  }

  public void assignLayers(LayoutGraph graph, Layers layers,
      LayoutDataProvider commondata) {
    EdgeList reversedEdges = new EdgeList();
    NodeMap nm = graph.createNodeMap();
    // The old layerer writes a layer index for each node into nm and collects the edges it
    // reversed; the returned count must cover every stored index.
    int layerCount = oldLayerer.assignNodeLayer(graph,nm,reversedEdges);
    for(int i = 0; i < layerCount;++i){
      // Creates layerCount new layers of type 0 at the indices 0 to layerCount-1, before anything
      // is filled in.
      layers.insert((byte)0,i);
    }
    for(NodeCursor nc = graph.nodes();nc.ok();nc.next()){
      Node n = nc.node();
      layers.getLayer(nm.getInt(n)).add(n);
    }
    // The edges the old layerer reversed are turned back again.
    for(ListCell cell = reversedEdges.firstCell();cell != null; cell = cell.succ()){
      graph.reverseEdge((Edge)cell.getInfo());
    }
    // The temporary node map is released once the nodes have been placed, so no map stays attached
    // to the graph.
    graph.disposeNodeMap(nm);
  }

  /**
   * Gets the old layerer that is wrapped by this instance.
   * @return the old layerer that is wrapped by this instance.
   * @see #setOldLayerer
   */
  public y.layout.hierarchic.Layerer getOldLayerer() {
	  return oldLayerer;
  }

  /**
   * Sets the old layerer that will be wrapped by this instance.
   * @param oldLayerer the old layerer to be wrapped by this
   * instance. It must not be <code>null</code>.
   * @throws NullPointerException if <code>oldLayerer</code> is <code>null</code>. 
   * @see #getOldLayerer
   */
  public void setOldLayerer(y.layout.hierarchic.Layerer oldLayerer) {
    if (oldLayerer == null) {
      throw new NullPointerException();
    }
	  this.oldLayerer = oldLayerer;
  }

}
