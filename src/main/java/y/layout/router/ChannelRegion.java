/*
 * Records the edge segments that cross this region as RegionSegment entries, each with a
 * coordinate and a span, kept in a list sorted by ascending coordinate with at most one entry per
 * edge and coordinate. addSegment accepts a coordinate only within getLow()..getHigh() and clips
 * the span to getStart()..getEnd(). The find, remove, move and replace methods then work on that
 * ordered list. A second ordered list, filled by removeSegmentEntry, answers isBlocked, and two
 * unsorted EstimatedCoord lists are chosen by a boolean argument, true for slot 0 and false for
 * slot 1. The segment list stays null until the first addSegment call.
 */
package y.layout.router;

import y.base.DataProvider;
import y.base.Edge;
import y.base.ListCell;
import y.base.Node;
import y.base.YCursor;
import y.base.YList;
import y.geom.LineSegment;
import y.geom.YPoint;

class ChannelRegion extends RoutingPartition
{
  /**
   * Null until the first addSegment call, and the segment methods test for that first. Entries are
   * ordered by coord, and entries of different edges at one coord keep the order in which they
   * were added.
   */
  private YList segments2;
  /**
   * Two lists, index 0 when the boolean argument is true and 1 when it is false; each slot stays
   * null until addEstimatedCoord first writes to it.
   */
  private YList[] estimatedCoords;
  /**
   * Only stored and returned through setEstimatesUsed and getEstimatesUsed.
   */
  private boolean estimatesUsed;
  /**
   * Same order and per-edge rule as segments2, but spans here are clipped to getLow()..getHigh();
   * null until removeSegmentEntry first stores an entry.
   */
  private YList blockedSegments;
  /**
   * Set to true only when removeSegmentEntry creates blockedSegments, and never reset in this
   * class; clearBlockedSegments empties the list only while it is true.
   */
  private boolean blockedChanged;
  /**
   * -1 marks that no count is cached; countDistinctCoords returns any other value without
   * scanning.
   */
  private int cachedCount;
  
  /**
   * The four coordinates and the flag go unchanged to RoutingPartition; both estimate slots start
   * as null and the count cache starts unset.
   */
  public ChannelRegion(double paramDouble1, double paramDouble2, double paramDouble3, double paramDouble4, boolean paramBoolean)
  {
    super(paramDouble1, paramDouble2, paramDouble3, paramDouble4, paramBoolean);
    this.estimatedCoords = new YList[2];
    this.blockedChanged = false;
    this.cachedCount = -1;
  }
  
  /**
   * Adds a segment of the edge at coordinate paramDouble1 spanning paramDouble2..paramDouble3,
   * whose ends may come in either order; a coordinate outside getLow()..getHigh() is dropped
   * silently. Example: with start 0 and end 100, and 5 inside the low..high range, addSegment(e,
   * 5, 120, 40) stores e at coord 5 spanning 40..100.
   */
  public void addSegment(Edge paramEdge, double paramDouble1, double paramDouble2, double paramDouble3)
  {
    boolean breakFlag = OrthogonalEdgeRouter.breakFlag;
    if ((paramDouble1 < getLow()) || (paramDouble1 > getHigh())) {
      return;
    }
    double d1 = Math.min(paramDouble2, paramDouble3);
    double d2 = Math.max(paramDouble2, paramDouble3);
    if (d1 < getStart()) {
      d1 = getStart();
    }
    if (d2 > getEnd()) {
      d2 = getEnd();
    }
    // Becomes 1 once the entry has been placed or found to exist already.
    int i = 0;
    if (this.segments2 != null)
    {
      // keep the list sorted by coordinate; an edge gets at most one entry per coordinate
      ListCell localListCell = this.segments2.firstCell();
      while ((localListCell != null) && (!breakFlag) && (i == 0))
      {
        RegionSegment localRegionSegment1 = (RegionSegment)localListCell.getInfo();
        double d3 = localRegionSegment1.coord;
        // Entries of other edges at the same coord are passed over, so the new entry lands after
        // them.
        if ((d3 < paramDouble1) || ((d3 == paramDouble1) && (localRegionSegment1.edge != paramEdge)))
        {
          localListCell = this.segments2.succCell(localListCell);
        }
        else if (d3 == paramDouble1)
        {
          // The edge already has an entry at this coord: the existing span is kept and the new one
          // is discarded.
          i = 1;
        }
        else
        {
          RegionSegment localRegionSegment = new RegionSegment(paramEdge, paramDouble1, d1, d2);
          localListCell = this.segments2.insertBefore(localRegionSegment, localListCell);
          i = 1;
        }
      }
      // Every entry has a smaller coord, or an equal one from another edge, so the new entry goes
      // last.
      if (i == 0)
      {
        RegionSegment localRegionSegment = new RegionSegment(paramEdge, paramDouble1, d1, d2);
        this.segments2.add(localRegionSegment);
      }
    }
    else
    {
      // The only place segments2 is assigned, so a region gets its list on its first accepted
      // segment.
      this.segments2 = new YList();
      RegionSegment localRegionSegment = new RegionSegment(paramEdge, paramDouble1, d1, d2);
      this.segments2.add(localRegionSegment);
    }
  }
  
