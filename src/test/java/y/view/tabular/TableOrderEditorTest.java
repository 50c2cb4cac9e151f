package y.view.tabular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import y.base.Node;
import y.geom.YInsets;
import y.view.Drawable;
import y.view.EditMode;
import y.view.Graph2D;
import y.view.Graph2DView;
import y.view.Mouse2DEvent;
import y.view.hierarchy.HierarchyManager;
import y.view.tabular.TableEditorDrawables.DrawableSlot;
import y.view.tabular.TableEditorDrawables.MoveFeedbackDrawable;
import y.view.tabular.TableGroupNodeRealizer.Column;
import y.view.tabular.TableGroupNodeRealizer.Row;
import y.view.tabular.TableGroupNodeRealizer.Table;

/**
 * Rows and columns of a table node reordered by mouse gestures, headless with synthetic events.
 * The table: three rows of height 50 with a 20 wide header (left inset), three columns of width
 * 60 with a 20 high header (top inset), the node's upper-left corner at the origin.
 */
public class TableOrderEditorTest {
  /**
   * Records what the overridden view adds and removes, so the tests can see the editor's feedback.
   */
  private final List shown = new ArrayList();
  private Graph2DView view;
  private TableGroupNodeRealizer realizer;
  private Table table;
  private Row r0, r1, r2;
  private Column c0, c1, c2;
  private TableOrderEditor editor;

  @Before
  public void setUp() {
    Graph2D graph = new Graph2D();
    view = new Graph2DView(graph) {
      public void addDrawable(Drawable d) {
        super.addDrawable(d);
        shown.add(d);
      }

      public void removeDrawable(Drawable d) {
        super.removeDrawable(d);
        shown.remove(d);
      }
    };
    realizer = new TableGroupNodeRealizer();
    table = realizer.getTable();
    r0 = table.addRow(50);
    r1 = table.addRow(50);
    r2 = table.addRow(50);
    c0 = table.addColumn(60);
    c1 = table.addColumn(60);
    c2 = table.addColumn(60);
    // Each row gets a 20 wide header at the left and each column a 20 high header at the top. Rows
    // span y 0-50, 50-100, 100-150; columns span x 0-60, 60-120, 120-180.
    for (Row r : new Row[] {r0, r1, r2}) {
      r.setInsets(new YInsets(0, 20, 0, 0));
    }
    for (Column c : new Column[] {c0, c1, c2}) {
      c.setInsets(new YInsets(20, 0, 0, 0));
    }
    graph.createNode(realizer);
    editor = new TableOrderEditor();
    editor.bind(view, realizer);
  }

  private Mouse2DEvent event(int id, double x, double y) {
    // Button 1 counts as held on press and drag, but not on release.
    return new Mouse2DEvent(view, id, id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK, x, y);
  }

  // a press, one drag and a release, as a view hands them to the editor that starts editing
  private boolean gesture(double px, double py, double rx, double ry) {
    Mouse2DEvent press = event(MouseEvent.MOUSE_PRESSED, px, py);
    // False means the editor would not start here; nothing is sent then.
    if (!editor.startsEditing(press)) {
      return false;
    }
    editor.mouse2DEventHappened(press);
    editor.mouse2DEventHappened(event(MouseEvent.MOUSE_DRAGGED, rx, ry));
    editor.mouse2DEventHappened(event(MouseEvent.MOUSE_RELEASED, rx, ry));
    return true;
  }

