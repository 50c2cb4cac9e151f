package y.layout.hierarchic.incremental;

import java.util.Collection;

import y.base.DataProvider;
import y.base.YList;
import y.layout.LayoutGraph;

/**
 * A grid of rows and columns that partitions the drawing area of a layered layout. Nodes are
 * assigned to cells with {@link PartitionCellId}s under {@link #PARTITION_CELL_DPKEY}; the grid
 * itself is registered for the graph under {@link #PARTITION_GRID_DPKEY}.
 */
public class PartitionGrid {
  /**
   * Key of the graph's data provider that gives the partition grid.
   */
  public static final Object PARTITION_GRID_DPKEY = "y.layout.hierarchic.incremental.PartitionGrid.PARTITION_GRID_DPKEY";

  /**
   * Key of the node data provider that gives the {@link PartitionCellId} of each node.
   */
  public static final Object PARTITION_CELL_DPKEY = "y.layout.hierarchic.incremental.PartitionGrid.PARTITION_CELL_DPKEY";

  /**
   * The list and the array hold the same descriptors. getRows hands out the list live, but getRow
   * looks in the array built here, so reordering the list does not change which row an index
   * gives.
   */
  private final YList rows = new YList();
  private final YList columns = new YList();
  private final RowDescriptor[] rowArray;
  private final ColumnDescriptor[] columnArray;

  /**
   * Creates a grid with the given numbers of rows and columns.
   */
  public PartitionGrid(int rowCount, int columnCount) {
    // A negative count throws NegativeArraySizeException; zero gives a grid with no rows or no
    // columns.
    rowArray = new RowDescriptor[rowCount];
    columnArray = new ColumnDescriptor[columnCount];
    for (int i = 0; i < rowCount; i++) {
      // Each descriptor's index equals its array slot, and compareTo orders by that index, so
      // sorting the list restores the construction order.
      rowArray[i] = new RowDescriptor(i);
      rows.add(rowArray[i]);
    }
    for (int i = 0; i < columnCount; i++) {
      columnArray[i] = new ColumnDescriptor(i);
      columns.add(columnArray[i]);
    }
  }

  /**
   * Returns the grid registered for the graph, or null if there is none.
   */
  public static PartitionGrid getPartitionGrid(LayoutGraph graph) {
    // A registered provider must return a PartitionGrid for the graph, or the cast throws
    // ClassCastException.
    DataProvider dp = graph.getDataProvider(PARTITION_GRID_DPKEY);
    return dp == null ? null : (PartitionGrid) dp.get(graph);
  }

  /**
   * Returns the rows (a live list of {@link RowDescriptor}s).
   */
  public YList getRows() {
    return rows;
  }

  /**
   * Returns the columns (a live list of {@link ColumnDescriptor}s).
   */
  public YList getColumns() {
    return columns;
  }

  /**
   * Returns the row with the given index.
   */
  public RowDescriptor getRow(int index) {
    // An index outside 0 to rowCount - 1 throws ArrayIndexOutOfBoundsException.
    return rowArray[index];
  }

  /**
   * Returns the column with the given index.
   */
  public ColumnDescriptor getColumn(int index) {
    return columnArray[index];
  }

  /**
   * Returns the id of the cell in the given row and column.
   */
  public PartitionCellId createCellId(int rowIndex, int columnIndex) {
    // The id refers to the grid's own descriptors, so ids made from the same indices name the same
    // row and column objects.
    return new PartitionCellId(getRow(rowIndex), getColumn(columnIndex));
  }

  /**
   * Returns the id of the cell in the given row and column.
   */
  public PartitionCellId createCellId(RowDescriptor row, ColumnDescriptor column) {
    return new PartitionCellId(row, column);
  }

  /**
   * Returns the id of the cells spanned by the given rows and columns.
   */
  public PartitionCellId createCellSpanId(Collection rows, Collection columns) {
    return new PartitionCellId(rows, columns);
  }

  /**
   * Returns whether the column order may be optimised; it is always kept, so this is false.
   */
  public boolean isColumnOrderOptimizationEnabled() {
    return false;
  }

  /**
   * Returns whether the row order may be optimised; it is always kept, so this is false.
   */
  public boolean isRowOrderOptimizationEnabled() {
    return false;
  }

  /**
   * Optimises the column order for the graph; the order of the columns is kept as it is.
   */
  void optimizeColumnOrder(LayoutGraph graph) {
  }

  /**
   * Optimises the row order for the graph; the order of the rows is kept as it is.
   */
  void optimizeRowOrder(LayoutGraph graph) {
  }

  /**
   * Returns the orientation of the grid for the graph: always 0, rows from top to bottom.
   */
  byte getOrientation(LayoutGraph graph) {
    return 0;
  }

  /**
   * Returns whether the grid is mirrored for the graph: never.
   */
  boolean isMirrored(LayoutGraph graph) {
    return false;
  }
}
