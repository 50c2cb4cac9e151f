package y.view;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

/**
 * The decoration at an end of an edge. The arrow length is the room the arrow head takes at the
 * end of the path; the clip length is a gap left between the arrow tip and the node.
 */
public class Arrow {
  /**
   * No arrow.
   */
  public static final Arrow NONE = new Arrow(0, 0);

  /**
   * A filled triangle, 10 long, touching the node.
   */
  public static final Arrow STANDARD = new Arrow(10, 0);

  private final double arrowLength;
  private final double clipLength;

  private Arrow(double arrowLength, double clipLength) {
    this.arrowLength = arrowLength;
    this.clipLength = clipLength;
  }

  /**
   * Returns the length of the arrow head.
   */
  public double getArrowLength() {
    return arrowLength;
  }

  /**
   * Returns the gap left between the arrow tip and the node.
   */
  public double getClipLength() {
    return clipLength;
  }

  // paints the head with its base centred at (bx, by), pointing along (dx, dy), scaled by scale
  void paint(Graphics2D gfx, double bx, double by, double dx, double dy, double scale) {
    double l = Math.sqrt(dx * dx + dy * dy);
    // A zero direction cannot be normalised, and a zero length draws nothing, so NONE never
    // paints.
    if (arrowLength <= 0 || l == 0) {
      return;
    }
    double len = arrowLength * scale;
    double ux = dx / l;
    double uy = dy / l;
    // The base half-width is 0.4 of the length: STANDARD at scale 1 is 10 long and 8 wide.
    double half = len * 0.4;
    GeneralPath p = new GeneralPath();
    // The tip lies len along the unit direction from the base centre.
    p.moveTo((float) (bx + ux * len), (float) (by + uy * len));
    // (-uy, ux) is the direction turned by a right angle, so the two base corners sit on either
    // side of the centre.
    p.lineTo((float) (bx - uy * half), (float) (by + ux * half));
    p.lineTo((float) (bx + uy * half), (float) (by - ux * half));
    p.closePath();
    gfx.fill(p);
  }
}
