/*
 * Reads a layouter name and a graph from the command line, runs the layouter, prints every node
 * centre and edge path, and optionally writes the graph to a file. The graph comes from one TGF
 * file or from a-b edge arguments. A trailing "-o FILE" pair is recognised only at the very end
 * and is removed before the remaining arguments are read. Edge arguments share a name-to-node map,
 * so a repeated name refers to the same node.
 */
package example;

import java.io.File;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import layout.circular.CircularLayouter;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.YPoint;
import y.geom.YPointCursor;
import y.layout.Layouter;
import y.layout.hierarchic.IncrementalHierarchicLayouter;
import y.layout.organic.OrganicLayouter;
import y.layout.orthogonal.DirectedOrthogonalLayouter;
import y.layout.tree.BalloonLayouter;
import y.layout.tree.TreeLayouter;
import y.module.io.GIFOutput;
import y.module.io.IOHandlerModule;
import y.module.io.ImageIoOutput;
import y.module.io.JPGOutput;
import y.module.io.TGFInput;
import y.module.io.TGFOutput;
import y.view.Graph2D;
import y.view.Graph2DView;

/**
 * Runs a layouter on a small graph and prints the result.
 * Usage: <code>LayoutExample LAYOUTER (EDGE... | FILE.tgf) [-o FILE]</code>, where LAYOUTER is
 * balloon, circular, hierarchic, organic, orthogonal or tree, each edge is written <code>a-b</code>, and the output file
 * ends in .tgf, .gif, .jpg or .png.
 */
public class LayoutExample {
  private static final String USAGE = "usage: LayoutExample balloon|circular|hierarchic|organic|orthogonal|tree (a-b [b-c ...] | FILE.tgf) [-o FILE.tgf|.gif|.jpg|.png]";

  /**
   * Lays out the graph given on the command line and prints each node's centre and each
   * edge's path.
   */
  public static void main(String[] args) throws MalformedURLException {
    int end = args.length;
    IOHandlerModule output = null;
    // With "tree a-b -o out.png", end drops from 4 to 2, leaving only the layouter name and "a-b"
    // to parse.
    if (end >= 2 && "-o".equals(args[end - 2])) {
      output = createOutput(args[end - 1]);
      end -= 2;
    }
    Layouter layouter = end < 2 ? null : createLayouter(args[0]);
    // Rejects an unknown layouter name, fewer than two remaining arguments, or an -o file with an
    // unsupported extension; usage() exits, so later code can rely on a non-null layouter.
    if (layouter == null || (end == args.length - 2 && output == null)) {
      usage();
    }
    Graph2D graph = new Graph2D();
    // Only a lone argument ending in .tgf is read as a file; otherwise each argument is an edge,
    // so "tree a-b b-c" builds three nodes and two edges.
    if (end == 2 && args[1].endsWith(".tgf")) {
      run(new TGFInput(), graph, args[1]);
    } else {
      Map nodes = new HashMap();
      for (int i = 1; i < end; i++) {
        // The limit -1 keeps empty trailing parts, so "a-" splits into two parts with an empty
        // second name and is rejected, while "a-b-c" gives three parts and is also rejected.
        String[] names = args[i].split("-", -1);
        if (names.length != 2 || names[0].length() == 0 || names[1].length() == 0) {
          usage();
        }
        graph.createEdge(node(graph, nodes, names[0]), node(graph, nodes, names[1]));
      }
    }
    layouter.doLayout(graph);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      System.out.println("node " + graph.getRealizer(v).getLabelText() + " " + format(graph.getCenter(v)));
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      StringBuffer line = new StringBuffer("edge " + graph.getRealizer(e.source()).getLabelText()
          + "-" + graph.getRealizer(e.target()).getLabelText());
      for (YPointCursor pc = graph.getPath(e).points(); pc.ok(); pc.next()) {
        line.append(' ').append(format(pc.point()));
      }
      System.out.println(line);
    }
    if (output != null) {
      // The output file is the last argument, because output is non-null only when the -o pair was
      // stripped from the end.
      run(output, graph, args[args.length - 1]);
    }
  }

  private static IOHandlerModule createOutput(String file) {
    if (file.endsWith(".tgf")) {
      return new TGFOutput();
    } else if (file.endsWith(".gif")) {
      return new GIFOutput();
    } else if (file.endsWith(".jpg")) {
      return new JPGOutput();
    } else if (file.endsWith(".png")) {
      return new ImageIoOutput(ImageIO.getImageWritersByFormatName("png").next());
    }
    return null;
  }

  // runs the module on the graph the way a host does, with the file as its URL
  private static void run(IOHandlerModule module, Graph2D graph, String file) throws MalformedURLException {
    // The module reads or writes through this URL, and start runs it on a view wrapping the graph.
    module.setURL(new File(file).toURI().toURL());
    module.start(new Graph2DView(graph));
  }

  private static Layouter createLayouter(String name) {
    if ("balloon".equals(name)) {
      return new BalloonLayouter();
    } else if ("circular".equals(name)) {
      return new CircularLayouter();
    } else if ("hierarchic".equals(name)) {
      return new IncrementalHierarchicLayouter();
    } else if ("organic".equals(name)) {
      return new OrganicLayouter();
    } else if ("orthogonal".equals(name)) {
      return new DirectedOrthogonalLayouter();
    } else if ("tree".equals(name)) {
      return new TreeLayouter();
    }
    return null;
  }

  private static Node node(Graph2D graph, Map nodes, String name) {
    // Looking up the name first makes a node that appears in several edges get only one graph
    // node.
    Node v = (Node) nodes.get(name);
    if (v == null) {
      v = graph.createNode();
      graph.setSize(v, 30, 30);
      graph.getRealizer(v).setLabelText(name);
      nodes.put(name, v);
    }
    return v;
  }

  private static String format(YPoint p) {
    // Rounds each coordinate to one decimal, e.g. 12.345 becomes round(123.45) / 10.0 = 12.3.
    return "(" + Math.round(p.x * 10) / 10.0 + "," + Math.round(p.y * 10) / 10.0 + ")";
  }

  private static void usage() {
    System.err.println(USAGE);
    // Exiting with status 1 ensures no later code runs on invalid arguments.
    System.exit(1);
  }
}
