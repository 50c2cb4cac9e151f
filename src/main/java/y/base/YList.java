package y.base;

import java.util.AbstractSequentialList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import y.util.Comparators;

/**
 * A doubly linked list of {@link ListCell}s that is also a <code>java.util.List</code>.
 * Besides the list methods it offers stack, queue and cell operations.
 * Two lists are equal only if they are the same object.
 */
public class YList extends AbstractSequentialList {
  /**
   * first is null exactly when last is null and size is 0. size must equal the number of linked
   * cells, because the iterator's hasNext() relies on it.
   */
  private ListCell first;
  private ListCell last;
  private int size;

  /**
   * Creates an empty list.
   */
  public YList() {
  }

  /**
   * Creates a list with the elements the cursor yields from its current position on.
   */
  public YList(YCursor c) {
    addAll(c);
  }

  /**
   * Creates a list with the elements of the collection.
   */
  public YList(Collection c) {
    addAll(c);
  }

  /**
   * Returns the number of elements.
   */
  public int size() {
    return size;
  }

  /**
   * Returns true if the list has no elements.
   */
  public boolean isEmpty() {
    return size == 0;
  }

  /**
   * Appends the element and returns true.
   */
  public boolean add(Object o) {
    addLast(o);
    return true;
  }

  /**
   * Appends the elements the cursor yields from its current position on.
   */
  public void addAll(YCursor c) {
    for (; c.ok(); c.next()) {
      addLast(c.current());
    }
  }

  /**
   * Inserts the element at the front and returns its new cell.
   */
  public ListCell addFirst(Object o) {
    ListCell c = new ListCell(o);
    addFirstCell(c);
    return c;
  }

  /**
   * Appends the element and returns its new cell.
   */
  public ListCell addLast(Object o) {
    ListCell c = new ListCell(o);
    addLastCell(c);
    return c;
  }

  /**
   * Links the given cell in at the front. The cell must not be part of this list; where it comes
   * from is not checked.
   */
  public void addFirstCell(ListCell c) {
    // The cell's old links are overwritten. If it still sits in another list, that list keeps
    // pointing at it.
    c.prev = null;
    c.next = first;
    if (first != null) {
      first.prev = c;
    } else {
      last = c;
    }
    first = c;
    size++;
    // modCount is inherited from AbstractList. The subList views of that class compare against it
    // to detect changes.
    modCount++;
  }

  /**
   * Links the given cell in at the end. The cell must not be part of this list; where it comes
   * from is not checked.
   */
  public void addLastCell(ListCell c) {
    c.next = null;
    c.prev = last;
    if (last != null) {
      last.next = c;
    } else {
      first = c;
    }
    last = c;
    size++;
    modCount++;
  }

  /**
   * Inserts the element before the given cell (at the end if the cell is null) and returns the
   * new cell.
   */
  public ListCell insertBefore(Object o, ListCell ref) {
    if (ref == null) {
      return addLast(o);
    }
    ListCell c = new ListCell(o);
    linkBefore(c, ref);
    return c;
  }

  /**
   * Inserts the element after the given cell (at the front if the cell is null) and returns the
   * new cell.
   */
  public ListCell insertAfter(Object o, ListCell ref) {
    if (ref == null) {
      return addFirst(o);
    }
    ListCell c = new ListCell(o);
    linkAfter(c, ref);
    return c;
  }

  /**
   * ref must be a cell of this list; a foreign ref would relink the other list while this list's
   * size grows.
   */
  void linkBefore(ListCell c, ListCell ref) {
    c.next = ref;
    c.prev = ref.prev;
    if (ref.prev != null) {
      ref.prev.next = c;
    } else {
      first = c;
    }
    ref.prev = c;
    size++;
    modCount++;
  }

  void linkAfter(ListCell c, ListCell ref) {
    c.prev = ref;
    c.next = ref.next;
    if (ref.next != null) {
      ref.next.prev = c;
    } else {
      last = c;
    }
    ref.next = c;
    size++;
    modCount++;
  }

  /**
   * Unlinks the cell from this list and returns its element. The removed cell keeps its
   * links to its former neighbours, so a walk can go on from it.
   */
  public Object removeCell(ListCell c) {
    // c must currently be a cell of this list; this is not checked, and size is decremented
    // regardless.
    if (c.prev != null) {
      c.prev.next = c.next;
    } else {
      first = c.next;
    }
    if (c.next != null) {
      c.next.prev = c.prev;
    } else {
      last = c.prev;
    }
    size--;
    modCount++;
    return c.info;
  }

  /**
   * Removes the element the cursor points to. The cursor stays on the removed cell, so a
   * following <code>next()</code> moves on to its former successor.
   */
  public void removeAt(YCursor c) {
    // The cursor must be a ListCursor of this list; any other cursor type throws
    // ClassCastException here.
    removeCell(((ListCursor) c).cell);
  }

