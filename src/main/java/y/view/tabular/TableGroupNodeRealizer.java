package y.view.tabular;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import y.geom.YInsets;
import y.view.NodeRealizer;

/**
 * A group node realizer shown as a table: below and beside the table's insets, rows are stacked
 * from top to bottom and columns from left to right. Rows and columns can be nested; a row with
 * subrows is as high as its subrows plus its top and bottom insets, and its subrows lie inside
 * its insets (the same holds for columns with widths and left/right insets). The node's box is
 * kept fitting the table.
 */
public class TableGroupNodeRealizer extends NodeRealizer {
  private static final YInsets NO_INSETS = new YInsets(0, 0, 0, 0);

  /**
   * Something that holds rows: the table or a row.
   */
  public interface RowContainer {
    /**
     * Returns the number of rows held directly.
     */
    int rowCount();

    /**
     * Returns the rows held directly, from top to bottom, as an unmodifiable list.
     */
    List getRows();

    /**
     * Returns the row at the given index.
     */
    Row getRow(int index);
  }

  /**
   * Something that holds columns: the table or a column.
   */
  public interface ColumnContainer {
    /**
     * Returns the number of columns held directly.
     */
    int columnCount();

    /**
     * Returns the columns held directly, from left to right, as an unmodifiable list.
     */
    List getColumns();

    /**
     * Returns the column at the given index.
     */
    Column getColumn(int index);
  }

  /**
   * The top level of rows and columns of a table realizer.
   */
  public static class Table implements RowContainer, ColumnContainer {
    final TableGroupNodeRealizer owner;
    final ArrayList rows = new ArrayList();
    final ArrayList columns = new ArrayList();
    /**
     * Never null: setInsets maps null to NO_INSETS, and the content offsets read these fields
     * directly.
     */
    YInsets insets = NO_INSETS;

    Table(TableGroupNodeRealizer owner) {
      this.owner = owner;
    }

    /**
     * Appends a new top-level row of the given height and returns it.
     */
    public Row addRow(double height) {
      Row row = new Row(height);
      add(this, rows, row);
      // Every structural change ends with fit, so the node's box always matches the table.
      owner.fit();
      return row;
    }

    /**
     * Appends a new top-level column of the given width and returns it.
     */
    public Column addColumn(double width) {
      Column column = new Column(width);
      add(this, columns, column);
      owner.fit();
      return column;
    }

    /**
     * Sets the space around the rows and columns; null means none.
     */
    public void setInsets(YInsets insets) {
      this.insets = insets == null ? NO_INSETS : insets;
      owner.fit();
    }

    /**
     * Returns the number of top-level rows.
     */
    public int rowCount() {
      return rows.size();
    }

    /**
     * Returns the top-level rows.
     */
    public List getRows() {
      return Collections.unmodifiableList(rows);
    }

    /**
     * Returns the top-level row at the given index.
     */
    public Row getRow(int index) {
      return (Row) rows.get(index);
    }

    /**
     * Returns the number of top-level columns.
     */
    public int columnCount() {
      return columns.size();
    }

    /**
     * Returns the top-level columns.
     */
    public List getColumns() {
      return Collections.unmodifiableList(columns);
    }

    /**
     * Returns the top-level column at the given index.
     */
    public Column getColumn(int index) {
      return (Column) columns.get(index);
    }

    /**
     * Returns the innermost row whose bounds hold the point, or null.
     */
    public Row rowAt(double x, double y) {
      Row hit = null;
      // Descends one nesting level at a time. At each level it takes the first row containing the
      // point and continues with that row's subrows. When no subrow contains the point, the last
      // hit is the innermost row.
      for (List list = rows; list != null; ) {
        List inner = null;
        for (int i = 0; i < list.size(); i++) {
          Row row = (Row) list.get(i);
          if (row.calculateBounds().contains(x, y)) {
            hit = row;
            inner = row.rows;
            break;
          }
        }
        list = inner;
      }
      return hit;
    }

    /**
     * Returns the innermost column whose bounds hold the point, or null.
     */
    public Column columnAt(double x, double y) {
      Column hit = null;
      for (List list = columns; list != null; ) {
        List inner = null;
        for (int i = 0; i < list.size(); i++) {
          Column column = (Column) list.get(i);
          if (column.calculateBounds().contains(x, y)) {
            hit = column;
            inner = column.columns;
            break;
          }
        }
        list = inner;
      }
      return hit;
    }

