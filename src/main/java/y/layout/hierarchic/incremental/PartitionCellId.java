package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import y.util.Comparators;

/**
 * A partition cell ID uniquely identifies a partition cell.
 */
public class PartitionCellId {
  private ArrayList cells;
  private boolean spanning;

  /**
   * Creates a partition cell ID for a single partition cell.
   */
  PartitionCellId(RowDescriptor row, ColumnDescriptor column) {
    // A single cell gives a non-spanning ID, even when a multi-cell constructor would have
    // received one row and one column.
    cells = new ArrayList();
    cells.add(new Pair(row, column));
    spanning = false;
  }

  /**
   * Creates a partition cell ID for a multiple partition cells.
   */
  PartitionCellId(Collection rows, Collection columns) {
    this.cells = new ArrayList();
    for (Iterator cit = columns.iterator(); cit.hasNext();) {
      ColumnDescriptor column = (ColumnDescriptor)cit.next();
      for (Iterator rit = rows.iterator(); rit.hasNext();) {
        RowDescriptor row = (RowDescriptor)rit.next();
        cells.add(new Pair(row, column));
      }
    }
    // Sorting by row index and then column index makes equal cell sets equal in the list, whatever
    // order the rows and columns came in, so equals and hashCode depend only on the set.
    Collections.sort(cells);
    spanning = true;
  }

  /**
   * Returns a collection of cells that are identified by this cell ID.
   */
  public Collection getCells() {
    return Collections.unmodifiableCollection(cells);
  }

  /**
   * Returns true if this cell ID identifies more than one partition cell.
   */
  public boolean isSpanning() {
    return spanning;
  }

  /**
   * For a spanning ID this returns the row of the first sorted cell, the one with the lowest row
   * index; an empty cell list makes this throw.
   */
  public RowDescriptor getRow() {
    return ((Pair)cells.get(0)).row;
  }

  public ColumnDescriptor getColumn() {
    return ((Pair)cells.get(0)).column;
  }

  public static final class Pair implements Comparable {
    final RowDescriptor row;
    final ColumnDescriptor column;

    private Pair(RowDescriptor row, ColumnDescriptor column) {
      this.row = row;
      this.column = column;
    }

    public RowDescriptor getRow() {
      return row;
    }

    public ColumnDescriptor getColumn() {
      return column;
    }

    /**
     * Compares by row index first and then column index; equality of the cell lists depends on
     * the row and column of each pair.
     */
    public int compareTo(Object object) {
      Pair other = (Pair)object;
      int result = Comparators.compare(row.getIndex(), other.row.getIndex());
      if (result != 0) {
        return result;
      }
      return Comparators.compare(column.getIndex(), other.column.getIndex());
    }

    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      Pair that = (Pair)o;
      return (row != null ? row.equals(that.row) : that.row == null)
          && (column != null ? column.equals(that.column) : that.column == null);
    }

    public int hashCode() {
      int result = (row != null ? row.hashCode() : 0);
      result = 31 * result + (column != null ? column.hashCode() : 0);
      return result;
    }
  }

  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    PartitionCellId that = (PartitionCellId)o;

    // A spanning and a non-spanning ID covering the same one cell count as different.
    if (spanning != that.spanning) {
      return false;
    }
    if (cells != null ? !cells.equals(that.cells) : that.cells != null) {
      return false;
    }

    return true;
  }

  public int hashCode() {
    int result;
    result = (cells != null ? cells.hashCode() : 0);
    result = 31 * result + (spanning ? 1 : 0);
    return result;
  }
}