  /**
   * Debug output to standard out of this region and each segment in list order; prints nothing
   * while no segment exists.
   */
  public void printRegions()
  {
    boolean breakFlag = OrthogonalEdgeRouter.breakFlag;
    if (this.segments2 == null) {
      return;
    }
    System.out.println("rp = " + this);
    YCursor localYCursor = this.segments2.cursor();
    while (localYCursor.ok())
    {
      System.out.println("  reg seg = " + (RegionSegment)localYCursor.current());
      localYCursor.next();
      if (breakFlag) {
        break;
      }
    }
  }
  
  /**
   * Returns null, not an empty cursor, while no segment has been added, so callers must test the
   * result.
   */
  public YCursor segmentCursor()
  {
    return this.segments2 != null ? this.segments2.cursor() : null;
  }
  
  /**
   * Removes the first segment at coordinate paramDouble whose span reaches the region boundary:
   * getStart() when paramBoolean is true, getEnd() when false, compared by exact equality.
   * Example: with start 0 and end 100, an entry at coord 5 spanning 0..30 is removed by
   * removeSegmentAt(5, true) but not by removeSegmentAt(5, false). Later matches stay, since the
   * cursor walks on to the end without testing them.
   */
  public void removeSegmentAt(double paramDouble, boolean paramBoolean)
  {
    boolean breakFlag = OrthogonalEdgeRouter.breakFlag;
    if (this.segments2 == null) {
      return;
    }
    double d1 = getStart();
    double d2 = getEnd();
    boolean bool = false;
    YCursor localYCursor = this.segments2.cursor();
    while (localYCursor.ok())
    {
      if (!bool)
      {
        RegionSegment localRegionSegment = (RegionSegment)localYCursor.current();
        if (((paramBoolean) && (localRegionSegment.fromCoord == d1)) || ((!paramBoolean) && (localRegionSegment.toCoord == d2))) {
          if (paramDouble == localRegionSegment.coord)
          {
            this.segments2.removeAt(localYCursor);
            bool = true;
          }
        }
      }
      localYCursor.next();
      if (breakFlag) {
        break;
      }
    }
  }
  
  /**
   * Like removeSegmentAt, but the entry must also belong to paramEdge, so segments of other edges
   * at the same coordinate survive.
   */
  public void removeSegment2(Edge paramEdge, double paramDouble, boolean paramBoolean)
  {
    boolean breakFlag = OrthogonalEdgeRouter.breakFlag;
    if (this.segments2 == null) {
      return;
    }
    double d1 = getStart();
    double d2 = getEnd();
    boolean bool = false;
    YCursor localYCursor = this.segments2.cursor();
    while (localYCursor.ok())
    {
      if (!bool)
      {
        RegionSegment localRegionSegment = (RegionSegment)localYCursor.current();
        if (((paramBoolean) && (localRegionSegment.fromCoord == d1)) || ((!paramBoolean) && (localRegionSegment.toCoord == d2))) {
          if ((paramEdge == localRegionSegment.edge) && (paramDouble == localRegionSegment.coord))
          {
            this.segments2.removeAt(localYCursor);
            bool = true;
          }
        }
      }
      localYCursor.next();
      if (breakFlag) {
        break;
      }
    }
  }
  
