package y.view;

import java.util.EventObject;

/**
 * A mouse event in world coordinates: the kind of event (one of the ids of
 * {@link java.awt.event.MouseEvent}), the extended modifiers and the world point.
 */
public class Mouse2DEvent extends EventObject {
  private final int id;
  private final int modifiersEx;
  private final double x;
  private final double y;

  /**
   * Creates an event of the given kind and modifiers at the world point (x, y).
   */
  public Mouse2DEvent(Object source, int id, int modifiersEx, double x, double y) {
    // x and y are world coordinates, so the code creating the event has already converted them
    // from view pixels.
    super(source);
    this.id = id;
    // These are the extended modifiers (the _DOWN_MASK bits), not the older modifier flags.
    this.modifiersEx = modifiersEx;
    this.x = x;
    this.y = y;
  }

  /**
   * Returns the kind of event, e.g. <code>MouseEvent.MOUSE_PRESSED</code>.
   */
  public int getId() {
    return id;
  }

  /**
   * Returns the extended modifiers, as <code>MouseEvent.getModifiersEx()</code>.
   */
  public int getModifiersEx() {
    return modifiersEx;
  }

  /**
   * Returns the world x.
   */
  public double getX() {
    return x;
  }

  /**
   * Returns the world y.
   */
  public double getY() {
    return y;
  }
}
