package y.layout.orthogonal.g;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import y.algo.NodeOrders;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.orthogonal.EdgeLayoutDescriptor;
import y.layout.orthogonal.OrthogonalLayouter;
import y.util.Comparators;
import y.util.GraphHider;

/**
 * The orthogonal core: places the nodes on a grid and routes every edge with horizontal and
 * vertical segments. Its main direction is upwards: an edge whose end descriptor
 * {@link EdgeEndDescriptor} (registered under {@link EdgeEndDescriptor#SOURCE_DPKEY} for the
 * source end and {@link EdgeEndDescriptor#TARGET_DPKEY} for the target end) has direction 1
 * gets its target in a higher layer than its source, unless it closes a cycle of
 * such edges. Nodes go in layers (rows) and columns; nodes of different layers share a column
 * where no edge runs past one of them. An edge leaves its lower node upwards, runs on a track of
 * the channel below its upper node and enters that node from below. Ends with the same descriptor
 * of bundle mode 1 at the same node side share one port. Self-loops run around the right side of
 * their node.
 */
public class OrthogonalCore implements Layouter {
  private EdgeLayoutDescriptor edgeLayoutDescriptor = new EdgeLayoutDescriptor();
  private boolean nodeLabels;
  private boolean edgeLabels;
  private short portStyle;
  private short postprocessing = 2;
  private boolean directed = true;
  private boolean sketch;
  /**
   * The grid is also the least end segment length and the least gap between columns, rows and
   * tracks.
   */
  private int grid = 20;

  /**
   * Creates the core with grid 20, postprocessing and directed edges honoured.
   */
  public OrthogonalCore() {
  }

  /**
   * Sets the descriptor used for edges without one of their own.
   */
  public void setEdgeLayoutDescriptor(EdgeLayoutDescriptor descriptor) {
    this.edgeLayoutDescriptor = descriptor;
  }

  /**
   * Sets whether node label data is registered; the labels then get room next to their nodes.
   */
  public void setNodeLabelingEnabled(boolean nodeLabels) {
    this.nodeLabels = nodeLabels;
  }

  /**
   * Sets whether edge label data is registered; the labels are then placed on the edges.
   */
  public void setEdgeLabelingEnabled(boolean edgeLabels) {
    this.edgeLabels = edgeLabels;
  }

  /**
   * Sets the port style: 0 puts the ports of a node side on the grid where they fit, any other
   * value spreads them evenly over the side.
   */
  public void setPortStyle(short portStyle) {
    this.portStyle = portStyle;
  }

  /**
   * Sets the postprocessing: 2 lets edges share the tracks of a channel where they do not
   * overlap, 3 gives every edge a track of its own.
   */
  public void b(short postprocessing) {
    // Any value other than 2 gives every track a line of its own, as 3 does.
    this.postprocessing = postprocessing;
  }

  /**
   * Sets whether the directions of the end descriptors are honoured.
   */
  public void setDirected(boolean directed) {
    this.directed = directed;
  }

  /**
   * Sets sketch mode: each node gets a column of its own, in the order of the current
   * x-coordinates.
   */
  public void setSketchMode(boolean sketch) {
    this.sketch = sketch;
  }

  /**
   * Sets the grid spacing.
   */
  public void setGrid(int grid) {
    // Must be positive, since snap divides by it.
    this.grid = grid;
  }

  /**
   * Returns true: every graph can be laid out.
   */
  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  /**
   * Lays out the graph.
   */
  public void doLayout(LayoutGraph graph) {
    new Run(graph).run();
  }

  // one edge end at a node side; ends of one group share an instance
  static final class Port {
    double key;
    int count;
    double x;
  }

  // a horizontal piece in a channel; edges of one upper group share one
  static final class Track {
    double min = Double.MAX_VALUE;
    double max = -Double.MAX_VALUE;
    double upLength;
    double lowLength;
    double labelHeight;
    double y;
    List edges = new ArrayList();
  }

