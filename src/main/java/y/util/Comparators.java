package y.util;

import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

/**
 * Comparison helpers and a stable merge sort. The sort does not rely on transitivity, so it
 * also accepts comparators that only define a partial order.
 */
public class Comparators {
  private Comparators() {
  }

  /**
   * Marker for comparators that are not transitive on purpose.
   */
  public interface PartialOrder {
  }

  /**
   * Returns -1, 0 or 1 as the first int is smaller than, equal to or greater than the second.
   */
  public static int compare(int i1, int i2) {
    return i1 < i2 ? -1 : (i1 > i2 ? 1 : 0);
  }

  /**
   * Returns -1, 0 or 1 as the first double is smaller than, equal to or greater than the second.
   */
  public static int compare(double d1, double d2) {
    return d1 < d2 ? -1 : (d1 > d2 ? 1 : 0);
  }

  /**
   * Sorts the array stably. A null comparator means natural order.
   */
  public static void sort(Object[] array, Comparator c) {
    sort(array, 0, array.length, c);
  }

  /**
   * Sorts the range [from, to) of the array stably. A null comparator means natural order.
   */
  public static void sort(Object[] array, int from, int to, Comparator c) {
    // Ranges of fewer than two elements return before any buffer is allocated.
    if (to - from < 2) {
      return;
    }
    // The buffer only ever holds the left run of one merge, indexed from 0.
    Object[] buffer = new Object[to - from];
    mergeSort(array, buffer, from, to, c);
  }

  /**
   * Sorts the list stably and writes the result back through its list iterator. A null
   * comparator means natural order.
   */
  public static void sort(List list, Comparator c) {
    Object[] array = list.toArray();
    sort(array, c);
    ListIterator it = list.listIterator();
    for (int i = 0; i < array.length; i++) {
      // The list must support set through its list iterator.
      it.next();
      it.set(array[i]);
    }
  }

  private static void mergeSort(Object[] a, Object[] buffer, int from, int to, Comparator c) {
    if (to - from < 2) {
      return;
    }
    // The unsigned shift keeps the midpoint correct even when from + to overflows an int.
    int mid = (from + to) >>> 1;
    mergeSort(a, buffer, from, mid, c);
    mergeSort(a, buffer, mid, to, c);
    int n = mid - from;
    // Only the left run is copied out. Writing at k never overtakes j, so the right run can stay
    // in place.
    System.arraycopy(a, from, buffer, 0, n);
    int i = 0;
    int j = mid;
    int k = from;
    while (i < n && j < to) {
      // take from the right run only if strictly smaller, which keeps equal elements in order
      if (cmp(c, a[j], buffer[i]) < 0) {
        a[k++] = a[j++];
      } else {
        a[k++] = buffer[i++];
      }
    }
    // Elements left over from the right run are already in their places.
    while (i < n) {
      a[k++] = buffer[i++];
    }
  }

  private static int cmp(Comparator c, Object o1, Object o2) {
    // With a null comparator, the elements must be Comparable or the cast throws.
    return c == null ? ((Comparable) o1).compareTo(o2) : c.compare(o1, o2);
  }
}
