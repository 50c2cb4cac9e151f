package y.io;

import java.io.IOException;
import java.net.URL;

import y.view.Graph2D;

/**
 * Reads a graph in some file format into a {@link Graph2D}, or writes it in that format.
 */
public abstract class IOHandler {
  /**
   * Replaces the content of the graph with the graph read from the URL.
   */
  public abstract void read(Graph2D graph, URL url) throws IOException;

  /**
   * Writes the graph to the named file.
   */
  public abstract void write(Graph2D graph, String name) throws IOException;
}
