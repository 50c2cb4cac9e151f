package y.view;

import java.awt.Graphics2D;

import y.base.EdgeCursor;
import y.base.NodeCursor;

/**
 * Paints the edges first and the nodes over them, each realizer with its labels.
 */
public class DefaultGraph2DRenderer implements Graph2DRenderer {
  /**
   * Paints the edges and then the nodes of the graph.
   */
  public void paint(Graphics2D gfx, Graph2D graph) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      graph.getRealizer(ec.edge()).paint(gfx);
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      graph.getRealizer(nc.node()).paint(gfx);
    }
  }
}
