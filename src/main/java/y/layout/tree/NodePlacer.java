package y.layout.tree;

import y.base.DataProvider;
import y.base.Node;
import y.layout.LayoutGraph;

/**
 * Arranges the children of one node of a tree for {@link GenericTreeLayouter}. The subtrees of
 * the children are already laid out; the placer moves them relative to their root, routes the
 * edges from the root to them and returns the shape of the whole subtree.
 */
public interface NodePlacer {
  /**
   * Places the subtrees of the children of <code>root</code> (in the order of its out-edges, which
   * point from parent to child) and returns the merged shape. <code>shapes</code> gives each node
   * its current shape: the laid out subtree for the children, the node's own shape for the root
   * and for nodes not handled yet.
   */
  SubtreeShape placeSubtree(DataProvider shapes, LayoutGraph graph, Node root);
}
