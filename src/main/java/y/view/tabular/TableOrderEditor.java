package y.view.tabular;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.List;

import y.base.Node;
import y.geom.YInsets;
import y.view.Drawable;
import y.view.Graph2D;
import y.view.HitInfo;
import y.view.Mouse2DEvent;
import y.view.tabular.TableEditorDrawables.DrawableSlot;
import y.view.tabular.TableEditorDrawables.MoveFeedbackDrawable;
import y.view.tabular.TableGroupNodeRealizer.Column;
import y.view.tabular.TableGroupNodeRealizer.ColumnContainer;
import y.view.tabular.TableGroupNodeRealizer.Row;
import y.view.tabular.TableGroupNodeRealizer.RowContainer;
import y.view.tabular.TableGroupNodeRealizer.Table;

/**
 * Edit mode to move columns and rows.
 * 
 */
public class TableOrderEditor extends AbstractEditMode {

  /** Indicates that row/column moving is only possible if it is selected. */
  public static final byte MOVE_POLICY_ONLY_ON_SELECTION = 1;
  /** Indicates that row/column moving is always possible. */
  public static final byte MOVE_POLICY_IGNORE_SELECTION = 2;

  private Row movingRow;
  private Column movingColumn;

  private DrawableSlot feedbackSlot;
  private MoveFeedbackDrawable moveFeedback;

  private int originIndex;
  private RowContainer originRowParent;
  private ColumnContainer originColumnParent;
  private int targetIndex;
  private RowContainer targetRowParent;
  private ColumnContainer targetColumnParent;
  private int movingLevel;
  private int maxRowLevel = Integer.MAX_VALUE;
  private int maxColumnLevel = Integer.MAX_VALUE;

  private TableSupport tableSupport = new TableSupport();
  private byte movePolicy;
  private boolean extendedMovementHitEnabled;

  /**
   * Instantiates a new table order editor that allows only row/column movement
   * for currently selected rows/columns.
   */
  public TableOrderEditor() {
    this.movePolicy = MOVE_POLICY_ONLY_ON_SELECTION;
    this.feedbackSlot = new DrawableSlot();
    this.extendedMovementHitEnabled = true;
  }

  /**
   * Gets the table support used for table layout manipulations.
   * 
   * @return Returns the tableSupport.
   */
  public TableSupport getTableSupport() {
    return this.tableSupport;
  }

  /**
   * Sets the table support used for table layout manipulations.
   * 
   * @param tableSupport The tableSupport to set.
   */
  public void setTableSupport(TableSupport tableSupport) {
    this.tableSupport = tableSupport;
  }

  /**
   * Checks whether or not the current mouse position can be used as a valid
   * start position for the order move gesture.
   * 
   * @param sx The current world x-coordinate of the mouse position.
   * @param sy The current world y-coordinate of the mouse position.
   * 
   * @return <code>true</code> if the specified position is a valid gesture
   *         start point; <code>false</code> otherwise.
   */
  public boolean isValidStartPosition(double sx, double sy) {
    // Clears both candidates first so a failed hit never leaves an earlier selection behind.
    movingColumn = null;
    movingRow = null;
    if (view != null && realizer != null) {
      HitInfo hitInfo = new HitInfo(view, sx, sy, true);
      Node hitNode = getHitNode(hitInfo);
      if (hitNode != null) {
        Graph2D graph = view.getGraph2D();
        // Only hits inside the table node this editor is bound to can start a move.
        if (graph != null && getTableRealizer(graph, hitNode) == realizer) {
          Row hitRow = realizer.getTable().rowAt(sx, sy);
          // Rows are checked before columns, so where both match, the row wins.
          if (hitRow != null && rowMovementHit(hitRow, sx, sy)) {
            movingRow = hitRow;
            return true;
          } else {
            Column hitColumn = realizer.getTable().columnAt(sx, sy);
            if (hitColumn != null && columnMovementHit(hitColumn, sx, sy)) {
              movingColumn = hitColumn;
              return true;
            }
          }
        }
      }
    }
    reset();
    return false;
  }

