package y.io;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.layout.EdgeLabelLayout;
import y.view.EdgeLabel;
import y.view.Graph2D;

/**
 * Reads and writes the Trivial Graph Format: a line `id label` per node, a line `#`, then a line
 * `sourceId targetId label` per edge. Labels may be empty and may contain spaces; they can be
 * left out on reading and writing. Files are read and written as UTF-8.
 */
public class TGFIOHandler extends IOHandler {
  private boolean ignoreNodeLabels;
  private boolean ignoreEdgeLabels;

  /**
   * Sets whether node labels are left out.
   */
  public void setIgnoreNodeLabels(boolean ignore) {
    ignoreNodeLabels = ignore;
  }

  /**
   * Sets whether edge labels are left out.
   */
  public void setIgnoreEdgeLabels(boolean ignore) {
    ignoreEdgeLabels = ignore;
  }

  /**
   * Clears the graph and fills it with the nodes and edges of the TGF file. Blank lines are
   * skipped; an edge to an id without node line is an IOException.
   */
  public void read(Graph2D graph, URL url) throws IOException {
    BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
    try {
      // Cleared only after the URL has opened, so a stream that fails to open leaves the graph as
      // it was.
      graph.clear();
      Map nodes = new HashMap();
      boolean edgePart = false;
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        line = line.trim();
        if (line.length() == 0) {
          continue;
        }
        // Every line starting with "#" switches to edges; any later such line is skipped too.
        if (line.startsWith("#")) {
          edgePart = true;
          continue;
        }
        // The limit keeps the label whole after its leading ids. "1 My node" gives ["1", "My
        // node"]; "1 2 a b" gives ["1", "2", "a b"].
        String[] parts = line.split("\\s+", edgePart ? 3 : 2);
        if (!edgePart) {
          Node v = graph.createNode();
          // A repeated id still creates a node, but the map then holds the later one, and edges go
          // to it.
          nodes.put(parts[0], v);
          if (parts.length > 1 && !ignoreNodeLabels) {
            // Without a label part, the realizer keeps its default label text.
            graph.getRealizer(v).setLabelText(parts[1]);
          }
        } else {
          Node s = (Node) nodes.get(parts[0]);
          // An edge line with a single id has no target and ends in the IOException below.
          Node t = parts.length > 1 ? (Node) nodes.get(parts[1]) : null;
          if (s == null || t == null) {
            throw new IOException("Unknown node in edge line: " + line);
          }
          Edge e = graph.createEdge(s, t);
          if (parts.length > 2 && !ignoreEdgeLabels) {
            EdgeLabel label = new EdgeLabel();
            label.setText(parts[2]);
            graph.getRealizer(e).addLabel(label);
          }
        }
      }
    } finally {
      in.close();
    }
  }

  /**
   * Writes the graph to the named file. Nodes get the ids 1, 2, ... in graph order; an edge's
   * label is its first label's text.
   */
  public void write(Graph2D graph, String name) throws IOException {
    Writer out = new OutputStreamWriter(new FileOutputStream(name), "UTF-8");
    try {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        String label = ignoreNodeLabels ? "" : graph.getRealizer(v).getLabelText();
        // Ids are index + 1, 1-based by position, so ids read from a file are not kept. Index 0
        // with label "A" gives "1 A"; an empty label gives just "1".
        out.write((v.index() + 1) + (label.length() > 0 ? " " + label : "") + "\n");
      }
      out.write("#\n");
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        EdgeLabelLayout[] labels = graph.getLabelLayout(e);
        // Only the first label is written. Its layout is taken to be an EdgeLabel, as the reader
        // creates.
        String label = ignoreEdgeLabels || labels.length == 0 ? "" : ((EdgeLabel) labels[0]).getText();
        out.write((e.source().index() + 1) + " " + (e.target().index() + 1)
            + (label.length() > 0 ? " " + label : "") + "\n");
      }
    } finally {
      out.close();
    }
  }
}
