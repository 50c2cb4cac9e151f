package y.base;

/**
 * Cursor over the incidence lists of a node, as edges or as the opposite nodes. It stays
 * usable after its current edge was hidden or removed, because such edges keep their links.
 */
class AdjacencyCursor implements EdgeCursor, NodeCursor {
  static final int OUT = 0;
  static final int IN = 1;
  static final int ALL = 2;

  private final Node v;
  private final int mode;
  private final boolean yieldNodes;
  // true while an ALL cursor walks the in-list
  private boolean inPhase;
  Edge current;

  AdjacencyCursor(Node v, int mode, boolean yieldNodes) {
    this.v = v;
    this.mode = mode;
    this.yieldNodes = yieldNodes;
    toFirst();
  }

  public boolean ok() {
    return current != null;
  }

  public void next() {
    // An ALL cursor walks the out-list, then the in-list; a self-loop sits in both lists and is
    // visited twice.
    if (mode == OUT || (mode == ALL && !inPhase)) {
      current = current.nextOut;
      if (current == null && mode == ALL) {
        inPhase = true;
        current = v.firstIn;
      }
    } else {
      current = current.nextIn;
    }
  }

  public void prev() {
    // Stepping back past the start of the in-list continues at the end of the out-list.
    if (mode == IN || (mode == ALL && inPhase)) {
      current = current.prevIn;
      if (current == null && mode == ALL) {
        inPhase = false;
        current = v.lastOut;
      }
    } else {
      current = current.prevOut;
    }
  }

  public void toFirst() {
    inPhase = mode == IN;
    current = mode == IN ? v.firstIn : v.firstOut;
    // With an empty out-list an ALL cursor starts in the in-list.
    if (current == null && mode == ALL) {
      inPhase = true;
      current = v.firstIn;
    }
  }

  public void cyclicNext() {
    next();
    if (current == null) {
      toFirst();
    }
  }

  public Object current() {
    return yieldNodes ? (Object) current.opposite(v) : current;
  }

  public Edge edge() {
    return current;
  }

  public Node node() {
    return current.opposite(v);
  }

  public int size() {
    // For ALL a self-loop counts twice, matching the two visits.
    return mode == OUT ? v.outDegree : mode == IN ? v.inDegree : v.outDegree + v.inDegree;
  }
}
