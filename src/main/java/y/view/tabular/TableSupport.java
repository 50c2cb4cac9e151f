package y.view.tabular;

import java.util.List;

import y.view.tabular.TableGroupNodeRealizer.Column;
import y.view.tabular.TableGroupNodeRealizer.ColumnContainer;
import y.view.tabular.TableGroupNodeRealizer.Row;
import y.view.tabular.TableGroupNodeRealizer.RowContainer;

/**
 * Changes the structure of a table: moves rows and columns to another parent or another
 * position. A change of parent resizes the table's node to fit the table.
 */
public class TableSupport {
  /**
   * Creates a table support.
   */
  public TableSupport() {
  }

  /**
   * Moves the row with its subrows to the end of the given parent's rows.
   */
  public void setParent(Row row, RowContainer parent) {
    TableGroupNodeRealizer.rowList(row.parent).remove(row);
    TableGroupNodeRealizer.add(parent, TableGroupNodeRealizer.rowList(parent), row);
    TableGroupNodeRealizer.tableOf(row).owner.fit();
  }

  /**
   * Moves the row to the given position among its parent's rows.
   */
  public void setIndex(Row row, int index) {
    List rows = TableGroupNodeRealizer.rowList(row.parent);
    rows.remove(row);
    rows.add(index, row);
  }

  /**
   * Moves the column with its subcolumns to the end of the given parent's columns.
   */
  public void setParent(Column column, ColumnContainer parent) {
    TableGroupNodeRealizer.columnList(column.parent).remove(column);
    TableGroupNodeRealizer.add(parent, TableGroupNodeRealizer.columnList(parent), column);
    TableGroupNodeRealizer.tableOf(column).owner.fit();
  }

  /**
   * Moves the column to the given position among its parent's columns.
   */
  public void setIndex(Column column, int index) {
    List columns = TableGroupNodeRealizer.columnList(column.parent);
    columns.remove(column);
    columns.add(index, column);
  }
}
