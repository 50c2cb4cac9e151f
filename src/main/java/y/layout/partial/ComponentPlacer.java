package y.layout.partial;

import java.awt.geom.Rectangle2D;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.geom.IntersectionAlgorithm;
import y.geom.LineSegment;
import y.geom.PlaneObject;
import y.geom.YCircle;
import y.geom.YLineSegmentCursor;
import y.geom.YPoint;
import y.geom.YPointCursor;
import y.geom.YPointPath;
import y.geom.YRectangle;
import y.layout.EdgeLabelLayout;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.NodeLabelLayout;
import y.layout.NodeLayout;
import y.layout.grouping.Grouping;
import y.layout.grouping.GroupingKeys;
import y.util.Comparators;
import y.util.Maps;

/**
 * Holds the placement settings plus the state of the current run. An entry point must run first,
 * so that graph, components and startTime are set before any private search method uses them.
 */
class ComponentPlacer {
  private static final int MODE_FIRST = 0;
  private static final int MODE_SECOND = 1;
  private static final int MAX_PLACEMENT_STEPS = 100;
  
  /**
   * Target cell count for the adaptive cell size: the group's bounds, padded by margin on each
   * side, are divided into about this many cells. When the cell size is fixed, it also bounds the
   * group-grid area below which a hard-cell search may be used.
   */
  private static final int MAX_CELL_AREA = 150;
  
  /**
   * filterSegments keeps at most 99 vertical and 99 horizontal segments, because each count is
   * incremented before it is compared with this limit.
   */
  private static final int MAX_AXIS_SEGMENTS = 100;
  
  /**
   * Set by each entry point and read by the LayoutItem and ComponentGroup inner classes and by the
   * grid builders.
   */
  private LayoutGraph graph;

  /**
   * Layout units per grid cell. When adaptiveCellSize is on, findPlacement and tryPlace replace it
   * while they search.
   */
  private double cellSize = 10.0;
  /**
   * In layout units. computeRadiusLimit converts it to cells, and Integer.MAX_VALUE means no
   * limit.
   */
  private int maxRadius = Integer.MAX_VALUE;
  /**
   * Distance in layout units between successive search rings, turned into a whole number of cells,
   * at least one.
   */
  private int spacing = 10;

  /**
   * Padding in layout units added around each node of the group being placed when that group is
   * rasterized, so obstacles keep this distance from those nodes.
   */
  private int margin = 15;

  /**
   * In layout units. It decides which segments enter the crossing search and how far from the
   * search center a crossing candidate may lie.
   */
  private int searchRadius = 200;

  /**
   * When set, a region that is too small does not abort the search, hard-cell search is off, and
   * placeNodeList skips keepInRegion.
   */
  private boolean strictPlacement = false;
  
  /**
   * Created for graphs that carry GroupingKeys.GROUP_DPKEY data and disposed again at the end of
   * each entry point.
   */
  private Grouping grouping;
  
  /**
   * The ComponentGroup objects of the current run. collectObstacles treats every group except the
   * one being placed as a source of obstacles.
   */
  private YList components;

  /**
   * Together with edgesMovable and avoidEdges, this decides which layout items become grid cells
   * in collectObstacles and collectFixedItems.
   */
  private boolean nodesMovable = true;
  private boolean edgesMovable = false;

  /**
   * When false, the edges of the other groups count as obstacles and each group's own edges are
   * rasterized with it.
   */
  private boolean avoidEdges = false;


  /**
   * Milliseconds allowed since startTime. After that the ring searches stop, and groups reached
   * later are left where they are.
   */
  private long timeLimit = 1000;
  /**
   * Set at the start of each entry point; isTimeRemaining measures from here.
   */
  private long startTime;
  /**
   * When set, a group placed on a segment candidate is afterwards aligned to the candidate's
   * segments by moveToCandidate, and placeNodeList may pull it back into its region.
   */
  private boolean snapToGrid = true;

  /**
   * When set, placeByComponentId adds horizontal and vertical segments through the centers of the
   * groups placed earlier to the next group's segment set.
   */
  private boolean preferFixed = false;

  /**
   * When set, the cell size is derived from each group's size for the duration of that group's
   * search.
   */
  private boolean adaptiveCellSize = true;
  
  /**
   * When false, buildOccupancy also fills the cells enclosed by occupied cells, so gaps inside an
   * obstacle or a group count as occupied.
   */
  private boolean checkBounds = true;



  public boolean isCheckBounds() {
    return checkBounds;
  }

  public void setCheckBounds(boolean checkBounds) {
    this.checkBounds = checkBounds;
  }

  public boolean isAdaptiveCellSize() {
    return adaptiveCellSize;
  }



  public void setAdaptiveCellSize(boolean adaptiveCellSize) {
    this.adaptiveCellSize = adaptiveCellSize;
  }




  public boolean isPreferFixed() {
    return preferFixed;
  }


  public void setPreferFixed(boolean preferFixed) {
    this.preferFixed = preferFixed;
  }


  public int getSearchRadius() {
    return searchRadius;
  }


  public void setSearchRadius(int searchRadius) {
    this.searchRadius = searchRadius;
  }


  public boolean isSnapToGrid() {
    return snapToGrid;
  }


  public void setSnapToGrid(boolean snapToGrid) {
    this.snapToGrid = snapToGrid;
  }


  public boolean isNodesMovable() {
    return nodesMovable;
  }


  public void setNodesMovable(boolean nodesMovable) {
    this.nodesMovable = nodesMovable;
  }


  public long getTimeLimit() {
    return timeLimit;
  }


  public void setTimeLimit(long timeLimit) {
    this.timeLimit = timeLimit;
  }


  public boolean isEdgesMovable() {
    return edgesMovable;
  }


  public void setEdgesMovable(boolean edgesMovable) {
    this.edgesMovable = edgesMovable;
  }








  public boolean isAvoidEdges() {
    return avoidEdges;
  }


  public int getMargin() {
    return margin;
  }


  public void setMargin(int d) {
    margin = d;
  }


  public void setAvoidEdges(boolean avoidEdges) {
    this.avoidEdges = avoidEdges;
  }



  public int getSpacing() {
    return spacing;
  }



  public void setSpacing(int spacing) {
    this.spacing = spacing;
  }


  public boolean isStrictPlacement() {
    return strictPlacement;
  }

  public void setStrictPlacement(boolean strictPlacement) {
    this.strictPlacement = strictPlacement;
  }

  public int getMaxRadius() {
    return maxRadius;
  }



  public void setMaxRadius(int minRadius) {
    this.maxRadius = minRadius;
  }



  public double getCellSize() {
    return cellSize;
  }



  public void setCellSize(double cellSize) {
    this.cellSize = cellSize;
  }



  /**
   * Converts maxRadius to whole cells by flooring, keeps Integer.MAX_VALUE as unlimited, and caps
   * the result by the region's own search radius. For example, maxRadius 95 with cellSize 10 gives
   * 9 cells, and a region radius of 5 lowers that to 5.
   */
  private int computeRadiusLimit(PlacementRegion region) {
    int r = maxRadius == Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) Math.floor( (maxRadius/cellSize));
    
    if (region != null) {
      r = Math.min(r, region.getSearchRadius());
    }
    
