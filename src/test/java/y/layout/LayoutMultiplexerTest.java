/*
 * LayoutMultiplexer runs, on each call, the layouter that LAYOUTER_DPKEY gives for the nodes and
 * falls back to its core layouter when there is none. Named writes its name to a shared log, so
 * the log shows which layouter ran on each of the three calls.
 */
package y.layout;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import y.base.Node;
import y.base.NodeMap;

public class LayoutMultiplexerTest {
  static class Named implements Layouter {
    final String name;
    final List log;

    Named(String name, List log) {
      this.name = name;
      this.log = log;
    }

    public boolean canLayout(LayoutGraph graph) {
      return true;
    }

    public void doLayout(LayoutGraph graph) {
      log.add(name);
    }
  }

  @Test
  public void theNodesLayouterWinsOverTheCore() {
    List log = new ArrayList();
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node a = g.createNode();
    g.createNode();
    LayoutMultiplexer m = new LayoutMultiplexer();
    m.setCoreLayouter(new Named("core", log));
    // There is no provider yet, so the core runs.
    m.doLayout(g);
    NodeMap layouters = g.createNodeMap();
    g.addDataProvider(LayoutMultiplexer.LAYOUTER_DPKEY, layouters);
    // The provider exists but maps no node to a layouter, so the core still runs.
    m.doLayout(g);
    layouters.set(a, new Named("own", log));
    // Node a now maps to its own layouter, which runs in place of the core; the log gets one entry
    // for this call.
    m.doLayout(g);
    assertEquals("[core, core, own]", log.toString());
  }
}
