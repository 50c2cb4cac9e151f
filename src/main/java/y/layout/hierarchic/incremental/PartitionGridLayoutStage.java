/*
 * Places the nodes of a graph in the cells of a partition grid around a core layouter. doLayout
 * copies the user's grid into an oriented grid with createOrientedGrid, hides the nodes in
 * spanning cells, turns the used columns of the oriented grid into swim lane descriptors with
 * createSwimLanes, runs the core layout, and then derives column positions from the computed lanes
 * with layoutSwimLanes. Afterwards spanning nodes are sized to cover their cells, their edges are
 * reset, and applyComputedPositions copies the oriented results back onto the user's grid through
 * primaryDescriptorMap and orthogonalDescriptorMap. The cell, grid, parent id and swim lane data
 * providers are replaced during the run and put back at the end, and the instance fields carry
 * state from one of these calls to the next, so they must run in this order within a single
 * doLayout.
 */
package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import y.base.DataProvider;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.Layouter;
import y.layout.grouping.Grouping;
import y.layout.grouping.GroupingKeys;
import y.layout.hierarchic.IncrementalHierarchicLayouter;
import y.util.Comparators;
import y.util.DataProviderAdapter;
import y.util.DataProviders;
import y.util.GraphHider;
import y.util.Maps;

/**
 * Layout stage that places the nodes of a graph in the cells of a {@link PartitionGrid}.
 * The grid columns are turned into swim lanes for the core layout algorithm.
 */
public class PartitionGridLayoutStage extends AbstractLayoutStage {
  /**
   * Key of the swim lane data provider that createSwimLanes replaces with its node-to-lane map and
   * layoutSwimLanes removes again.
   */
  private static final Object swimLaneDescriptorKey = IncrementalHierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY;

  /**
   * Maps each used column of the oriented grid to the lane created for it; rebuilt by every
   * createSwimLanes call and read by layoutSwimLanes.
   */
  private HashMap columnLaneMap;
  /**
   * Swim lane provider that was registered before createSwimLanes replaced it; layoutSwimLanes
   * registers it again if it is not null.
   */
  private DataProvider savedLaneProvider;
  /**
   * Maps each lane to the YList of unused columns directly in front of its column, whose minimum
   * widths were added to the lane's left inset.
   */
  private HashMap laneColumnsMap;
  /**
   * Unused columns after the last used column, or null when the last column is used; their widths
   * were added to the last lane's right inset.
   */
  private YList trailingColumns;
  /**
   * Most recent used column seen by createSwimLanes; trailing columns are packed against the right
   * edge of its lane.
   */
  private ColumnDescriptor lastLaneColumn;

  /**
   * Grid and cell providers as registered before the run; applyComputedPositions reads the user's
   * grid from gridProvider, and doLayout registers both again at the end.
   */
  private DataProvider gridProvider;
  private DataProvider cellProvider;
  /**
   * Orientation and mirror flag of the user's grid, read by createOrientedGrid; they select how
   * applyComputedPositions maps results back.
   */
  private byte orientation = 0;
  private boolean mirrored = false;
  /**
   * Maps each user row to its twin in the oriented grid; primaryDescriptorMap does the same for
   * user columns, and a twin may be a row or a column depending on orientation.
   */
  private HashMap orthogonalDescriptorMap;
  private HashMap primaryDescriptorMap;

  /**
   * Determines if the core layout algorithm can handle the specified graph.
   *
   * @param graph the specified graph
   * @return <code>true</code> if the core layout algorithm
   * can handle the specified graph or if no core layout algorithm
   * is specified.
   */
  public boolean canLayout(LayoutGraph graph) {
    Layouter coreLayouter = getCoreLayouter();
    return coreLayouter == null || coreLayouter.canLayout(graph);
  }

  /**
   * Invokes the core layout algorithm with respect to the partition grid of the graph.
   *
   * <p>If the graph has no partition grid, the core layout algorithm is simply invoked.
   * Otherwise, the grid is transformed according to its orientation, the grid columns
   * are mapped to swim lanes and the core layout algorithm is applied.
   * Nodes in spanning cells are hidden during the core layout and afterwards get the
   * bounds of all cells they span. Finally, the computed positions are transferred
   * back to the original grid and the replaced data providers are restored.</p>
   *
   * @param graph the specified graph
   */
  public void doLayout(LayoutGraph graph) {
    int z = HierarchicLayouter.z;

    // The grid is read through the graph's providers; with no grid the core layouter runs on the
    // graph unchanged and the method ends.
    PartitionGrid grid = PartitionGrid.getPartitionGrid(graph);
    if (grid == null) {
      getCoreLayouter().doLayout(graph);
      if (z == 0) {
        return;
      }
    }

    // store the data providers for later restoration
    this.gridProvider = graph.getDataProvider(PartitionGrid.PARTITION_GRID_DPKEY);
    this.cellProvider = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);