    // the sum of the top-level column widths, or the box's inner width without columns
    double contentWidth() {
      // Without columns the width comes from the box itself, so fit keeps the box's current width.
      // For example, a box 200 wide with left and right insets of 10 gives 180, and fit sets the
      // width back to 10 + 180 + 10 = 200.
      return columns.isEmpty() ? owner.getWidth() - insets.left - insets.right : sumWidths(columns);
    }

    // the sum of the top-level row heights, or the box's inner height without rows
    double contentHeight() {
      return rows.isEmpty() ? owner.getHeight() - insets.top - insets.bottom : sumHeights(rows);
    }
  }

  /**
   * A row of a table, possibly holding subrows.
   */
  public static class Row implements RowContainer {
    RowContainer parent;
    final ArrayList rows = new ArrayList();
    double height;
    YInsets insets;
    boolean selected;

    Row(double height) {
      this.height = height;
    }

    /**
     * Appends a new subrow of the given height and returns it.
     */
    public Row addRow(double height) {
      Row row = new Row(height);
      add(this, rows, row);
      // The table is found by walking up the parents, so this works at any depth.
      tableOf(this).owner.fit();
      return row;
    }

    /**
     * Returns the table or row holding this row, or null if it was removed.
     */
    public RowContainer getParent() {
      return parent;
    }

    /**
     * Returns the position among its parent's rows, or -1 if it has no parent.
     */
    public int getIndex() {
      return parent == null ? -1 : rowList(parent).indexOf(this);
    }

    /**
     * Returns the height: the set one for a row without subrows, otherwise the subrows' heights
     * plus the top and bottom insets.
     */
    public double getHeight() {
      // Once a row has subrows its own height field is ignored. For example, subrows of 20 and 30
      // with top and bottom insets of 5 give 60.
      if (rows.isEmpty()) {
        return height;
      }
      YInsets i = insets == null ? NO_INSETS : insets;
      return i.top + sumHeights(rows) + i.bottom;
    }

    /**
     * Returns the insets around the subrows, or null for none.
     */
    public YInsets getInsets() {
      return insets;
    }

    /**
     * Sets the insets around the subrows; the left one is the row's header.
     */
    public void setInsets(YInsets insets) {
      this.insets = insets;
      tableOf(this).owner.fit();
    }

    /**
     * Tells whether the row is selected.
     */
    public boolean isSelected() {
      return selected;
    }

    /**
     * Selects or deselects the row.
     */
    public void setSelected(boolean selected) {
      this.selected = selected;
    }

    /**
     * Returns the number of subrows.
     */
    public int rowCount() {
      return rows.size();
    }

    /**
     * Returns the subrows.
     */
    public List getRows() {
      return Collections.unmodifiableList(rows);
    }

    /**
     * Returns the subrow at the given index.
     */
    public Row getRow(int index) {
      return (Row) rows.get(index);
    }

    /**
     * Returns the row's box in world coordinates: as wide as its parent's content, below the
     * rows before it.
     */
    public Rectangle2D calculateBounds() {
      double x;
      double y;
      double w;
      // Top-level rows start at the box's corner plus the table's insets and span the whole
      // content width, across all columns.
      if (parent instanceof Table) {
        Table t = (Table) parent;
        x = t.owner.getX() + t.owner.getContentLeftOffset();
        y = t.owner.getY() + t.owner.getContentTopOffset();
        w = t.contentWidth();
      } else {
        Row p = (Row) parent;
        // Computes the parent's bounds recursively, so the cost of one call grows with the nesting
        // depth.
        Rectangle2D pb = p.calculateBounds();
        YInsets pi = p.insets == null ? NO_INSETS : p.insets;
        x = pb.getX() + pi.left;
        y = pb.getY() + pi.top;
        w = pb.getWidth() - pi.left - pi.right;
      }
      List siblings = rowList(parent);
      // Adds the heights of the earlier siblings. The third row, for example, lies below the first
      // two at the container's start plus h0 plus h1. The row must be in its parent's list.
      for (int i = 0; siblings.get(i) != this; i++) {
        y += ((Row) siblings.get(i)).getHeight();
      }
      return new Rectangle2D.Double(x, y, w, getHeight());
    }
  }

  /**
   * A column of a table, possibly holding subcolumns.
   */
  public static class Column implements ColumnContainer {
    ColumnContainer parent;
    final ArrayList columns = new ArrayList();
    double width;
    YInsets insets;
    boolean selected;