  /**
   * Removes the given entry from segments2, matched by identity rather than by field values; an
   * equal copy or an absent entry leaves the list unchanged.
   */
  public void addSegmentEntry(RegionSegment paramRegionSegment)
  {
    boolean breakFlag = OrthogonalEdgeRouter.breakFlag;
    if (this.segments2 == null) {
      return;
    }
    boolean bool = false;
    YCursor localYCursor = this.segments2.cursor();
    while (localYCursor.ok())
    {
      if (!bool)
      {
        RegionSegment localRegionSegment = (RegionSegment)localYCursor.current();
        if (localRegionSegment == paramRegionSegment)
        {
          this.segments2.removeAt(localYCursor);
          bool = true;
        }
      }
      localYCursor.next();
      if (breakFlag) {
        break;
      }
    }
  }
  
  /**
   * Returns the entry of paramEdge whose span touches getStart() (paramBoolean true) or getEnd()
   * (false), or null. Because the list is ordered by coord, the first such entry, the one with the
   * smallest coord, wins.
   */
  public RegionSegment findSegment(Edge paramEdge, boolean paramBoolean)
  {
    boolean breakFlag = OrthogonalEdgeRouter.breakFlag;
    if (this.segments2 == null) {
      return null;
    }
    RegionSegment localRegionSegment1 = null;
    double d1 = getStart();
    double d2 = getEnd();
    boolean bool = false;
    YCursor localYCursor = this.segments2.cursor();
    while (localYCursor.ok())
    {
      if (!bool)
      {
        RegionSegment localRegionSegment2 = (RegionSegment)localYCursor.current();
        if (((paramBoolean) && (localRegionSegment2.fromCoord == d1)) || ((!paramBoolean) && (localRegionSegment2.toCoord == d2))) {
          if (paramEdge == localRegionSegment2.edge)
          {
            localRegionSegment1 = localRegionSegment2;
            bool = true;
          }
        }
      }
      localYCursor.next();
      if (breakFlag) {
        break;
      }
    }
    return localRegionSegment1;
  }
  
  /**
   * Returns an entry of paramEdge regardless of its span, or null if the edge has none.
   */
  public RegionSegment findSegmentByEdge(Edge paramEdge)
  {
    boolean breakFlag = OrthogonalEdgeRouter.breakFlag;
    if (this.segments2 == null) {
      return null;
    }
    RegionSegment localRegionSegment1 = null;
    getStart();
    getEnd();
    YCursor localYCursor = this.segments2.cursor();
    while (localYCursor.ok())
    {
      RegionSegment localRegionSegment2 = (RegionSegment)localYCursor.current();
      if (breakFlag) {
        return localRegionSegment2;
      }
      // the scan goes on, so the last segment of the edge is returned
      if (paramEdge == localRegionSegment2.edge) {
        // Ascending order makes the kept entry the edge's entry with the greatest coord.
        localRegionSegment1 = localRegionSegment2;
      }
      localYCursor.next();
      if (breakFlag) {
        break;
      }
    }
    return localRegionSegment1;
  }
  
  /**
   * Swaps paramRegionSegment's list cell to a new entry with the same edge and coord and a span
   * taken from the two points: x values when vertical is false, y values when true, clipped to
   * getStart()..getEnd(). Example: not vertical, points (70,5) and (10,5), start 20 and end 100
   * give the span 20..70. The new entry's segment field starts null, as nothing copies the old
   * one's.
   */
  public void replaceSegment(RegionSegment paramRegionSegment, YPoint paramYPoint1, YPoint paramYPoint2)
  {
    boolean breakFlag = OrthogonalEdgeRouter.breakFlag;
    if (this.segments2 == null) {
      return;
    }
    double d4;
    double d3;
    double d2;
    double d1;
    if (!vertical)
    {
      d4 = Math.min(paramYPoint1.x, paramYPoint2.x);
      d3 = Math.max(paramYPoint1.x, paramYPoint2.x);
    }
    else
    {
      d4 = Math.min(paramYPoint1.y, paramYPoint2.y);
      d3 = Math.max(paramYPoint1.y, paramYPoint2.y);
      if (breakFlag)
      {
        d4 = Math.min(paramYPoint1.x, paramYPoint2.x);
        d3 = Math.max(paramYPoint1.x, paramYPoint2.x);
      }
    }
    d2 = Math.max(d4, getStart());
    d1 = Math.min(d3, getEnd());
    RegionSegment localRegionSegment1 = new RegionSegment(paramRegionSegment.edge, paramRegionSegment.coord, d2, d1);
    boolean bool = false;
    for (ListCell localListCell = this.segments2.firstCell(); (localListCell != null) && (!bool); localListCell = 
      (!breakFlag) ? 
      this.segments2.succCell(localListCell) : localListCell) {
      // Cells are matched by identity and updated in place, so the position and order stay as they
      // were; if the entry is absent nothing changes.
      if (localListCell.getInfo() == paramRegionSegment)
      {
        localListCell.setInfo(localRegionSegment1);
        bool = true;
        if (!breakFlag) {
          continue;
        }
      }
      if (breakFlag) {
        break;
      }
    }
  }
  