  /**
   * Checks whether or not the specified mouse position denotes a move gesture
   * for the specified column.
   * 
   * @param column The column that is moved.
   * @param sx The current world x-coordinate of the mouse position.
   * @param sy The current world y-coordinate of the mouse position.
   * 
   * @return <code>true</code> if the specified position is a valid start
   *         point for the specified column's move gesture; <code>false</code>
   *         otherwise.
   */
  protected boolean columnMovementHit(Column column, double sx, double sy) {
    return (getMovePolicy() == MOVE_POLICY_IGNORE_SELECTION || column.isSelected())
        && isMovementHit(realizer, column, sx, sy,
            isExtendedMovementHitEnabled());
  }

  /**
   * Checks whether or not the specified mouse position denotes a move gesture
   * for the specified row.
   * 
   * @param row The row that is moved.
   * @param sx The current world x-coordinate of the mouse position.
   * @param sy The current world y-coordinate of the mouse position.
   * 
   * @return <code>true</code> if the specified position is a valid start
   *         point for the specified row's move gesture; <code>false</code>
   *         otherwise.
   */
  protected boolean rowMovementHit(Row row, double sx, double sy) {
    return (getMovePolicy() == MOVE_POLICY_IGNORE_SELECTION || row.isSelected())
        && isMovementHit(realizer, row, sx, sy,
            isExtendedMovementHitEnabled());
  }

  protected void mousePressed(double sx, double sy) {
    // Records the origin and the subtree depth of the moved element. Starting the target equal to
    // the origin means a release without any drag changes nothing.
    if (isValidStartPosition(sx, sy) && (movingColumn != null || movingRow != null)) {
      originRowParent = null;
      originColumnParent = null;
      originIndex = -1;
      movingLevel = 0;
      Rectangle2D r2d = null;
      if (movingRow != null) {
        r2d = movingRow.calculateBounds();
        feedbackSlot.setDrawable(createRowMoveDrawable(movingRow, r2d));
        originRowParent = movingRow.getParent();
        originIndex = movingRow.getIndex();
        // movingLevel is the depth of the subtree below the moved row, 0 for a row with no
        // subrows. It counts toward the level limit when the row is nested.
        movingLevel = getRowDepth(movingRow);
      } else if (movingColumn != null) {
        r2d = movingColumn.calculateBounds();
        feedbackSlot.setDrawable(createColumnMoveDrawable(movingColumn, r2d));
        originColumnParent = movingColumn.getParent();
        originIndex = movingColumn.getIndex();
        movingLevel = getColumnDepth(movingColumn);
      }
      view.addDrawable(feedbackSlot);
      view.updateView(r2d);
      targetRowParent = originRowParent;
      targetColumnParent = originColumnParent;
      targetIndex = originIndex;
    } else {
      reset();
    }
  }

  protected void mouseReleased(double sx, double sy) {
    // A negative index is taken as a row that is no longer in a container, so no move is applied.
    if (movingRow != null && movingRow.getIndex() >= 0) {
      updateRowTarget(sx, sy);
      // Re-parenting changes the structure in two steps, so both are wrapped in one pre/post event
      // pair. The finally block keeps the pair balanced even if setParent or setIndex throws.
      if (originRowParent != targetRowParent) {
        view.getGraph2D().firePreEvent();
        try {
          tableSupport.setParent(movingRow, targetRowParent);
          tableSupport.setIndex(movingRow, targetIndex);
        } finally {
          view.getGraph2D().firePostEvent();
        }
        // Returns early so the column branch below never runs for a row gesture.
        stopEditing();
        return;
      } else if (originIndex != targetIndex) {
        tableSupport.setIndex(movingRow, targetIndex);
      } else {
        stopEditing();
        return;
      }
    }
    if (movingColumn != null && movingColumn.getIndex() >= 0) {
      updateColumnTarget(sx, sy);
      if (originColumnParent != targetColumnParent) {
        view.getGraph2D().firePreEvent();
        try {
          tableSupport.setParent(movingColumn, targetColumnParent);
          tableSupport.setIndex(movingColumn, targetIndex);
        } finally {
          view.getGraph2D().firePostEvent();
        }
      } else if (originIndex != targetIndex) {
        tableSupport.setIndex(movingColumn, targetIndex);
      }
    }
    stopEditing();
  }