    return r;
  }



  /**
   * Turns the list form of components into a node-to-component map for placeByComponentId, using
   * each NodeList itself as the id. A node listed in several lists ends up with the last of them.
   * The temporary map is disposed once placement returns.
   */
  public void placeComponents(LayoutGraph graph, NodeList[] componentNodes, Map regions, Map layoutRectangles) {
    NodeMap idMap = graph.createNodeMap();
    // Shared id for the nodes outside all lists. It is passed as ignoreId, so these nodes form one
    // fixed group that only acts as an obstacle.
    String fixedKey = "fixed component";
    
    //walk through all components and compute a mapping node -> component
    COMPONENT_ASSIGNMENT : for (int i = 0; i < componentNodes.length; i++) {
      NodeList component = componentNodes[i];
      
      for (NodeCursor nc = component.nodes(); nc.ok(); nc.next()) {
        idMap.set(nc.node(), component);
        if (PartialLayouter.z) { break COMPONENT_ASSIGNMENT; }
      }
      
    }
    
    //nodes outside the given components get a special id, their component stays fixed
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      
      if (PartialLayouter.z) { return; }
      
      // Every node left unassigned gets the fixed key, so placeByComponentId finds an id for each
      // node.
      if (idMap.get(n) == null) {
        idMap.set(n, fixedKey);
      }
    }
    
    placeByComponentId(graph, idMap, fixedKey, regions, layoutRectangles);
    
    graph.disposeNodeMap(idMap);
    
  }



  /**
   * Partitions the nodes by their id, creates one ComponentGroup per id in the order the ids first
   * appear among the nodes, and places each non-fixed group in turn. Items are read live from the
   * graph, so groups placed earlier act as obstacles at their new positions. regions and
   * layoutRectangles are looked up by the group's id, and either map may be null. A node with a
   * null id stops the run with a RuntimeException.
   */
  public void placeByComponentId(LayoutGraph graph, DataProvider idMap, Object ignoreId, Map regions, Map layoutRectangles) {
    startTime = System.currentTimeMillis();
    this.graph = graph;
    if (graph.getDataProvider(GroupingKeys.GROUP_DPKEY) != null) {
      this.grouping = new Grouping(graph);
    }
    

    //group all nodes using the IDs from the map
    YList ids = new YList();
    // Maps each id to its nodes, while ids keeps first-seen order so that the processing order
    // follows the graph's node order rather than hash order.
    HashMap idToNodeList = new HashMap();
    
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      
      Object id = idMap.get(node);
      
      if (PartialLayouter.z) { break; }
      
      if (id == null) {
        throw new RuntimeException("found node without component id");
      }
      
      if (idToNodeList.containsKey(id)) {
        ((NodeList)idToNodeList.get(id)).add(node);
      } else {
        NodeList nodes = new NodeList();
        nodes.add(node);
        idToNodeList.put(id, nodes);
        ids.add(id);
      }
      
    }
    
    this.components = new YList();
    
    //form the groups from the component ids
    for (YCursor nc = ids.cursor(); nc.ok(); nc.next()) {
      Object id = nc.current();
      NodeList nodes = (NodeList) idToNodeList.get(id);
      // Only the group whose id equals ignoreId is fixed. It is never moved, but its items can be
      // obstacles for the other groups.
      ComponentGroup group = new ComponentGroup(id, nodes, id.equals(ignoreId), null);
      this.components.add(group);
      
      if (PartialLayouter.z) { break; }
    }
    
    // With avoidEdges on and both nodes and edges movable, collectObstacles and collectFixedItems
    // select no items, so nothing would constrain a move and the placement loop is skipped.
    if (!isAvoidEdges() || !isNodesMovable() || !isEdgesMovable()) {
      YList prefferedFixedPositions = new YList();
      
      for (YCursor nc = components.cursor(); nc.ok(); nc.next()) {
        ComponentGroup group = (ComponentGroup) nc.current();
        
        if (PartialLayouter.z) { return; }
        
        if (!group.isFixed()) {
          // After the time limit the remaining groups keep their positions, and their centers are
          // not recorded for preferFixed.
          if (!isTimeRemaining()) {
            continue;
          }
          
          
          // The layout rectangles are a sorted set of axis-parallel segments; filterSegments
          // throws on any other kind of segment.
          SortedSet layoutBounds = layoutRectangles == null ? null : (SortedSet) layoutRectangles.get(group.getKey());
          PlacementRegion bounds = regions == null ? null : (PlacementRegion) regions.get(group.getKey());
          Candidate candiate;
          
          if (layoutBounds == null) {
            tryPlace(group, bounds);
          } else {
            YRectangle rect = group.getBounds();
            // Adds segments into the caller's set itself, so they remain in that set after this
            // call and also reach findPlacement for this group.
            if (preferFixed) {
              addBlockingSegments(rect, layoutBounds, prefferedFixedPositions);
            }
            // With desiredBehaviour false, candidates may lie on vertical as well as horizontal
            // segments.
            candiate = findPlacement(group, bounds, layoutBounds, false);
            
            // No segment candidate was found, so this falls back to the plain ring search around
            // the current position.
            if (candiate == null) {
              tryPlace(group, bounds);
              
              if (PartialLayouter.z) {
                tryPlace(group, bounds);
              }
            } else if (snapToGrid) {
              // findPlacement has already moved the group by the grid offset in whole cells; this
              // then aligns it to the candidate's segments in layout units.
              moveToCandidate(group, candiate);
            }
          }
          
          YRectangle rect = group.getBounds();
          
          // The center of the group's final bounds is recorded for preferFixed, whether it came
          // from a segment candidate or from the ring search.
          prefferedFixedPositions.add(new YPoint(rect.x+0.5*rect.width, rect.y+0.5*rect.height));
        }
        
        if (PartialLayouter.z) { break; }
      }  
      
    }
    
    // The Grouping belongs to this run's graph and is dropped, so a later run builds its own.
    if (grouping != null) {
      grouping.dispose();
      grouping = null;
    }
    
  }







  /**
   * Places a node list taking obstacles into account.
   */
  public void placeNodeList(LayoutGraph graph, DataProvider obstacleCondition, DataProvider moveCondition, NodeList nodeList, PlacementRegion bounds, SortedSet layoutArea, boolean desiredBehaviour) {
    // Uses the node list itself as the movable group's key and builds a second, fixed group from
    // every node the obstacle condition accepts; moveCondition filters which inner edges belong to
    // each group. With desiredBehaviour true, segment candidates are restricted to horizontal
    // segments. Only the first group is ever moved.
    startTime = System.currentTimeMillis();
    this.graph = graph;
    if (graph.getDataProvider(GroupingKeys.GROUP_DPKEY) != null) {
      this.grouping = new Grouping(graph);
    }    
    
    components = new YList();
    components.add(new ComponentGroup(nodeList, nodeList, false, moveCondition));
    
    //nodes accepted by obstacleCondition form a fixed component
    
    NodeList fixedNodeList = new NodeList();
    
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())  {
      Node curNode = nc.node();
      boolean fixed = obstacleCondition.getBool(curNode);
      
      if (PartialLayouter.z) { break; }
      
      if (fixed) {
        fixedNodeList.add(curNode);
      }
    }
         
    components.add(new ComponentGroup(fixedNodeList, fixedNodeList, true, moveCondition));
    
    boolean avoidInteractions = isAvoidEdges();
    
    if (!avoidInteractions || !isNodesMovable() || !isEdgesMovable()) {
      for (YCursor c = components.cursor(); c.ok(); c.next()) {
        ComponentGroup group = (ComponentGroup) c.current();
        
        if (PartialLayouter.z) { return; }
        
        if (!group.isFixed()) {
          if (!isTimeRemaining()) {
            continue;
          }
          
          Candidate candiate;
          // An empty segment set is treated like a missing one, so the plain ring search is used.
          if (layoutArea == null || layoutArea.isEmpty()) {
            tryPlace(group, bounds);
          } else {
            candiate = findPlacement(group, bounds, layoutArea, desiredBehaviour);
            
            if (candiate == null) {
              tryPlace(group, bounds);
              if (PartialLayouter.z) {
                tryPlace(group, bounds);
              }
            } else if (snapToGrid) {
              moveToCandidate(group, candiate);
            }
          }
          //keep the component inside its region
          if (snapToGrid && !isStrictPlacement()) {
            // Pulls the placed group back into the region's rectangle. keepInRegion does nothing
            // without a rectangle or for a preferredOnly region.
            keepInRegion(group, bounds);
          }
          
        }
        
        if (PartialLayouter.z) { break; }
      }        
      
    }

    if (grouping != null) {
      grouping.dispose();
      grouping = null;
    }
    
  }



  /**
   * For each recorded center within 500 layout units of rect (distance 0 when rect contains it),
   * adds a horizontal and a vertical segment, each 10000 units long, crossing at that center. The
   * priority is the truncated distance: a center 120 units away yields priority 120, against the
   * default 100 of plain segments, and lower priorities rank first in the candidate orderings.
   */
  private void addBlockingSegments(YRectangle rect, SortedSet layoutArea, YList prefferedFixedPositions) {
    for (YCursor nc = prefferedFixedPositions.cursor(); nc.ok(); nc.next()) {
      YPoint pos = (YPoint) nc.current();
      
      double dist = distanceToRectangle(rect, pos);
      
      if (dist < 500) {
        layoutArea.add(new PrioritizedSegment(
            new YPoint(pos.x-5000, pos.y), 
            new YPoint(pos.x+5000,  pos.y),
            (int) dist));
        
        layoutArea.add(new PrioritizedSegment(
            new YPoint(pos.x, pos.y-5000), 
            new YPoint(pos.x,  pos.y+5000),
            (int) dist));
        
      }
      
      if (PartialLayouter.z) { break; }
    }
    
    
  }
  
  /**
   * Orders candidates with more segments first, so crossings of two segments come before
   * single-segment points, and then by ascending priority.
   */
  void sortCandidates(YList candidates) {
    candidates.sort(new Comparator() {
      public int compare(Object o1, Object o2) {
        
        int segCountI = ((Candidate) o1).segments.size();
        int segCountJ = ((Candidate) o2).segments.size();
        
        int c = Comparators.compare(segCountJ, segCountI);
        
        if (c != 0) { return c; }
        
        return Comparators.compare(((Candidate) o1).priority, ((Candidate) o2).priority);
      }
      
    });
  }



  /**
   * Returns the distance between a Rectangle2D and a point.
   */
  static double distanceToRect(Rectangle2D r, YPoint p) {
    return distanceToRectangle(new YRectangle(r.getX(), r.getY(), r.getWidth(), r.getHeight()), p);
  }

  /**
   * Returns the distance between a YRectangle and a point.
   */
  static double distanceToRectangle(YRectangle r, YPoint p) {
    // Returns 0 when the rectangle contains the point, otherwise the smallest distance to its four
    // sides. For rect (0,0,10,10) and point (13,14), the nearest side point is the corner (10,10),
    // giving 5.
    if (r.contains(p.x, p.y)) { return 0; }
    
    YPoint lt = new YPoint(r.getX(), r.getY());
    YPoint lb = new YPoint(lt.x, lt.y + r.getHeight());
    YPoint rb = new YPoint(lb.x+r.getWidth(), lb.y);
    YPoint rt = new YPoint(rb.x, lt.y);
    
    double minDist = Double.MAX_VALUE;
    
    minDist = Math.min(minDist, distanceToSegment(new LineSegment(lt,lb),p));
    minDist = Math.min(minDist, distanceToSegment(new LineSegment(rt,rb),p));
    minDist = Math.min(minDist, distanceToSegment(new LineSegment(lt,rt),p));
    minDist = Math.min(minDist, distanceToSegment(new LineSegment(lb,rb),p));
    
    return minDist;
  }



  /**
   * Aligns the center of the component's nodes with the candidate's segments in layout units,
   * using each segment's source, so edge bends do not shift it. A vertical segment sets the center
   * x and a horizontal one sets the center y. All moves are measured from the center taken before
   * the first move.
   */
  private void moveToCandidate(ComponentGroup component, Candidate cand) {
    Rectangle2D b = LayoutTool.getBoundingBox(graph, component.getNodes().nodes());
    YPoint center = new YPoint(b.getCenterX(), b.getCenterY());
    
    if (!cand.segments.isEmpty()) {
      for (YCursor cursor = cand.segments.cursor(); cursor.ok(); cursor.next()) {
        PrioritizedSegment curSegment = (PrioritizedSegment) cursor.current();
        
        LineSegment line = curSegment.getSource();
        
        // A source with equal x coordinates is vertical and fixes the center x. For a segment at x
        // 200 and a node-box center x of 170, the group moves 30 to the right. A candidate at the
        // crossing of one vertical and one horizontal segment thus sets both coordinates.
        if (line.getFirstEndPoint().getX() == line.getSecondEndPoint().getX()) {
          component.moveBy(line.getFirstEndPoint().getX()-center.getX(), 0);
          
          if (PartialLayouter.z) {
            component.moveBy(0, line.getFirstEndPoint().getY()-center.getY());
          }
          
        } else {
          component.moveBy(0, line.getFirstEndPoint().getY()-center.getY());
        }
        
        if (PartialLayouter.z) { break; }
      } 
    }
     
  }
  
  
  
  private void keepInRegion(ComponentGroup group, PlacementRegion bounds) {
    // Nothing happens without a region rectangle, or for a preferredOnly region.
    if (bounds == null || bounds.rectangle == null) { return; }
    boolean greedy = bounds.preferredOnly;
    
    if (greedy) { return; }
    
    YRectangle b = bounds.rectangle;
    YPoint boundsCenter = new YPoint(b.x+0.5*b.width, b.y+0.5*b.height);
    
    YRectangle r = group.getBounds();
    YPoint center = new YPoint(r.x+0.5*r.width, r.y+0.5*r.height);
    
    // Nothing happens either when the group's bounds already fit inside the region.
    if (b.contains(r)) { return; }
    
    // Each axis is handled on its own. A region narrower than the group centers the group on the
    // region; otherwise the group is shifted just far enough to bring its protruding side back.
    if (b.getWidth() < r.getWidth()) {
      group.moveBy(boundsCenter.x-center.x, 0);
    } else if (b.x > r.x) {
      group.moveBy(b.x-r.x, 0);
    } else if (b.x+b.width < r.x+r.width) {
      // For a region spanning x 0..100 and a group spanning x 90..130, the group moves by 100 -
      // 130 = -30 and ends at 60..100.
      group.moveBy(b.x+b.width-r.x-r.width, 0);
    }
    
    if (b.getHeight() < r.getHeight()) {
      group.moveBy(0, boundsCenter.y-center.y);
    } else if (b.y > r.y) {
      group.moveBy(0, b.y-r.y);
    } else if (b.y+b.height < r.y+r.height) {
      group.moveBy(0, b.y+b.height-r.y-r.height);
    }
    
  }


  /**
   * Returns the distance form a segment to a point.
   */
  static double distanceToSegment(LineSegment segment, YPoint point) {
    // Computes the squared distance to the point and subtracts the squared length of its
    // projection along the segment. This leaves the squared perpendicular distance, or the squared
    // distance to the nearer end when the projection falls outside the segment. For segment
    // (0,0)-(10,0) and point (4,3), the vector from the far end is (6,-3) with projection 60,
    // lineDist is 3600/100 = 36, and 36 + 9 - 36 = 9 gives 3.
    final double x1 = segment.getFirstEndPoint().x;
    final double x2 = segment.getSecondEndPoint().x;
    final double y1 = segment.getFirstEndPoint().y;
    final double y2 = segment.getSecondEndPoint().y;
    
    final double px = point.getX();
    final double py = point.getY();
    
    final double vx = x2-x1;
    final double vy = y2-y1;
    double wx = px-x1;
    double wy = py-y1;
    
    // squared length of the projection onto the segment, measured from the nearer end
    double lineDist = 0;
    // A positive dot product means the point lies past the first end along the segment, so the
    // measure switches to the vector from the point to the second end.
    if (wx * vx + wy * vy > 0) {
      wx = vx - wx;
      wy = vy - wy;
      final double distPerc = wx * vx + wy * vy;
      // A non-positive projection from the second end means the point lies beyond that end, so the
      // plain distance to the second end remains.
      if (distPerc <= 0) {
        lineDist = 0;
        if (PartialLayouter.z) {
          lineDist = distPerc * distPerc / (vx * vx + vy * vy);
        }
      } else {
        lineDist = distPerc * distPerc / (vx * vx + vy * vy);
      }
    }
    final double dist = wx * wx + wy * wy - lineDist;
    // Rounding can make the difference slightly negative for points on the segment, so it is
    // clamped to 0 before the square root.
    if (dist < 0) {
      return 0;
    } else {
      return Math.sqrt(dist);
    }
  }
  
  
  
  
  /**
   * Compares the milliseconds elapsed since the last entry point with timeLimit. A limit of 0 or
   * less makes every check fail.
   */
  private boolean isTimeRemaining() {
    return System.currentTimeMillis() - startTime < timeLimit;
  }








  /**
   * Tries to find the best placement for a component taking into account layout area and avoiding intersections.
   */
  private Candidate findPlacement(ComponentGroup component, PlacementRegion bounds, SortedSet layoutArea, boolean desiredBehaviour) {
    
    // The bounds come from all of the group's items, so they include its edges and edge labels.
    YRectangle rect = component.getBounds();
    
    // Kept so that the configured cell size can be put back after an adaptive search.
    double oldCellSize = this.cellSize; 
    
    if (adaptiveCellSize) {
      // Picks a whole-number cell size so that the group's bounds, padded by margin, cover about
      // MAX_CELL_AREA cells. A 100 x 50 group with margin 15 gives sqrt(130 * 80 / 150) = 8.33,
      // rounded up to 9.
      this.cellSize = (int) Math.ceil(Math.sqrt((rect.getHeight()+2*margin)*(rect.getWidth()+2*margin) / ((double) MAX_CELL_AREA)));
    }
    
    if (bounds != null) {
      bounds.setComponent(rect, cellSize);
      // The region has just been given the group's size in cells. If the group cannot fit, a
      // non-strict search in a region that is not preferredOnly gives up and returns null, which
      // leaves placement to the caller's fallback.
      if (!strictPlacement && ((bounds == null || !bounds.preferredOnly) && bounds.isTooSmall())) { return null; }
    }
    
    
    YPoint point = new YPoint(rect.x + 0.5*rect.width, rect.y + 0.5*rect.height);
    
    
    // Obstacles come from all other groups, without restriction to the region.
    YList obsAvoid = collectObstacles(null, component);
    // Obstacle items are rasterized at their plain bounds, while the group's own nodes get the
    // margin in buildOccupancy, so the margin alone keeps them apart.
    OccupancyGrid fixedItems = buildOccupancy(obsAvoid, false);
    
    YList fixedItems2 = collectFixedItems(component);
    
    OccupancyGrid component2 = buildOccupancy(fixedItems2, true);
    
    // The cell containing the center of the group's bounds; every candidate and ring search is
    // centered here.
    int x0 = (int) Math.floor(point.x / cellSize);
    int y0 = (int) Math.floor(point.y / cellSize);
    
    // Ring step in cells, at least one: spacing 10 with cellSize 4 gives ceil(2.5) = 3.
    int placeSteps = (int) Math.max(1, Math.ceil(spacing / cellSize));
    
    // Uses the possibly adaptive cell size, so the same maxRadius allows fewer cells for large
    // groups.
    int radiusLimit = computeRadiusLimit(bounds);
    
    // The segments are meant for the center of the nodes, but the search puts the center of the
    // whole component on them, so they move by the offset between both centers.
    Rectangle2D nodeBox = LayoutTool.getBoundingBox(graph, component.getNodes().nodes());
    YList[] segments = filterSegments(radiusLimit, layoutArea, x0, y0, point.x - nodeBox.getCenterX(), point.y - nodeBox.getCenterY());
    
    // Crossings are computed only among the segments within searchRadius, and each becomes a
    // two-segment candidate.
    YList sectSegments = collectIntersections(segments[1]);
    
    
    // Hard-cell search, which may settle for the offset with the fewest overlapping cells, is
    // allowed only for non-strict searches outside preferredOnly regions, and only with adaptive
    // cells or when the group grid has fewer than MAX_CELL_AREA cells.
    Candidate c = component2.findCandidate(fixedItems, x0, y0, placeSteps, radiusLimit, !strictPlacement && (bounds == null || !bounds.preferredOnly) && (component2.width*component2.height < MAX_CELL_AREA || adaptiveCellSize), bounds, segments[0], sectSegments, desiredBehaviour);
    
    if (c != null) {
      // The grid's accumulated offset, including its initial centering shift, is converted back to
      // layout units with this search's cell size, before that size is restored.
      component.moveBy(component2.getTotalDx() * this.cellSize, component2.getTotalDy() * this.cellSize);
    }
    
    if (adaptiveCellSize) {
      this.cellSize = oldCellSize;
    }
    
    return c;
    
  }



  /**
   * Converts the layout area segments, moved by dx and dy, to cell coordinates. The first list holds the segments within the radius,
   * the second those within the search radius.
   */
  private YList[] filterSegments(int radius, SortedSet layoutArea, int x0, int y0, double dx, double dy) {
    // For example, with a radius of 20 cells and x0 at 50, a segment spanning cells 80 to 90 in x
    // lies outside the first list's window, because 50 + 20 < 80.
    YList[] lists = new YList[2];
    lists[0] = new YList();
    lists[1] = new YList();
    
    int mHorCount = 0;
    int mVertCount = 0;
    
    // The limit counts segments in the set's own iteration order, so the set's comparator decides
    // which segments of each orientation are used.
    for (LineSegment s : (SortedSet<LineSegment>) layoutArea) {
      boolean maxScanLength;
      
      if (s.getFirstEndPoint().getX() == s.getSecondEndPoint().getX()) {
        maxScanLength = ++mVertCount < MAX_AXIS_SEGMENTS;
      } else if (s.getFirstEndPoint().getY() == s.getSecondEndPoint().getY()) {
        maxScanLength = ++mHorCount < MAX_AXIS_SEGMENTS;
      } else {
        throw new RuntimeException("found non horizontal/vertical line segment!");
      }
      
      if (!maxScanLength) { continue; }
      
      // The shift by dx and dy is applied before the conversion to cells, and floor keeps negative
      // coordinates in the cell that contains them.
      PrioritizedSegment ps = prioritize(s, cellSize, dx, dy);
      
      double minX = Math.min(ps.getFirstEndPoint().x, ps.getSecondEndPoint().x);
      double maxX = Math.max(ps.getFirstEndPoint().x, ps.getSecondEndPoint().x);
      double minY = Math.min(ps.getFirstEndPoint().y, ps.getSecondEndPoint().y);
      double maxY = Math.max(ps.getFirstEndPoint().y, ps.getSecondEndPoint().y);
      
      // An unlimited radius keeps every segment in the first list.
      if (radius < Integer.MAX_VALUE) {
        boolean outside = x0-radius > maxX ||
        x0+radius < minX ||
        y0-radius > maxY ||
        y0+radius < minY;
        
        if (!outside) {
          lists[0].add(ps);
        }
      } else {
        lists[0].add(ps);
      }
      
      // searchRadius in whole cells at the current cell size. Segments whose bounding box misses
      // the square of that half-width around the center are left out of the crossing list.
      double searchRadius2 = Math.floor(searchRadius / cellSize);
      
      if (x0-searchRadius2 > maxX ||
          x0+searchRadius2 < minX ||
          y0-searchRadius2 > maxY ||
          y0+searchRadius2 < minY) {
        continue;
      }
      lists[1].add(ps);
      
      if (PartialLayouter.z) { break; }
    }
    
    return lists;
  }
  
  
  
  /**
   * The handler turns each pair reported by IntersectionAlgorithm into a Candidate at their
   * crossing point, in cell coordinates.
   */
  private YList collectIntersections(YList segments) {
    IntersectionCollector isect = new IntersectionCollector();
    IntersectionAlgorithm.intersect(segments, isect);
    return isect.getIntersections();
  }
  
  
  
  /**
   * Ring search without segments. It builds obstacle and group grids as findPlacement does, asks
   * the group grid for a free offset around the group's center cell, and moves the group when one
   * is found. Returns whether a search result was applied.
   */
  private boolean tryPlace(ComponentGroup component, PlacementRegion bounds) {
    double oldCellSize = this.cellSize;
    
    YRectangle rect = component.getBounds();
    
    if (adaptiveCellSize) {
      this.cellSize = (int) Math.ceil(Math.sqrt((rect.getHeight()+2*margin)*(rect.getWidth()+2*margin) / ((double) MAX_CELL_AREA)));
    }
    
    if (bounds != null) {
      bounds.setComponent(rect, cellSize);
      // A region too small for the group ends a non-strict search in a region that is not
      // preferredOnly before any grid is built.
      if (!strictPlacement && ((bounds == null || !bounds.preferredOnly) && bounds.isTooSmall())) { return false; }
    }
    
    YPoint point = new YPoint(rect.x + 0.5*rect.width, rect.y + 0.5*rect.height);
    
    // This first attempt only sees obstacles whose items intersect the region's rectangle.
    OccupancyGrid obstacles = buildOccupancy(collectObstacles(bounds, component), false);
    // The group's own selected items, with margin around its nodes, form the grid that is shifted
    // around.
    OccupancyGrid componentGrid = buildOccupancy(collectFixedItems(component), true);
    
    int x0 = (int) Math.floor(point.x / cellSize);
    int y0 = (int) Math.floor(point.y / cellSize);
    
    int placeSteps = (int) Math.max(1, Math.ceil(spacing / cellSize));
    
    // Uses the same hard-cell condition as findPlacement.
    boolean placed = componentGrid.tryPlaceSteps(obstacles, x0, y0, placeSteps, computeRadiusLimit(bounds), bounds, !strictPlacement && (bounds == null || !bounds.preferredOnly) && (componentGrid.width*componentGrid.height < MAX_CELL_AREA || adaptiveCellSize));
    
    if (placed) {
      component.moveBy(componentGrid.getTotalDx() * this.cellSize, componentGrid.getTotalDy() * this.cellSize);
    } else if (bounds != null && (strictPlacement || bounds.preferredOnly)) {
      //retry without restricting the obstacles to the region
      int radius = computeRadiusLimit((PlacementRegion) null);
      // For strict or preferredOnly regions, a failed search is repeated against all obstacles,
      // with the radius limited only by maxRadius and without hard-cell search. tryPlaceSteps
      // re-centers the grid on x0, y0 itself, so the retry starts from the same center.
      OccupancyGrid allObstacles = buildOccupancy(collectObstacles(null, component), false);
      // setRestricted(false) applies only for the duration of the retry call.
      bounds.setRestricted(false);
      placed = componentGrid.tryPlaceSteps(allObstacles, x0, y0, placeSteps, radius, bounds, false);
      bounds.setRestricted(true);
      
      if (placed) {
        component.moveBy(componentGrid.getTotalDx() * this.cellSize, componentGrid.getTotalDy() * this.cellSize);
      }
    }
    
    if (adaptiveCellSize) {
      this.cellSize = oldCellSize;
    }
    
    return placed;
  }








  /**
   * Converts a list of segments to cell coordinates without a shift, keeping each segment's
   * priority.
   */
  static YList toPrioritized(YList l, double cellSize) {
    YList result = new YList();
    
    for (YCursor c = l.cursor(); c.ok(); c.next()) {
      LineSegment s = (LineSegment) c.current();
      
      result.add(prioritize(s, cellSize, 0, 0));
      
      if (PartialLayouter.z) { break; }
    }
    return result;
  }

  /**
   * Converts a segment, moved by dx and dy, to cell coordinates with floor. Plain segments get
   * priority 100. The unmoved layout-unit source is kept for moveToCandidate.
   */
  static PrioritizedSegment prioritize(LineSegment s, double cellSize, double dx, double dy) {
    // A segment that is not a PrioritizedSegment gets priority 100; a PrioritizedSegment keeps its
    // own.
    int priority = 100;
    
    if (s instanceof PrioritizedSegment) {
      priority = ((PrioritizedSegment)s).getPriority();
    }

    YPoint start = s.getFirstEndPoint();
    YPoint end = s.getSecondEndPoint();
    // With cellSize 10 and no shift, (25,-5)-(25,40) becomes (2,-1)-(2,4).
    return new PrioritizedSegment(new YPoint((int) Math.floor((start.x + dx) / cellSize), (int) Math.floor((start.y + dy) / cellSize)), new YPoint((int) Math.floor((end.x + dx) / cellSize), (int) Math.floor((end.y + dy) / cellSize)), priority, s);
  }


  /**
   * Collects, from every group except placeThis, the items selected by the movability flags. With
   * a region rectangle, an item is kept only when it intersects that rectangle.
   */
  private YList collectObstacles(PlacementRegion b, ComponentGroup placeThis) {
    YList obstacles = new YList();
    
    YRectangle bounds = b == null ? null : b.rectangle; 
    
    
    for (YCursor c = components.cursor(); c.ok(); c.next()) {
      
      ComponentGroup component = (ComponentGroup) c.current();
      if (component != placeThis) {
        
        
        for (YCursor i = component.getItems().cursor(); i.ok(); i.next()) {
          LayoutItem item = (LayoutItem) i.current();
          
          // Labels are taken only when nodes are not movable, edges only when edges are not
          // avoided, and nodes only when edges are not movable.
          if (!nodesMovable && item.isLabel()) {
            if (bounds == null || item.intersects(bounds)) {
              obstacles.add(item);
            }
          } else if (!isAvoidEdges() && item.kind == 1) {
            if (bounds == null || item.intersects(bounds)) {
              obstacles.add(item);
            }
          } else if (!edgesMovable && item.kind == 0 && (bounds == null || item.intersects(bounds))) {
            obstacles.add(item);
          }
          
          if (PartialLayouter.z) { break; }
        }
        
      }
      
      if (PartialLayouter.z) { break; }
    }
    
    return obstacles;
  }









  /**
   * Applies the same selection as collectObstacles to the group's own items, without any region
   * test.
   */
  private YList collectFixedItems(ComponentGroup component) {
    YList obstacles = new YList();
    
    for (YCursor c = component.getItems().cursor(); c.ok(); c.next()) {
      LayoutItem item = (LayoutItem) c.current();
      
      if (!nodesMovable && item.isLabel()) {
        obstacles.add(item);
      } else if (!isAvoidEdges() && item.kind == 1) {
        obstacles.add(item);
      } else if (!edgesMovable && item.kind == 0) {
        obstacles.add(item);
      }
      
      if (PartialLayouter.z) { break; }

    }
    
    return obstacles;
  }









  /**
   * Makes two passes over the items: the first finds the covered cell range, and the second marks
   * the cells. Edges are marked along each path segment with markSegment, the nodes of a movable
   * group are padded by margin, and every other item uses its plain bounding box.
   */
  private OccupancyGrid buildOccupancy(YList obstacle, boolean isMovable) {
    // Starts at the extreme values, so the first item sets the range.
    int minCellX = Integer.MAX_VALUE, maxCellX = Integer.MIN_VALUE, minCellY = Integer.MAX_VALUE, maxCellY = Integer.MIN_VALUE;
    
    Rectangle2D.Double r = new Rectangle2D.Double();
    
    //first pass: bounds of all items in cell coordinates
    for (YCursor c = obstacle.cursor(); c.ok(); c.next()) {
      LayoutItem oi = (LayoutItem) c.current();
      
      // Edges contribute the cells of every path end point; nodes and labels contribute the cells
      // of their box corners.
      if (oi.kind == 1) {
        for (YLineSegmentCursor plc2 = graph.getPath((Edge) oi.target).lineSegments(); plc2.ok(); plc2.next()) {
          LineSegment lseg = plc2.lineSegment();

          minCellX = Math.min(minCellX, (int)Math.floor(lseg.getFirstEndPoint().x / cellSize));
          maxCellX = Math.max(maxCellX, (int)Math.floor(lseg.getFirstEndPoint().x / cellSize));

          minCellY = Math.min(minCellY, (int)Math.floor(lseg.getFirstEndPoint().y / cellSize));
          maxCellY = Math.max(maxCellY, (int)Math.floor(lseg.getFirstEndPoint().y / cellSize));

          minCellX = Math.min(minCellX, (int)Math.floor(lseg.getSecondEndPoint().x / cellSize));
          maxCellX = Math.max(maxCellX, (int)Math.floor(lseg.getSecondEndPoint().x / cellSize));
          
          minCellY = Math.min(minCellY, (int)Math.floor(lseg.getSecondEndPoint().y / cellSize));
          maxCellY = Math.max(maxCellY, (int)Math.floor(lseg.getSecondEndPoint().y / cellSize));
          
          if (PartialLayouter.z) { break; }
        }
      } else if (isMovable && oi.kind == 0) {
        // isMovable marks the group being placed; only its nodes, not its edges or labels, get the
        // margin.
        YRectangle rect = oi.getBoundingBox();
        r.setFrame(rect.getX()-margin, rect.getY()-margin, rect.getWidth()+2*margin, rect.getHeight()+2*margin);
        minCellX = Math.min((int) Math.floor(r.x / cellSize), minCellX);
        minCellY = Math.min((int) Math.floor(r.y / cellSize), minCellY);

        maxCellX = Math.max((int) Math.floor((r.x + r.width) / cellSize), maxCellX);
        maxCellY = Math.max((int) Math.floor((r.y + r.height) / cellSize), maxCellY);
      } else {
        YRectangle rect = oi.getBoundingBox();
        r.setFrame(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
        minCellX = Math.min((int) Math.floor(r.x / cellSize), minCellX);
        minCellY = Math.min((int) Math.floor(r.y / cellSize), minCellY);
        
        maxCellX = Math.max((int) Math.floor((r.x + r.width) / cellSize), maxCellX);
        maxCellY = Math.max((int) Math.floor((r.y + r.height) / cellSize), maxCellY);
      }
      
      if (PartialLayouter.z) { break; }
    }
    
    // Two extra cells on each side keep the exclusive right and bottom ends passed to fillRect,
    // one past the last covered cell, inside the grid, which spans minCellX up to maxCellX - 1.
    // setCells throws on anything outside.
    minCellX -= 2;
    minCellY -= 2;
    maxCellX += 2;
    maxCellY += 2;
    
    OccupancyGrid occ = new OccupancyGrid(minCellX, minCellY, maxCellX-minCellX, maxCellY-minCellY);
    
    //second pass: mark the cells covered by the items
    for (YCursor c = obstacle.cursor(); c.ok(); c.next()) {
      LayoutItem oi = (LayoutItem) c.current();
      
      if (oi.kind == 1) {
        for (YLineSegmentCursor plc2 = graph.getPath((Edge) oi.target).lineSegments(); plc2.ok(); plc2.next()) {
          LineSegment lseg = plc2.lineSegment();
          markSegment(occ, lseg.getFirstEndPoint().x, lseg.getFirstEndPoint().y, lseg.getSecondEndPoint().x, lseg.getSecondEndPoint().y, cellSize);
        
          if (PartialLayouter.z) { break; }
        }
      } else if (isMovable && oi.kind == 0) {
        YRectangle rect = oi.getBoundingBox();
        r.setFrame(rect.getX()-margin, rect.getY()-margin, rect.getWidth()+2*margin, rect.getHeight()+2*margin);
        occ.fillRect(
            (int) Math.floor(r.x / cellSize), 
            (int) Math.floor(r.y / cellSize), 
      
           1+ (int) Math.floor((r.x + r.width) / cellSize), 
           1+ (int) Math.floor((r.y + r.height) / cellSize));
      } else {
        YRectangle rect = oi.getBoundingBox();
        r.setFrame(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
        occ.fillRect(
            (int) Math.floor(r.x / cellSize), 
            (int) Math.floor(r.y / cellSize), 
      
           1+ (int) Math.floor((r.x + r.width) / cellSize), 
           1+ (int) Math.floor((r.y + r.height) / cellSize));
      }
      
      if (PartialLayouter.z) { break; }
    }
    
    // Filling runs after all items are marked, so enclosed cells are judged on the complete grid.
    if (!checkBounds) {
      occ.fillEnclosedCells();
    }
    
    return occ;
  }


  /**
   * Marks all cells of the grid that are crossed by the given segment.
   */
  static void markSegment(OccupancyGrid grid, double x1, double y1, double x2, double y2, double cellSize) {
    // Marks the cells a segment passes through. It steps one cell column or row at a time along
    // the axis of the larger extent, marks the cells at consecutive sample positions of the other
    // coordinate, and marks the end cells.
    double dx = x2-x1;
    double dy = y2-y1;
    
    
    // Tolerance below which a coordinate difference counts as zero, so nearly axis-parallel
    // segments take the straight fill path.
    double eps = 0.1d;
    
    {
      // eps is divided by 10 once per decimal digit of the rounded cell size plus one, then
      // capped. With cellSize 10 the count is 11, giving 0.001, which the cap lowers to 0.00001;
      // eps never exceeds 0.00001.
      int tempEps = cellSize > 1 ? (1+(int) Math.rint(cellSize)) : 1;
      
      while (tempEps > 0) {
        eps /= 10;
        tempEps /= 10;
        
        if (PartialLayouter.z) { break; }
      }
      
      eps = Math.min(eps, 0.00001);
    }
    
    int cx1 = (int) Math.floor(x1 / cellSize);
    int cy1 = (int) Math.floor(y1 / cellSize);
    
    int cx2 = (int) Math.floor(x2 / cellSize);
    int cy2 = (int) Math.floor(y2 / cellSize);
    
    int dcx = cx2-cx1;
    int dcy = cy2-cy1;
    
    
    // A segment within one cell column, or with an x difference within eps, fills the whole column
    // span between its end rows, inclusive.
    if (dcx == 0 || -dx < eps && dx < eps) {
      grid.fillRect(cx1, Math.min(cy1, cy2), cx1+1, Math.max(cy1, cy2)+1);
      if (!PartialLayouter.z) { return; }
    }
    
    if (dcy == 0 || -dy < eps && dy < eps) {
      grid.fillRect(Math.min(cx1, cx2), cy1, Math.max(cx1, cx2)+1, cy1+1);
      if (!PartialLayouter.z) { return; }
    }
    
    // Walking along the longer axis keeps the slope at most 1 in magnitude, so consecutive samples
    // differ by at most one cell and each column gets at most two rows to mark.
    boolean horizontal = Math.abs(dx) > Math.abs(dy);
    
    if (horizontal) {
      //walk the columns from the left end to the right end
      
      if (cx1 > cx2) {
        // The walk always runs from left to right, so when the first end is on the right it starts
        // at the second end.
        double step = dy / dx;
        
        double y0 = y2;
        double y1p = y2 + step * (Math.floor(x2 / cellSize)+1-cx2);
        
        double ystep = cellSize*step;
        
        for (int i = cx2; i < cx1; i++) {
          int cury0 = (int) Math.floor(y0 / cellSize);
          int curyp = (int) Math.floor(y1p / cellSize);
          
          grid.setCell(i, cury0, true);
          
          if (cury0 != curyp) {
            if (i < cx1) {
              grid.setCell(i, curyp, true);
            }
          }
          
          y0 = y1p;
          y1p += ystep;
        }
        // After the loop y0 is the last sample, so the left end's column gets that row and the end
        // cell itself.
        int cury0 = (int) Math.floor(y0 / cellSize);
        
        grid.setCell(cx1, cury0, true);
        
        if (cury0 != cy1) {
          grid.setCell(cx1, cy1, true);
        }
        
      } else {
        // For example, segment (0,0)-(30,10) with cellSize 10 has step 1/3. The samples give row 0
        // in columns 0 to 2, and the end step marks (3,0) and the end cell (3,1).
        double step = dy / dx;
        
        double y0 = y1;
        // floor(x1 / cellSize) equals cx1, so this is the y value one layout unit to the right of
        // the start; later samples follow every cellSize units.
        double y1p = y1 + step * (1+Math.floor(x1 / cellSize)-cx1);
        
        double ystep = cellSize*step;
        
        for (int i = cx1; i < cx2; i++) {
          int cury0 = (int) Math.floor(y0 / cellSize);
          int curyp = (int) Math.floor(y1p / cellSize);
          
          grid.setCell(i, cury0, true);
          
          if (cury0 != curyp) {
            grid.setCell(i, curyp, true);
          }
          
          y0 = y1p;
          y1p += ystep;
        }
        // After the loop y0 is the last sample, so the end column gets that row and the end cell
        // itself.
        int cury0 = (int) Math.floor(y0 / cellSize);
        
        grid.setCell(cx2, cury0, true);
        
        if (cury0 != cy2) {
          grid.setCell(cx2, cy2, true);
        }
        
      }

    } else {
      //walk the rows from the upper end to the lower end
      
      if (cy1 > cy2) {
        // The vertical walk mirrors the horizontal one with x and y swapped, always running from
        // the end with the smaller y.
        double step = dx / dy;
        
        double x0 = x2;
        double x1p = x2 + step * (1+Math.floor(y2 / cellSize)-cy2);
        
        double xstep = cellSize*step;
        
        for (int i = cy2; i < cy1; i++) {
          int curx0 = (int) Math.floor(x0 / cellSize);
          int curxp = (int) Math.floor(x1p / cellSize);
          
          grid.setCell(curx0, i, true);
          
          if (curx0 != curxp) {
            grid.setCell(curxp, i, true);
          }
          
          x0 = x1p;
          x1p += xstep;
        }
        int curx0 = (int) Math.floor(x0 / cellSize);
        
        grid.setCell(curx0, cy1, true);
        
        if (curx0 != cx1) {
          grid.setCell(cx1, cy1, true);
        }
        
      } else {
        double step = dx / dy;
        
        double x0 = x1;
        double x1p = x1 + step * (1+Math.floor(y1 / cellSize)-cy1);
        
        double xstep = cellSize*step;
        
        for (int i = cy1; i < cy2; i++) {
          int curx0 = (int) Math.floor(x0 / cellSize);
          int curxp = (int) Math.floor(x1p / cellSize);
          
          grid.setCell(curx0, i, true);
          
          if (curx0 != curxp) {
            grid.setCell(curxp, i, true);
          }
          
          x0 = x1p;
          x1p += xstep;
        }
        int curx0 = (int) Math.floor(x0 / cellSize);
        
        grid.setCell(curx0, cy2, true);

        if (curx0 != cx2) {
          grid.setCell(cx2, cy2, true);
        }
        
      }
      
    }
  }


  /**
   * A rectangular window of cells at (originX, originY) with one bit per cell in row-major order.
   * Shifting changes only the origin, so a group grid can be tested against an obstacle grid at
   * many offsets without copying bits. totalDx and totalDy sum every committed shift.
   */
  final class OccupancyGrid {
    int width, height;

    /**
     * In cell coordinates. They change with every shift, including tentative ones that are undone.
     */
    int originX, originY;
    /**
     * These include the initial centering shift, so the caller can move the group by the totals
     * times the cell size.
     */
    int totalDx, totalDy;

    /**
     * Bit (y - originY) * width + (x - originX) holds cell (x, y).
     */
    private BitSet bits;
    
    /**
     * Hard-cell search state: the lowest overlap count seen and the offset that produced it, reset
     * at the start of each ring search.
     */
    private int bestCost;
    private int bestDx;
    private int bestDy;

    OccupancyGrid(int originX, int originY, int width, int height) {
      super();
      this.width = width;
      this.height = height;
      
      this.originX = originX;
      totalDx = 0;
      
      this.originY = originY;
      totalDy = 0;
      
      bits = new BitSet(width * height);
    }

    int getTotalDx() {
      return totalDx;
    }

    int getTotalDy() {
      return totalDy;
    }

    /**
     * Marks the cells in columns pLeft up to pRight and rows pTop up to pBottom, both upper ends
     * exclusive.
     */
    void fillRect(int pLeft, int pTop, int pRight, int pBottom) {
      for (int y = pTop; y < pBottom; y++) {
        setCells(pLeft, pRight, y, true);
        
        if (PartialLayouter.z) { break; }
      }
    }

    /**
     * Records the first and last set cell of every row and column. In each row it then fills the
     * cells that lie between the row's first and last set cell and whose column has set cells at
     * or above and at or below this row. Rows without set cells keep min width and max -1 and get
     * no iterations.
     */
    void fillEnclosedCells() {
      int[] rsMin = new int[height];
      int[] rsMax = new int[height];
      
      int[] csMin = new int[width];
      int[] csMax = new int[width];

      for (int i = 0; i < rsMin.length; i++) {
        rsMin[i] = width;
        rsMax[i] = -1;
        
        if (PartialLayouter.z) { break; }

      }
      
      for (int i = 0; i < csMin.length; i++) {
        csMin[i] = height;
        csMax[i] = -1;
        
        if (PartialLayouter.z) { break; }

      }
      
      // Derives the column x and the row y from each set bit's index.
      for (int p = bits.nextSetBit(0); p >= 0; p = bits.nextSetBit(p + 1)) {
        int x = p % width;
        int y = p / width;
        
        rsMin[y] = Math.min(rsMin[y], x);
        csMin[x] = Math.min(csMin[x], y);
        
        rsMax[y] = Math.max(rsMax[y], x);
        csMax[x] = Math.max(csMax[x], y);
        
        if (PartialLayouter.z) { break; }
        
      }
      
      // Index of the current row's first bit.
      int rowOffset = 0;
      
      for (int y = 0; y < height; y++) {
        // For a row with set cells at columns 2 and 6, where columns 3 to 5 have set cells above
        // and below it, the run starting at column 2 extends q to 7 and fills columns 2 to 6.
        for (int x = rsMin[y]; x < rsMax[y]; x++) {

          if (!(csMin[x] <= y && csMax[x] >= y)) {
            continue;
          }
          
          //extend the run over all following columns that enclose this row
          int q = x+1;
          
          while (csMin[q] <= y) {
            if (csMax[q] < y) {
              break;
            }
            q++;
            
            if (PartialLayouter.z) { break; }

          }
          
          // bits.set excludes q, so the run ends at the last column that passed the test.
          bits.set(rowOffset + x, rowOffset + q);

        }
        rowOffset += width;
        
        if (PartialLayouter.z) { return; }

      }
    }

    /**
     * Centers this grid on the search origin, looks for a free offset, and on success copies its
     * cells into targetGrid, so the next group sees this one as occupied. Without hard-cell search
     * it grows a rectangle of tried offsets outward. Each step adds a column pair or a row pair,
     * whichever keeps the rectangle's width-to-height ratio nearest distributionRatio, and tests
     * the new border cells.
     */
    void spiralSearch(OccupancyGrid targetGrid, int searchOriginX, int searchOriginY, double distributionRatio, boolean useHardcellSearch) {
      
      //targetGrid is the obstacle grid
      //search with searchOrigin being the target center
      
      shift(searchOriginX - (originX + width/2), searchOriginY - (originY + height/2));
      
      int minWidth = 0, minHeight = 0;
      
      // The hard-cell branch tries rings of growing radius from 0 with tryPlaceAtStep until one
      // fits.
      if (useHardcellSearch) {
        int k = 0;
        while (true) {
          if (tryPlaceAtStep(targetGrid, 0, 0, k)) {
            targetGrid.unionWith(this);
            return;
          }
          
          k++;
          
          if (PartialLayouter.z) { return; }
        }
      } else {
        if (tryShift(targetGrid, 0, 0)) {
          targetGrid.unionWith(this);
          return;
        }
      }
      
      while (true) {
        // minHeight starts at 0, so both ratios begin as infinity and the first growth is in
        // height. With ratio 1 the next step compares 1 against infinity and grows the width.
        double leftToRight = (0.0+minWidth+1d)/(minHeight)/distributionRatio;
        double topToBottom = (0.0+minWidth)/(minHeight+1)/distributionRatio;

        //compare the aspect deviations independent of their direction
        if (leftToRight < 1.0) {
          // Inverting ratios below 1 makes a shape twice too wide and one twice too tall count
          // equally.
          leftToRight = 1.0 / leftToRight;
        }
        if (topToBottom < 1.0) {
          topToBottom = 1.0 / topToBottom;
        }

        if (leftToRight < topToBottom) {
          minWidth++;

          if (tryShift(targetGrid, -minWidth, 0) || tryShift(targetGrid, minWidth, 0)) {
            targetGrid.unionWith(this);
            return;
          }

          for (int i = 1; i <= minHeight; i++) {
            boolean placeable = tryShift(targetGrid, -minWidth, -i);
            
            if (PartialLayouter.z) { break;  }
            
            if (placeable || tryShift(targetGrid, -minWidth,  i)
                              || tryShift(targetGrid,  minWidth,  -i)
                              || tryShift(targetGrid,  minWidth,  i)) {

              targetGrid.unionWith(this);
              return;
            }

          }
        } else {
          minHeight++;

          if (tryShift(targetGrid, 0, -minHeight) || tryShift(targetGrid, 0, minHeight)) {
            targetGrid.unionWith(this);
            return;
          }
          for (int i = 1; i <= minWidth; i++) {
            boolean placeable = tryShift(targetGrid, i, -minHeight);
            
            if (PartialLayouter.z) { break;  }
            
            if (placeable || tryShift(targetGrid, i, minHeight)
                              || tryShift(targetGrid, -i, -minHeight)
                              || tryShift(targetGrid, -i, minHeight)) {
              targetGrid.unionWith(this);
              return;
            }

          }
        }
      }
      
    }

    /**
     * Searches rings of growing radius, in steps of placeSteps cells, for a point on a layout
     * segment where the group's center can go without overlapping occupiedGrid. At the first ring
     * with a fitting point it may replace that point with a better-ranked crossing of two
     * segments, and then it returns. A fit found at ring 0 that no crossing replaces is reported
     * as null. On success the grid's origin and totals hold the chosen offset.
     */
    Candidate findCandidate(
          OccupancyGrid occupiedGrid, 
          int searchOriginX, 
          int searchOriginY, 
          int placeSteps, 
          int radius, 
          boolean useHardcellSearch, 
          PlacementRegion bounds,
          YList segments,
          YList sectSegments,
          boolean desiredBehaviour) {
      
      //this grid holds the cells of the component to place,
      //occupiedGrid the cells of the obstacles
      
      bestCost = Integer.MAX_VALUE;
      bestDx = 0;
      bestDy = 0;
      
      
      // Moves the grid so its center cell lands on the search origin; this shift is counted in the
      // totals.
      shift(searchOriginX - (originX + width/2), searchOriginY - (originY + height/2));
      
      // The center after centering; candidate points and crossing distances are measured from it.
      int centerX = originX + width/2;
      int centerY = originY + height/2;
      
      Candidate cand = null;
      
      // i is the ring radius in cells, and the time limit is checked before each ring.
      for (int i = 0; i < radius; i+=placeSteps) {
        
        boolean timeRemaining = isTimeRemaining();
        
        if (PartialLayouter.z) { break; }
        
        if (!timeRemaining) {
          break;
        }
        
        cand = findCandidateAt(occupiedGrid, i, bounds, segments, useHardcellSearch, desiredBehaviour);
        
        if (cand == null) { 
          continue; 
        }
        
        // Distance in cells from the center to the found candidate.
        double trueDist = Math.sqrt((centerX-cand.pointX)*(centerX-cand.pointX) + (centerY-cand.pointY)*(centerY-cand.pointY));

        if (sectSegments != null && !sectSegments.isEmpty()) {
          
          // tryPlaceAtPoint left the grid shifted onto the candidate. Adding center minus
          // candidate takes it back to the center, so crossing offsets are measured from there.
          int dx = centerX-cand.pointX;
          int dy = centerY-cand.pointY;
          
          originX += dx;
          originY += dy;
          
          totalDx += dx;
          totalDy += dy;
          
          DistanceComparator comp = new DistanceComparator(centerX, centerY);
          
          // Sorting with the center as reference tries the crossings nearest the center first, in
          // 50-unit distance buckets.
          sectSegments.sort(comp);
          
          //try intersections of layout segments that are closer than the found candidate
          for (YCursor csn = sectSegments.cursor(); csn.ok(); csn.next()) {
            Candidate csnCand = (Candidate) csn.current();
            
            // Only crossings ranked before the found candidate are considered. Within the same
            // distance bucket, a crossing with two segments ranks before a single-segment
            // candidate.
            int compResult = comp.compare(csnCand, cand);
            if (PartialLayouter.z) { break; }
            
            if (compResult < 0) {
              // A crossing qualifies if it is nearer the center than the larger of searchRadius in
              // cells and the candidate's distance, or if it lies within 15 layout units of the
              // candidate.
              double searchLimit = Math.max(searchRadius/cellSize, trueDist);
              
              double refDist = YPoint.distance(centerX, centerY, csnCand.pointX, csnCand.pointY);
              boolean okay1 = refDist < searchLimit;
              
              refDist = YPoint.distance(cand.pointX, cand.pointY, csnCand.pointX, csnCand.pointY);
              boolean okay2 = refDist < 15d / cellSize;
              
              if (okay1 || okay2) {

                // Returns the crossing directly, with the grid already shifted onto it by
                // tryPlaceAtPoint.
                if (tryPlaceAtPoint(occupiedGrid, csnCand.pointX-centerX, csnCand.pointY-centerY, bounds, useHardcellSearch)) {
                  return csnCand;
                }
                
              }
            }
          }
          
          // No crossing fit, so the grid goes back to the candidate's offset.
          originX -= dx;
          originY -= dy;
          
          totalDx -= dx;
          totalDy -= dy;
          
        }
        
        if (i != 0) { return cand; } else { return null; }
      }
      
      // When no ring gave a fit, hard-cell search commits the offset with the fewest overlapping
      // cells seen across all rings.
      if (useHardcellSearch) {
        originX += bestDx;
        originY += bestDy;
        totalDx += bestDx;
        totalDy += bestDy;
        
        return cand;
      }
      
      return null;
    }

    /**
     * Ring search without segments. It centers the grid on the given cell and tries rings of
     * radius 0, placeSteps, 2 * placeSteps and so on below radius until one offset fits. With
     * hard-cell search and no fit, the offset with the fewest overlaps is committed and true is
     * returned.
     */
    boolean tryPlaceSteps(OccupancyGrid obstacleGrid, int originX2, int originY2, int placeSteps, int radius, PlacementRegion bounds, boolean hardcellSearch) {
      bestCost = Integer.MAX_VALUE;
      bestDx = 0;
      bestDy = 0;
      // Centering is computed from the current origin, so earlier shifts of this grid do not
      // change where the search starts.
      shift(originX2 - (originX + width/2), originY2 - (originY + height/2));
      
      for (int i = 0; i < radius; i+=placeSteps) {
        
        boolean timeRemaining = isTimeRemaining();
        
        if (PartialLayouter.z) { break; }
        
        if (!timeRemaining) { break; }
        if (tryPlaceRing(obstacleGrid, 0,0,i, bounds, hardcellSearch)) {
          // A fit at radius 0 means the grid fits where it was centered; false is returned, so the
          // caller applies no offset.
          if (i == 0) { return false; }
          
          return true;
        }
      }
      
      if (hardcellSearch) {
        originX += bestDx;
        originY += bestDy;
        totalDx += bestDx;
        totalDy += bestDy;
        return true;
      }
      
      return false;
    }

    /**
     * Tests only the ring of the given radius around the given offset, without a region and
     * without hard-cell search.
     */
    boolean tryPlaceAtStep(OccupancyGrid obstacleGrid, int originX2, int originY2, int placeSteps) {
      return tryPlaceChecked(obstacleGrid, originX2, originY2, placeSteps, false);
    }

    boolean tryPlaceChecked(OccupancyGrid obstacleGrid, int originX2, int originY2, int placeSteps, boolean hardcellSearch) {
      return tryPlaceRing(obstacleGrid, originX2, originY2, placeSteps, null, hardcellSearch);
    }

    /**
     * At radius 0 it tests each segment that contains the current center cell. At a larger radius
     * it cuts the circle of that radius around the center with each segment and tests the cut
     * points that lie on the segment. With desiredBehaviour, only horizontal segments are used.
     */
    Candidate findCandidateAt(OccupancyGrid targetGrid, int radius, PlacementRegion bounds, YList segments, 
        boolean hardcellSearch, boolean desiredBehaviour) {
          
          int originX2 = originX + width/2;
          int originY2 = originY + height/2;
          
          // The first segment in list order that contains the center and allows the placement
          // wins.
          if (radius == 0) {

            for (YCursor c = segments.cursor(); c.ok(); c.next()) {
              PrioritizedSegment seg = (PrioritizedSegment) c.current();
              boolean orientationRequirement =  !desiredBehaviour || seg.isHorizontal();
              if (orientationRequirement) {
                YPoint center = new YPoint(originX2, originY2);
                if (seg.contains(center) && tryPlaceAtPoint(targetGrid, 0, 0, bounds, hardcellSearch)) {
                  return new Candidate(center, seg.getPriority(), seg);
                } 
              }
              if (PartialLayouter.z) {
                break;
              }
            }
    
            return null;
          }
          
          // The circle is in cell coordinates, around the grid's current center.
          YCircle circle = new YCircle(new YPoint(originX2, originY2), radius);
          
          YList cands = new YList();
          
          for (YCursor segmentsC = segments.cursor(); segmentsC.ok(); segmentsC.next()) {
            PrioritizedSegment seg = (PrioritizedSegment) segmentsC.current();
            
            boolean orientationRequirement =  !desiredBehaviour || seg.isHorizontal();
            if (orientationRequirement) {
              YPoint[] cuts;
              
              // A vertical segment is cut by the circle at its x value and a horizontal one at its
              // y value; cut points outside the segment's extent are dropped.
              if (seg.getFirstEndPoint().getX() == seg.getSecondEndPoint().getX()) {
                cuts = circle.getYCut(seg.getFirstEndPoint().getX());
                
                if (PartialLayouter.z) {
                  cuts = circle.getXCut(seg.getFirstEndPoint().getY());
                }
                
              } else {
                cuts = circle.getXCut(seg.getFirstEndPoint().getY());
              }
              
              if (cuts != null) {
                for (int cuti = 0; cuti < cuts.length; cuti++) {
                  if (seg.contains(cuts[cuti])) {
                    cands.add(new Candidate(cuts[cuti], seg.getPriority(), seg));
                  }
                  
                  if (PartialLayouter.z) {
                    break;
                  }
                }
              }
            }
            
            if (PartialLayouter.z) {
              break;
            }
          }
          
          // With no reference point all distances are 0, so the order depends only on segment
          // count and then ascending priority.
          cands.sort(new DistanceComparator());
          
          for (YCursor candsC = cands.cursor(); candsC.ok(); candsC.next()) {
            Candidate cand = (Candidate) candsC.current();
            // Offsets are relative to the current center. The Candidate constructor has already
            // truncated the point to whole cells.
            if (tryPlaceAtPoint(targetGrid, cand.pointX-originX2, cand.pointY-originY2, bounds, hardcellSearch)) {
              return cand;
            }
            
            if (PartialLayouter.z) {
              break;
            }
          }
          
          return null;
          
    }

    /**
     * Tests offsets on a circle of the given radius around the given offset using the midpoint
     * circle method. It walks one octant from (r, 0) toward the diagonal, tries each point in all
     * eight mirrored positions, and stops at the first that fits. Radius 0 tests the given offset
     * alone.
     */
    boolean tryPlaceRing(OccupancyGrid obstacleGrid, int originX, int originY, int placeSteps, PlacementRegion bounds, boolean hardcellSearch) {
      if (placeSteps == 0) {
        return tryPlaceAtPoint(obstacleGrid, originX, originY, bounds, hardcellSearch);
      }
      
      //walk the circle of the given radius (midpoint circle algorithm)
      int p = placeSteps;
      // For radius 2 the walk visits (2,0) and then (1,1), so the offsets tried are (±2,0), (0,±2)
      // and (±1,±1).
      int q = 0;
      int r = placeSteps*placeSteps;

      int test = r;

      boolean result;

      while (p >= q) {
        result = tryPlaceAtPoint(obstacleGrid, originX + p, originY + q, bounds, hardcellSearch);
        if (PartialLayouter.z) { return result; }
        if (result) { return true; }
        
        if (tryPlaceAtPoint(obstacleGrid, originX + p, originY - q, bounds, hardcellSearch)) { return true; }
        if (tryPlaceAtPoint(obstacleGrid, originX - p, originY + q, bounds, hardcellSearch)) { return true; }
        if (tryPlaceAtPoint(obstacleGrid, originX - p, originY - q, bounds, hardcellSearch)) { return true; }
  
        if (tryPlaceAtPoint(obstacleGrid, originX + q, originY + p, bounds, hardcellSearch)) { return true; }
        if (tryPlaceAtPoint(obstacleGrid, originX + q, originY - p, bounds, hardcellSearch)) { return true; }
        if (tryPlaceAtPoint(obstacleGrid, originX - q, originY + p, bounds, hardcellSearch)) { return true; }
        if (tryPlaceAtPoint(obstacleGrid, originX - q, originY - p, bounds, hardcellSearch)) { return true; }
        
        // test always equals p² + q² of the current point. While it is below r², only q grows;
        // otherwise p also steps inward.
        if (test < r) {
          test += 1 + 2 * q;
          q++;
        } else {
          test += 2 + 2 * q - 2 * p;
          p--;
          q++;
          
          if (PartialLayouter.z) { break; }
        }
        
      }
      
      return false;
    }

    /**
     * Rejects an offset whose resulting center the region does not allow. Otherwise a plain test
     * needs zero overlap, while hard-cell search counts the overlapping cells, remembers the
     * lowest count, and commits only an offset with zero overlap.
     */
    private final boolean tryPlaceAtPoint(OccupancyGrid other, int dx, int dy, PlacementRegion bounds, boolean hardcellSearch) {
      YPoint center = new YPoint(dx + originX + width * 0.5, dy + originY + height * 0.5);
      if (bounds != null && !bounds.allows(center)) {
        return false;
      }
      
      if (!hardcellSearch) {
        return tryShift(other, dx, dy);
      }
      
      //remember the position with the fewest overlapping cells
      originX += dx;
      originY += dy;
      
      // The origin has been moved before counting, so countOverlaps compares the grids at the
      // tested offset.
      int cost = countOverlaps(other);
      if (cost < bestCost) {
        bestCost = cost;
        bestDx = dx;
        bestDy = dy;
      }
      
      if (cost == 0) {
        totalDx += dx;
        totalDy += dy;
        return true;
      }
      
      // An overlapping offset is undone; only bestDx and bestDy may keep it.
      originX -= dx;
      originY -= dy;
      return false;
    }

    /**
     * Commits the shift to the totals only when no set cell of this grid meets a set cell of
     * other; otherwise the origin is restored.
     */
    private final boolean tryShift(OccupancyGrid other, int dx, int dy) {
      originX += dx;
      originY += dy;

      if (!overlaps(other)) {
        totalDx += dx;
        totalDy += dy;
        return true;
      } else {
        originX -= dx;
        originY -= dy;
        return false;
      }
    }
    
    /**
     * Counts the cells set in both grids within the rectangle where their windows overlap;
     * disjoint windows give 0.
     */
    private int countOverlaps(OccupancyGrid other) {
      int minX = Math.max(originX, other.originX);
      int maxX = Math.min(originX + width, other.originX + other.width);
      int minY = Math.max(originY, other.originY);
      int maxY = Math.min(originY + height, other.originY + other.height);
      
      int count = 0;
      
      for (int x = minX; x < maxX; x++) {
        for (int y = minY; y < maxY; y++) {
          if (isSet(x, y) && other.isSet(x, y)) {
            count++;
          }
          
          if (PartialLayouter.z) { break; }
        }
        
        if (PartialLayouter.z) { break; }
      }
      
      return count;
    }
    
    /**
     * Cells outside the window read as free.
     */
    public boolean isSet(int x, int y) {
      if (x >= originX && x < originX + width && y >= originY && y < originY + height) {
        int index = (y - originY) * width + x - originX;
        return bits.get(index);
      }
      return false;
    }
    
    /**
     * Writing outside the window throws, so callers must size the grid to cover every cell they
     * mark.
     */
    public void setCell(int x, int y, boolean value) {
      if (x >= originX && x < originX + width && y >= originY && y < originY + height) {
        int index = (y - originY) * width + x - originX;
        if (value) {
          bits.set(index);
          if (!PartialLayouter.z) {
            return;
          }
        }
        bits.clear(index);
        return;
      }
      throw new IndexOutOfBoundsException();
    }
    
    /**
     * Covers fromX up to toX, exclusive, in row y. toX must still lie inside the window, or the
     * call throws.
     */
    public void setCells(int fromX, int toX, int y, boolean value) {
      if (fromX >= originX && toX < originX + width && y >= originY && y < originY + height) {
        int fromIndex = (y - originY) * width + fromX - originX;
        int toIndex = (y - originY) * width + toX - originX;
        if (value) {
          bits.set(fromIndex, toIndex);
          if (!PartialLayouter.z) {
            return;
          }
        }
        bits.clear(fromIndex, toIndex);
        return;
      }
      throw new IndexOutOfBoundsException();
    }
    
    /**
     * Moves the window and counts the move in the totals, unlike the tentative shifts in tryShift.
     */
    public void shift(int dx, int dy) {
      originX += dx;
      originY += dy;
      totalDx += dx;
      totalDy += dy;
    }
    
    /**
     * Grows this grid to the union of both windows when other does not fit inside it, then sets
     * each of other's set cells at the same absolute position here.
     */
    public void unionWith(OccupancyGrid other) {
      if (other.originX < originX || other.originX >= originX + width || other.originY < originY
          || other.originY >= originY + height || other.originX + other.width > originX + width
          || other.originY + other.height > originY + height) {
        resize(Math.min(other.originX, originX), Math.min(other.originY, originY),
            Math.max(other.originX + other.width, originX + width),
            Math.max(other.originY + other.height, originY + height));
      }
      
      for (int p = other.bits.nextSetBit(0); p >= 0; p = other.bits.nextSetBit(p + 1)) {
        int x = p % other.width + other.originX;
        int y = p / other.width + other.originY;
        int index = x - originX + (y - originY) * width;
        bits.set(index);
        
        if (PartialLayouter.z) { break; }
      }
    }
    
    /**
     * Copies each set bit to its absolute position in a window with the new origin and width; the
     * new window must contain the old one.
     */
    void resize(int minX, int minY, int maxX, int maxY) {
      int newWidth = maxX - minX;
      BitSet newBits = new BitSet(newWidth * (maxY - minY));
      
      for (int p = bits.nextSetBit(0); p >= 0; p = bits.nextSetBit(p + 1)) {
        newBits.set(p % width + originX - minX + (p / width + originY - minY) * newWidth);
        
        if (PartialLayouter.z) { return; }
      }
      
      bits = newBits;
      originX = minX;
      originY = minY;
      width = newWidth;
      height = maxY - minY;
    }
    
    /**
     * After a quick window test, it walks the set cells of both grids in row-major order as two
     * sorted sequences, advancing whichever one is behind to the other's position. Meeting at the
     * same cell means overlap.
     */
    public boolean overlaps(OccupancyGrid other) {
      if (other.originX < originX + width && other.originY < originY + height
          && other.originX + other.width > originX && other.originY + other.height > originY) {
        int minX = Math.max(originX, other.originX);
        int maxX = Math.min(originX + width, other.originX + other.width);
        int minY = Math.max(originY, other.originY);
        int maxY = Math.max(originY + height, other.originY + other.height);
        
        if (minX < maxX && minY < maxY) {
          //walk the set cells of both grids in parallel
          int p1 = nextSetBitIn(minX, minY, minX, minY, maxX, maxY);
          int p2 = other.nextSetBitIn(minX, minY, minX, minY, maxX, maxY);
          
          while (p1 >= 0 && p2 >= 0) {
            int x1 = p1 % width + originX;
            int x2 = p2 % other.width + other.originX;
            int y1 = p1 / width + originY;
            int y2 = p2 / other.width + other.originY;
            
            // In the same row, the grid whose cell lies further left jumps to the other's column;
            // a set cell at exactly that position then leads back to the equal case.
            if (y1 == y2) {
              if (x1 == x2) {
                return true;
              }
              if (x1 < x2) {
                p1 = nextSetBitIn(x2, y2, minX, minY, maxX, maxY);
                continue;
              }
              p2 = other.nextSetBitIn(x1, y1, minX, minY, maxX, maxY);
              continue;
            }
            
            // In different rows, the grid in the earlier row jumps to the other's row and column.
            if (y1 < y2) {
              p1 = nextSetBitIn(x2, y2, minX, minY, maxX, maxY);
              continue;
            }
            p2 = other.nextSetBitIn(x1, y1, minX, minY, maxX, maxY);
            
            if (PartialLayouter.z) { break; }
          }
          
          return false;
        }
        return false;
      }
      return false;
    }
    
    /**
     * Does the same as nextSetBitIn, but over the fields of the given grid instead of this one.
     */
    final int nextSetBitOf(OccupancyGrid grid, int x, int y, int minX, int minY, int maxX, int maxY) {
      int p = x - grid.originX + (y - grid.originY) * grid.width;
      int minCol = minX - grid.originX;
      int maxCol = maxX - grid.originX;
      int minRow = minY - grid.originY;
      int maxRow = maxY - grid.originY;
      
      boolean inside = p >= 0 && p % grid.width >= minCol && p % grid.width < maxCol && p / grid.width >= minRow
          && p / grid.width < maxRow;
      
      while (true) {
        if (!inside) {
          //jump to the start of the allowed columns, or to the next row
          if (p % grid.width < minCol) {
            p += minCol - p % grid.width;
          } else {
            p += grid.width - p % grid.width;
          }
        }
        
        p = grid.bits.nextSetBit(p);
        
        if (p < 0) {
          return -1;
        }
        
        inside = p % grid.width >= minCol && p % grid.width < maxCol && p / grid.width >= minRow
            && p / grid.width < maxRow;
        
        if (inside) {
          return p;
        }
      }
    }
    
    /**
     * Returns the bit index of the first set cell at or after (x, y) in row-major order whose
     * column lies in minX .. maxX - 1 and row in minY .. maxY - 1, or -1. For width 10 and columns
     * 3 to 5, a start in column 7 of row 2 jumps to row 3, column 0, and a hit in column 1 then
     * jumps to column 3.
     */
    public final int nextSetBitIn(int x, int y, int minX, int minY, int maxX, int maxY) {
      int p = x - originX + (y - originY) * width;
      int minCol = minX - originX;
      int maxCol = maxX - originX;
      int minRow = minY - originY;
      int maxRow = maxY - originY;
      
      boolean inside = p >= 0 && p % width >= minCol && p % width < maxCol && p / width >= minRow
          && p / width < maxRow;
      
      while (true) {
        if (!inside) {
          //jump to the start of the allowed columns, or to the next row
          if (p % width < minCol) {
            p += minCol - p % width;
          } else {
            p += width - p % width;
          }
        }
        
        p = bits.nextSetBit(p);
        
        if (p < 0) {
          return -1;
        }
        
        inside = p % width >= minCol && p % width < maxCol && p / width >= minRow && p / width < maxRow;
        
        if (inside) {
          return p;
        }
      }
    }
    
    /**
     * Debug text: a header with the origin, then one line per row with '#' for set and '.' for
     * free cells.
     */
    public String toString() {
      StringBuffer buffer = new StringBuffer(width * height + height + 1);
      int index = 0;
      
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          if (bits.get(index)) {
            buffer.append('#');
          } else {
            buffer.append('.');
          }
          index++;
          
          if (PartialLayouter.z) { break; }
        }
        buffer.append('\n');
        
        if (PartialLayouter.z) { break; }
      }
      
      return new StringBuffer().append("x: ").append(originX).append(" y: ").append(originY).append("\n")
          .append(buffer.toString()).toString();
    }

  }
  
  
  
  /**
   * Wraps a node, an edge or a label of the graph so that the grid code can move it, bound it and
   * test it against a rectangle. kind uses the KIND constants: 0 node, 1 edge, 2 node label, 3
   * edge label.
   */
  class LayoutItem implements PlaneObject {
    static final byte KIND_NODE = 0;
    static final byte KIND_EDGE = 1;
    static final byte KIND_NODE_LABEL = 2;
    static final byte KIND_EDGE_LABEL = 3;
    
    /**
     * The wrapped node, edge or label layout.
     */
    Object target;
    /**
     * The graph element the item belongs to. A node or edge is its own owner; a label's owner is
     * its node or edge.
     */
    Object owner;
    byte kind;
    
    LayoutItem(Object target, Object owner, byte kind) {
      this.target = target;
      this.owner = owner;
      this.kind = kind;
    }
    
    public boolean isLabel() {
      return kind == 2 || kind == 3;
    }
    
    /**
     * Edges move by replacing the point list from getPoints with shifted copies, and nodes by
     * setting a new location. Labels are not moved here, since getBoundingBox computes their boxes
     * from their node or edge.
     */
    public void moveBy(double dx, double dy) {
      if (kind == 1) {
        YPointPath points = graph.getPoints((Edge) target);
        YList list = new YList();
        for (YPointCursor cursor = points.points(); cursor.ok(); cursor.next()) {
          YPoint point = cursor.point();
          list.add(new YPoint(point.x + dx, point.y + dy));
        }
        graph.setPoints((Edge) target, list);
        return;
      }
      
      if (kind == 0) {
        YPoint location = graph.getLocation((Node) target);
        graph.setLocation((Node) target, new YPoint(location.x + dx, location.y + dy));
      }
    }
    
    /**
     * An edge box spans every point of the edge path, a label box comes from its label model
     * placed against the current node or edge layouts, and a node box is its layout rectangle.
     */
    public YRectangle getBoundingBox() {
      if (kind == 1) {
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        
        for (YPointCursor cursor = graph.getPath((Edge) target).points(); cursor.ok(); cursor.next()) {
          YPoint point = cursor.point();
          minX = Math.min(minX, point.x);
          minY = Math.min(minY, point.y);
          maxX = Math.max(maxX, point.x);
          maxY = Math.max(maxY, point.y);
          
          if (PartialLayouter.z) { break; }
        }
        return new YRectangle(minX, minY, maxX - minX, maxY - minY);
      }
      
      if (kind == 3) {
        Edge edge = (Edge) owner;
        EdgeLabelLayout label = (EdgeLabelLayout) target;
        return label.getLabelModel()
            .getLabelPlacement(label.getOrientedBox().getSize(), graph.getEdgeLayout(edge),
                graph.getNodeLayout(edge.source()), graph.getNodeLayout(edge.target()), label.getModelParameter())
            .getBoundingBox();
      }
      
      if (kind == 2) {
        Node node = (Node) owner;
        NodeLabelLayout label = (NodeLabelLayout) target;
        return label.getLabelModel()
            .getLabelPlacement(label.getOrientedBox().getSize(), graph.getNodeLayout(node),
                label.getModelParameter()).getBoundingBox();
      }
      
      NodeLayout nodeLayout = graph.getNodeLayout(target);
      return new YRectangle(nodeLayout.getX(), nodeLayout.getY(), nodeLayout.getWidth(), nodeLayout.getHeight());
    }
    
    /**
     * An edge intersects when any of its path segments crosses the rectangle; other items compare
     * their bounding boxes.
     */
    public boolean intersects(YRectangle rect) {
      if (kind == 1) {
        for (YLineSegmentCursor cursor = graph.getPath((Edge) target).lineSegments(); cursor.ok(); cursor.next()) {
          boolean intersects = cursor.lineSegment().intersects(rect);
          if (PartialLayouter.z) {
            return intersects;
          }
          if (intersects) {
            return true;
          }
        }
        return false;
      }
      return YRectangle.intersects(rect, getBoundingBox());
    }
  }
  
  
  
  /**
   * The nodes of one component together with the layout items that move with them. Fixed groups
   * are never placed but can be obstacles for the others.
   */
  class ComponentGroup {
    private NodeList nodes;
    private YList items;
    private boolean fixed;
    private Object key;
    
    ComponentGroup(Object key, NodeList nodes, boolean fixed, DataProvider edgeCondition) {
      this.key = key;
      this.nodes = nodes;
      this.fixed = fixed;
      // The hashed map marks membership, so collectItems can keep only the edges with both ends
      // inside the group.
      NodeMap contained = Maps.createHashedNodeMap();
      for (NodeCursor cursor = nodes.nodes(); cursor.ok(); cursor.next()) {
        contained.setBool(cursor.node(), true);
        
        if (PartialLayouter.z) { return; }
      }
      collectItems(contained, edgeCondition);
    }
    
    /**
     * Adds one item per node, then each distinct incident edge whose ends both lie in the group
     * and that edgeCondition accepts (every such edge when it is null), each followed by that
     * edge's labels.
     */
    private void collectItems(DataProvider contained, DataProvider edgeCondition) {
      items = new YList();
      EdgeList edges = new EdgeList();
      EdgeMap seen = Maps.createHashedEdgeMap();
      
      for (NodeCursor cursor = nodes.nodes(); cursor.ok(); cursor.next()) {
        Node node = cursor.node();
        for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
          Edge edge = ec.edge();
          // seen keeps an edge from being listed twice when both of its ends belong to the group.
          if (!seen.getBool(edge)) {
            edges.add(edge);
            seen.setBool(edge, true);
          }
          
          if (PartialLayouter.z) { break; }
        }
        items.add(new LayoutItem(node, node, (byte) 0));
        
        if (PartialLayouter.z) { break; }
      }
      
      //only edges between nodes of this group belong to it, together with their labels
      for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        if ((edgeCondition == null || edgeCondition.getBool(edge)) && contained.getBool(edge.source())
            && contained.getBool(edge.target())) {
          items.add(new LayoutItem(edge, edge, (byte) 1));
          EdgeLabelLayout[] labels = graph.getEdgeLabelLayout(edge);
          for (int i = 0; i < labels.length; i++) {
            items.add(new LayoutItem(labels[i], edge, (byte) 3));
          }
        }
        
        if (PartialLayouter.z) { break; }
      }
    }
    
    public void moveBy(double dx, double dy) {
      // A zero move returns early, so edge point lists are not rewritten.
      if (dx == 0.0 && dy == 0.0) {
        return;
      }
      for (YCursor cursor = items.cursor(); cursor.ok(); cursor.next()) {
        ((LayoutItem) cursor.current()).moveBy(dx, dy);
        
        if (PartialLayouter.z) { break; }
      }
    }
    
    /**
     * The union of all item boxes, so edges and edge labels can widen the group's bounds beyond
     * its nodes.
     */
    public YRectangle getBounds() {
      double minX = Double.MAX_VALUE;
      double minY = Double.MAX_VALUE;
      double maxX = -Double.MAX_VALUE;
      double maxY = -Double.MAX_VALUE;
      
      for (YCursor cursor = items.cursor(); cursor.ok(); cursor.next()) {
        YRectangle rect = ((LayoutItem) cursor.current()).getBoundingBox();
        minX = Math.min(minX, rect.x);
        minY = Math.min(minY, rect.y);
        maxX = Math.max(maxX, rect.x + rect.width);
        maxY = Math.max(maxY, rect.y + rect.height);
        
        if (PartialLayouter.z) { break; }
      }
      
      return new YRectangle(minX, minY, maxX - minX, maxY - minY);
    }
    
    public Object getKey() {
      return key;
    }
    
    public boolean isFixed() {
      return fixed;
    }
    
    public NodeList getNodes() {
      return nodes;
    }
    
    public YList getItems() {
      return items;
    }
  }
  
  
  
  /**
   * Orders horizontal segments first, then by ascending priority.
   */
  private static class SegmentComparator implements Comparator {
    /**
     * Segments with the same orientation and priority compare as equal, so a SortedSet ordered by
     * this comparator keeps only one of them.
     */
    public int compare(Object o1, Object o2) {
      PrioritizedSegment s1 = (PrioritizedSegment) o1;
      PrioritizedSegment s2 = (PrioritizedSegment) o2;
      
      if (s1.isHorizontal() && !s2.isHorizontal()) {
        return -1;
      }
      if (!s1.isHorizontal() && s2.isHorizontal()) {
        return 1;
      }
      
      int p1 = s1.getPriority();
      int p2 = s2.getPriority();
      if (p1 < p2) {
        return -1;
      }
      if (p1 > p2) {
        return 1;
      }
      return 0;
    }
  }
  
  
  
  /**
   * An axis-parallel line segment with a priority and, when created by prioritize, the layout-unit
   * segment it came from, which moveToCandidate uses.
   */
  static class PrioritizedSegment extends LineSegment {
    static final Comparator ORDER = new SegmentComparator();
    
    private final int priority;
    private final LineSegment source;
    
    /**
     * Used for blocking segments, whose source stays null until prioritize wraps them.
     */
    PrioritizedSegment(YPoint start, YPoint end, int priority) {
      super(start, end);
      source = null;
      this.priority = priority;
    }
    
    PrioritizedSegment(YPoint start, YPoint end, int priority, LineSegment source) {
      super(start, end);
      this.priority = priority;
      this.source = source;
    }
    
    public boolean isHorizontal() {
      return getFirstEndPoint().y == getSecondEndPoint().y;
    }
    
    public int getPriority() {
      return priority;
    }
    
    public LineSegment getSource() {
      return source;
    }
    
    public String toString() {
      return new StringBuffer().append(getFirstEndPoint()).append(" ").append(getSecondEndPoint())
          .append(" priority: ").append(priority).toString();
    }
    
    /**
     * Equality compares the priority and both end points but not the source, and hashCode uses the
     * same fields.
     */
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o != null && getClass() == o.getClass()) {
        PrioritizedSegment other = (PrioritizedSegment) o;
        if (priority != other.priority) {
          return false;
        }
        return getFirstEndPoint().equals(other.getFirstEndPoint())
            && getSecondEndPoint().equals(other.getSecondEndPoint());
      }
      return false;
    }
    
    public int hashCode() {
      return 31 * (31 * priority + getFirstEndPoint().hashCode()) + getSecondEndPoint().hashCode();
    }
  }
  
  
  
  /**
   * Collects the crossings of cell-space segments as two-segment candidates.
   */
  class IntersectionCollector implements IntersectionAlgorithm.IntersectionHandler {
    private YList intersections = new YList();
    
    public void checkIntersection(Object o1, Object o2) {
      PrioritizedSegment s1 = (PrioritizedSegment) o1;
      PrioritizedSegment s2 = (PrioritizedSegment) o2;
      // A crossing's priority is the sum of both segment priorities, so two default segments give
      // 200.
      int priority = s1.getPriority() + s2.getPriority();
      YPoint intersection = LineSegment.getIntersection(s1, s2);
      // Pairs reported without a common point are ignored.
      if (intersection != null) {
        intersections.add(new Candidate(intersection, priority, s1, s2));
      }
    }
    
    public YList getIntersections() {
      return intersections;
    }
  }
  
  
  
  /**
   * Orders candidates by their distance to a reference point in steps of 50 units,
   * then by descending segment count and ascending priority.
   */
  class DistanceComparator implements Comparator, Comparators.PartialOrder {
    private YPoint reference;
    
    DistanceComparator() {
      reference = null;
    }
    
    DistanceComparator(double x, double y) {
      reference = new YPoint(x, y);
    }
    
    /**
     * For cellSize 10 a bucket is 5 cells wide. Distances 3 and 4.9 therefore tie and are ordered
     * by segment count and priority, while 5.1 falls into the next bucket.
     */
    public int compare(Object o1, Object o2) {
      double bucketSize = 50.0 / cellSize;
      Candidate c1 = (Candidate) o1;
      Candidate c2 = (Candidate) o2;
      double dist1 = reference != null ? YPoint.distance(reference.x, reference.y, c1.pointX, c1.pointY) : 0.0;
      double dist2 = reference != null ? YPoint.distance(reference.x, reference.y, c2.pointX, c2.pointY) : 0.0;
      int bucket1 = (int) Math.floor(dist1 / bucketSize);
      int bucket2 = (int) Math.floor(dist2 / bucketSize);
      if (bucket1 < bucket2) {
        return -1;
      }
      if (bucket1 > bucket2) {
        return 1;
      }
      int c = Comparators.compare(((Candidate) o2).segments.size(), ((Candidate) o1).segments.size());
      if (c != 0) {
        return c;
      }
      return Comparators.compare(((Candidate) o1).priority, ((Candidate) o2).priority);
    }
  }
  
  
  
  /**
   * A point in cell coordinates with a priority and the one or two segments it lies on.
   */
  static class Candidate {
    final int pointX;
    final int pointY;
    final int priority;
    final YList segments;
    
    /**
     * The int casts truncate toward zero, so 3.7 becomes 3 and -3.7 becomes -3.
     */
    private Candidate(YPoint point, int priority) {
      pointX = (int) point.x;
      pointY = (int) point.y;
      this.priority = priority;
      segments = new YList();
    }
    
    Candidate(YPoint point, int priority, PrioritizedSegment segment) {
      this(point, priority);
      segments.add(segment);
    }
    
    Candidate(YPoint point, int priority, PrioritizedSegment segment1, PrioritizedSegment segment2) {
      this(point, priority);
      segments.add(segment1);
      segments.add(segment2);
    }
  }
}