  /**
   * Changes the coord of an entry already in the list and moves it so the ascending order holds.
   * Nothing happens while the list is null, when the target lies outside getLow()..getHigh(), or
   * when it equals the current coord. Example: with coords 2, 5, 9, moving the entry at 2 to 7
   * unlinks it, skips 5 and reinserts it before 9, giving 5, 7, 9.
   */
  public void moveSegment(RegionSegment paramRegionSegment, double paramDouble)
  {
    boolean breakFlag = OrthogonalEdgeRouter.breakFlag;
    if (this.segments2 == null) {
      return;
    }
    if ((paramDouble < getLow()) || (paramDouble > getHigh())) {
      return;
    }
    if (paramDouble == paramRegionSegment.coord) {
      return;
    }
    int i = 0;
    ListCell localListCell;
    RegionSegment localRegionSegment;
    if (paramDouble < paramRegionSegment.coord)
    {
      // moving to a smaller coordinate: insert at the new place, then drop the segment's old cell behind it
      localListCell = this.segments2.firstCell();
      while ((localListCell != null) && (!breakFlag) && (i == 0))
      {
        localRegionSegment = (RegionSegment)localListCell.getInfo();
        if ((localRegionSegment.coord < paramDouble) || 
          ((localRegionSegment.coord == paramDouble) && (localRegionSegment.edge != paramRegionSegment.edge)))
        {
          localListCell = this.segments2.succCell(localListCell);
        }
        else
        {
          // If another entry of the same edge already sits at the target, nothing is inserted
          // there. The scan below then removes the segment from its old cell, so the entry at the
          // target is kept.
          if (localRegionSegment.coord != paramDouble)
          {
            paramRegionSegment.setCoord(paramDouble);
            // The returned cell is not kept, so the removal scan below starts past the inserted
            // copy and cannot take it for the old cell.
            this.segments2.insertBefore(paramRegionSegment, localListCell);
          }
          i = 1;
        }
      }
      i = 0;
      boolean scanStopped = false;
      // The segment now appears twice, at its new place and its old cell, and the old cell, which
      // lies after the insertion point, is removed.
      while ((localListCell != null) && (i == 0))
      {
        if ((RegionSegment)localListCell.getInfo() == paramRegionSegment)
        {
          this.segments2.removeCell(localListCell);
          i = 1;
          if (!breakFlag) {
            continue;
          }
        }
        localListCell = this.segments2.succCell(localListCell);
        if (breakFlag)
        {
          scanStopped = true;
          break;
        }
      }
      // The move to a smaller coord is complete here; the code below handles a move to a greater
      // coord.
      if (!scanStopped) {
        return;
      }
    }
    // moving to a greater coordinate: unlink the segment, then search onwards from its old cell
    localListCell = this.segments2.firstCell();
    while ((localListCell != null) && (!breakFlag) && (i == 0))
    {
      if ((RegionSegment)localListCell.getInfo() == paramRegionSegment)
      {
        this.segments2.removeCell(localListCell);
        i = 1;
      }
      else
      {
        localListCell = this.segments2.succCell(localListCell);
      }
    }
    if ((!breakFlag) || (localListCell == null)) {
      i = 0;
    }
    while ((localListCell != null) && (!breakFlag) && (i == 0))
    {
      localRegionSegment = (RegionSegment)localListCell.getInfo();
      if ((localRegionSegment.coord < paramDouble) || 
        ((localRegionSegment.coord == paramDouble) && (localRegionSegment.edge != paramRegionSegment.edge)))
      {
        localListCell = this.segments2.succCell(localListCell);
      }
      else
      {
        // If the edge already has an entry at the target, the moved segment, already unlinked
        // above, is not put back and keeps its old coord.
        if (localRegionSegment.coord != paramDouble)
        {
          paramRegionSegment.setCoord(paramDouble);
          localListCell = this.segments2.insertBefore(paramRegionSegment, localListCell);
        }
        i = 1;
      }
    }
    // No entry with a greater coord follows, so the segment goes to the end with its new coord.
    if (i == 0)
    {
      paramRegionSegment.setCoord(paramDouble);
      this.segments2.add(paramRegionSegment);
    }
  }
  