  // the state of one layout run
  final class Run {
    final LayoutGraph graph;
    final Node[] nodes;
    final int[] layer;
    final double[] left;
    final double[] right;
    final double[] above;
    final double[] below;
    final double[] cx;
    final double[] cy;
    final Port[] lowPort;
    final Port[] upPort;
    final boolean[] lowIsSource;
    final Track[] track;
    final Track[] loopTop;
    final Track[] loopBottom;
    final double[] loopX;
    final List[][] sides;
    int layers;

    Run(LayoutGraph graph) {
      this.graph = graph;
      int n = graph.N();
      int m = graph.E();
      nodes = new Node[n];
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        // The arrays of a run are indexed by node and edge index and sized once, so the graph must
        // not gain or lose elements during the run.
        nodes[nc.node().index()] = nc.node();
      }
      layer = new int[n];
      left = new double[n];
      right = new double[n];
      above = new double[n];
      below = new double[n];
      cx = new double[n];
      cy = new double[n];
      lowPort = new Port[m];
      upPort = new Port[m];
      lowIsSource = new boolean[m];
      track = new Track[m];
      loopTop = new Track[m];
      loopBottom = new Track[m];
      loopX = new double[m];
      sides = new List[n][2];
    }

    void run() {
      // An empty graph is left untouched.
      if (graph.N() == 0) {
        return;
      }
      // The order matters: columns use the layers, ports use the column x of the opposite ends,
      // tracks use the port x, rows need the channel heights, and routing reads all of it.
      assignLayers();
      measureNodes();
      int[] columns = orderColumns();
      placeColumns(columns);
      assignPorts();
      List[] tracks = collectTracks();
      placeRows(tracks);
      routeEdges();
    }

    // the descriptor of one end, or null
    EdgeEndDescriptor descriptor(Edge edge, boolean source) {
      DataProvider dp = graph.getDataProvider(
          source ? EdgeEndDescriptor.SOURCE_DPKEY : EdgeEndDescriptor.TARGET_DPKEY);
      return dp == null ? null : (EdgeEndDescriptor) dp.get(edge);
    }

    boolean isDirected(Edge edge) {
      if (!directed) {
        return false;
      }
      EdgeEndDescriptor s = descriptor(edge, true);
      EdgeEndDescriptor t = descriptor(edge, false);
      // One directed end is enough; with setDirected(false) no edge is directed.
      return (s != null && s.isDirected()) || (t != null && t.isDirected());
    }

