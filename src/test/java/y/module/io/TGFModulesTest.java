/*
 * Runs TGFOutput and TGFInput through setURL and start on a Graph2DView, as a host would. It
 * checks the exact text of the written file, a read-back of labels, the options that drop node or
 * edge labels on either side, where the URL comes from, and how errors are handled. Files live in
 * a temporary folder, and read decodes them as UTF-8 for exact string comparison.
 */
package y.module.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import y.base.Edge;
import y.base.Node;
import y.view.EdgeLabel;
import y.view.Graph2D;
import y.view.Graph2DView;

/**
 * TGFOutput and TGFInput run the way a host runs modules.
 */
public class TGFModulesTest {
  /**
   * JUnit creates the folder before each test and deletes it afterwards.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  // a -> b labelled "a to b", b -> c unlabelled; node labels with a space
  private static Graph2D graph() {
    // Node c gets no label, which shows how an unlabelled node is written and read back.
    Graph2D g = new Graph2D();
    Node a = g.createNode();
    g.getRealizer(a).setLabelText("node a");
    Node b = g.createNode();
    g.getRealizer(b).setLabelText("b");
    Node c = g.createNode();
    Edge e = g.createEdge(a, b);
    EdgeLabel label = new EdgeLabel();
    label.setText("a to b");
    g.getRealizer(e).addLabel(label);
    g.createEdge(b, c);
    return g;
  }

  private static String edgeLabel(Graph2D g, Edge e) {
    // Returns null when the edge has no label, and otherwise the text of the first label.
    return g.getLabelLayout(e).length == 0 ? null : ((EdgeLabel) g.getLabelLayout(e)[0]).getText();
  }

  private static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), "UTF-8");
  }

  @Test
  public void roundTripThroughTGFOutputAndTGFInput() throws Exception {
    File f = tmp.newFile("g.tgf");
    TGFOutput out = new TGFOutput();
    out.setURL(f.toURI().toURL());
    out.start(new Graph2DView(graph()));
    // Nodes are numbered from 1 in creation order. Each node line is its id and label, a lone #
    // separates nodes from edges, and each edge line is source id, target id and label. c has no
    // label, so its line is just 3.
    assertEquals("1 node a\n2 b\n3\n#\n1 2 a to b\n2 3\n", read(f));

    Graph2D g = new Graph2D();
    // After reading, the graph holds exactly the three nodes from the file, so this extra node
    // must have been removed by the input.
    g.createNode();
    TGFInput in = new TGFInput();
    in.setURL(f.toURI().toURL());
    in.start(new Graph2DView(g));
    assertEquals(3, g.nodeCount());
    assertEquals(2, g.edgeCount());
    Node a = g.firstNode();
    assertEquals("node a", g.getRealizer(a).getLabelText());
    Edge e = a.outEdges().edge();
    assertEquals("b", g.getRealizer(e.target()).getLabelText());
    assertEquals("a to b", edgeLabel(g, e));
    Edge f2 = e.target().outEdges().edge();
    // A node with no label in the file reads back with empty label text, and an unlabelled edge
    // gets no label at all.
    assertEquals("", g.getRealizer(f2.target()).getLabelText());
    assertEquals(null, edgeLabel(g, f2));
  }

  @Test
  public void ignoreLabelOptions() throws Exception {
    File f = tmp.newFile("g.tgf");
    TGFOutput out = new TGFOutput();
    out.setURL(f.toURI().toURL());
    // Dropping node labels leaves only the ids on the node lines; edge labels are still written.
    out.getOptionHandler().set(TGFOutput.IGNORE_NODE_LABELS_OPTION, Boolean.TRUE);
    out.start(new Graph2DView(graph()));
    assertEquals("1\n2\n3\n#\n1 2 a to b\n2 3\n", read(f));

    // Overwrites the file with two labelled nodes and one labelled edge for the input option
    // checks.
    Files.write(f.toPath(), "1 node a\n2 b\n#\n1 2 a to b\n".getBytes("UTF-8"));
    Graph2D g = new Graph2D();
    TGFInput in = new TGFInput();
    in.setURL(f.toURI().toURL());
    in.getOptionHandler().set(TGFInput.IGNORE_EDGE_LABELS_OPTION, Boolean.TRUE);
    in.start(new Graph2DView(g));
    assertEquals("node a", g.getRealizer(g.firstNode()).getLabelText());
    assertEquals(null, edgeLabel(g, g.firstEdge()));

    in.getOptionHandler().set(TGFInput.IGNORE_EDGE_LABELS_OPTION, Boolean.FALSE);
    // The second start reuses g, and the count stays 2, so each read replaces the previous
    // contents instead of adding to them.
    in.getOptionHandler().set(TGFInput.IGNORE_NODE_LABELS_OPTION, Boolean.TRUE);
    in.start(new Graph2DView(g));
    assertEquals(2, g.nodeCount());
    assertEquals("", g.getRealizer(g.firstNode()).getLabelText());
    assertEquals("a to b", edgeLabel(g, g.firstEdge()));
  }

  @Test
  public void urlFromModuleOrGraphAndErrorPaths() throws Exception {
    // without a module URL the graph's URL is used
    File f = tmp.newFile("g.tgf");
    Graph2D g = graph();
    // The module has no URL of its own, so output goes to the file stored on the graph.
    g.setURL(f.toURI().toURL());
    new TGFOutput().start(new Graph2DView(g));
    assertEquals("1 node a", read(f).split("\n")[0]);

    // no URL anywhere
    try {
      // Neither the module nor the graph has a URL, so start must throw.
      new TGFOutput().start(new Graph2DView(graph()));
      fail();
    } catch (IllegalStateException ex) {
      assertEquals("No URL given", ex.getMessage());
    }

    // an unreadable file goes to exceptionHappened, and the graph stays as it was
    final List reported = new ArrayList();
    // Records every reported throwable and returns false.
    TGFInput in = new TGFInput() {
      protected boolean exceptionHappened(Throwable t) {
        reported.add(t);
        return false;
      }
    };
    in.setURL(new File(tmp.getRoot(), "missing.tgf").toURI().toURL());
    Graph2D h = graph();
    in.start(new Graph2DView(h));
    assertEquals(1, reported.size());
    // Exactly one FileNotFoundException must be reported for the missing file.
    assertSame(java.io.FileNotFoundException.class, reported.get(0).getClass());
    // The failed read leaves h with its three original nodes.
    assertEquals(3, h.nodeCount());
  }
}