  protected void mouseDragged(double sx, double sy) {
    if (movingRow != null) {
      updateRowTarget(sx, sy);
      if (targetRowParent instanceof Table) {
        Table table = (Table) targetRowParent;
        // When targetIndex equals rowCount (append), the last row is the reference and the marker
        // is placed below it. The table is assumed to have at least one row here.
        Row ref = table.getRow(table.rowCount() > targetIndex ? targetIndex : targetIndex - 1);
        Rectangle2D r2d = ref.calculateBounds();
        double x = r2d.getX();
        double y = r2d.getY();
        double w = r2d.getWidth();
        double h = movingRow.getHeight();
        if (table.rowCount() <= targetIndex) {
          y += r2d.getHeight();
        }
        feedbackSlot.setDrawable(createRowMoveDrawable(movingRow, new Rectangle2D.Double(x,
            y, w, h)));
      } else if (targetRowParent instanceof Row) {
        Row targetParent = (Row) targetRowParent;
        double x;
        double y;
        double w;
        double h;
        // An empty target row has no child to align with, so the marker fills its content area
        // inside the insets. It is made at least as tall as the moving row so it stays visible.
        if (targetParent.getRows().isEmpty()) {
          Rectangle2D r2d = targetParent.calculateBounds();
          x = r2d.getX();
          y = r2d.getY();
          w = r2d.getWidth();
          h = r2d.getHeight();
          YInsets ri = targetParent.getInsets();
          if (ri != null) {
            x += ri.left;
            y += ri.top;
            w = w - ri.left - ri.right;
            h = h - ri.top - ri.bottom;
          }
          if (h < movingRow.getHeight()) {
            h = movingRow.getHeight();
          }
        } else {
          // Same reference choice as for the table: use the row at the index, or the last row when
          // appending.
          Row ref = targetParent.getRow(targetParent.rowCount() > targetIndex ? targetIndex
              : targetIndex - 1);
          Rectangle2D r2d = ref.calculateBounds();
          x = r2d.getX();
          w = r2d.getWidth();
          h = movingRow.getHeight();
          y = r2d.getY();
          if (targetParent.rowCount() <= targetIndex) {
            y += r2d.getHeight();
          }
        }
        feedbackSlot.setDrawable(createRowMoveDrawable(movingRow, new Rectangle2D.Double(x,
            y, w, h)));
      }
    }
    if (movingColumn != null) {
      updateColumnTarget(sx, sy);
      if (targetColumnParent instanceof Table) {
        Table table = (Table) targetColumnParent;
        Column ref = table.getColumn(table.columnCount() > targetIndex ? targetIndex
            : targetIndex - 1);
        Rectangle2D r2d = ref.calculateBounds();
        double x = r2d.getX();
        double y = r2d.getY();
        double w = movingColumn.getWidth();
        double h = r2d.getHeight();
        if (table.columnCount() <= targetIndex) {
          x += r2d.getWidth();
        }
        feedbackSlot.setDrawable(createColumnMoveDrawable(movingColumn, new Rectangle2D.Double(x, y, w, h)));
      } else if (targetColumnParent instanceof Column) {
        Column targetParent = (Column) targetColumnParent;
        double x;
        double y;
        double w;
        double h;
        if (targetParent.getColumns().isEmpty()) {
          Rectangle2D r2d = targetParent.calculateBounds();
          x = r2d.getX();
          y = r2d.getY();
          w = r2d.getWidth();
          h = r2d.getHeight();
          YInsets ri = targetParent.getInsets();
          if (ri != null) {
            x += ri.left;
            y += ri.top;
            w = w - ri.left - ri.right;
            h = h - ri.top - ri.bottom;
          }
          if (w < movingColumn.getWidth()) {
            w = movingColumn.getWidth();
          }
        } else {
          Column ref = targetParent.getColumn(targetParent.columnCount() > targetIndex ? targetIndex : targetIndex - 1);
          Rectangle2D r2d = ref.calculateBounds();
          x = r2d.getX();
          y = r2d.getY();
          w = movingColumn.getWidth();
          h = r2d.getHeight();
          if (targetParent.columnCount() <= targetIndex) {
            x += r2d.getWidth();
          }
        }
        feedbackSlot.setDrawable(createColumnMoveDrawable(movingColumn, new Rectangle2D.Double(x, y, w, h)));
      }
    }
    view.getGraph2D().updateViews();
  }

