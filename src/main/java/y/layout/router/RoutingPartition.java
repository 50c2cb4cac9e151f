/*
 * Holds two neighbor lists and a list of edge ends sorted by coordinate, on top of RoutingArea's
 * bounds. In every neighbor method a boolean argument picks the list, true for leadingEdges and
 * false for trailingEdges, and replaceNeighbor works on each neighbor's opposite list so that
 * links match on both sides. EdgeSide entries go into segments only within getLow()..getHigh() in
 * ascending coord, and leave it by field match or by identity. The saved bounds, span, id and
 * flagged state are plain stored values, and saveBounds copies the current low or high into them.
 */
package y.layout.router;

import y.base.Edge;
import y.base.ListCell;
import y.base.YCursor;
import y.base.YList;

class RoutingPartition extends RoutingArea
{
  /**
   * Neighbor partitions on the leading side, never null after construction; addNeighbor appends
   * here when its flag is true.
   */
  public YList leadingEdges;
  /**
   * Trailing counterpart of leadingEdges, chosen when the flag is false.
   */
  public YList trailingEdges;
  protected boolean flagged;
  /**
   * Null until addSegment or addSegmentEntry first stores an EdgeSide; kept in ascending coord
   * order.
   */
  protected YList segments;
  /**
   * Snapshot of getLow() taken by saveBounds(true), or whatever setSavedLow stored last.
   */
  protected double savedLow;
  /**
   * Snapshot of getHigh() taken by saveBounds(false), or whatever setSavedHigh stored last.
   */
  protected double savedHigh;
  protected double spanEnd;
  protected double spanStart;
  public YList leftNeighbors;
  public YList rightNeighbors;
  private int partitionId;
  
  public RoutingPartition(double paramDouble1, double paramDouble2, double paramDouble3, double paramDouble4, boolean paramBoolean)
  {
    super(paramDouble1, paramDouble2, paramDouble3, paramDouble4, paramBoolean);
    this.leadingEdges = new YList();
    this.trailingEdges = new YList();
  }
  
  public void setFlagged(boolean paramBoolean)
  {
    this.flagged = paramBoolean;
  }
  
  public void setSavedLow(double paramDouble)
  {
    this.savedLow = paramDouble;
  }
  
  public void setSavedHigh(double paramDouble)
  {
    this.savedHigh = paramDouble;
  }
  
  public void setLeftNeighbors(YList paramYList)
  {
    this.leftNeighbors = paramYList;
  }
  
  public void setRightNeighbors(YList paramYList)
  {
    this.rightNeighbors = paramYList;
  }
  
  public void setSpanEnd(double paramDouble)
  {
    this.spanEnd = paramDouble;
  }
  
  public void setSpanStart(double paramDouble)
  {
    this.spanStart = paramDouble;
  }
  
  public void setPartitionId(int paramInt)
  {
    this.partitionId = paramInt;
  }
  
  public boolean isFlagged()
  {
    return this.flagged;
  }
  
  public double getSavedLow()
  {
    return this.savedLow;
  }
  
  public double getSavedHigh()
  {
    return this.savedHigh;
  }
  
  public double getSpanEnd()
  {
    return this.spanEnd;
  }
  
  public double getSpanStart()
  {
    return this.spanStart;
  }
  
  public int getPartitionId()
  {
    return this.partitionId;
  }
  
  public YList getSegments()
  {
    return this.segments;
  }
  
  public boolean hasSegments()
  {
    return this.segments != null;
  }
  
  /**
   * Joins the given list onto leadingEdges when paramBoolean is true, otherwise onto
   * trailingEdges, through YList.splice.
   */
  public void spliceEdges(boolean paramBoolean, YList paramYList)
  {
    if (paramBoolean)
    {
      this.leadingEdges.splice(paramYList);
      if (!OrthogonalEdgeRouter.breakFlag) {
        return;
      }
    }
    this.trailingEdges.splice(paramYList);
  }
  
  /**
   * Appends the neighbor to this side only, with no duplicate check; the neighbor's own lists are
   * not updated.
   */
  public void addNeighbor(boolean paramBoolean, RoutingPartition paramRoutingPartition)
  {
    if (paramBoolean)
    {
      this.leadingEdges.add(paramRoutingPartition);
      if (!OrthogonalEdgeRouter.breakFlag) {
        return;
      }
    }
    this.trailingEdges.add(paramRoutingPartition);
  }
  
