package y.view.hierarchy;

import y.view.NodeRealizer;

/**
 * Holds the realizers that new group and folder nodes of a {@link HierarchyManager} get a copy
 * of.
 */
public class DefaultHierarchyGraphFactory {
  private NodeRealizer defaultGroupNodeRealizer = new GroupNodeRealizer();
  private NodeRealizer defaultFolderNodeRealizer;

  /**
   * Creates a factory with an open and a closed {@link GroupNodeRealizer} as defaults.
   */
  public DefaultHierarchyGraphFactory() {
    GroupNodeRealizer folder = new GroupNodeRealizer();
    // Group nodes start with an open realizer and folders with a closed one.
    folder.setGroupClosed(true);
    defaultFolderNodeRealizer = folder;
  }

  /**
   * Returns the realizer that new group nodes get a copy of.
   */
  public NodeRealizer getDefaultGroupNodeRealizer() {
    return defaultGroupNodeRealizer;
  }

  /**
   * Sets the realizer that new group nodes get a copy of.
   */
  public void setDefaultGroupNodeRealizer(NodeRealizer r) {
    // The realizer is kept as given, not copied, so changing it later changes what new group nodes
    // copy.
    defaultGroupNodeRealizer = r;
  }

  /**
   * Returns the realizer that new folder nodes get a copy of.
   */
  public NodeRealizer getDefaultFolderNodeRealizer() {
    return defaultFolderNodeRealizer;
  }

  /**
   * Sets the realizer that new folder nodes get a copy of.
   */
  public void setDefaultFolderNodeRealizer(NodeRealizer r) {
    // The realizer is kept as given here too, not copied.
    defaultFolderNodeRealizer = r;
  }
}