  /**
   * Works out where a dragged row would land: sets targetRowParent and targetIndex from the mouse
   * position. It goes into nested rows only while the nesting stays within maxRowLevel.
   */
  private void updateRowTarget(double sx, double sy) {
    if (realizer != null) {
      Row target = realizer.getTable().rowAt(sx, sy);
      // Nesting into the hit row is considered only when the moving row plus one more level stays
      // below maxRowLevel. A row with no subrows has movingLevel 0, so with maxRowLevel 1 this
      // test fails and the drop is resolved against the top-level rows.
      if (target != null && (target == movingRow || movingLevel + 1 < maxRowLevel)) {
        int z = getRowLevel(target);
        // Walks up from the hit row until its level plus the moving row's depth fits the limit.
        // Example: hit row at level 3, moving depth 1, maxRowLevel 3 gives 4 > 3, so the walk
        // moves up one parent and z becomes 2.
        while (target != movingRow && z + movingLevel > maxRowLevel) {
          target = (Row) target.getParent();
          z -= 1;
        }
        YInsets targetInsets = target.getInsets();
        Rectangle2D targetBounds = target.calculateBounds();
        // When the moving row would reach the limit inside target, or the pointer is in target's
        // left inset, the drop lands beside target in its parent instead of inside it.
        if (z + movingLevel >= maxRowLevel
            || targetInsets != null && sx < targetBounds.getX() + targetInsets.left) {
          targetRowParent = target.getParent();
          targetIndex = target.getIndex();
        } else {
          targetRowParent = target;
          // A pointer in the bottom inset appends to the end. In the moving row's own parent the
          // end index is rowCount() - 1, because the row itself is already counted there.
          if (targetInsets != null && sy > targetBounds.getMaxY() - targetInsets.bottom) {
            if (targetRowParent == movingRow.getParent()) {
              targetIndex = targetRowParent.rowCount() - 1;
            } else {
              targetIndex = targetRowParent.rowCount();
            }
          } else {
            targetIndex = 0;
          }
        }

        // check whether the target lies within the moving row itself
        RowContainer gp = targetRowParent;
        boolean moveInMovement = false;
        while (gp instanceof Row) {
          if (gp == movingRow) {
            moveInMovement = true;
            break;
          }
          gp = ((Row) gp).getParent();
        }

        // Dropping a row into itself or one of its descendants would make it its own ancestor, so
        // the target falls back to the origin.
        if (moveInMovement) {
          // revert target to the origin if the new target lies within the
          // moving row
          targetRowParent = originRowParent;
          targetIndex = originIndex;
        }
      } else {
        // With no usable hit row, the target is found by adding top-level row heights from the
        // content top. The first band the pointer is above gives the index, and anything below all
        // bands appends.
        double targetBoundsMax = realizer.getY() + realizer.getContentTopOffset();
        Table table = realizer.getTable();
        if (sy < targetBoundsMax) {
          targetRowParent = table;
          targetIndex = 0;
          return;
        }

        for (Row row : (List<Row>) table.getRows()) {
          targetBoundsMax += row.getHeight();
          if (sy < targetBoundsMax) {
            targetRowParent = table;
            targetIndex = row.getIndex();
            return;
          }
        }
        if (sy >= targetBoundsMax) {
          targetRowParent = table;
          // Appending within the same table uses rowCount() - 1, since the moving row already
          // takes one slot.
          targetIndex = originRowParent == table ? table.rowCount() - 1 : table.rowCount();
        }
      }
    }
  }

