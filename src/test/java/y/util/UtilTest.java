package y.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import y.base.DataMap;
import y.base.Edge;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeMap;
import y.base.YList;
import y.util.pq.IntObjectPQ;

/**
 * Rules of the y.util helpers that the layout code rests on.
 */
public class UtilTest {

  /** Compares ints that differ by more than 1; closer ones count as equal (not transitive). */
  static final class ToleranceOrder implements Comparator, Comparators.PartialOrder {
    public int compare(Object o1, Object o2) {
      int a = ((int[]) o1)[0];
      int b = ((int[]) o2)[0];
      // Keys within 1 compare as equal (e.g. 1 and 2); keys further apart use plain int order
      // (e.g. 1 < 3).
      return Math.abs(a - b) <= 1 ? 0 : Comparators.compare(a, b);
    }
  }

  @Test
  public void sortIsStableMergeSortForPartialOrders() {
    // equal keys keep their order
    int[][] a = {{5, 0}, {1, 1}, {5, 2}, {1, 3}, {9, 4}, {5, 5}};
    Comparators.sort(a, new ToleranceOrder());
    // A stable sort keeps the three 5s in their input order 0, 2, 5.
    assertEquals("[1, 1][1, 3][5, 0][5, 2][5, 5][9, 4]", str(a));
    // 1 ~ 2 ~ 3 but 1 < 3: elements seen as equal are never swapped
    int[][] b = {{3, 0}, {2, 1}, {1, 2}, {3, 3}};
    Comparators.sort(b, new ToleranceOrder());
    // {1,2} moves ahead of {3,0} because 1 < 3, while {2,1} stays behind {3,0} because 2 and 3
    // compare as equal.
    assertEquals("[1, 2][3, 0][2, 1][3, 3]", str(b));

    // non-transitive order on a large random range: no exception, a permutation of the range
    Random r = new Random(7);
    Object[] big = new Object[2000];
    for (int i = 0; i < big.length; i++) {
      // The second slot holds the original index, so the result can be checked as a permutation.
      big[i] = new int[] {r.nextInt(60), i};
    }
    // Sorts only indices 100 to 1899; the end index is exclusive, as the check below shows.
    Comparators.sort(big, 100, 1900, new ToleranceOrder());
    boolean[] seen = new boolean[big.length];
    for (int i = 0; i < big.length; i++) {
      seen[((int[]) big[i])[1]] = true;
      if (i < 100 || i >= 1900) {
        assertEquals(i, ((int[]) big[i])[1]);
      }
    }
    for (int i = 0; i < seen.length; i++) {
      assertTrue(seen[i]);
    }

    // lists are written back in place; null means natural order (YList as in PGridStage)
    YList list = new YList(Arrays.asList(new Object[] {"c", "a", "b"}));
    Comparators.sort(list, null);
    assertEquals(Arrays.asList(new Object[] {"a", "b", "c"}), new ArrayList(list));
    List al = new ArrayList(Arrays.asList(new Object[] {new int[] {3, 0}, new int[] {0, 1}, new int[] {4, 2}}));
    Comparators.sort(al, new ToleranceOrder());
    assertEquals("[0, 1][3, 0][4, 2]", str(al.toArray()));
  }

  @Test
  public void intObjectPQOrdersAndResetsHandles() {
    DataMap handles = Maps.createHashedDataMap();
    // The same map is read afterwards to confirm that removal and clear reset the handles.
    IntObjectPQ pq = new IntObjectPQ(2, handles, handles);
    String[] items = {"a", "b", "c", "d", "e"};
    int[] prio = {50, 40, 30, 20, 10};
    for (int i = 0; i < items.length; i++) {
      pq.add(items[i], prio[i]);
    }
    // After these calls the order is a(5), e(10), c(15), d(20), b(40).
    pq.decreasePriority("a", 5);
    pq.decreasePriority("c", 15);
    assertTrue(pq.contains("b"));
    assertEquals("a", pq.removeMin());
    assertFalse(pq.contains("a"));
    assertNull(handles.get("a"));
    assertEquals("e", pq.removeMin());
    assertEquals("c", pq.removeMin());

    // the removed item can be queued again; clear resets every remaining handle
    pq.add("a", 1);
    assertTrue(pq.contains("a"));
    pq.clear();
    assertTrue(pq.isEmpty());
    assertNull(handles.get("a"));
    assertNull(handles.get("b"));
    assertFalse(pq.contains("d"));
  }

  @Test
  public void mapsStoreThroughArraysAndTypedValues() {
    Graph g = new Graph();
    Node n0 = g.createNode();
    Node n1 = g.createNode();
    Edge e = g.createEdge(n1, n0);

    // index maps read and write the given arrays
    int[] ranks = new int[2];
    NodeMap rankMap = Maps.createIndexNodeMap(ranks);
    rankMap.setInt(n1, 7);
    // The index map writes straight into the array at the node's index (n1 is 1).
    assertEquals(7, ranks[n1.index()]);
    ranks[n0.index()] = 3;
    assertEquals(3, rankMap.getInt(n0));
    // get boxes the array's int into an Integer.
    assertEquals(new Integer(3), rankMap.get(n0));
    boolean[] marks = new boolean[1];
    EdgeMap markMap = Maps.createIndexEdgeMap(marks);
    markMap.setBool(e, true);
    // e is the only edge, so its index is 0.
    assertTrue(marks[0]);
    // n1 has index 1, which maps to true.
    assertTrue(Maps.createIndexNodeMap(new boolean[] {false, true}).getBool(n1));

    // hashed maps box typed values and read missing ones as defaults
    NodeMap hashed = Maps.createHashedNodeMap();
    hashed.setInt(n0, 3);
    assertEquals(new Integer(3), hashed.get(n0));
    assertEquals(3, hashed.getInt(n0));
    hashed.setDouble(n1, 2.5);
    assertEquals(2.5, hashed.getDouble(n1), 0);
    // An edge key the node map never stored reads as false and null rather than failing.
    assertFalse(hashed.getBool(e));
    assertNull(hashed.get(e));
    assertEquals(0, Maps.createHashedEdgeMap().getInt(e));

    // HighPerformanceIntMap goes through the given map and has a default
    Maps.HighPerformanceIntMap hp = new Maps.HighPerformanceIntMap(hashed, hashed, -1);
    assertEquals(-1, hp.getInt(e));
    hp.setInt(e, 4);
    assertEquals(new Integer(4), hashed.get(e));
    assertEquals(4, hp.getInt(e));
  }

  private static String str(Object[] a) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < a.length; i++) {
      int[] p = (int[]) a[i];
      sb.append("[").append(p[0]).append(", ").append(p[1]).append("]");
    }
    return sb.toString();
  }
}