  @Test
  public void dragsSelectedRowByItsHeaderToAnotherPosition() {
    r0.setSelected(true);
    // (10,25) is in r0's header: x below 20, y between 0 and 50.
    Mouse2DEvent press = event(MouseEvent.MOUSE_PRESSED, 10, 25);
    assertTrue(editor.startsEditing(press));
    editor.mouse2DEventHappened(press);
    // The press adds one slot that carries the move feedback.
    assertEquals(1, shown.size());
    DrawableSlot slot = (DrawableSlot) shown.get(0);
    assertTrue(slot.getDrawable() instanceof MoveFeedbackDrawable);

    // over the header of the last row: the marker takes that row's place
    editor.mouse2DEventHappened(event(MouseEvent.MOUSE_DRAGGED, 10, 140));
    // While dragging, the same slot stays and the order only changes on release.
    assertEquals(Arrays.asList(new Object[] {slot}), shown);
    Rectangle marker = slot.getBounds();
    // Removes the 2-pixel margin around the marker, leaving r2's box (0,100,180,50).
    marker.grow(-2, -2);
    assertEquals(new Rectangle(0, 100, 180, 50), marker);
    assertEquals(Arrays.asList(new Row[] {r0, r1, r2}), table.getRows());

    editor.mouse2DEventHappened(event(MouseEvent.MOUSE_RELEASED, 10, 140));
    assertEquals(Arrays.asList(new Row[] {r1, r2, r0}), table.getRows());
    assertSame(table, r0.getParent());
    assertTrue(shown.isEmpty());
    // On release the slot is removed from the view and lets go of its drawable.
    assertNull(slot.getDrawable());
  }

