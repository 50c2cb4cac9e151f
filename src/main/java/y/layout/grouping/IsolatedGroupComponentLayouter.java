package y.layout.grouping;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.ComponentLayouter;
import y.layout.LayoutGraph;
import y.layout.Layouter;

/**
 * Uses a {@link y.layout.ComponentLayouter} to layout all graph components that
 * are related to group nodes and whose group nodes do not have any edges in
 * order to separate these groups from the rest of the graph structure.
 *<p>
 * To calculate a reasonable bounding box for isolated groups, a {@link GroupBoundsCalculator}
 * is used.
 * </p>
 * See Also: {@link GroupBoundsCalculator}
 */
public class IsolatedGroupComponentLayouter extends ComponentLayouter
{
  private Grouping grouping;
  private GroupBoundsCalculator boundsCalculator = new MinimumSizeGroupBoundsCalculator();

  /**
   * Instantiates a new layouter that uses the specified core layouter.
   */
  public IsolatedGroupComponentLayouter(final Layouter coreLayouter){
    super(coreLayouter);
  }
  
  /**
   * Instantiates a new layouter that uses the default core layouter.
   */
  public IsolatedGroupComponentLayouter(){
    super();
  }
  
  /**
   * Returns whether or not this algorithm can layout the given graph.
   */
  public boolean canLayout(final LayoutGraph graph)
  {
    return super.canLayout(graph);
  }
  
  /**
   * Finds components in the graph that involve the group nodes that themselves
   * do not have any edges at all in the graph. The return value is the number
   * of different components encountered. The component id of a node can be queried with
   * the given node map.
   * @param graph the graph
   * @param componentIds returns a mapping of <code>Node</code> to <code>Integer</code>
   * that represents which component an node belongs to. The component ID is a value
   * in the interval [0;(number of components)[.
   * @return the number of components found.
   */
  protected int findIsolatedGraphComponents(final LayoutGraph graph, final NodeMap componentIds)
  {
    int componentId = -1;
    int componentCount = 0;

    NodeList allNodes = grouping.getDescendants(grouping.getRoot());
    // The descendants are visited in the reverse of the order getDescendants returns, so nodes
    // that come later in that list claim their children first.
    allNodes.reverse();
    
    for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
    {
      // A value of -1 marks a node as unlabeled. labelComponent only labels negative entries, so
      // each node keeps the first component id it gets.
      componentIds.setInt(nc.node(), -1);
    }

    for(NodeCursor nc = allNodes.nodes();nc.ok(); nc.next())
    {
      Node n = nc.node();
      if(grouping.isGroupNode(n)) {
        if(!grouping.getEdgesGoingIn(n).isEmpty() || !grouping.getEdgesGoingOut(n).isEmpty()) {
          continue;
        }
        // Here componentId holds the number of newly labeled nodes, not an id. A group whose
        // children were all claimed already produces no component.
        componentId = labelComponent(graph, n, componentIds, componentCount);
        //only increase the component count if some new nodes where labeled
        if(componentId>0) {
          ++componentCount;
        }
      }
    }
    // A null parent stands for the root, so every node still unlabeled falls into the last
    // component.
    if((componentId = labelComponent(graph, null, componentIds, componentCount)) > 0) {
      ++componentCount;
    }
    return componentCount;
  }

  /**
   * Labels all unlabeled children of n, and recursively their group children, with componentId. It
   * returns how many nodes were newly labeled. A child that is already labeled is not descended
   * into.
   */
  int labelComponent(final Graph graph, Node n, final NodeMap componentIds, final int componentId) {
    int nodekount = 0;
    for(NodeCursor nc = grouping.getChildren(n).nodes(); nc.ok(); nc.next())
    {
      n = nc.node();
      if(componentIds.getInt(n)<0) {
        componentIds.setInt(n, componentId);
        ++nodekount;
        if(grouping.isGroupNode(n)) {
          nodekount += labelComponent(graph, n, componentIds, componentId);
        }
      }
    }
    return nodekount;
  }