  /**
   * Mirror of updateRowTarget for columns: the left inset and top inset become the top inset and
   * right inset, and heights become widths.
   */
  private void updateColumnTarget(double sx, double sy) {
    if (realizer != null) {
      Column target = realizer.getTable().columnAt(sx, sy);

      // Same level limit as for rows: nesting needs movingLevel + 1 < maxColumnLevel.
      if (target != null && (target == movingColumn || movingLevel + 1 < maxColumnLevel)) {
        int z = getColumnLevel(target);
        while (target != movingColumn && z + movingLevel > maxColumnLevel) {
          target = (Column) target.getParent();
          z -= 1;
        }
        YInsets targetInsets = target.getInsets();
        Rectangle2D targetBounds = target.calculateBounds();
        if (z + movingLevel >= maxColumnLevel
            || targetInsets != null && sy < targetBounds.getY() + targetInsets.top) {
          targetColumnParent = target.getParent();
          targetIndex = target.getIndex();
        } else {
          targetColumnParent = target;
          // A pointer in the right inset appends to the end. The end index is one less when the
          // column is already a child of this parent.
          if (targetInsets != null && sx > targetBounds.getMaxX() - targetInsets.right) {
            if (targetColumnParent == movingColumn.getParent()) {
              targetIndex = targetColumnParent.columnCount() - 1;
            } else {
              targetIndex = targetColumnParent.columnCount();
            }
          } else {
            targetIndex = 0;
          }
        }
        // check whether the target lies within the moving column itself
        ColumnContainer gp = targetColumnParent;
        boolean moveInMovement = false;
        while (gp instanceof Column) {
          if (gp == movingColumn) {
            moveInMovement = true;
            break;
          }
          gp = ((Column) gp).getParent();
        }
        // A column cannot be placed inside itself or its descendants, so the target reverts to the
        // origin.
        if (moveInMovement) {
          // revert target to the origin if the new target lies within the
          // moving column
          targetColumnParent = originColumnParent;
          targetIndex = originIndex;
        }
      } else {
        double targetBoundsMax = realizer.getX() + realizer.getContentLeftOffset();
        Table table = realizer.getTable();
        if (sx < targetBoundsMax) {
          targetColumnParent = table;
          targetIndex = 0;
          return;
        }

        for (Column column : (List<Column>) table.getColumns()) {
          targetBoundsMax += column.getWidth();
          if (sx < targetBoundsMax) {
            targetColumnParent = table;
            targetIndex = column.getIndex();
            return;
          }
        }
        if (sx >= targetBoundsMax) {
          targetColumnParent = table;
          // Appending in the same table uses columnCount() - 1 because the moving column is
          // already counted.
          targetIndex = originColumnParent == table ? table.columnCount() - 1 : table.columnCount();
        }
      }
    }
  }

  /**
   * Level 1 is a direct child of the table, and each ancestor row or column adds one.
   */
  private int getColumnLevel(Column column) {
    int result = 1;
    ColumnContainer parent = column.getParent();
    while (parent instanceof Column) {
      result += 1;
      parent = ((Column) parent).getParent();
    }
    return result;
  }

