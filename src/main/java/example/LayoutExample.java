package example;

import java.util.HashMap;
import java.util.Map;

import layout.circular.CircularLayouter;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.YPoint;
import y.geom.YPointPath;
import y.layout.Layouter;
import y.layout.organic.OrganicLayouter;
import y.layout.tree.BalloonLayouter;
import y.layout.tree.TreeLayouter;
import y.view.Graph2D;

/**
 * Runs a layouter on a small graph and prints the result.
 * Usage: <code>LayoutExample LAYOUTER EDGE...</code>, where LAYOUTER is balloon, circular, organic or tree
 * and each edge is written <code>a-b</code>.
 */
public class LayoutExample {
  private static final String USAGE = "usage: LayoutExample balloon|circular|organic|tree a-b [b-c ...]";

  /**
   * Lays out the graph given on the command line and prints each node's centre and each
   * edge's path.
   */
  public static void main(String[] args) {
    Layouter layouter = args.length < 2 ? null : createLayouter(args[0]);
    if (layouter == null) {
      usage();
    }
    Graph2D graph = new Graph2D();
    Map nodes = new HashMap();
    for (int i = 1; i < args.length; i++) {
      String[] names = args[i].split("-", -1);
      if (names.length != 2 || names[0].length() == 0 || names[1].length() == 0) {
        usage();
      }
      graph.createEdge(node(graph, nodes, names[0]), node(graph, nodes, names[1]));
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
      YPointPath path = graph.getPath(e);
      for (int i = 0; i < path.length(); i++) {
        line.append(' ').append(format(path.toArray()[i]));
      }
      System.out.println(line);
    }
  }

  private static Layouter createLayouter(String name) {
    if ("balloon".equals(name)) {
      return new BalloonLayouter();
    } else if ("circular".equals(name)) {
      return new CircularLayouter();
    } else if ("organic".equals(name)) {
      return new OrganicLayouter();
    } else if ("tree".equals(name)) {
      return new TreeLayouter();
    }
    return null;
  }

  private static Node node(Graph2D graph, Map nodes, String name) {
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
    return "(" + Math.round(p.x * 10) / 10.0 + "," + Math.round(p.y * 10) / 10.0 + ")";
  }

  private static void usage() {
    System.err.println(USAGE);
    System.exit(1);
  }
}
