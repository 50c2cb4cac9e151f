/*
 * Sorts the nodes inside each layer with a configurable comparator, one layer at a time from index
 * 0 upward. The order each layer ends up with depends only on that comparator, not on the other
 * layers.
 */
package y.layout.hierarchic.incremental;

import java.util.Comparator;

import y.base.YList;
import y.layout.LayoutGraph;

public class GivenSequenceSequencer implements Sequencer {
  private Comparator sequenceComparator;

  public GivenSequenceSequencer() {
    this(null);
  }
  
  public GivenSequenceSequencer(Comparator sequenceComparator) {
    setSequenceComparator(sequenceComparator);
  }
  
  /**
   * @return Returns the sequenceComparator.
   */
  public Comparator getSequenceComparator() {
    return sequenceComparator;
  }
  /**
   * @param sequenceComparator The sequenceComparator to set.
   */
  public void setSequenceComparator(Comparator sequenceComparator) {
    this.sequenceComparator = sequenceComparator;
  }
  public void sequenceNodeLayers(LayoutGraph coreGraph,
      Layers coreLayering, LayoutDataProvider commonData, ItemFactory itemFactory) {

    for(int i = 0; i < coreLayering.size(); ++i){
      // Copies the layer's nodes into a new list, sorts the copy, and hands the result to
      // setNodeOrder.
      YList cellsToSort = new YList(coreLayering.getLayer(i).getList().cursor());
      cellsToSort.sort(sequenceComparator);
      coreLayering.getLayer(i).setNodeOrder(cellsToSort);
    }
  }

}