    // the lower end of every edge is the end finished later by a depth first search over the
    // directed edges; this orients all edges acyclically and directed ones upwards where possible
    void assignLayers() {
      GraphHider hider = new GraphHider(graph);
      // Undirected edges are hidden so that the search follows only directed edges; after
      // unhiding, every edge is oriented by the same completion order, so the orientation has no
      // cycle.
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        if (!isDirected(ec.edge())) {
          hider.hide(ec.edge());
        }
      }
      int[] ord = new int[graph.N()];
      NodeOrders.dfsCompletion(graph, ord);
      hider.unhideAll();
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        // In a graph without directed cycles an edge a to b finishes b first, so a becomes the
        // lower end and b lands higher.
        lowIsSource[edge.index()] = ord[edge.source().index()] > ord[edge.target().index()];
      }
      Node[] byOrder = new Node[nodes.length];
      for (int i = 0; i < nodes.length; i++) {
        // Nodes by falling completion number put each lower end before its upper end; this needs
        // ord to be a permutation of 0..N-1.
        byOrder[nodes.length - 1 - ord[i]] = nodes[i];
      }
      layers = 1;
      for (int i = 0; i < byOrder.length; i++) {
        Node v = byOrder[i];
        for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
          Edge edge = ec.edge();
          // Self-loops add no layer; every other edge, directed or not, puts its upper end at
          // least one layer above its lower end, e.g. a chain a, b, c gets layers 0, 1, 2 and
          // layers = 3.
          if (edge.source() != edge.target() && lowEnd(edge) == v) {
            Node w = upEnd(edge);
            layer[w.index()] = Math.max(layer[w.index()], layer[v.index()] + 1);
            layers = Math.max(layers, layer[w.index()] + 1);
          }
        }
      }
    }

    Node lowEnd(Edge edge) {
      return lowIsSource[edge.index()] ? edge.source() : edge.target();
    }

    Node upEnd(Edge edge) {
      return lowIsSource[edge.index()] ? edge.target() : edge.source();
    }

    // the extents of each node around its centre, with its labels if they are registered
    void measureNodes() {
      DataProvider labels =
          nodeLabels ? graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY) : null;
      for (int i = 0; i < nodes.length; i++) {
        Node v = nodes[i];
        double w = graph.getWidth(v) / 2;
        double h = graph.getHeight(v) / 2;
        left[i] = w;
        right[i] = w;
        above[i] = h;
        below[i] = h;
        LabelLayoutData[] data = labels == null ? null : (LabelLayoutData[]) labels.get(v);
        for (int j = 0; data != null && j < data.length; j++) {
          YRectangle box = data[j].getBounds().getBoundingBox();
          double x = box.getX() - graph.getCenterX(v);
          double y = box.getY() - graph.getCenterY(v);
          // E.g. a node 30 wide has left = right = 15; a label whose box starts 40 left of the
          // centre raises left to 40.
          left[i] = Math.max(left[i], -x);
          right[i] = Math.max(right[i], x + box.getWidth());
          above[i] = Math.max(above[i], -y);
          below[i] = Math.max(below[i], y + box.getHeight());
        }
      }
    }

    // sketch: by x-coordinate; else breadth first order, then barycenter sweeps
    int[] orderColumns() {
      final double[] key = new double[nodes.length];
      Integer[] order = new Integer[nodes.length];
      if (sketch) {
        for (int i = 0; i < nodes.length; i++) {
          key[i] = graph.getCenterX(nodes[i]);
        }
      } else {
        int[] bfs = breadthFirstOrder();
        for (int i = 0; i < nodes.length; i++) {
          key[bfs[i]] = i;
        }
        // Each sweep moves a node towards the weighted mean of its neighbours' ranks, its own rank
        // counting once; e.g. rank 5 with one neighbour at rank 0 of weight 3 gives (5 + 0) / 4 =
        // 1.25.
        for (int sweep = 0; sweep < 4; sweep++) {
          double[] next = new double[nodes.length];
          for (int i = 0; i < nodes.length; i++) {
            double sum = key[i];
            double weight = 1;
            for (EdgeCursor ec = nodes[i].edges(); ec.ok(); ec.next()) {
              Edge edge = ec.edge();
              Node o = edge.opposite(nodes[i]);
              double w = weight(edge);
              sum += w * key[o.index()];
              weight += w;
            }
            // weight starts at 1, so a node without edges keeps its key.
            next[i] = sum / weight;
          }
          // next is a separate array, so every node of a sweep reads the previous sweep's ranks;
          // re-ranking keeps the keys at 0..N-1.
          rank(next, key);
        }
      }
      for (int i = 0; i < nodes.length; i++) {
        order[i] = new Integer(i);
      }
      Arrays.sort(order, new Comparator() {
        public int compare(Object o1, Object o2) {
          int a = ((Integer) o1).intValue();
          int b = ((Integer) o2).intValue();
          // Equal keys fall back to node index, so the order does not depend on the sort.
          return key[a] != key[b] ? (key[a] < key[b] ? -1 : 1) : a - b;
        }
      });
      int[] result = new int[nodes.length];
      for (int i = 0; i < nodes.length; i++) {
        result[i] = order[i].intValue();
      }
      return result;
    }

    // writes the ranks of the values (ties by index) into key
    void rank(final double[] values, double[] key) {
      Integer[] order = new Integer[values.length];
      for (int i = 0; i < values.length; i++) {
        order[i] = new Integer(i);
      }
      Arrays.sort(order, new Comparator() {
        public int compare(Object o1, Object o2) {
          int a = ((Integer) o1).intValue();
          int b = ((Integer) o2).intValue();
          return values[a] != values[b] ? (values[a] < values[b] ? -1 : 1) : a - b;
        }
      });
      for (int i = 0; i < order.length; i++) {
        key[order[i].intValue()] = i;
      }
    }

    // the weight of an edge in the ordering: weight times secondary weight of its ends
    double weight(Edge edge) {
      EdgeEndDescriptor s = descriptor(edge, true);
      EdgeEndDescriptor t = descriptor(edge, false);
      double ws = s == null ? 1 : s.getWeight() * s.secondaryWeight;
      double wt = t == null ? 1 : t.getWeight() * t.secondaryWeight;
      // A missing descriptor counts as 1; an edge whose two products are 0 does not pull on its
      // ends.
      return Math.max(ws, wt);
    }

    int[] breadthFirstOrder() {
      int[] result = new int[nodes.length];
      boolean[] seen = new boolean[nodes.length];
      int head = 0;
      int tail = 0;
      // Every component is covered, each starting at its lowest unseen index; nodes are marked
      // when queued, so each appears once.
      for (int r = 0; r < nodes.length; r++) {
        if (seen[r]) {
          continue;
        }
        seen[r] = true;
        result[tail++] = r;
        while (head < tail) {
          Node v = nodes[result[head++]];
          for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
            int o = ec.edge().opposite(v).index();
            if (!seen[o]) {
              seen[o] = true;
              result[tail++] = o;
            }
          }
        }
      }
      return result;
    }

    // the columns in the given order, centres on the grid, room on the right for self-loops; out of
    // sketch mode a node joins the column of the nodes before it if it fits with each of them
    void placeColumns(int[] columns) {
      int[] low = new int[nodes.length];
      int[] high = new int[nodes.length];
      Edge[] top = new Edge[nodes.length];
      Edge[] bottom = new Edge[nodes.length];
      int[] topCount = new int[nodes.length];
      int[] bottomCount = new int[nodes.length];
      int[] loops = new int[nodes.length];
      for (int i = 0; i < nodes.length; i++) {
        // Heights in half layers: a node of layer L sits at 2L+1, the channel below it at 2L and
        // the one above it at 2L+2.
        low[i] = 2 * layer[i] + 1;
        high[i] = low[i];
      }
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        int l = lowEnd(edge).index();
        int u = upEnd(edge).index();
        if (l == u) {
          // Loops stack right of the node one grid apart, e.g. right extent 15 and grid 20 give 35
          // and 55; the value is relative until cx is known.
          loopX[edge.index()] = right[l] + (loops[l] + 1) * grid;
          loops[l]++;
        }
        // An edge reaches from its lower node up to the channel below its upper node, a self-loop
        // up to the channel above its node; e.g. an edge from layer 0 to layer 2 gives high 4 on
        // the lower node and low 4 on the upper one.
        high[l] = Math.max(high[l], l == u ? 2 * layer[l] + 2 : 2 * layer[u]);
        low[u] = 2 * layer[u];
        // These hold the last edge seen; fits uses them only when the count is 1.
        top[l] = edge;
        topCount[l]++;
        bottom[u] = edge;
        bottomCount[u]++;
      }
      double cursor = 0;
      for (int first = 0, end; first < columns.length; first = end) {
        // A run of the given order grows while its next node fits, below or above, with every node
        // already in it; the first conflict ends the column.
        for (end = first + 1; !sketch && end < columns.length; end++) {
          int v = columns[end];
          boolean free = true;
          for (int c = first; free && c < end; c++) {
            int w = columns[c];
            free = fits(v, w, low, high, top, bottom, topCount, bottomCount)
                || fits(w, v, low, high, top, bottom, topCount, bottomCount);
          }
          if (!free) {
            break;
          }
        }
        double l = 0;
        double r = 0;
        for (int c = first; c < end; c++) {
          l = Math.max(l, left[columns[c]]);
          r = Math.max(r, right[columns[c]] + loops[columns[c]] * grid);
        }
        // No node's left side starts before cursor and the centre is snapped onto the grid, e.g.
        // cursor 0, left 15, grid 20 give x = 20.
        double x = snap(cursor + l);
        for (int c = first; c < end; c++) {
          cx[columns[c]] = x;
        }
        // One grid of space after the widest right extent, loops included.
        cursor = x + r + grid;
      }
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        if (edge.source() == edge.target()) {
          // Loop x turns from relative to absolute now that the column is placed.
          loopX[edge.index()] += cx[edge.source().index()];
        }
      }
    }

    // whether node a may lie below node b in one column: in steps of half a layer, a reaches from
    // the channel below it (if an end comes in from below) up to the highest channel its edges
    // go up to, and so does b; the ranges are apart, or they meet in one channel where a has one
    // end going up, b one end coming from below, and both are the same edge, which then is straight
    boolean fits(int a, int b, int[] low, int[] high, Edge[] top, Edge[] bottom, int[] topCount,
                 int[] bottomCount) {
      return high[a] < low[b] || high[a] == low[b] && topCount[a] == 1 && bottomCount[b] == 1
          && top[a] == bottom[b];
    }

    double snap(double value) {
      // Rounds up to a multiple of the grid; the 1e-9 keeps a value a rounding error above a grid
      // line on it, e.g. 40.0000000001 snaps to 40 and 41 to 60.
      return Math.ceil(value / grid - 1e-9) * grid;
    }

    // side 0 is the top of a node (ends going up), side 1 the bottom
    void assignPorts() {
      Map shared = new HashMap();
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        int k = edge.index();
        if (edge.source() == edge.target()) {
          // A self-loop leaves its node at the top and returns at the bottom; its key sorts these
          // ports to the right, towards the loop.
          lowPort[k] = port(shared, edge, edge.source(), 0, descriptor(edge, true), Double.MAX_VALUE);
          upPort[k] = port(shared, edge, edge.source(), 1, descriptor(edge, false), Double.MAX_VALUE);
        } else {
          Node low = lowEnd(edge);
          Node up = upEnd(edge);
          // The lower end's descriptor is the source's exactly when the lower end is the source.
          lowPort[k] = port(shared, edge, low, 0, descriptor(edge, lowIsSource[k]), cx[up.index()]);
          upPort[k] = port(shared, edge, up, 1, descriptor(edge, !lowIsSource[k]), cx[low.index()]);
        }
      }
      for (int i = 0; i < nodes.length; i++) {
        for (int side = 0; side < 2; side++) {
          List ports = sides[i][side];
          if (ports == null) {
            continue;
          }
          // Ports are ordered by the mean x of their opposite ends; Collections.sort is stable, so
          // ties keep the order the ports were made in.
          Collections.sort(ports, new Comparator() {
            public int compare(Object o1, Object o2) {
              double a = ((Port) o1).key / ((Port) o1).count;
              double b = ((Port) o2).key / ((Port) o2).count;
              return Comparators.compare(a, b);
            }
          });
          spread(ports, i);
        }
      }
    }

    // the port of one end; grouped ends at the same node side get the same port
    Port port(Map shared, Edge edge, Node v, int side, EdgeEndDescriptor d, double oppositeX) {
      // Grouped ends share a port only with the same descriptor instance, node and side, since
      // EdgeEndDescriptor keeps Object equality; other ends get a key of their own per edge and
      // side.
      Object key = d != null && d.getBundleMode() == 1
          ? Arrays.asList(new Object[]{d, v, new Integer(side)})
          : Arrays.asList(new Object[]{edge, new Integer(side)});
      Port p = (Port) shared.get(key);
      if (p == null) {
        p = new Port();
        shared.put(key, p);
        List ports = sides[v.index()][side];
        if (ports == null) {
          ports = new ArrayList();
          sides[v.index()][side] = ports;
        }
        ports.add(p);
      }
      // 1e12 rather than Double.MAX_VALUE keeps sums finite, so a mean over a loop end and a real
      // x, e.g. (1e12 + 100) / 2, still sorts after every real x.
      p.key += oppositeX == Double.MAX_VALUE ? 1e12 : oppositeX;
      p.count++;
      return p;
    }

    // on the grid around the centre if style 0 and they fit, else evenly over the side
    void spread(List ports, int i) {
      int count = ports.size();
      double w = graph.getWidth(nodes[i]);
      // Offsets in whole grids: count 3 gives -1..1, count 4 gives -1..2.
      int low = -(count - 1) / 2;
      int high = low + count - 1;
      // The farthest offset must lie strictly inside half the width; e.g. width 100, grid 20,
      // count 4: 40 < 50, so x = cx-20, cx, cx+20, cx+40.
      boolean onGrid = portStyle == 0 && Math.max(-low, high) * grid < w / 2;
      for (int j = 0; j < count; j++) {
        Port p = (Port) ports.get(j);
        if (onGrid) {
          p.x = cx[i] + (low + j) * grid;
        } else {
          // Evenly spaced strictly inside the side: width 100 and count 4 give offsets -30, -10,
          // 10, 30.
          p.x = cx[i] - w / 2 + w * (j + 1) / (count + 1);
        }
      }
    }

    // tracks per channel; channel c lies below layer c, channel 'layers' above the top layer
    List[] collectTracks() {
      List[] result = new List[layers + 1];
      for (int c = 0; c <= layers; c++) {
        result[c] = new ArrayList();
      }
      DataProvider labels =
          edgeLabels ? graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY) : null;
      DataProvider descriptors = graph.getDataProvider(OrthogonalLayouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY);
      Map byPort = new HashMap();
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        int k = edge.index();
        EdgeLayoutDescriptor d = descriptors == null ? null : (EdgeLayoutDescriptor) descriptors.get(edge);
        if (d == null) {
          d = edgeLayoutDescriptor;
        }
        // Neither end segment gets less than one grid.
        double first = Math.max(grid, d.getMinimumFirstSegmentLength());
        double last = Math.max(grid, d.getMinimumLastSegmentLength());
        double height = labelHeight(labels, edge);
        if (edge.source() == edge.target()) {
          int l = layer[edge.source().index()];
          // The top run lies in the channel above the node with the first segment below it and
          // carries the labels; the bottom run lies in the channel below with the last segment
          // above it.
          loopTop[k] = addTrack(result[l + 1], null, edge, lowPort[k].x, loopX[k], grid, first, height);
          loopBottom[k] = addTrack(result[l], null, edge, upPort[k].x, loopX[k], last, grid, 0);
        } else {
          // Ends that share the upper port share the track too, unless this edge has labels.
          Track t = height > 0 ? null : (Track) byPort.get(upPort[k]);
          // The segment into the upper node is the last one when the lower end is the source, else
          // the first.
          double upLength = lowIsSource[k] ? last : first;
          double lowLength = lowIsSource[k] ? first : last;
          if (layer[upEnd(edge).index()] - layer[lowEnd(edge).index()] > 1) {
            // A lower node more than one layer down gives a segment that also crosses the rows
            // between, so this channel keeps only one grid below the track.
            lowLength = grid;
          }
          track[k] = addTrack(result[layer[upEnd(edge).index()]], t, edge, lowPort[k].x, upPort[k].x,
              upLength, lowLength, height);
          byPort.put(upPort[k], track[k]);
        }
      }
      return result;
    }

    double labelHeight(DataProvider labels, Edge edge) {
      LabelLayoutData[] data = labels == null ? null : (LabelLayoutData[]) labels.get(edge);
      double height = 0;
      for (int j = 0; data != null && j < data.length; j++) {
        // Labels stack with 2 between them: two labels 10 high need 24.
        height += data[j].getBounds().getBoundingBox().getHeight() + 2;
      }
      return height;
    }

    Track addTrack(List channel, Track t, Edge edge, double x1, double x2, double upLength,
                   double lowLength, double labelHeight) {
      if (t == null) {
        t = new Track();
        channel.add(t);
      }
      // A shared track widens to cover each of its edges and keeps their largest needs.
      t.min = Math.min(t.min, Math.min(x1, x2));
      t.max = Math.max(t.max, Math.max(x1, x2));
      t.upLength = Math.max(t.upLength, upLength);
      t.lowLength = Math.max(t.lowLength, lowLength);
      t.labelHeight = Math.max(t.labelHeight, labelHeight);
      t.edges.add(edge);
      return t;
    }

    // from the top: the channel above the top layer, then each layer and the channel below it;
    // postprocessing 2 lets tracks without labels share a line where their intervals are apart
    void placeRows(List[] tracks) {
      double maxAbove[] = new double[layers];
      double maxBelow[] = new double[layers];
      for (int i = 0; i < nodes.length; i++) {
        maxAbove[layer[i]] = Math.max(maxAbove[layer[i]], above[i]);
        maxBelow[layer[i]] = Math.max(maxBelow[layer[i]], below[i]);
      }
      double cursor = 0;
      double[] rowY = new double[layers];
      // y grows downwards, so higher layers come first: the channel above the top layer, then each
      // layer and the channel below it, ending with channel 0. E.g. a channel ending at 60 and
      // maxAbove 15 put the row at snap(75) = 80 and the next channel at 80 + maxBelow.
      for (int c = layers; c >= 0; c--) {
        cursor = placeChannel(tracks[c], cursor);
        if (c > 0) {
          rowY[c - 1] = snap(cursor + maxAbove[c - 1]);
          cursor = rowY[c - 1] + maxBelow[c - 1];
        }
      }
      for (int i = 0; i < nodes.length; i++) {
        cy[i] = rowY[layer[i]];
      }
    }

    // puts the tracks of one channel on lines from the given y down; returns the channel's end
    double placeChannel(List channel, double top) {
      Collections.sort(channel, new Comparator() {
        public int compare(Object o1, Object o2) {
          double a = ((Track) o1).min;
          double b = ((Track) o2).min;
          return Comparators.compare(a, b);
        }
      });
      List lines = new ArrayList();
      for (int j = 0; j < channel.size(); j++) {
        Track t = (Track) channel.get(j);
        List line = null;
        // First fit, only with postprocessing 2 and only for unlabelled tracks; tracks arrive
        // sorted by left end, so a line's last track ends after all earlier ones and is the only
        // one to test. E.g. [0, 40] and [60, 100] with grid 20 share a line.
        for (int l = 0; postprocessing == 2 && t.labelHeight == 0 && line == null && l < lines.size(); l++) {
          List candidate = (List) lines.get(l);
          Track last = (Track) candidate.get(candidate.size() - 1);
          if (last.labelHeight == 0 && last.max + grid <= t.min) {
            line = candidate;
          }
        }
        if (line == null) {
          line = new ArrayList();
          lines.add(line);
        }
        line.add(t);
      }
      double y = top;
      double lowLength = grid;
      for (int l = 0; l < lines.size(); l++) {
        List line = (List) lines.get(l);
        double gap = grid;
        for (int j = 0; j < line.size(); j++) {
          Track t = (Track) line.get(j);
          // A line lies at least upLength below the channel top and leaves labelHeight plus a grid
          // above it, where its labels are stacked.
          gap = Math.max(gap, t.upLength - (y - top));
          gap = Math.max(gap, t.labelHeight + grid);
          lowLength = Math.max(lowLength, t.lowLength);
        }
        // E.g. top 0, grid 20, a single track with upLength 30: gap 30, the line at snap(30) = 40,
        // and the channel ends at 40 + 20 = 60.
        y = snap(y + gap);
        for (int j = 0; j < line.size(); j++) {
          ((Track) line.get(j)).y = y;
        }
      }
      // An empty channel still takes one grid.
      return lines.isEmpty() ? top + grid : y + lowLength;
    }

    // writes node centres, edge paths and edge label boxes
    void routeEdges() {
      for (int i = 0; i < nodes.length; i++) {
        Node v = nodes[i];
        // Node labels move by the same offset as their node.
        double dx = cx[i] - graph.getCenterX(v);
        double dy = cy[i] - graph.getCenterY(v);
        graph.setCenter(v, cx[i], cy[i]);
        DataProvider labels =
            nodeLabels ? graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY) : null;
        LabelLayoutData[] data = labels == null ? null : (LabelLayoutData[]) labels.get(v);
        for (int j = 0; data != null && j < data.length; j++) {
          OrientedRectangle box = new OrientedRectangle(data[j].getBounds());
          box.moveBy(dx, dy);
          data[j].setBounds(box);
        }
      }
      DataProvider labels =
          edgeLabels ? graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY) : null;
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        int k = edge.index();
        YList path = new YList();
        double labelX;
        double labelY;
        if (edge.source() == edge.target()) {
          int i = edge.source().index();
          double top = cy[i] - graph.getHeight(nodes[i]) / 2;
          double bottom = cy[i] + graph.getHeight(nodes[i]) / 2;
          // Six points: up from the top port, right to loopX, down past the node, back left and up
          // into the bottom port.
          add(path, lowPort[k].x, top);
          add(path, lowPort[k].x, loopTop[k].y);
          add(path, loopX[k], loopTop[k].y);
          add(path, loopX[k], loopBottom[k].y);
          add(path, upPort[k].x, loopBottom[k].y);
          add(path, upPort[k].x, bottom);
          labelX = (lowPort[k].x + loopX[k]) / 2;
          labelY = loopTop[k].y;
        } else {
          int low = lowEnd(edge).index();
          int up = upEnd(edge).index();
          // Out of the top of the lower node, up to the track, along it and up into the bottom of
          // the upper node.
          add(path, lowPort[k].x, cy[low] - graph.getHeight(nodes[low]) / 2);
          add(path, lowPort[k].x, track[k].y);
          add(path, upPort[k].x, track[k].y);
          add(path, upPort[k].x, cy[up] + graph.getHeight(nodes[up]) / 2);
          if (!lowIsSource[k]) {
            // Points were made from the lower end; reversing makes the path run from source to
            // target.
            path.reverse();
          }
          labelX = (lowPort[k].x + upPort[k].x) / 2;
          labelY = track[k].y;
        }
        graph.setPath(edge, path);
        LabelLayoutData[] data = labels == null ? null : (LabelLayoutData[]) labels.get(edge);
        for (int j = 0; data != null && j < data.length; j++) {
          OrientedRectangle box = new OrientedRectangle(data[j].getBounds());
          YRectangle bounds = box.getBoundingBox();
          // Labels stack upwards over the line, 2 apart, as labelHeight reserved: two labels 10
          // high over a track at y 100 span 88..98 and 76..86.
          labelY -= bounds.getHeight() + 2;
          box.setCenter(labelX, labelY + bounds.getHeight() / 2);
          data[j].setBounds(box);
        }
      }
    }

    void add(YList path, double x, double y) {
      path.add(new YPoint(x, y));
    }
  }
}
