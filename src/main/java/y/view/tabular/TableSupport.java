package y.view.tabular;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import y.base.Node;
import y.base.NodeCursor;
import y.view.Graph2D;
import y.view.NodeRealizer;
import y.view.hierarchy.HierarchyManager;
import y.view.tabular.TableGroupNodeRealizer.Column;
import y.view.tabular.TableGroupNodeRealizer.ColumnContainer;
import y.view.tabular.TableGroupNodeRealizer.Row;
import y.view.tabular.TableGroupNodeRealizer.RowContainer;

/**
 * Changes the structure of a table: moves rows and columns to another parent or another
 * position. A change of parent resizes the table's node to fit the table. The nodes that the
 * table's node holds move with the row and the column their centres lie in: vertically with a
 * row, horizontally with a column.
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
    // The nodes are collected before the rows change, so each row's bounds are measured in the old
    // layout.
    List held = heldNodes(TableGroupNodeRealizer.tableOf(row), true);
    TableGroupNodeRealizer.rowList(row.parent).remove(row);
    TableGroupNodeRealizer.add(parent, TableGroupNodeRealizer.rowList(parent), row);
    // The node is fitted before the nodes move, so the bounds measured afterwards belong to the
    // fitted table.
    TableGroupNodeRealizer.tableOf(row).owner.fit();
    moveHeldNodes(held);
  }

  /**
   * Moves the row to the given position among its parent's rows.
   */
  public void setIndex(Row row, int index) {
    // Unlike setParent, no fit follows, since the row keeps its parent.
    List held = heldNodes(TableGroupNodeRealizer.tableOf(row), true);
    List rows = TableGroupNodeRealizer.rowList(row.parent);
    rows.remove(row);
    // The index counts positions after the row is removed and must lie from 0 to the remaining
    // size, or List.add throws.
    rows.add(index, row);
    moveHeldNodes(held);
  }

  /**
   * Moves the column with its subcolumns to the end of the given parent's columns.
   */
  public void setParent(Column column, ColumnContainer parent) {
    List held = heldNodes(TableGroupNodeRealizer.tableOf(column), false);
    TableGroupNodeRealizer.columnList(column.parent).remove(column);
    TableGroupNodeRealizer.add(parent, TableGroupNodeRealizer.columnList(parent), column);
    TableGroupNodeRealizer.tableOf(column).owner.fit();
    moveHeldNodes(held);
  }

  /**
   * Moves the column to the given position among its parent's columns.
   */
  public void setIndex(Column column, int index) {
    List held = heldNodes(TableGroupNodeRealizer.tableOf(column), false);
    List columns = TableGroupNodeRealizer.columnList(column.parent);
    columns.remove(column);
    columns.add(index, column);
    moveHeldNodes(held);
  }

  // the realizers of the nodes inside the table's node, each with the innermost row (or column)
  // holding its centre and that part's bounds
  private static List heldNodes(TableGroupNodeRealizer.Table table, boolean rows) {
    List held = new ArrayList();
    Node owner = table.owner.getNode();
    // Without a graph or a hierarchy manager the list stays empty and nothing moves.
    Graph2D graph = owner == null ? null : (Graph2D) owner.getGraph();
    HierarchyManager hm = graph == null ? null : graph.getHierarchyManager();
    if (hm != null) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        NodeRealizer r = graph.getRealizer(nc.node());
        // A node whose centre lies in no row (column) gets null and is skipped.
        Object part = rows ? (Object) table.rowAt(r.getCenterX(), r.getCenterY())
            : table.columnAt(r.getCenterX(), r.getCenterY());
        // The whole graph is scanned, but only descendants of the table's node are kept.
        if (part != null && hm.isAncestor(owner, nc.node())) {
          // Each entry holds the realizer, its part and that part's bounds before the change.
          held.add(new Object[] {r, part, bounds(part)});
        }
      }
    }
    return held;
  }

  // moves each realizer as far as its row has moved vertically or its column horizontally: a
  // row's box also shifts in x by the insets of the rows it is nested in (a column's in y), yet
  // the columns (rows) stay, so the node keeps that coordinate
  private static void moveHeldNodes(List held) {
    for (int i = 0; i < held.size(); i++) {
      Object[] h = (Object[]) held.get(i);
      NodeRealizer r = (NodeRealizer) h[0];
      Rectangle2D before = (Rectangle2D) h[2];
      Rectangle2D after = bounds(h[1]);
      if (h[1] instanceof Row) {
        // For example, a row whose box moves from y 100 to y 160 takes its nodes 60 down.
        r.setLocation(r.getX(), r.getY() + after.getY() - before.getY());
      } else {
        r.setLocation(r.getX() + after.getX() - before.getX(), r.getY());
      }
    }
  }

  private static Rectangle2D bounds(Object part) {
    // Any part that is not a Row is taken to be a Column.
    return part instanceof Row ? ((Row) part).calculateBounds() : ((Column) part).calculateBounds();
  }
}