  /**
   * Greatest coord, read from the last entry because the list is sorted; NaN while the list is
   * null or empty.
   */
  public double getMaxCoord()
  {
    return (this.segments2 != null) && (!this.segments2.isEmpty()) ? ((RegionSegment)this.segments2.last()).coord : Double.NaN;
  }
  
  /**
   * Smallest coord, read from the first entry; NaN in the same cases as getMaxCoord.
   */
  public double getMinCoord()
  {
    return (this.segments2 != null) && (!this.segments2.isEmpty()) ? ((RegionSegment)this.segments2.first()).coord : Double.NaN;
  }
  
  /**
   * Number of estimates in the slot chosen by paramBoolean; 0 when that slot was never created,
   * and also after clearEstimatedCoords.
   */
  public int getEstimatedCount(boolean paramBoolean)
  {
    int i = paramBoolean ? 0 : 1;
    if (this.estimatedCoords[i] == null) {
      return 0;
    }
    return this.estimatedCoords[i].size();
  }
  
  /**
   * Appends a new estimate with the given coord and length to the chosen slot, creating the list
   * on first use. No ordering or duplicate check is made, and the returned entry lets the caller
   * set node and fixed.
   */
  public EstimatedCoord addEstimatedCoord(double paramDouble1, double paramDouble2, boolean paramBoolean)
  {
    int i = paramBoolean ? 0 : 1;
    if (this.estimatedCoords[i] == null) {
      this.estimatedCoords[i] = new YList();
    }
    EstimatedCoord localEstimatedCoord = new EstimatedCoord(paramDouble1, paramDouble2);
    this.estimatedCoords[i].add(localEstimatedCoord);
    return localEstimatedCoord;
  }
  
  /**
   * Searches both slots for an estimate whose coord equals paramDouble exactly.
   */
  public void removeEstimatedCoord(double paramDouble)
  {
    boolean breakFlag = OrthogonalEdgeRouter.breakFlag;
    for (int i = 0; i < 2; i++) {
      if (this.estimatedCoords[i] != null)
      {
        YCursor localYCursor = this.estimatedCoords[i].cursor();
        while (localYCursor.ok())
        {
          double d = ((EstimatedCoord)localYCursor.current()).coord;
          // j is 1, 0 or -1 as paramDouble is greater than, equal to or smaller than the entry's
          // coord, and only 0 acts. A NaN argument compares unequal to every entry, so it removes
          // nothing.
          int j = (paramDouble > d ? 1 : paramDouble == d ? 0 : -1);
          // only the first matching entry of each list is removed
          if (j == 0)
          {
            this.estimatedCoords[i].removeAt(localYCursor);
            break;
          }
          localYCursor.next();
          if (breakFlag) {
            break;
          }
        }
      }
      if (breakFlag) {
        break;
      }
    }
  }
  
  /**
   * Returns the slot's list itself, so changes made through it affect this region; null if the
   * slot was never created.
   */
  public YList getEstimatedCoords(boolean paramBoolean)
  {
    int i = paramBoolean ? 0 : 1;
    return this.estimatedCoords[i];
  }
  
  /**
   * Debug output of the chosen slot to standard out.
   */
  public void printEstimatedCoords(boolean paramBoolean)
  {
    System.out.println("____DEBUG_printEstCoordsSpaceInfos()");
    int i = paramBoolean ? 0 : 1;
    if (this.estimatedCoords[i] == null)
    {
      System.out.println("  no estimated coords[" + i + "] available");
      if (!OrthogonalEdgeRouter.breakFlag) {
        return;
      }
    }
    System.out.println("  estimated coords[" + i + "] = " + this.estimatedCoords[i]);
  }
  
