package y.util.pq;

import y.base.DataAcceptor;
import y.base.DataProvider;

/**
 * A binary min-heap of objects with int priorities. The heap slot of each element is stored
 * with the element itself through the given provider and acceptor; it is null while the
 * element is not in the queue.
 */
public class IntObjectPQ {
  private Slot[] heap;
  private int size;
  private final DataProvider getHandle;
  private final DataAcceptor setHandle;

  /**
   * Creates an empty queue for about <code>capacity</code> elements whose slots are read
   * through <code>getHandle</code> and written through <code>setHandle</code>.
   */
  public IntObjectPQ(int capacity, DataProvider getHandle, DataAcceptor setHandle) {
    // At least one slot is kept: with capacity 0, doubling in add would yield 2 * 0 = 0 slots.
    this.heap = new Slot[Math.max(capacity, 1)];
    this.getHandle = getHandle;
    this.setHandle = setHandle;
  }

  /**
   * Adds an element that is not yet in the queue.
   */
  public void add(Object o, int priority) {
    if (size == heap.length) {
      // Full arrays double, for example 4 slots become 8, so adding stays amortised constant time.
      Slot[] h = new Slot[2 * size];
      System.arraycopy(heap, 0, h, 0, size);
      heap = h;
    }
    Slot s = new Slot(o, priority, size);
    heap[size++] = s;
    // The handle is stored before sifting; up updates s.pos in place, so the handle keeps tracking
    // the slot.
    setHandle.set(o, s);
    up(s.pos);
  }

  /**
   * Lowers the priority of an element in the queue to the given value.
   */
  public void decreasePriority(Object o, int priority) {
    // This only sifts toward the root, so the new priority must not exceed the old one. The
    // element must be queued, or s is null.
    Slot s = (Slot) getHandle.get(o);
    s.priority = priority;
    up(s.pos);
  }

  /**
   * Removes and returns an element of minimal priority and clears its slot.
   */
  public Object removeMin() {
    Slot min = heap[0];
    size--;
    if (size > 0) {
      // The last slot fills the root and sinks back into place; its pos must follow before down
      // reads it.
      heap[0] = heap[size];
      heap[0].pos = 0;
      heap[size] = null;
      down(0);
    } else {
      heap[0] = null;
    }
    // Clearing the handle makes contains false for the removed element.
    setHandle.set(min.item, null);
    return min.item;
  }

  /**
   * Returns true if the element is in this queue.
   */
  public boolean contains(Object o) {
    return getHandle.get(o) != null;
  }

  /**
   * Returns true if the queue holds no element.
   */
  public boolean isEmpty() {
    return size == 0;
  }

  /**
   * Removes all elements and clears their slots.
   */
  public void clear() {
    for (int i = 0; i < size; i++) {
      // Every queued element gets its handle cleared, so contains is false for all of them
      // afterwards.
      setHandle.set(heap[i].item, null);
      heap[i] = null;
    }
    size = 0;
  }

  private void up(int i) {
    Slot s = heap[i];
    while (i > 0) {
      // Parent of i is (i - 1) / 2: slots 5 and 6 both have parent 2.
      int parent = (i - 1) >> 1;
      Slot p = heap[parent];
      // Stopping on equal priority keeps equal elements from swapping needlessly.
      if (p.priority <= s.priority) {
        break;
      }
      heap[i] = p;
      p.pos = i;
      i = parent;
    }
    // The moving slot is written only once, into the final hole, with its pos.
    heap[i] = s;
    s.pos = i;
  }

  private void down(int i) {
    Slot s = heap[i];
    while (true) {
      // Children of i are 2i + 1 and 2i + 2: slot 2 has children 5 and 6.
      int child = 2 * i + 1;
      if (child >= size) {
        break;
      }
      // Following the smaller child keeps the heap order for the sibling that stays.
      if (child + 1 < size && heap[child + 1].priority < heap[child].priority) {
        child++;
      }
      if (heap[child].priority >= s.priority) {
        break;
      }
      heap[i] = heap[child];
      heap[i].pos = i;
      i = child;
    }
    heap[i] = s;
    s.pos = i;
  }

  /**
   * The handle of a queued element: the element, its priority and its heap position.
   */
  static final class Slot {
    final Object item;
    int priority;
    int pos;

    Slot(Object item, int priority, int pos) {
      this.item = item;
      this.priority = priority;
      this.pos = pos;
    }
  }
}