  /**
   * Inserts the element at the front and returns its new cell.
   */
  public ListCell push(Object o) {
    return addFirst(o);
  }

  /**
   * Removes and returns the first element.
   */
  public Object pop() {
    if (first == null) {
      throw new NoSuchElementException();
    }
    return removeCell(first);
  }

  /**
   * Removes and returns the last element.
   */
  public Object popLast() {
    if (last == null) {
      throw new NoSuchElementException();
    }
    return removeCell(last);
  }

  /**
   * Returns the first element without removing it.
   */
  public Object peek() {
    return first();
  }

  /**
   * Returns the first element.
   */
  public Object first() {
    if (first == null) {
      throw new NoSuchElementException();
    }
    return first.info;
  }

  /**
   * Returns the last element.
   */
  public Object last() {
    if (last == null) {
      throw new NoSuchElementException();
    }
    return last.info;
  }

  /**
   * Returns the first cell, or null if the list is empty.
   */
  public ListCell firstCell() {
    return first;
  }

  /**
   * Returns the last cell, or null if the list is empty.
   */
  public ListCell lastCell() {
    return last;
  }

  /**
   * Returns the cell after the given one, or null.
   */
  public ListCell succCell(ListCell c) {
    return c.next;
  }

  /**
   * Returns the cell after the given one; after the last cell comes the first.
   */
  public ListCell cyclicSucc(ListCell c) {
    return c.next != null ? c.next : first;
  }

  /**
   * Returns the cell before the given one; before the first cell comes the last.
   */
  public ListCell cyclicPred(ListCell c) {
    return c.prev != null ? c.prev : last;
  }

  /**
   * Replaces the element of the given cell.
   */
  public void setInfo(ListCell c, Object o) {
    c.info = o;
  }

  // returns the cell holding the first element equal to o, or null
  private ListCell findCell(Object o) {
    for (ListCell c = first; c != null; c = c.next) {
      if (o == null ? c.info == null : o.equals(c.info)) {
        return c;
      }
    }
    return null;
  }