  private int getRowLevel(Row row) {
    int result = 1;
    RowContainer parent = row.getParent();
    while (parent instanceof Row) {
      result += 1;
      parent = ((Row) parent).getParent();
    }
    return result;
  }

  /**
   * Height of the subtree: 0 for a leaf, and one more than the deepest child otherwise.
   */
  private int getRowDepth(Row row) {
    int result = 0;
    if (row.rowCount() > 0) {
      List rows = row.getRows();
      for (int i = 0; i < rows.size(); i++) {
        int d = getRowDepth((Row) rows.get(i)) + 1;
        if (d > result) {
          result = d;
        }
      }
    }
    return result;
  }

  private int getColumnDepth(Column column) {
    int result = 0;
    if (column.columnCount() > 0) {
      List columns = column.getColumns();
      for (int i = 0; i < columns.size(); i++) {
        int d = getColumnDepth((Column) columns.get(i)) + 1;
        if (d > result) {
          result = d;
        }
      }
    }
    return result;
  }

  public void stopEditing() {
    // The slot is removed only when feedback is showing, which keeps stopEditing safe to call
    // after a failed start.
    if (feedbackSlot.getDrawable() != null) {
      feedbackSlot.setDrawable(null);
      view.removeDrawable(feedbackSlot);
    }
    view.setViewCursor(Cursor.getDefaultCursor());
    view.getGraph2D().updateViews();
    super.stopEditing();
  }
  
  /**
   * Creates a drawable to use for drawing the feedback while moving a
   * row.
   * 
   * @param row The row to move.
   * @param r2d The bounds of the row.
   * @return A drawable to use for drawing the feedback.
   */
  protected Drawable createRowMoveDrawable(Row row, Rectangle2D r2d) {
    // One feedback drawable is reused for rows and columns, and every call reconfigures its
    // orientation and frame.
    if (moveFeedback == null) {
      moveFeedback = new MoveFeedbackDrawable();
    }
    moveFeedback.setRowFeedback(true);

    // The inset is only updated when insets exist, so a value set by an earlier call can carry
    // over.
    if (row != null && row.getInsets() != null) {
      moveFeedback.setInset(row.getInsets().left);
    }
    moveFeedback.setFrame(r2d.getX(), r2d.getY(), r2d.getWidth(), r2d.getHeight());
    return moveFeedback;
  }

  /**
   * Creates a drawable to use for drawing the feedback while moving a
   * column.
   * 
   * @param column The column to move.
   * @param r2d The bounds of the column.
   * @return A drawable to use for drawing the feedback.
   */
  protected Drawable createColumnMoveDrawable(Column column, Rectangle2D r2d) {
    if (moveFeedback == null) {
      moveFeedback = new MoveFeedbackDrawable();
    }
    moveFeedback.setRowFeedback(false);
    
    if (column != null && column.getInsets() != null) {
      moveFeedback.setInset(column.getInsets().top);
    }
    moveFeedback.setFrame(r2d.getX(), r2d.getY(), r2d.getWidth(), r2d.getHeight());
    return moveFeedback;
  }
  
  /**
   * Returns the maximum row level.
   * The level 0 denotes the table. If for instance the
   * value <code>1</code> is returned by this method, moving rows is
   * only possible in direct relation to the table container.
   * @return The maximum row level.
   */
  public int getMaxRowLevel() {
    return maxRowLevel;
  }

  /**
   * Sets the maximum row level permitted for moving rows.
   * The level 0 denotes the table. If for instance the
   * value <code>1</code> was specified, moving rows is
   * only possible in direct relation to the table container.
   * @param maxRowLevel The maximum row level.
   */
  public void setMaxRowLevel(int maxRowLevel) {
    // Values of 0 or less are ignored and the previous limit is kept.
    if (maxRowLevel > 0) {
      this.maxRowLevel = maxRowLevel;
    }
  }