    Column(double width) {
      this.width = width;
    }

    /**
     * Appends a new subcolumn of the given width and returns it.
     */
    public Column addColumn(double width) {
      Column column = new Column(width);
      add(this, columns, column);
      tableOf(this).owner.fit();
      return column;
    }

    /**
     * Returns the table or column holding this column, or null if it was removed.
     */
    public ColumnContainer getParent() {
      return parent;
    }

    /**
     * Returns the position among its parent's columns, or -1 if it has no parent.
     */
    public int getIndex() {
      return parent == null ? -1 : columnList(parent).indexOf(this);
    }

    /**
     * Returns the width: the set one for a column without subcolumns, otherwise the
     * subcolumns' widths plus the left and right insets.
     */
    public double getWidth() {
      if (columns.isEmpty()) {
        return width;
      }
      YInsets i = insets == null ? NO_INSETS : insets;
      return i.left + sumWidths(columns) + i.right;
    }

    /**
     * Returns the insets around the subcolumns, or null for none.
     */
    public YInsets getInsets() {
      return insets;
    }

    /**
     * Sets the insets around the subcolumns; the top one is the column's header.
     */
    public void setInsets(YInsets insets) {
      this.insets = insets;
      tableOf(this).owner.fit();
    }

    /**
     * Tells whether the column is selected.
     */
    public boolean isSelected() {
      return selected;
    }

    /**
     * Selects or deselects the column.
     */
    public void setSelected(boolean selected) {
      this.selected = selected;
    }

    /**
     * Returns the number of subcolumns.
     */
    public int columnCount() {
      return columns.size();
    }

    /**
     * Returns the subcolumns.
     */
    public List getColumns() {
      return Collections.unmodifiableList(columns);
    }

    /**
     * Returns the subcolumn at the given index.
     */
    public Column getColumn(int index) {
      return (Column) columns.get(index);
    }

    /**
     * Returns the column's box in world coordinates: as high as its parent's content, right of
     * the columns before it.
     */
    public Rectangle2D calculateBounds() {
      double x;
      double y;
      double h;
      if (parent instanceof Table) {
        Table t = (Table) parent;
        x = t.owner.getX() + t.owner.getContentLeftOffset();
        y = t.owner.getY() + t.owner.getContentTopOffset();
        // Top-level columns span the whole content height, across all rows.
        h = t.contentHeight();
      } else {
        Column p = (Column) parent;
        Rectangle2D pb = p.calculateBounds();
        YInsets pi = p.insets == null ? NO_INSETS : p.insets;
        x = pb.getX() + pi.left;
        y = pb.getY() + pi.top;
        h = pb.getHeight() - pi.top - pi.bottom;
      }
      List siblings = columnList(parent);
      // Adds the widths of the earlier siblings; the column must be in its parent's list.
      for (int i = 0; siblings.get(i) != this; i++) {
        x += ((Column) siblings.get(i)).getWidth();
      }
      return new Rectangle2D.Double(x, y, getWidth(), h);
    }
  }

  private final Table table;

  /**
   * Creates a realizer with an empty table.
   */
  public TableGroupNodeRealizer() {
    table = new Table(this);
  }

  /**
   * Creates a copy of the given realizer, with a copy of its table if it is a table realizer.
   */
  public TableGroupNodeRealizer(NodeRealizer r) {
    super(r);
    // The table is always a new one owned by this realizer, so the copy never shares rows or
    // columns with the source.
    table = new Table(this);
    if (r instanceof TableGroupNodeRealizer) {
      Table t = ((TableGroupNodeRealizer) r).table;
      table.insets = t.insets;
      // The copy goes through add, not addRow or addColumn, so fit is not called per part; the box
      // size comes from super(r).
      copyRows(t.rows, table);
      copyColumns(t.columns, table);
    }
  }

  /**
   * Returns a copy of this realizer and its table.
   */
  public NodeRealizer createCopy() {
    return new TableGroupNodeRealizer(this);
  }

  /**
   * Returns the table.
   */
  public Table getTable() {
    return table;
  }

  /**
   * Returns the distance from the box's top to the first row: the table's top inset.
   */
  public double getContentTopOffset() {
    return table.insets.top;
  }

  /**
   * Returns the distance from the box's left side to the first column: the table's left inset.
   */
  public double getContentLeftOffset() {
    return table.insets.left;
  }