  public void setEstimatesUsed(boolean paramBoolean)
  {
    this.estimatesUsed = paramBoolean;
  }
  
  public boolean getEstimatesUsed()
  {
    return this.estimatesUsed;
  }
  
  /**
   * Empties the chosen slot but keeps the list object, so getEstimatedCoords then returns an empty
   * list rather than null.
   */
  public void clearEstimatedCoords(boolean paramBoolean)
  {
    int i = paramBoolean ? 0 : 1;
    if (this.estimatedCoords[i] != null) {
      this.estimatedCoords[i].clear();
    }
  }
  
  /**
   * Stores a copy of paramRegionSegment in blockedSegments with its span clipped to
   * getLow()..getHigh(). The coord must lie within getStart()..getEnd(), the reverse pairing of
   * the bounds that addSegment uses.
   */
  public void removeSegmentEntry(RegionSegment paramRegionSegment)
  {
    boolean breakFlag = OrthogonalEdgeRouter.breakFlag;
    if ((paramRegionSegment.coord < getStart()) || (paramRegionSegment.coord > getEnd())) {
      return;
    }
    // Spans that touch the region only at an end are ignored. Example: with low 10 and high 50, a
    // span 50..80 is skipped, while 0..30 is stored as 10..30.
    if ((paramRegionSegment.toCoord <= getLow()) || (paramRegionSegment.fromCoord >= getHigh())) {
      return;
    }
    double d3 = Math.max(getLow(), paramRegionSegment.fromCoord);
    double d4 = Math.min(getHigh(), paramRegionSegment.toCoord);
    double d2;
    if (this.blockedSegments != null)
    {
      // same ordering as the regular segment list
      int i = 0;
      ListCell localListCell = this.blockedSegments.firstCell();
      while ((localListCell != null) && (!breakFlag) && (i == 0))
      {
        RegionSegment localRegionSegment1 = (RegionSegment)localListCell.getInfo();
        d2 = localRegionSegment1.coord;
        if ((d2 < paramRegionSegment.coord) || ((d2 == paramRegionSegment.coord) && (localRegionSegment1.edge != paramRegionSegment.edge)))
        {
          localListCell = this.blockedSegments.succCell(localListCell);
        }
        else if (d2 == paramRegionSegment.coord)
        {
          // The edge is already blocked at this coord, so the earlier span is kept.
          i = 1;
        }
        else
        {
          RegionSegment localRegionSegment = new RegionSegment(paramRegionSegment.edge, paramRegionSegment.coord, d3, d4);
          localListCell = this.blockedSegments.insertBefore(localRegionSegment, localListCell);
          i = 1;
        }
      }
      if (i == 0)
      {
        RegionSegment localRegionSegment = new RegionSegment(paramRegionSegment.edge, paramRegionSegment.coord, d3, d4);
        this.blockedSegments.add(localRegionSegment);
      }
      return;
    }
    this.blockedSegments = new YList();
    RegionSegment localRegionSegment = new RegionSegment(paramRegionSegment.edge, paramRegionSegment.coord, d3, d4);
    this.blockedSegments.add(localRegionSegment);
    // Only the creation of the list marks it as changed; later additions leave the flag as it is.
    this.blockedChanged = true;
  }
  
