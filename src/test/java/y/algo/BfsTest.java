/*
 * Tests Bfs.getLayers on the graph from build: layers start from given core nodes, each further
 * layer holds the newly reached neighbours of the previous one, and the layer map gives each node
 * its layer index, or -1 when it is not reached.
 */
package y.algo;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import y.base.Graph;
import y.base.Node;
import y.base.NodeList;
import y.base.NodeMap;

public class BfsTest {
  private Graph g;
  private Node a, b, c, d, e;
  private NodeMap layer;

  /** a -> b -> c, d -> b, e isolated. */
  private void build() {
    g = new Graph();
    a = g.createNode();
    b = g.createNode();
    c = g.createNode();
    d = g.createNode();
    e = g.createNode();
    g.createEdge(a, b);
    g.createEdge(b, c);
    g.createEdge(d, b);
    layer = g.createNodeMap();
  }

  private static void assertLayers(Object[][] expected, NodeList[] layers) {
    assertEquals(expected.length, layers.length);
    for (int i = 0; i < expected.length; i++) {
      assertEquals(Arrays.asList(expected[i]), layers[i]);
    }
  }

  @Test
  public void undirectedLayersFromCores() {
    build();
    // Undirected, so d is reached backwards along d -> b and lands in layer 2 beside c.
    NodeList[] layers = Bfs.getLayers(g, new NodeList(a), layer);
    assertLayers(new Object[][]{{a}, {b}, {c, d}}, layers);
    assertEquals(2, layer.getInt(d));
    assertEquals(-1, layer.getInt(e));

    NodeMap core = g.createNodeMap();
    core.setBool(c, true);
    core.setBool(e, true);
    // Cores given as a boolean map; e has no edges, so it appears only in layer 0.
    layers = Bfs.getLayers(g, core, layer);
    assertLayers(new Object[][]{{c, e}, {b}, {a, d}}, layers);
    assertEquals(0, layer.getInt(e));
  }

  @Test
  public void directedLayersAndMaximum() {
    build();
    // Directed: only out-edges are followed, so d is never reached and gets -1.
    assertLayers(new Object[][]{{a}, {b}, {c}}, Bfs.getLayers(g, new NodeList(a), true, layer, 10));
    assertEquals(-1, layer.getInt(d));
    // direction 1 follows in-edges
    assertLayers(new Object[][]{{c}, {b}, {a, d}}, Bfs.getLayers(g, new NodeList(c), (byte) 1, layer, 10));
    assertEquals(-1, layer.getInt(e));
    // at most two layers; the nodes of the third get -1
    assertLayers(new Object[][]{{a}, {b}}, Bfs.getLayers(g, new NodeList(a), false, layer, 2));
    assertEquals(1, layer.getInt(b));
    assertEquals(-1, layer.getInt(c));
  }
}