  /**
   * Returns the index of the first element equal to <code>o</code>, or -1.
   */
  public int indexOf(Object o) {
    int i = 0;
    for (ListCell c = first; c != null; c = c.next, i++) {
      if (o == null ? c.info == null : o.equals(c.info)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns true if the list holds an element equal to <code>o</code>.
   */
  public boolean contains(Object o) {
    return findCell(o) != null;
  }

  /**
   * Removes the first element equal to <code>o</code>; returns true if there was one.
   */
  public boolean remove(Object o) {
    ListCell c = findCell(o);
    if (c == null) {
      return false;
    }
    removeCell(c);
    return true;
  }

  /**
   * Removes all elements.
   */
  public void clear() {
    // Only the ends are dropped, and the cells keep their links to each other. A cursor still on
    // one of them can walk the old chain.
    first = null;
    last = null;
    size = 0;
    modCount++;
  }

  /**
   * Returns the element at the given position.
   */
  public Object get(int i) {
    return cellAt(i).info;
  }

  ListCell cellAt(int i) {
    if (i < 0 || i >= size) {
      throw new IndexOutOfBoundsException("Index: " + i + ", Size: " + size);
    }
    ListCell c;
    // The walk starts from the nearer end. For size 10 and i 7, it takes two steps back from last.
    if (i < size / 2) {
      c = first;
      for (int k = 0; k < i; k++) {
        c = c.next;
      }
    } else {
      c = last;
      for (int k = size - 1; k > i; k--) {
        c = c.prev;
      }
    }
    return c;
  }

  /**
   * Reverses the order of the cells.
   */
  public void reverse() {
    // The loop advances through prev because the links of c were just swapped, so prev now holds
    // the old next.
    for (ListCell c = first; c != null; c = c.prev) {
      ListCell t = c.next;
      c.next = c.prev;
      c.prev = t;
    }
    ListCell t = first;
    first = last;
    last = t;
    modCount++;
  }

  /**
   * Moves all cells of <code>other</code> to the end of this list; <code>other</code> is empty
   * afterwards.
   */
  public void splice(YList other) {
    // Splicing a list into itself would link last to first and make a cycle, so it is skipped.
    if (other == this || other.first == null) {
      return;
    }
    if (last == null) {
      first = other.first;
    } else {
      last.next = other.first;
      other.first.prev = last;
    }
    last = other.last;
    size += other.size;
    modCount++;
    // Clearing resets only the fields of other; its cells now belong to this list, and this takes
    // constant time.
    other.clear();
  }

  /**
   * Sorts the elements by their natural order. The sort is stable.
   */
  public void sort() {
    sort(null);
  }

  /**
   * Sorts the cells with the comparator (natural order if null). The sort is a stable merge
   * sort that also works with comparators that are not transitive. Cells keep their elements.
   */
  public void sort(Comparator comp) {
    if (size < 2) {
      return;
    }
    ListCell[] cells = new ListCell[size];
    int i = 0;
    for (ListCell c = first; c != null; c = c.next) {
      cells[i++] = c;
    }
    // Sorting the cells rather than the elements keeps every handed-out ListCell valid with its
    // element.
    Comparators.sort(cells, new CellComparator(comp));
    // The list is rebuilt with addLastCell, which counts size back up to cells.length and bumps
    // modCount.
    first = null;
    last = null;
    size = 0;
    for (i = 0; i < cells.length; i++) {
      addLastCell(cells[i]);
    }
  }

  /**
   * Returns a cursor over the elements, placed on the first one.
   */
  public YCursor cursor() {
    return new ListCursor(this);
  }

  /**
   * Returns an iterator over the elements.
   */
  public Iterator iterator() {
    return new CellIterator(0);
  }

  /**
   * Returns a list iterator that starts at the given position.
   */
  public ListIterator listIterator(int index) {
    return new CellIterator(index);
  }

  /**
   * Compares by identity.
   */
  public boolean equals(Object o) {
    return this == o;
  }

  /**
   * Returns the identity hash code.
   */
  public int hashCode() {
    return System.identityHashCode(this);
  }

  private static final class CellComparator implements Comparator {
    private final Comparator comp;

    CellComparator(Comparator comp) {
      this.comp = comp;
    }

    public int compare(Object a, Object b) {
      Object x = ((ListCell) a).info;
      Object y = ((ListCell) b).info;
      // With a null comparator, the elements must be Comparable, or this throws
      // ClassCastException.
      return comp == null ? ((Comparable) x).compareTo(y) : comp.compare(x, y);
    }
  }

  /**
   * List iterator working directly on the cells.
   */
  private final class CellIterator implements ListIterator {
    private ListCell next;
    private ListCell lastReturned;
    private int nextIndex;

    CellIterator(int index) {
      if (index < 0 || index > size) {
        throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
      }
      // An index equal to size places the iterator after the last cell, with no next cell.
      next = index == size ? null : cellAt(index);
      nextIndex = index;
    }

    public boolean hasNext() {
      return nextIndex < size;
    }

    public Object next() {
      if (next == null) {
        throw new NoSuchElementException();
      }
      lastReturned = next;
      next = next.next;
      nextIndex++;
      return lastReturned.info;
    }

    public boolean hasPrevious() {
      return nextIndex > 0;
    }

    public Object previous() {
      if (nextIndex == 0) {
        throw new NoSuchElementException();
      }
      // When the iterator is past the end, stepping back yields the last cell.
      next = next == null ? last : next.prev;
      lastReturned = next;
      nextIndex--;
      return lastReturned.info;
    }

    public int nextIndex() {
      return nextIndex;
    }

    public int previousIndex() {
      return nextIndex - 1;
    }

    public void remove() {
      if (lastReturned == null) {
        throw new IllegalStateException();
      }
      // After previous(), the removed cell is also next, so next moves on and the index stays.
      // After next(), the index drops by one.
      if (lastReturned == next) {
        next = next.next;
      } else {
        nextIndex--;
      }
      removeCell(lastReturned);
      lastReturned = null;
    }

    public void set(Object o) {
      if (lastReturned == null) {
        throw new IllegalStateException();
      }
      lastReturned.info = o;
    }

    /**
     * The element goes in before next. Raising nextIndex means a following next() returns the same
     * element it would have returned before.
     */
    public void add(Object o) {
      if (next == null) {
        addLast(o);
      } else {
        linkBefore(new ListCell(o), next);
      }
      nextIndex++;
      lastReturned = null;
    }
  }

  /**
   * Cursor over the cells of a list. It stays usable after its current cell was removed,
   * because removed cells keep their links.
   */
  static class ListCursor implements NodeCursor, EdgeCursor {
    private final YList list;
    ListCell cell;

    ListCursor(YList list) {
      this.list = list;
      // On an empty list, cell starts as null and ok() is false.
      this.cell = list.first;
    }

    public boolean ok() {
      return cell != null;
    }

    public void next() {
      // Call this only while ok() is true; a null cell throws NullPointerException.
      cell = cell.next;
    }

    public void prev() {
      cell = cell.prev;
    }

    public void toFirst() {
      cell = list.first;
    }

    public void cyclicNext() {
      // This wraps to the first cell after the last, so the walk never ends on a non-empty list.
      cell = cell.next != null ? cell.next : list.first;
    }

    public Object current() {
      return cell.info;
    }

    public Node node() {
      return (Node) cell.info;
    }

    public Edge edge() {
      return (Edge) cell.info;
    }

    public int size() {
      return list.size;
    }
  }
}