  @Test
  public void editModeOfTheViewHandsTheRowHeaderGestureToAnEditor() {
    EditMode mode = new EditMode();
    view.addViewMode(mode);
    r0.setSelected(true);
    mode.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, 10, 25));
    mode.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, 10, 140));
    mode.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, 10, 140));
    assertEquals(Arrays.asList(new Row[] {r1, r2, r0}), table.getRows());
    // The child mode has ended.
    assertNull(mode.getChild());
    assertTrue(shown.isEmpty());
  }

  private MouseEvent mouse(int id, double x, double y) {
    return new MouseEvent(view, id, 0L, id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK,
        view.toViewCoordX(x), view.toViewCoordY(y), 1, false);
  }

  @Test
  public void dragsSelectedColumnByItsHeader() {
    c0.setSelected(true);
    // (30,10) is in c0's header; x 150 is in c2's place.
    assertTrue(gesture(30, 10, 150, 10));
    assertEquals(Arrays.asList(new Column[] {c1, c2, c0}), table.getColumns());
    assertTrue(shown.isEmpty());
  }

  @Test
  public void nodesOfTheTableMoveWithTheirRowAndColumn() {
    Graph2D graph = view.getGraph2D();
    HierarchyManager hm = new HierarchyManager(graph);
    Node held = graph.createNode();
    // At (100,35) the node is in c1 (x 60-120) and r0 (y 0-50).
    graph.getRealizer(held).setCenter(100, 35);
    hm.setParentNode(held, realizer.getNode());
    Node other = graph.createNode();
    graph.getRealizer(other).setCenter(100, 35);

    r0.setSelected(true);
    assertTrue(gesture(10, 25, 10, 140));
    // r0 moves from y 0-50 to 100-150, so the centre goes from 35 to 135.
    assertEquals(135, graph.getRealizer(held).getCenterY(), 0);
    r0.setSelected(false);
    c0.setSelected(true);
    assertTrue(gesture(30, 10, 150, 10));
    // With c0 gone to the end, c1 spans x 0-60, so 100 - 60 = 40.
    assertEquals(40, graph.getRealizer(held).getCenterX(), 0);
    // other is not a child of the table node and stays put.
    assertEquals(100, graph.getRealizer(other).getCenterX(), 0);
    assertEquals(35, graph.getRealizer(other).getCenterY(), 0);
  }

  @Test
  public void nodesOfANestedRowKeepTheirColumnAndOfANestedColumnTheirRow() {
    Graph2D graph = view.getGraph2D();
    Node held = graph.createNode();
    // At (45,40) the node lies in c0 and r0.
    graph.getRealizer(held).setCenter(45, 40);
    new HierarchyManager(graph).setParentNode(held, realizer.getNode());
    // r0 into r1: r1's header shifts r0's box right, yet the node stays in c0
    r0.setSelected(true);
    // (100,75) is in r1's body beside its header, so r0 is nested into r1.
    assertTrue(gesture(10, 25, 100, 75));
    assertSame(r1, r0.getParent());
    assertEquals(45, graph.getRealizer(held).getCenterX(), 0);
    // c0 into c1: c1's header shifts c0's box down, yet the node stays in r0
    new TableSupport().setParent(c0, c1);
    assertEquals(40, graph.getRealizer(held).getCenterY(), 0);
    assertEquals(45, graph.getRealizer(held).getCenterX(), 0);
  }

  @Test
  public void rowDropsIntoAnotherRowOrRevertsInsideItself() {
    r0.setSelected(true);
    // beside the header of r1: r0 becomes its first subrow; r1 is now as high as r0
    assertTrue(gesture(10, 25, 100, 75));
    assertEquals(Arrays.asList(new Row[] {r1, r2}), table.getRows());
    assertSame(r1, r0.getParent());
    assertEquals(0, r0.getIndex());
    // r1 takes the height of r0, its only subrow, and the table shrinks to 100.
    assertEquals(50, r1.getHeight(), 0);
    assertEquals(100, realizer.getHeight(), 0);

    // into its own body: the target reverts to the origin, nothing changes
    assertTrue(gesture(30, 25, 100, 25));
    assertSame(r1, r0.getParent());
    assertEquals(Arrays.asList(new Row[] {r1, r2}), table.getRows());
    assertTrue(shown.isEmpty());
  }

  @Test
  public void levelLimitResolvesTheDropAgainstTopLevelBands() {
    r2.setSelected(true);
    // With rows allowed only at level 1, every drop resolves to a top-level place.
    editor.setMaxRowLevel(1);
    editor.setMaxRowLevel(0); // ignored
    assertEquals(1, editor.getMaxRowLevel());
    // the body of r0 would nest r2 there, but the limit keeps it in the table at r0's place
    assertTrue(gesture(10, 130, 100, 40));
    assertEquals(Arrays.asList(new Row[] {r2, r0, r1}), table.getRows());
    // below all rows appends; the moving row already takes a slot
    assertTrue(gesture(10, 20, 10, 500));
    assertEquals(Arrays.asList(new Row[] {r0, r1, r2}), table.getRows());
  }

  @Test
  public void startNeedsSelectionHeaderPlainButtonAndTheBoundTable() {
    // unselected rows and columns do not move unless the policy ignores the selection
    assertFalse(editor.startsEditing(event(MouseEvent.MOUSE_PRESSED, 10, 25)));
    // No cursor where no move would start.
    assertNull(editor.getCursor(event(MouseEvent.MOUSE_MOVED, 10, 25)));
    editor.setMovePolicy(TableOrderEditor.MOVE_POLICY_IGNORE_SELECTION);
    assertEquals(Cursor.MOVE_CURSOR, editor.getCursor(event(MouseEvent.MOUSE_MOVED, 10, 25)).getType());
    try {
      // 3 is not a move policy and is rejected.
      editor.setMovePolicy((byte) 3);
      fail();
    } catch (IllegalArgumentException expected) {
    }

    // without the extended area only the header starts a move: here the column header does
    editor.setExtendedMovementHitEnabled(false);
    assertTrue(editor.startsEditing(event(MouseEvent.MOUSE_PRESSED, 10, 25)));
    // (100,80) is body, not header; (100,10) is c1's header.
    assertFalse(editor.startsEditing(event(MouseEvent.MOUSE_PRESSED, 100, 80)));
    assertTrue(editor.startsEditing(event(MouseEvent.MOUSE_PRESSED, 100, 10)));
    editor.setExtendedMovementHitEnabled(true);
    assertTrue(editor.startsEditing(event(MouseEvent.MOUSE_PRESSED, 100, 80)));

    // a modifier key, a point outside the node or another editor's table start nothing
    assertFalse(editor.startsEditing(new Mouse2DEvent(view, MouseEvent.MOUSE_PRESSED,
        InputEvent.BUTTON1_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, 10, 25)));
    assertFalse(editor.startsEditing(event(MouseEvent.MOUSE_PRESSED, 500, 25)));
    // The editor now serves a realizer other than the one in the graph, so presses on that node
    // start nothing.
    editor.bind(view, new TableGroupNodeRealizer(realizer));
    assertFalse(editor.startsEditing(event(MouseEvent.MOUSE_PRESSED, 10, 25)));
  }
}
