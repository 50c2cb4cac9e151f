package y.base;

/**
 * A cell of a {@link YList}. It holds one element and links to its neighbours.
 * A cell that was removed from its list keeps its links.
 */
public class ListCell {
  /**
   * info is null only if null was stored; ListCell never replaces it itself.
   */
  Object info;
  /**
   * prev and next are null only at the list ends. Removal leaves them set, so a cursor can step on
   * from a removed cell.
   */
  ListCell prev;
  ListCell next;

  ListCell(Object info) {
    this.info = info;
  }

  /**
   * Returns the element held by this cell.
   */
  public Object getInfo() {
    return info;
  }

  /**
   * Replaces the element held by this cell.
   */
  public void setInfo(Object info) {
    this.info = info;
  }

  /**
   * Returns the next cell, or null at the end of the list.
   */
  public ListCell succ() {
    return next;
  }

  /**
   * Returns the previous cell, or null at the start of the list.
   */
  public ListCell pred() {
    return prev;
  }
}