  /**
   * Removes the first occurrence of the partition, matched by identity; further duplicates stay.
   */
  public void removeNeighbor(boolean paramBoolean, RoutingPartition paramRoutingPartition)
  {
    boolean breakFlag = OrthogonalEdgeRouter.breakFlag;
    YList localYList = paramBoolean ? this.leadingEdges : this.trailingEdges;
    YCursor localYCursor = localYList.cursor();
    while (localYCursor.ok())
    {
      if (paramRoutingPartition == localYCursor.current())
      {
        localYList.removeAt(localYCursor);
        if (!breakFlag) {
          return;
        }
      }
      localYCursor.next();
      if (breakFlag) {
        break;
      }
    }
  }
  
  /**
   * Empties this side's list; neighbors that still list this partition are not touched.
   */
  public void clearNeighbors(boolean paramBoolean)
  {
    YList localYList = paramBoolean ? this.leadingEdges : this.trailingEdges;
    localYList.clear();
  }
  
  /**
   * Rewires the back links of neighbors: for each partition in the chosen list, references to this
   * partition in that neighbor's opposite list are replaced by paramRoutingPartition, or removed
   * when it is null. This partition's own list is left as it is. Example: if A.leadingEdges holds
   * B and B.trailingEdges holds A, then A.replaceNeighbor(true, C) leaves B.trailingEdges holding
   * C.
   */
  public void replaceNeighbor(boolean paramBoolean, RoutingPartition paramRoutingPartition)
  {
    boolean breakFlag = OrthogonalEdgeRouter.breakFlag;
    YList localYList1 = paramBoolean ? this.leadingEdges : this.trailingEdges;
    YList localYList2;
    YCursor localYCursor1;
    if (paramRoutingPartition == null)
    {
      // no replacement given: remove this partition from the opposite lists of its neighbors
      for (localYCursor1 = localYList1.cursor(); localYCursor1.ok(); localYCursor1.next())
      {
        RoutingPartition localRoutingPartition = (RoutingPartition)localYCursor1.current();
        localYList2 = paramBoolean ? localRoutingPartition.trailingEdges : localRoutingPartition.leadingEdges;
        for (YCursor localYCursor2 = localYList2.cursor(); localYCursor2.ok(); localYCursor2.next())
        {
          if (breakFlag) {
            break;
          }
          if (this == (RoutingPartition)localYCursor2.current()) {
            localYList2.removeAt(localYCursor2);
          }
        }
        if (breakFlag) {
          break;
        }
      }
      return;
    }
    for (localYCursor1 = localYList1.cursor(); localYCursor1.ok(); localYCursor1.next())
    {
      RoutingPartition localRoutingPartition = (RoutingPartition)localYCursor1.current();
      localYList2 = paramBoolean ? localRoutingPartition.trailingEdges : localRoutingPartition.leadingEdges;
      for (ListCell localListCell = localYList2.firstCell(); localListCell != null; localListCell = localYList2.succCell(localListCell))
      {
        if (breakFlag) {
          break;
        }
        if (this == (RoutingPartition)localListCell.getInfo()) {
          // setInfo keeps the cell, so the replacement takes the old position in the neighbor's
          // list.
          localYList2.setInfo(localListCell, paramRoutingPartition);
        }
      }
      if (breakFlag) {
        break;
      }
    }
  }
  
  /**
   * Adds a new EdgeSide for the edge end at paramDouble, dropped silently outside
   * getLow()..getHigh(). It goes before the first entry with a strictly greater coord, so equal
   * coords keep insertion order, and unlike addSegmentEntry no duplicate check is made. Example:
   * coords 2, 5, 8 plus a new 5 give 2, 5, new 5, 8.
   */
  public void addSegment(Edge paramEdge, double paramDouble, byte paramByte, boolean paramBoolean)
  {
    boolean breakFlag = OrthogonalEdgeRouter.breakFlag;
    if ((paramDouble < getLow()) || (paramDouble > getHigh())) {
      return;
    }
    int i = 0;
    if (this.segments != null)
    {
      for (ListCell localListCell = this.segments.firstCell(); (localListCell != null) && 
        (!breakFlag); localListCell = 
      
        !breakFlag ? 
        this.segments.succCell(localListCell) : localListCell)
      {
        if (i != 0) {
          break;
        }
        if ((i == 0) && 
          (((EdgeSide)localListCell.getInfo()).coord > paramDouble))
        {
          RoutingPartition.EdgeSide localEdgeSide = new RoutingPartition.EdgeSide(paramEdge, paramDouble, paramByte, paramBoolean);
          localListCell = this.segments.insertBefore(localEdgeSide, localListCell);
          i = 1;
          if (!breakFlag) {
            continue;
          }
        }
      }
      // No greater coord exists, so the entry goes last.
      if (i == 0)
      {
        RoutingPartition.EdgeSide localEdgeSide = new RoutingPartition.EdgeSide(paramEdge, paramDouble, paramByte, paramBoolean);
        this.segments.add(localEdgeSide);
      }
      return;
    }
    this.segments = new YList();
    RoutingPartition.EdgeSide localEdgeSide = new RoutingPartition.EdgeSide(paramEdge, paramDouble, paramByte, paramBoolean);
    this.segments.add(localEdgeSide);
  }
  