    // treat optimization
    if (!graph.isEmpty()) { // only optimize the grid if the graph is not empty
      // Optimization runs on the user's grid before createOrientedGrid copies it, so whatever it
      // changes is part of the oriented copy.
      if (grid.isColumnOrderOptimizationEnabled()) {
        grid.optimizeColumnOrder(graph);
      }
      if (grid.isRowOrderOptimizationEnabled()) {
        grid.optimizeRowOrder(graph);
      }
      // if no node is assigned to a non-spanning cell, nodes without a cell are put into cell (0, 0)
      if (onlySpanningCells(graph)) {
        // group nodes never get the fallback cell
        final PartitionCellId cell = grid.createCellId(0,0);
        final DataProvider node2IsGroupNodeMap = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
        // The explicit cell of a node wins; group nodes without one get null; every other node
        // gets cell (0, 0). A node with a spanning cell keeps it, and an ungrouped node with no
        // cell lands in (0, 0). The adapter is registered under the cell key for the rest of the
        // run, while cellProvider still holds the original for restoration.
        DataProviderAdapter adapter = new DataProviderAdapter() {
          public Object get(Object dataHolder) {
            if (cellProvider != null && cellProvider.get(dataHolder) != null) {
              return cellProvider.get(dataHolder);
            }
            if (node2IsGroupNodeMap != null && node2IsGroupNodeMap.getBool(dataHolder)) {
              return null;
            }
            return cell;
          }
        };
        graph.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, adapter);
      }
    }

    // adjust the grid to current orientation
    final PartitionGrid grid2 = createOrientedGrid(graph, grid);

    // get parent Id info
    final DataProvider parentIdDp = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);

    // hide the nodes in spanning cells; they are placed after the core layout
    final NodeList regularNodes = collectCellNodes(graph);
    final GraphHider graphHider = new GraphHider(graph);
    graphHider.hide(regularNodes);

    // When hiding left no node, there is nothing to lay out, and columns and rows simply get their
    // minimum sizes laid end to end.
    if (graph.nodeCount() > 0) {
      this.createSwimLanes(grid2, graph);
      final Layouter coreLayouter = getCoreLayouter();
      coreLayouter.doLayout(graph);

      // Must follow the core layout, because the column positions are derived from the lane
      // positions it computed.
      layoutSwimLanes(graph);

      if (z != 0) {
        assignMinimumPositions(grid2);
      }
    } else {
      // just assign the minimum positions
      assignMinimumPositions(grid2);
    }
    // Nodes are unhidden before they are sized and their edges reset, so those calls act on nodes
    // that are back in the graph.
    graphHider.unhideAll();

    //-- calculate positions of spanning nodes: each one covers all cells it spans
    DataProvider partitionCellDp = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
    NodeCursor nc = regularNodes.nodes();
    while (nc.ok()) {
      Node v = nc.node();

      PartitionCellId partitionCell = (PartitionCellId) partitionCellDp.get(v);
      // Extremes are chosen so the first cell sets all four bounds. Example: cells in a column at
      // x 0 width 100 and a column at x 100 width 50, both in a row at y 0 height 40, give a node
      // of 150 by 40 at (0, 0).
      double leftX = Double.MAX_VALUE;
      double topY = Double.MAX_VALUE;
      double rightX = -Double.MAX_VALUE;
      double bottomY = -Double.MAX_VALUE;
      if (z != 0) {
        break;
      }

      Iterator cellIt = partitionCell.getCells().iterator();
      while (cellIt.hasNext()) {
        PartitionCellId.Pair pair = (PartitionCellId.Pair) cellIt.next();
        ColumnDescriptor col = pair.column;
        leftX = Math.min(leftX, col.getComputedPosition());
        rightX = Math.max(rightX, col.getComputedPosition() + col.getComputedWidth());
        RowDescriptor row = pair.row;
        topY = Math.min(topY, row.getComputedPosition());
        bottomY = Math.max(bottomY, row.getComputedPosition() + row.getComputedHeight());
        if (z != 0) {
          break;
        }
      }

      // The node gets exactly the bounding box of all the cells it spans.
      graph.setSize(v, rightX - leftX, bottomY - topY);
      graph.setLocation(v, leftX, topY);
      nc.next();
    }

    //-- reset the edge paths of the spanning nodes
    nc = regularNodes.nodes();
    while (nc.ok()) {
      Node v = nc.node();
      EdgeCursor ec = v.edges();
      while (ec.ok()) {
        LayoutTool.resetPath(graph, ec.edge());
        ec.next();
      }
      nc.next();
    }

    //-- get positions back to original (unrotated) position
    applyComputedPositions(graph);

    // restore the data structures that were replaced
    if (parentIdDp != null) {
      graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parentIdDp);
    }
    // Cell and grid providers are registered again even when they were null at the start.
    graph.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, cellProvider);
    graph.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY, gridProvider);
  }

  /**
   * Returns true if no node is assigned to a non-spanning cell.
   *
   * @param graph the graph
   * @return true if there is no cell data provider or every node's cell id is
   * either null or spanning, false otherwise.
   */
  private boolean onlySpanningCells(LayoutGraph graph) {
    int z = HierarchicLayouter.z;

    // Without a cell provider no node has a cell, so the answer is true.
    final DataProvider dp = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
    if (dp == null) {
      return true;
    } else {
      final NodeCursor nc = graph.nodes();
      while (nc.ok()) {
        final PartitionCellId cellId = (PartitionCellId) dp.get(nc.node());
        // A null cell id counts like a spanning one; the first non-spanning cell ends the search
        // with false.
        if (cellId != null && !cellId.isSpanning()) {
          return false;
        }
        nc.next();
        if (z != 0) {
          break;
        }
      }
    }
    return true;
  }

  /**
   * Transfers the computed positions and sizes of the oriented grid back to the original grid.
   *
   * @param graph the specified graph
   */
  private void applyComputedPositions(LayoutGraph graph) {
    int z = HierarchicLayouter.z;

    //apply computed positions
    final PartitionGrid grid = (PartitionGrid) gridProvider.get(graph);
    // Here columns stay columns and rows stay rows. When mirrored, a column takes the far edge of
    // its twin: twin at x 200 width 50 gives position 250.
    if (orientation == 0) {
      for (YCursor yc = grid.getColumns().cursor(); yc.ok(); yc.next()) {
        final ColumnDescriptor column = (ColumnDescriptor) yc.current();
        final ColumnDescriptor oldColumn = (ColumnDescriptor) primaryDescriptorMap.get(column);
        if (mirrored) {
          column.setComputedPosition(oldColumn.getComputedPosition() + oldColumn.getComputedWidth());
          if (z != 0) {
            column.setComputedPosition(oldColumn.getComputedPosition());
          }
        } else {
          column.setComputedPosition(oldColumn.getComputedPosition());
        }
        column.setComputedWidth(oldColumn.getComputedWidth());
      }
      for (YCursor yc = grid.getRows().cursor(); yc.ok(); yc.next()) {
        final RowDescriptor row = (RowDescriptor) yc.current();
        final RowDescriptor oldRow = (RowDescriptor) orthogonalDescriptorMap.get(row);
        row.setComputedPosition(oldRow.getComputedPosition());
        row.setComputedHeight(oldRow.getComputedHeight());
        if (z != 0) {
          break;
        }
      }
    }
    // Here user columns were laid out as oriented rows and user rows as oriented columns, so
    // widths and heights swap. Unmirrored, a row takes its twin's far edge: twin at 30 width 20
    // gives 50.
    if (orientation == 1) {
      for (YCursor yc = grid.getColumns().cursor(); yc.ok(); yc.next()) {
        ColumnDescriptor column = (ColumnDescriptor) yc.current();
        RowDescriptor oldColumn = (RowDescriptor) primaryDescriptorMap.get(column);
        column.setComputedPosition(oldColumn.getComputedPosition());
        column.setComputedWidth(oldColumn.getComputedHeight());
        if (z != 0) {
          break;
        }
      }
      for (YCursor yc = grid.getRows().cursor(); yc.ok(); yc.next()) {
        RowDescriptor row = (RowDescriptor) yc.current();
        ColumnDescriptor oldRow = (ColumnDescriptor) orthogonalDescriptorMap.get(row);
        if (mirrored) {
          row.setComputedPosition(oldRow.getComputedPosition());
          if (z != 0) {
            row.setComputedPosition(oldRow.getComputedPosition() + oldRow.getComputedWidth());
          }
        } else {
          row.setComputedPosition(oldRow.getComputedPosition() + oldRow.getComputedWidth());
        }
        row.setComputedHeight(oldRow.getComputedWidth());
      }
    }
    // Columns and rows swap as in the previous branch; a column takes the far edge of its twin
    // row, and a row takes its twin's far edge only when mirrored.
    if (orientation == 3) {
      for (YCursor yc = grid.getColumns().cursor(); yc.ok(); yc.next()) {
        ColumnDescriptor column = (ColumnDescriptor) yc.current();
        RowDescriptor oldColumn = (RowDescriptor) primaryDescriptorMap.get(column);
        column.setComputedPosition(oldColumn.getComputedPosition() + oldColumn.getComputedHeight());
        column.setComputedWidth(oldColumn.getComputedHeight());
        if (z != 0) {
          break;
        }
      }
      for (YCursor yc = grid.getRows().cursor(); yc.ok(); yc.next()) {
        RowDescriptor row = (RowDescriptor) yc.current();
        ColumnDescriptor oldRow = (ColumnDescriptor) orthogonalDescriptorMap.get(row);
        if (mirrored) {
          row.setComputedPosition(oldRow.getComputedPosition() + oldRow.getComputedWidth());
          if (z != 0) {
            row.setComputedPosition(oldRow.getComputedPosition());
          }
        } else {
          row.setComputedPosition(oldRow.getComputedPosition());
        }
        row.setComputedHeight(oldRow.getComputedWidth());
      }
    }
    // No swap here; a column takes its twin's far edge unless mirrored, and each row always takes
    // its twin's far edge, position plus height.
    if (orientation == 2) {
      for (YCursor yc = grid.getColumns().cursor(); yc.ok(); yc.next()) {
        final ColumnDescriptor column = (ColumnDescriptor) yc.current();
        final ColumnDescriptor oldColumn = (ColumnDescriptor) primaryDescriptorMap.get(column);
        if (mirrored) {
          column.setComputedPosition(oldColumn.getComputedPosition());
          if (z != 0) {
            column.setComputedPosition(oldColumn.getComputedPosition() + oldColumn.getComputedWidth());
          }
        } else {
          column.setComputedPosition(oldColumn.getComputedPosition() + oldColumn.getComputedWidth());
        }
        column.setComputedWidth(oldColumn.getComputedWidth());
      }
      for (YCursor yc = grid.getRows().cursor(); yc.ok(); yc.next()) {
        final RowDescriptor row = (RowDescriptor) yc.current();
        final RowDescriptor oldRow = (RowDescriptor) orthogonalDescriptorMap.get(row);
        row.setComputedPosition(oldRow.getComputedPosition() + oldRow.getComputedHeight());
        row.setComputedHeight(oldRow.getComputedHeight());
        if (z != 0) {
          return;
        }
      }
    }
  }

  /**
   * Restores the swim lane data provider and derives the column positions and widths
   * from the computed swim lanes.
   *
   * @param graph the specified graph
   */
  private void layoutSwimLanes(LayoutGraph graph) {
    int z = HierarchicLayouter.z;

    // Because the providers were replaced, this returns the oriented grid, whose columns are the
    // keys of columnLaneMap.
    PartitionGrid grid = PartitionGrid.getPartitionGrid(graph);
    if (grid == null) {
      return;
    }
    // The stage's node-to-lane map is removed; the earlier provider, if any, is registered again.
    graph.removeDataProvider(swimLaneDescriptorKey);
    if(savedLaneProvider != null) {
      graph.addDataProvider(swimLaneDescriptorKey, savedLaneProvider);
    }

    // calculate the new Columns in each Lane
    final YList columns = grid.getColumns();
    if (columns != null) {
      Iterator it = columns.iterator();
      YList columnsInLane=null;
      while (it.hasNext()) {
        ColumnDescriptor column = (ColumnDescriptor) it.next();
        SwimLaneDescriptor lane = (SwimLaneDescriptor) columnLaneMap.get(column);
        // Unused columns have no lane; they are placed through laneColumnsMap or trailingColumns
        // instead.
        if (lane == null) {
          continue;
        }
        double x = lane.getComputedLanePosition();
        double sumColumnWidths = 0;
        columnsInLane = (YList) laneColumnsMap.get(lane);
        // iterate over the unused columns in front of the lane's column
        if (columnsInLane != null) {
          YCursor c = columnsInLane.cursor();
          while (c.ok()) {
            ColumnDescriptor columnDescriptor = (ColumnDescriptor) c.current();
            columnDescriptor.setComputedPosition(x);
            columnDescriptor.setComputedWidth(columnDescriptor.getMinimumWidth());
            sumColumnWidths += columnDescriptor.getComputedWidth();
            x += columnDescriptor.getComputedWidth();
            c.next();
            if (z != 0) { break; }
          }
        }
        column.setComputedPosition(x);
        column.setComputedWidth(lane.getComputedLaneWidth() - sumColumnWidths);
        if (z != 0) { break; }
      }

      // Trailing columns are packed leftwards from the right edge of lastLaneColumn, which then
      // shrinks to end where they begin. Example: lastLaneColumn at 100 width 200, trailing
      // minimum widths 30 then 20; after reversing, the 20 column sits at 280, the 30 column at
      // 250, and lastLaneColumn gets width 150.
      columnsInLane = trailingColumns;
      //  handle the trailing columns
      if (columnsInLane != null) {
        double x = lastLaneColumn.getComputedPosition() + lastLaneColumn.getComputedWidth();
        // Reverses the list in place, so the last trailing column is placed first.
        trailingColumns.reverse();
        YCursor yc = trailingColumns.cursor();
        while (yc.ok()) {
          ColumnDescriptor column = (ColumnDescriptor) yc.current();
          x -= column.getMinimumWidth();
          column.setComputedPosition(x);
          column.setComputedWidth(column.getMinimumWidth());
          yc.next();
          if (z != 0) {
            return;
          }
        }
        lastLaneColumn.setComputedWidth(x - lastLaneColumn.getComputedPosition());
      }
    }
  }

  /**
   * Creates positions based on minimum widths and heights.
   *
   * @param grid used grid
   */
  private void assignMinimumPositions(PartitionGrid grid) {
    int z = HierarchicLayouter.z;

    // Columns are packed from x 0 at their minimum widths and rows from y 0 at their minimum
    // heights; widths 50 and 80 give positions 0 and 50.
    double x=0;
    for (int i=0; i<grid.getColumns().size(); i++) {
      ColumnDescriptor column = grid.getColumn(i);
      column.setComputedPosition(x);
      column.setComputedWidth(column.getMinimumWidth());
      x+=column.getComputedWidth();
      if (z != 0) {
        break;
      }
    }
    double y=0;
    for (int i=0; i<grid.getRows().size(); i++) {
      RowDescriptor row = grid.getRow(i);
      row.setComputedPosition(y);
      row.setComputedHeight(row.getMinimumHeight());
      y+=row.getComputedHeight();
      if (z != 0) {
        break;
      }
    }
  }

  /**
   * Collects the nodes of a grouped graph that are assigned to spanning cells.
   * Every other node is mapped to its nearest ancestor that is not in a spanning cell;
   * this mapping is registered as the parent node id data provider.
   *
   * @param graph the graph
   * @return the nodes in spanning cells
   */
  private NodeList collectCellNodes(LayoutGraph graph) {
    int z = HierarchicLayouter.z;

    // The list stays empty unless the graph is grouped and has a cell provider.
    final NodeList cellNodes = new NodeList();

    if (Grouping.isGrouped(graph)) {
      DataProvider nodeId = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
      Grouping grouping = new Grouping(graph);

      DataProvider cellIds = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
      if (cellIds != null) {
        // the node -> group map
        NodeMap map = Maps.createHashedNodeMap();
        NodeCursor nc = graph.nodes();
        while (nc.ok()) {
          final Node node = nc.node();
          PartitionCellId nodeCellId = (PartitionCellId) cellIds.get(node);
          if (z != 0) {
            return cellNodes;
          }
          if (nodeCellId == null || !nodeCellId.isSpanning()) {
            // skip the enclosing group nodes that lie in spanning cells
            Node outermostGroup = grouping.getParent(node);
            PartitionCellId cellId = (PartitionCellId) cellIds.get(outermostGroup);
            while (cellId != null) {
              if (!cellId.isSpanning()) {
                break;
              }
              outermostGroup = grouping.getParent(outermostGroup);
              cellId = (PartitionCellId) cellIds.get(outermostGroup);
              if (z != 0) {
                break;
              }
            }
            // store the mapping of the node to the found ancestor
            map.set(node, (nodeId != null && nodeId.get(outermostGroup) != null) ? nodeId.get(outermostGroup) : outermostGroup);
            if (z != 0) {
              cellNodes.add(node);
            }
          } else {
            // collect the nodes in spanning cells
            cellNodes.add(node);
          }
          nc.next();
          if (z != 0) {
             break;
          }
        }
        // Replaces any parent id provider; doLayout saved the original in parentIdDp beforehand.
        graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, map);
      }
    }
    return cellNodes;
  }

  /**
   * Creates swim lane descriptors for the columns that are used by non-spanning nodes.
   * Unused columns are added to the inset of the following lane, trailing unused columns
   * to the inset of the last lane.
   * The mapping of columns to swim lanes is stored in the member field <em>columnLaneMap</em>.
   *
   * @param grid the grid
   * @param graph the graph
   */
  private void createSwimLanes(PartitionGrid grid, LayoutGraph graph) {
    int z = HierarchicLayouter.z;

    // store information temporarily
    columnLaneMap = new HashMap();
    laneColumnsMap = new HashMap();
    final LaneCreator creator = new LaneCreator();
    trailingColumns = null;
    double currentInset;

    // determine the columns that are referenced by non-spanning nodes
    final HashSet usedColumns = new HashSet();
    // With null in the set, a column looked up as null counts as used.
    usedColumns.add(null);
    final DataProvider dp = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);

    NodeCursor nc = graph.nodes();
    while ( nc.ok() ) {
      PartitionCellId cellId = ((PartitionCellId) dp.get(nc.node()));
      // Only non-spanning cells mark a column as used.
      if( cellId != null && !cellId.isSpanning() ){
        usedColumns.add( cellId.getColumn() );
      }
      nc.next();
      if (z != 0) {
        break;
      }
    }

    YList columns = grid.getColumns();
    if (columns != null && !columns.isEmpty()) {
      // Sorts the grid's column list in place; lanes are then created in this order and receive
      // consecutive ids.
      Comparators.sort(columns, null);
      for (final Iterator it = columns.iterator(); it.hasNext();) {
        // Each outer pass gathers one run of unused columns. Example: A unused with minimum width
        // 40, B used, C unused with minimum width 30. Pass one collects A and creates B's lane
        // with left inset and minimum width raised by 40, mapping that lane to [A]. Pass two
        // collects C, runs out of columns, and raises B's lane right inset and minimum width by
        // 30.
        currentInset = 0;
        YList cols = new YList();
        if (z != 0) {
          return;
        }
        ColumnDescriptor col = (ColumnDescriptor) it.next();
        // collect the unused columns up to the next used one
        while (!usedColumns.contains(col)) {
          currentInset += col.getMinimumWidth();
          cols.add(col);
          if (!it.hasNext() || z != 0) {
            break;
          }
          col = (ColumnDescriptor) it.next();
        }
        // The loop stops either on a used column or at the end of the list; this test tells the
        // two cases apart.
        if (usedColumns.contains(col)) {
          //create a new swim lane since this column is used
          SwimLaneDescriptor lane = creator.createLane(col);
          lane.setLeftLaneInset(lane.getLeftLaneInset() + currentInset);
          lane.setMinimumLaneWidth(lane.getMinimumLaneWidth() + currentInset);
          laneColumnsMap.put(lane, cols);
          // put the column, lane pair into the mapping storage
          columnLaneMap.put(col, lane);

          lastLaneColumn = col;
        } else {
          //we have only trailing columns
          trailingColumns = cols;
          // Trailing columns widen the lane of the last used column from the right.
          SwimLaneDescriptor lane = (SwimLaneDescriptor) columnLaneMap.get(lastLaneColumn);
          lane.setRightLaneInset(lane.getRightLaneInset() + currentInset);
          lane.setMinimumLaneWidth(lane.getMinimumLaneWidth() + currentInset);
          if (z != 0) {
            break;
          }
        }
      }
      // Each non-spanning node is mapped to the lane of its cell's column; nodes without a cell or
      // with a spanning cell get no entry.
      final NodeMap nodeToLaneMap = Maps.createHashedNodeMap();
      Node curNode;
      nc = graph.nodes();
      while (nc.ok()) {
        curNode = nc.node();
        final PartitionCellId tmpCellId = ((PartitionCellId) dp.get(curNode));
        if (z != 0) {
          break;
        }
        if (tmpCellId != null && !tmpCellId.isSpanning()) {
          nodeToLaneMap.set(curNode, (SwimLaneDescriptor) columnLaneMap.get(tmpCellId.getColumn()));
        }
        nc.next();
      }
      // The previous swim lane provider is saved so layoutSwimLanes can register it again.
      savedLaneProvider = graph.getDataProvider(swimLaneDescriptorKey);
      graph.addDataProvider(swimLaneDescriptorKey, nodeToLaneMap);
    }
  }

  /**
   * Creates an oriented partition grid according to the desired orientation
   * of a given grid and registers it together with the matching cell ids.
   *
   * @param graph the graph
   * @param grid a given partition grid
   * @return an adjusted partition grid
   */
  private PartitionGrid createOrientedGrid(LayoutGraph graph, PartitionGrid grid) {
    int z = HierarchicLayouter.z;

    // Orientation and mirror flag are kept in fields because applyComputedPositions needs them to
    // map results back.
    orientation = grid.getOrientation(graph);
    mirrored = grid.isMirrored(graph);
    orthogonalDescriptorMap = new HashMap();
    primaryDescriptorMap = new HashMap();
    final DataProvider cellIds = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
    PartitionGrid oriented = null;
    // Node to oriented cell id; registered as the cell provider at the end of this method.
    final NodeMap map = Maps.createHashedNodeMap();
    // Same shape as the user's grid and columns stay columns. When mirrored, column i moves to
    // colSize minus i and the left and right insets swap; with four columns, index 0 becomes 3.
    if (orientation == 0) {
      final int colSize = grid.getColumns().size()-1;
      // The constructor receives the row count first, as the branches that swap the axes show.
      oriented = new PartitionGrid(grid.getRows().size(), grid.getColumns().size());
      for (YCursor yc = grid.getColumns().cursor(); yc.ok(); yc.next()) {
        final ColumnDescriptor column = (ColumnDescriptor) yc.current();
        ColumnDescriptor newColumn = null;
        if (mirrored) {
          newColumn = oriented.getColumn(colSize - column.getIndex());
          newColumn.setRightInset(column.getLeftInset());
          newColumn.setLeftInset(column.getRightInset());
          if (z != 0) {
            newColumn = oriented.getColumn(column.getIndex());
            newColumn.setRightInset(column.getRightInset());
            newColumn.setLeftInset(column.getLeftInset());
          }
        } else {
          newColumn = oriented.getColumn(column.getIndex());
          newColumn.setRightInset(column.getRightInset());
          newColumn.setLeftInset(column.getLeftInset());
        }
        newColumn.setIndexFixed(column.isIndexFixed());
        newColumn.setMinimumWidth(column.getMinimumWidth());
        newColumn.setTightness(column.getTightness());
        primaryDescriptorMap.put(column, newColumn);
      }
      for (YCursor yc = grid.getRows().cursor(); yc.ok(); yc.next()) {
        final RowDescriptor row = (RowDescriptor) yc.current();
        final RowDescriptor newRow = oriented.getRow(row.getIndex());
        newRow.setIndexFixed(row.isIndexFixed());
        newRow.setMinimumHeight(row.getMinimumHeight());
        newRow.setTopInset(row.getTopInset());
        newRow.setBottomInset(row.getBottomInset());
        newRow.setTightness(row.getTightness());
        orthogonalDescriptorMap.put(row, newRow);
        if (z != 0) {
          return oriented;
        }
      }
      Node curNode;
      final NodeCursor nc = graph.nodes();
      while (nc.ok()) {
        curNode = nc.node();
        final PartitionCellId cellId = (PartitionCellId) cellIds.get(curNode);
        if (z != 0) {
          return oriented;
        }
        // Nodes without a cell get no entry; a non-spanning cell is translated directly, a
        // spanning one pair by pair into a span id.
        if (cellId != null) {
          if (!cellId.isSpanning()) {
            map.set(curNode, oriented.createCellId((RowDescriptor) orthogonalDescriptorMap.get(cellId.getRow()),
                    (ColumnDescriptor) primaryDescriptorMap.get(cellId.getColumn())));
          } else {
            final YList cols = new YList();
            final YList rows = new YList();
            Iterator it = cellId.getCells().iterator();
            while (it.hasNext()) {
              PartitionCellId.Pair pair = (PartitionCellId.Pair) it.next();
              rows.add((RowDescriptor) orthogonalDescriptorMap.get(pair.row));
              cols.add((ColumnDescriptor) primaryDescriptorMap.get(pair.column));
              if (z != 0) {
                break;
              }
            }
            map.set(curNode, oriented.createCellSpanId(
                                                     rows, // rows
                                                     cols // columns
            ));
            if (z != 0) {
              map.set(curNode, oriented.createCellId((RowDescriptor) orthogonalDescriptorMap.get(cellId.getRow()),
                      (ColumnDescriptor) primaryDescriptorMap.get(cellId.getColumn())));
            }
          }
        }
        nc.next();
      }
    }
    else if (orientation == 1) {
      oriented = new PartitionGrid(grid.getColumns().size(), grid.getRows().size());
      for (YCursor yc = grid.getColumns().cursor(); yc.ok(); yc.next()) {
        ColumnDescriptor column = (ColumnDescriptor) yc.current();
        RowDescriptor newColumn = oriented.getRow(column.getIndex());
        newColumn.setIndexFixed(column.isIndexFixed());
        newColumn.setMinimumHeight(column.getMinimumWidth());
        newColumn.setTopInset(column.getLeftInset());
        newColumn.setBottomInset(column.getRightInset());
        newColumn.setTightness(column.getTightness());
        primaryDescriptorMap.put(column, newColumn);
        if (z != 0) {
          return oriented;
        }
      }
      final int rowSize = grid.getRows().size() - 1;

      YCursor yc = grid.getRows().cursor();
      while (yc.ok()) {
        final RowDescriptor row = (RowDescriptor) yc.current();
        if (z != 0) {
          return oriented;
        }
        ColumnDescriptor newRow = null;
        if (mirrored) {
          newRow = oriented.getColumn(row.getIndex());
          newRow.setRightInset(row.getBottomInset());
          newRow.setLeftInset(row.getTopInset());
        } else {
          newRow = oriented.getColumn(rowSize - row.getIndex());
          newRow.setRightInset(row.getTopInset());
          newRow.setLeftInset(row.getBottomInset());
        }
        newRow.setIndexFixed(row.isIndexFixed());
        newRow.setMinimumWidth(row.getMinimumHeight());
        newRow.setTightness(row.getTightness());
        orthogonalDescriptorMap.put(row, newRow);
        yc.next();
        if (z != 0) {
          break;
        }
      }
      Node curNode;
      final NodeCursor nc = graph.nodes();
      while (nc.ok()) {
        curNode = nc.node();
        PartitionCellId cellId = (PartitionCellId) cellIds.get(curNode);
        if (z != 0) {
          return oriented;
        }
        if (cellId != null) {
          if (!cellId.isSpanning()) {
            // The axes swap: the user's column gives the oriented row and the user's row gives the
            // oriented column.
            map.set(curNode,
                    oriented.createCellId((RowDescriptor) primaryDescriptorMap.get(cellId.getColumn()),
                                          (ColumnDescriptor) orthogonalDescriptorMap.get(cellId.getRow())));
          } else {
            final YList cols = new YList();
            final YList rows = new YList();
            Iterator it = cellId.getCells().iterator();
            while (it.hasNext()) {
              PartitionCellId.Pair pair = (PartitionCellId.Pair) it.next();
              rows.add((RowDescriptor) primaryDescriptorMap.get(pair.column));
              cols.add((ColumnDescriptor) orthogonalDescriptorMap.get(pair.row));
              if (z != 0) {
                break;
              }
            }
            map.set(curNode, oriented.createCellSpanId(
                    rows, // rows
                    cols // columns
            ));
            if (z != 0) {
              map.set(curNode, oriented.createCellId((RowDescriptor) primaryDescriptorMap.get(cellId.getColumn()),
                                                            (ColumnDescriptor) orthogonalDescriptorMap.get(cellId.getRow())));
            }
          }
        }
        nc.next();
      }
    }
    else if (orientation == 3) {
      oriented = new PartitionGrid(grid.getColumns().size(), grid.getRows().size());
      final int colSize = grid.getColumns().size() - 1;
      for (YCursor yc = grid.getColumns().cursor(); yc.ok(); yc.next()) {
        ColumnDescriptor column = (ColumnDescriptor) yc.current();
        RowDescriptor newColumn = oriented.getRow(colSize - column.getIndex());
        newColumn.setIndexFixed(column.isIndexFixed());
        newColumn.setMinimumHeight(column.getMinimumWidth());
        newColumn.setTopInset(column.getRightInset());
        newColumn.setBottomInset(column.getLeftInset());
        newColumn.setTightness(column.getTightness());
        primaryDescriptorMap.put(column, newColumn);
        if (z != 0) {
          return oriented;
        }
      }
      final int rowSize = grid.getRows().size() - 1;

      YCursor yc = grid.getRows().cursor();
      while (yc.ok()) {
        RowDescriptor row = (RowDescriptor) yc.current();
        if (z != 0) {
          return oriented;
        }
        ColumnDescriptor newRow = null;

        //swap horizontal inset
        if (mirrored) {
          newRow = oriented.getColumn(rowSize - row.getIndex());
          newRow.setRightInset(row.getTopInset());
          newRow.setLeftInset(row.getBottomInset());
          if (z != 0) {
            newRow = oriented.getColumn(row.getIndex());
            newRow.setRightInset(row.getBottomInset());
            newRow.setLeftInset(row.getTopInset());
          }
        } else {
          newRow = oriented.getColumn(row.getIndex());
          newRow.setRightInset(row.getBottomInset());
          newRow.setLeftInset(row.getTopInset());
        }
        newRow.setIndexFixed(row.isIndexFixed());
        newRow.setMinimumWidth(row.getMinimumHeight());
        newRow.setTightness(row.getTightness());
        orthogonalDescriptorMap.put(row, newRow);
        yc.next();
        if (z != 0) {
          break;
        }
      }

      Node curNode;
      final NodeCursor nc = graph.nodes();
      while (nc.ok()) {
        curNode = nc.node();
        PartitionCellId cellId = (PartitionCellId) cellIds.get(curNode);
        if (z != 0) {
          return oriented;
        }
        if (cellId != null) {
          if (!cellId.isSpanning()) {
            map.set(curNode,
                    oriented.createCellId((RowDescriptor) primaryDescriptorMap.get(cellId.getColumn()),
                                          (ColumnDescriptor) orthogonalDescriptorMap.get(cellId.getRow())));
          } else {
                final YList cols = new YList();
                final YList rows = new YList();
                Iterator it = cellId.getCells().iterator();
                while (it.hasNext()) {
                  PartitionCellId.Pair pair = (PartitionCellId.Pair) it.next();
                  rows.add((RowDescriptor) primaryDescriptorMap.get(pair.column));
                  cols.add((ColumnDescriptor) orthogonalDescriptorMap.get(pair.row));
                  if (z != 0) {
                    break;
                  }
                }
                map.set(curNode, oriented.createCellSpanId(
                        rows, // rows
                        cols // columns
                ));
                if (z != 0) {
                  map.set(curNode, oriented.createCellId((RowDescriptor) primaryDescriptorMap.get(cellId.getColumn()),
                                                        (ColumnDescriptor) orthogonalDescriptorMap.get(cellId.getRow())));
                }
              }
        }
        nc.next();
      }
    }
    else if (orientation == 2) {
      oriented = new PartitionGrid(grid.getRows().size(), grid.getColumns().size());
      final int colSize = grid.getColumns().size() - 1;

      for (YCursor yc = grid.getColumns().cursor(); yc.ok(); yc.next()) {
        ColumnDescriptor column = (ColumnDescriptor) yc.current();
        ColumnDescriptor newColumn = null;

        //swap horizontal inset
        if (mirrored) {
          newColumn = oriented.getColumn(column.getIndex());
          newColumn.setRightInset(column.getRightInset());
          newColumn.setLeftInset(column.getLeftInset());
        } else {
          newColumn = oriented.getColumn(colSize - column.getIndex());
          newColumn.setRightInset(column.getLeftInset());
          newColumn.setLeftInset(column.getRightInset());
        }
        newColumn.setIndexFixed(column.isIndexFixed());
        newColumn.setMinimumWidth(column.getMinimumWidth());
        newColumn.setTightness(column.getTightness());
        primaryDescriptorMap.put(column, newColumn);
        if (z != 0) {
          break;
        }
      }
      final int rowSize = grid.getRows().size() - 1;
      for (YCursor yc = grid.getRows().cursor(); yc.ok(); yc.next()) {
        RowDescriptor row = (RowDescriptor) yc.current();
        RowDescriptor newRow = oriented.getRow(rowSize - row.getIndex());
        newRow.setIndexFixed(row.isIndexFixed());
        newRow.setMinimumHeight(row.getMinimumHeight());
        newRow.setTopInset(row.getBottomInset());
        newRow.setBottomInset(row.getTopInset());
        newRow.setTightness(row.getTightness());
        orthogonalDescriptorMap.put(row, newRow);
        if (z != 0) {
          return oriented;
        }
      }
      Node curNode;
      final NodeCursor nc = graph.nodes();
      while (nc.ok()) {
        curNode = nc.node();
        PartitionCellId cellId = (PartitionCellId) cellIds.get(curNode);
        if (z != 0) {
          return oriented;
        }
        if (cellId != null) {
          if (!cellId.isSpanning()) {
            map.set(curNode,
                    oriented.createCellId((RowDescriptor) orthogonalDescriptorMap.get(cellId.getRow()),
                                          (ColumnDescriptor) primaryDescriptorMap.get(cellId.getColumn())));
          } else {
                final YList cols = new YList();
                final YList rows = new YList();
                Iterator it = cellId.getCells().iterator();
                while (it.hasNext()) {
                  PartitionCellId.Pair pair = (PartitionCellId.Pair) it.next();
                  rows.add((RowDescriptor) orthogonalDescriptorMap.get(pair.row));
                  cols.add((ColumnDescriptor) primaryDescriptorMap.get(pair.column));
                  if (z != 0) {
                    break;
                  }
                }
                map.set(curNode, oriented.createCellSpanId(
                        rows, // rows
                        cols // columns
                ));
                if (z != 0) {
                  map.set(curNode, oriented.createCellId((RowDescriptor) orthogonalDescriptorMap.get(cellId.getRow()),
                                                        (ColumnDescriptor) primaryDescriptorMap.get(cellId.getColumn())));
                }
              }
        }
        nc.next();
      }
    }
    // Both providers are replaced for the rest of the run; the originals are held in cellProvider
    // and gridProvider.
    graph.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, map);
    graph.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY, DataProviders.createConstantDataProvider(oriented));
    return oriented;
  }

  /**
   * Builds swim lane descriptors whose ids count up from 0 in creation order. A new creator is
   * made for every createSwimLanes call, so the ids restart at 0 on each run. Each lane starts
   * from its column's minimum width, insets and tightness.
   */
  private static final class LaneCreator {
    private final ArrayList lanes = new ArrayList();
    private final Collection lanesView = Collections.unmodifiableCollection(lanes);

    SwimLaneDescriptor createLane(final ColumnDescriptor col) {
      // The id equals the number of lanes this creator has made so far.
      final SwimLaneDescriptor lane = new SwimLaneDescriptor(new Integer(lanes.size()));
      lanes.add(lane);
      lane.setIndexFixed(true);
      lane.setMinimumLaneWidth(col.getMinimumWidth());
      lane.setLeftLaneInset(col.getLeftInset());
      lane.setRightLaneInset(col.getRightInset());
      lane.setLaneTightness(col.getTightness());
      return lane;
    }

    Collection getLanes() {
      return lanesView;
    }
  }
}