  /**
   * Returns the maximum column level.
   * The level 0 denotes the table. If for instance the
   * value <code>1</code> is returned by this method, moving columns is
   * only possible in direct relation to the table container.
   * @return The maximum column level.
   */
  public int getMaxColumnLevel() {
    return maxColumnLevel;
  }
  
  /**
   * Sets the maximum column level permitted for moving columns.
   * The level 0 denotes the table. If for instance the
   * value <code>1</code> was specified, moving columns is
   * only possible in direct relation to the table container.
   * @param maxColumnLevel The maximum column level.
   */
  public void setMaxColumnLevel(int maxColumnLevel) {
    if (maxColumnLevel > 0) {
      this.maxColumnLevel = maxColumnLevel;
    }
  }

  /**
   * Gets the policy used for checking whether a row (column) is movable.
   * @return The defined policy.
   */
  public byte getMovePolicy() {
    return this.movePolicy;
  }

  /**
   * Sets the policy used for checking whether a row (column) is movable.
   * @param movePolicy The policy.
   * @see #MOVE_POLICY_ONLY_ON_SELECTION
   * @see #MOVE_POLICY_IGNORE_SELECTION
   */
  public void setMovePolicy(byte movePolicy) {
    // Unknown policy values throw IllegalArgumentException.
    switch (movePolicy) {
    case MOVE_POLICY_ONLY_ON_SELECTION:
    case MOVE_POLICY_IGNORE_SELECTION:
      this.movePolicy = movePolicy;
      break;
    default:
      throw new IllegalArgumentException();
    }
  }

  public boolean startsEditing(Mouse2DEvent mouse2DEvent) {
    return isStartEditingEvent(mouse2DEvent)
        && this.isValidStartPosition(mouse2DEvent.getX(), mouse2DEvent.getY());
  }

  public void mouse2DEventHappened(Mouse2DEvent mouse2DEvent) {
    switch (mouse2DEvent.getId()) {
    case MouseEvent.MOUSE_PRESSED:
      // Press and release act only on edit events, while drags are always forwarded.
      if (isEditEvent(mouse2DEvent)) {
        mousePressed(mouse2DEvent.getX(), mouse2DEvent.getY());
      }
      break;
    case MouseEvent.MOUSE_DRAGGED:
      mouseDragged(mouse2DEvent.getX(), mouse2DEvent.getY());
      break;
    case MouseEvent.MOUSE_RELEASED:
      if (isEditEvent(mouse2DEvent)) {
        mouseReleased(mouse2DEvent.getX(), mouse2DEvent.getY());
      }
      break;
    default:
      break;
    }
  }

  public Cursor getCursor(Mouse2DEvent mouse2DEvent) {
    // The hit test here also sets or clears the moving row and column fields as a side effect.
    if (this.isValidStartPosition(mouse2DEvent.getX(), mouse2DEvent.getY())) {
      return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
    } else {
      return null;
    }
  }

  /**
   * Gets whether or not the extended hit area is used to detect move
   * gestures. Default is <code>true</code>.
   * 
   * @return <code>true</code> if the editor uses the extended hit area;
   *         <code>false</code> otherwise.
   */
  public boolean isExtendedMovementHitEnabled() {
    return extendedMovementHitEnabled;
  }

  /**
   * Sets whether or not the extended hit area is used to detect move
   * gestures. Default is <code>true</code>.
   * 
   * @param value <code>true</code> to use the extended hit area;
   *          <code>false</code> otherwise.
   */
  public void setExtendedMovementHitEnabled(boolean value) {
    this.extendedMovementHitEnabled = value;
  }

  /**
   * Clears the gesture state. The indices are left as they are because mousePressed sets them
   * again.
   */
  void reset() {
    super.reset();
    movingRow = null;
    movingColumn = null;
    originRowParent = null;
    originColumnParent = null;
    targetRowParent = null;
    targetColumnParent = null;
  }
}