  /**
   * Inserts the given EdgeSide object itself, under the same range rule as addSegment.
   */
  public void addSegmentEntry(EdgeSide paramEdgeSide)
  {
    boolean breakFlag = OrthogonalEdgeRouter.breakFlag;
    if ((paramEdgeSide.coord < getLow()) || (paramEdgeSide.coord > getHigh())) {
      return;
    }
    if (this.segments == null)
    {
      this.segments = new YList();
      this.segments.add(paramEdgeSide);
      if (!breakFlag) {
        return;
      }
    }
    // sorted by coordinate; an entry for the same edge end at the same coordinate is not added twice
    int i = 0;
    ListCell localListCell = this.segments.firstCell();
    while ((localListCell != null) && (!breakFlag) && (i == 0))
    {
      EdgeSide localEdgeSide = (EdgeSide)localListCell.getInfo();
      if (localEdgeSide.coord < paramEdgeSide.coord)
      {
        localListCell = this.segments.succCell(localListCell);
      }
      else if (localEdgeSide.coord > paramEdgeSide.coord)
      {
        localListCell = this.segments.insertBefore(paramEdgeSide, localListCell);
        i = 1;
      }
      else if ((localEdgeSide.edge == paramEdgeSide.edge) && 
        (localEdgeSide.sourceEnd == paramEdgeSide.sourceEnd))
      {
        // Same edge and same sourceEnd at an equal coord counts as already present; side is not
        // compared.
        i = 1;
      }
      else
      {
        // Same coord but another edge end: the search goes on, so the new entry lands after these.
        localListCell = this.segments.succCell(localListCell);
      }
    }
    if (i == 0) {
      this.segments.add(paramEdgeSide);
    }
  }
  
  /**
   * Removes the first entry matching edge, exact coord and end flag; side is ignored, and nothing
   * happens when no entry matches.
   */
  public void removeSegment(Edge paramEdge, double paramDouble, boolean paramBoolean)
  {
    boolean breakFlag = OrthogonalEdgeRouter.breakFlag;
    if (this.segments == null) {
      return;
    }
    int i = 0;
    YCursor localYCursor = this.segments.cursor();
    while (localYCursor.ok())
    {
      if (i != 0) {
        break;
      }
      EdgeSide localEdgeSide = (EdgeSide)localYCursor.current();
      if ((paramEdge == localEdgeSide.edge) && 
        (paramDouble == localEdgeSide.coord) && 
        (paramBoolean == localEdgeSide.sourceEnd))
      {
        this.segments.removeAt(localYCursor);
        i = 1;
      }
      localYCursor.next();
      if (breakFlag) {
        break;
      }
    }
  }
  
  /**
   * Removes the given object, matched by identity, so an equal but distinct EdgeSide is left in
   * place.
   */
  public void removeSegmentEntry(EdgeSide paramEdgeSide)
  {
    boolean breakFlag = OrthogonalEdgeRouter.breakFlag;
    if (this.segments == null) {
      return;
    }
    int i = 0;
    YCursor localYCursor = this.segments.cursor();
    while (localYCursor.ok())
    {
      if (i != 0) {
        break;
      }
      if (paramEdgeSide == (EdgeSide)localYCursor.current())
      {
        this.segments.removeAt(localYCursor);
        i = 1;
      }
      localYCursor.next();
      if (breakFlag) {
        break;
      }
    }
  }
  
  /**
   * Copies the current getLow() into savedLow when paramBoolean is true, otherwise getHigh() into
   * savedHigh; one bound per call.
   */
  public void saveBounds(boolean paramBoolean)
  {
    if (paramBoolean)
    {
      this.savedLow = getLow();
      if (!OrthogonalEdgeRouter.breakFlag) {
        return;
      }
    }
    this.savedHigh = getHigh();
  }
  
  /**
   * One edge end registered at a coordinate, with sourceEnd telling which end it is; side is
   * stored as given.
   */
  static class EdgeSide
  {
    public Edge edge;
    public double coord;
    public byte side;
    public boolean sourceEnd;
    
    EdgeSide(Edge paramEdge, double paramDouble, byte paramByte, boolean paramBoolean)
    {
      this.edge = paramEdge;
      this.coord = paramDouble;
      this.side = paramByte;
      this.sourceEnd = paramBoolean;
    }
    
    public String toString()
    {
      return "[e=" + this.edge + "; coord=" + this.coord + "; side=" + this.side + "; sourceEnd=" + this.sourceEnd + "]";
    }
  }
}