  /**
   * Lays out the specified graph.
   */
  public void doLayout(final LayoutGraph graph)
  {
    if(graph.isEmpty())
      return;

    final double gridSize = getGridSpacing();

    //group nodes that have their own components
    grouping = new Grouping(graph);
    final NodeMap componentId = graph.createNodeMap();
    final int numberOfComponents = findIsolatedGraphComponents(graph, componentId);
    
    // find components and isolate them
    final NodeList[] nodesPerComponent = new NodeList[numberOfComponents];
    final EdgeList[] edgesPerComponent = new EdgeList[numberOfComponents];
    final YRectangle[] boundingBoxPerComponent = new YRectangle[numberOfComponents];
    
    for(int i=0;i<numberOfComponents;i++)
    {
      nodesPerComponent[i] = new NodeList();
      edgesPerComponent[i] = new EdgeList();
    }
    
    for(final EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
    {
      final Edge e = ec.edge();
      // Each edge is filed under the component of its source node.
      edgesPerComponent[componentId.getInt(e.source())].add(e);
      // Every edge and node is hidden first, so each pass of super.doLayout sees exactly one
      // component.
      graph.hide(e);
    }

    for(final NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
    {
      final Node n = nc.node();
      nodesPerComponent[componentId.getInt(n)].add(n);
      graph.hide(nc.node());
    }
    
    //unhide edges and nodes of isolated components and calculate bounds
    Node[] artificialGroup = new Node[numberOfComponents];
    int unhiddenArtificialGroups = 0;
    for(NodeCursor lastArtificialGroupNodes = null; unhiddenArtificialGroups < numberOfComponents; ++unhiddenArtificialGroups) {
        lastArtificialGroupNodes = nodesPerComponent[unhiddenArtificialGroups].nodes();
        for(;lastArtificialGroupNodes.ok();lastArtificialGroupNodes.next()) {
          graph.unhide(lastArtificialGroupNodes.node());
        }
        for(EdgeCursor ec = edgesPerComponent[unhiddenArtificialGroups].edges(); ec.ok(); ec.next()) {
            graph.unhide(ec.edge());
        }
        // Components are laid out in id order. A group node always carries a higher id than its
        // children, so it gets its new size before its own component is laid out.
        super.doLayout(graph);
        
        for(lastArtificialGroupNodes = graph.nodes();lastArtificialGroupNodes.ok();lastArtificialGroupNodes.next()) {
          final Node parent = grouping.getParent(lastArtificialGroupNodes.node());
          // The group owning component i was labeled after its children, so its id is greater than
          // i. The first such parent found is taken as that component's group.
          if(parent != null && componentId.getInt(parent) > unhiddenArtificialGroups) {
            artificialGroup[unhiddenArtificialGroups] = parent;
            break;
          }
        }
        final Node groupNode = artificialGroup[unhiddenArtificialGroups];
        if(groupNode != null) {
            final Rectangle groupNodeBounds = graph.getBoundingBox();
            final Rectangle2D oldBounds = boundsCalculator.calculateBounds(graph,artificialGroup[unhiddenArtificialGroups], grouping.getChildren(artificialGroup[unhiddenArtificialGroups]));
            // These lines move the bounds' center onto the grid. With grid 10 and center 13, the
            // rounded center is 10 and the correction is -3.
            double rndX = gridSize > 0 ? Math.round(oldBounds.getCenterX()/gridSize)*gridSize : oldBounds.getCenterX();
            double rndY = gridSize > 0 ? Math.round(oldBounds.getCenterY()/gridSize)*gridSize : oldBounds.getCenterY();
            double xCorrection = rndX-oldBounds.getCenterX();
            double yCorrection = rndY-oldBounds.getCenterY();
                        
            // Extending one side by twice the correction shifts the center by the correction and
            // keeps the opposite side fixed. For example, x=3 and width=20 (center 13) become x=-3
            // and width=26 (center 10).
            if(xCorrection<0) {
              oldBounds.setFrame(oldBounds.getX()+2*xCorrection, oldBounds.getY(), oldBounds.getWidth()-2*xCorrection, oldBounds.getHeight());
            } else {
              oldBounds.setFrame(oldBounds.getX(),oldBounds.getY(), oldBounds.getWidth()+2*xCorrection, oldBounds.getHeight());
            }
            if(yCorrection<0) {
              oldBounds.setFrame(oldBounds.getX(), oldBounds.getY()+2*yCorrection, oldBounds.getWidth(), oldBounds.getHeight()-2*yCorrection);
            } else {
              oldBounds.setFrame(oldBounds.getX(),oldBounds.getY(), oldBounds.getWidth(), oldBounds.getHeight()+2*yCorrection);
            }
            // The origin comes from the adjusted group bounds, but the size is the bounding box of
            // the whole laid-out component.
            boundingBoxPerComponent[unhiddenArtificialGroups] = new YRectangle(oldBounds.getX(), oldBounds.getY(), groupNodeBounds.width, groupNodeBounds.height);
            // The group is resized so that the layout of the enclosing component reserves room for
            // this one.
            graph.setSize(artificialGroup[unhiddenArtificialGroups], oldBounds.getWidth(), oldBounds.getHeight());
        }
        for(EdgeCursor ec = edgesPerComponent[unhiddenArtificialGroups].edges(); ec.ok(); ec.next()) {
            graph.hide(ec.edge());
        }
        for(lastArtificialGroupNodes = nodesPerComponent[unhiddenArtificialGroups].nodes(); lastArtificialGroupNodes.ok(); lastArtificialGroupNodes.next()) {
          graph.hide(lastArtificialGroupNodes.node());
        }
    }

    //unhide all nodes of all isolated components again, separately from the edges
    for(int i = 0; i<numberOfComponents; ++i) {
      final NodeCursor nc = nodesPerComponent[i].nodes();
      for(;nc.ok();nc.next()) {
        graph.unhide(nc.node());
      }
    }

    //unhide all edges of all components again
    for(int i = 0; i<numberOfComponents; ++i) {
      for(EdgeCursor ec = edgesPerComponent[i].edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        graph.unhide(e);
      }
    }

    //without a grid, move each component (except the last one) to the location of its group node
    if(gridSize <= 0)
    {
      // The last component holds the nodes left at the root and stays where it was laid out. The
      // others are placed in reverse order, so enclosing components move before the components
      // nested inside them.
      for(int i=numberOfComponents-2; i>=0; --i)
      {
        final Node n = artificialGroup[i];
        setOrigin(graph, nodesPerComponent[i], edgesPerComponent[i], graph.getLocation(n), boundingBoxPerComponent[i]);
      }
      grouping.dispose();
      graph.disposeNodeMap(componentId);
      return;
    }
    
    //move each component (except the last one) to the grid-aligned location of its group node, in reverse order
    for(int i=numberOfComponents-2; i>=0; --i)
    {
      final Node n = artificialGroup[i];
      // The offset is rounded to whole grid steps, so nodes that were on the grid stay on it after
      // the move.
      double dx = Math.round((graph.getX(n) - boundingBoxPerComponent[i].getX())/gridSize) * gridSize;
      double dy = Math.round((graph.getY(n) - boundingBoxPerComponent[i].getY())/gridSize) * gridSize;
      double x = boundingBoxPerComponent[i].getX() + dx;
      double y = boundingBoxPerComponent[i].getY() + dy;
      setOrigin(graph, nodesPerComponent[i], edgesPerComponent[i], new YPoint(x, y), boundingBoxPerComponent[i]);
    }

    // release the grouping and the component map
    grouping.dispose();
    graph.disposeNodeMap(componentId);
  }
}