  /**
   * Tells whether position paramDouble1 at coordinate paramDouble2 is covered by a blocked span of
   * an edge other than paramEdge, with both span ends included. Example: a blocked entry of edge A
   * at coord 20 spanning 10..30 gives true for isBlocked(30, 20, B), false for isBlocked(30, 20,
   * A) and false for isBlocked(31, 20, B).
   */
  public boolean isBlocked(double paramDouble1, double paramDouble2, Edge paramEdge)
  {
    boolean breakFlag = OrthogonalEdgeRouter.breakFlag;
    if (this.blockedSegments == null) {
      return false;
    }
    // bool1 ends the scan, bool2 is the result
    boolean bool1 = false;
    boolean bool2 = false;
    YCursor localYCursor = this.blockedSegments.cursor();
    while (localYCursor.ok())
    {
      if (breakFlag) {
        return bool1;
      }
      if (bool1) {
        break;
      }
      RegionSegment localRegionSegment = (RegionSegment)localYCursor.current();
      if ((localRegionSegment.coord == paramDouble2) && 
        (localRegionSegment.edge != paramEdge))
      {
        if ((paramDouble1 >= localRegionSegment.fromCoord) && (paramDouble1 <= localRegionSegment.toCoord))
        {
          bool2 = true;
          bool1 = true;
        }
      }
      // Entries are sorted by coord, so once one lies beyond paramDouble2 no later entry can match
      // and the scan stops.
      if (localRegionSegment.coord > paramDouble2) {
        bool1 = true;
      }
      localYCursor.next();
      if (breakFlag) {
        break;
      }
    }
    return bool2;
  }
  
  /**
   * Empties the blocked list only when removeSegmentEntry created it; the flag stays set, so later
   * calls clear it again.
   */
  public void clearBlockedSegments()
  {
    if ((this.blockedSegments != null) && (this.blockedChanged)) {
      this.blockedSegments.clear();
    }
  }
  
  /**
   * Counts the distinct coords among the segments, relying on the ascending order: an entry counts
   * when its coord exceeds the last counted one. Example: coords 3, 3, 7 give 2. segments2 is used
   * without a null test, so addSegment must have stored a segment before this is called.
   */
  public int countDistinctCoords(DataProvider paramDataProvider1, DataProvider paramDataProvider2)
  {
    boolean breakFlag = OrthogonalEdgeRouter.breakFlag;
    if (this.cachedCount != -1) {
      return this.cachedCount;
    }
    int i = 0;
    // Starts one below getLow(), so a first entry at or above getLow() is counted.
    double d1 = getLow() - 1.0D;
    YCursor localYCursor = this.segments2.cursor();
    while (localYCursor.ok())
    {
      RegionSegment localRegionSegment = (RegionSegment)localYCursor.current();
      int j = (localRegionSegment.coord > d1 ? 1 : localRegionSegment.coord == d1 ? 0 : -1);
      if (breakFlag) {
        return j;
      }
      if (j > 0)
      {
        i++;
        d1 = localRegionSegment.coord;
      }
      localYCursor.next();
      if (breakFlag) {
        break;
      }
    }
    return i;
  }
  
  /**
   * One edge's passage through the region: a coord, which moveSegment may change, and a fixed span
   * fromCoord..toCoord.
   */
  static class RegionSegment
  {
    public final Edge edge;
    public double coord;
    public final double fromCoord;
    public final double toCoord;
    public LineSegment segment;
    
    /**
     * Span ends may come in either order; they are sorted so that fromCoord never exceeds toCoord.
     */
    RegionSegment(Edge paramEdge, double paramDouble1, double paramDouble2, double paramDouble3)
    {
      this.edge = paramEdge;
      this.coord = paramDouble1;
      double d = Math.max(paramDouble2, paramDouble3);
      this.fromCoord = Math.min(paramDouble2, paramDouble3);
      this.toCoord = d;
    }
    
    /**
     * Private, yet callable from ChannelRegion as its enclosing class; changing coord other than
     * through moveSegment would leave the entry out of order in the list.
     */
    private void setCoord(double paramDouble)
    {
      this.coord = paramDouble;
    }
    
    public void setSegment(LineSegment paramLineSegment)
    {
      this.segment = paramLineSegment;
    }
    
    public LineSegment getSegment()
    {
      return this.segment;
    }
    
    public String toString()
    {
      return "[e=" + this.edge + "; coord=" + this.coord + "; from=" + this.fromCoord + "; to=" + this.toCoord + "]";
    }
  }
  
  /**
   * An estimated coord with a length; node and fixed keep their defaults, null and false, until a
   * caller sets them.
   */
  static class EstimatedCoord
  {
    public double coord;
    public double length;
    public Node node;
    public boolean fixed;
    
    EstimatedCoord(double paramDouble1, double paramDouble2)
    {
      this.coord = paramDouble1;
      this.length = paramDouble2;
    }
    
    public String toString()
    {
      return "c=" + this.coord + "/l=" + this.length;
    }
  }
}