  /**
   * Paints the box, then the outlines of all rows and columns; selected ones are tinted.
   */
  protected void paintNode(Graphics2D gfx) {
    // The box is painted first, then all rows, then all columns, so column outlines lie over the
    // row tints.
    paintSloppyNode(gfx);
    gfx.setColor(getLineColor());
    paintRows(gfx, table.rows);
    paintColumns(gfx, table.columns);
  }

  /**
   * Paints the box with its fill colour and outline.
   */
  protected void paintSloppyNode(Graphics2D gfx) {
    Rectangle2D box = getBoundingBox();
    if (getFillColor() != null) {
      gfx.setColor(getFillColor());
      gfx.fill(box);
    }
    gfx.setColor(getLineColor());
    gfx.setStroke(getLineType());
    gfx.draw(box);
  }

  private void paintRows(Graphics2D gfx, List rows) {
    for (int i = 0; i < rows.size(); i++) {
      Row row = (Row) rows.get(i);
      paintPart(gfx, row.calculateBounds(), row.selected);
      // Subrows are painted after their parent, so their outlines and tints lie on top of the
      // parent's.
      paintRows(gfx, row.rows);
    }
  }

  private void paintColumns(Graphics2D gfx, List columns) {
    for (int i = 0; i < columns.size(); i++) {
      Column column = (Column) columns.get(i);
      paintPart(gfx, column.calculateBounds(), column.selected);
      paintColumns(gfx, column.columns);
    }
  }

  private void paintPart(Graphics2D gfx, Rectangle2D r, boolean selected) {
    if (selected) {
      // The tint is translucent, so a selected row that crosses a selected column shows both
      // tints.
      gfx.setColor(new Color(0, 0, 255, 48));
      gfx.fill(r);
    }
    gfx.setColor(getLineColor());
    gfx.draw(r);
  }

  // makes the box fit the table
  void fit() {
    YInsets i = table.insets;
    // For example, insets of 10 on each side and columns 50 and 70 wide give a width of 10 + 120 +
    // 10 = 140.
    setSize(i.left + table.contentWidth() + i.right, i.top + table.contentHeight() + i.bottom);
  }

  private static void copyRows(List rows, RowContainer parent) {
    for (int i = 0; i < rows.size(); i++) {
      Row row = (Row) rows.get(i);
      Row copy = new Row(row.height);
      // The copy is linked to its parent before its subrows are copied into it, so order and
      // nesting match the source.
      add(parent, rowList(parent), copy);
      copy.insets = row.insets;
      copy.selected = row.selected;
      copyRows(row.rows, copy);
    }
  }

  private static void copyColumns(List columns, ColumnContainer parent) {
    for (int i = 0; i < columns.size(); i++) {
      Column column = (Column) columns.get(i);
      Column copy = new Column(column.width);
      add(parent, columnList(parent), copy);
      copy.insets = column.insets;
      copy.selected = column.selected;
      copyColumns(column.columns, copy);
    }
  }

  // appends a row or column to the list of the given parent
  static void add(Object parent, List list, Object child) {
    // The caller must pass the list that belongs to the given parent, or getIndex and
    // calculateBounds will not find the child.
    list.add(child);
    if (child instanceof Row) {
      ((Row) child).parent = (RowContainer) parent;
    } else {
      ((Column) child).parent = (ColumnContainer) parent;
    }
  }

  // the modifiable list of rows of a table or row
  static List rowList(RowContainer c) {
    return c instanceof Table ? ((Table) c).rows : ((Row) c).rows;
  }

  // the modifiable list of columns of a table or column
  static List columnList(ColumnContainer c) {
    return c instanceof Table ? ((Table) c).columns : ((Column) c).columns;
  }

  // the table a row or column belongs to
  static Table tableOf(Object part) {
    while (part instanceof Row || part instanceof Column) {
      // Follows parent links up to the table; a part whose chain ends in null yields null.
      part = part instanceof Row ? (Object) ((Row) part).parent : ((Column) part).parent;
    }
    return (Table) part;
  }

  private static double sumHeights(List rows) {
    double sum = 0;
    for (int i = 0; i < rows.size(); i++) {
      sum += ((Row) rows.get(i)).getHeight();
    }
    return sum;
  }

  private static double sumWidths(List columns) {
    double sum = 0;
    for (int i = 0; i < columns.size(); i++) {
      sum += ((Column) columns.get(i)).getWidth();
    }
    return sum;
  }
}
