package y.layout.partial;

import y.geom.YPoint;
import y.geom.YRectangle;

/**
 * The region in which a component should be placed. A component placer
 * first tells the region the component's box and the cell size of its grid,
 * then asks it whether a cell position for the component's center is
 * allowed and how far a search has to go.
 */
class PlacementRegion {
  /**
   * The region in layout coordinates, or null for no region.
   */
  YRectangle rectangle;

  /**
   * Whether the region is only a preference: placement is not forced into it.
   */
  boolean preferredOnly;

  private YRectangle component;
  private double cellSize = 1;
  private boolean restricted = true;

  /**
   * Returns the search radius in cells that reaches every point of the region
   * from the center of the component last given; unlimited without region.
   */
  int getSearchRadius() {
    // Without a region or a component box there is nothing to measure against, so the search is
    // not bounded.
    if (rectangle == null || component == null) {
      return Integer.MAX_VALUE;
    }
    double cx = component.x + 0.5 * component.width;
    double cy = component.y + 0.5 * component.height;
    // This is the distance from the centre to the farther of the region's left and right sides.
    // For a region with x from 0 to 100 and a centre at 30, dx is 70.
    double dx = Math.max(Math.abs(rectangle.x - cx), Math.abs(rectangle.x + rectangle.width - cx));
    double dy = Math.max(Math.abs(rectangle.y - cy), Math.abs(rectangle.y + rectangle.height - cy));
    // The search reaches the farthest corner, plus one cell for the rounding to cells. With dx 30,
    // dy 40 and cellSize 10, the radius is 1 + ceil(50 / 10) = 6.
    return 1 + (int) Math.ceil(Math.sqrt(dx * dx + dy * dy) / cellSize);
  }

  /**
   * Sets the box of the component to place and the cell size of its grid.
   */
  void setComponent(YRectangle comp, double cellSize) {
    this.component = comp;
    this.cellSize = cellSize;
  }

  /**
   * Tells whether the region is too small for the component last given.
   */
  boolean isTooSmall() {
    return rectangle != null && component != null
        && (component.width > rectangle.width || component.height > rectangle.height);
  }

  /**
   * Switches the restriction of {@link #allows(YPoint)} to the region on or off.
   */
  void setRestricted(boolean restricted) {
    this.restricted = restricted;
  }

  /**
   * Tells whether the component may be centered at the given point in cell
   * coordinates: always without region or restriction, else if the
   * component's box centered there lies inside the region, give or take the
   * one cell that the rounding to cells may shift it.
   */
  boolean allows(YPoint cellCenter) {
    if (!restricted || rectangle == null || component == null) {
      return true;
    }
    // Cell coordinates times cellSize give layout coordinates. Subtracting half the component's
    // size gives its left and top edge.
    double x = cellCenter.x * cellSize - 0.5 * component.width;
    double y = cellCenter.y * cellSize - 0.5 * component.height;
    // Each side of the region is widened by one cell, so a box that rounding pushed slightly out
    // still passes.
    return x >= rectangle.x - cellSize && y >= rectangle.y - cellSize
        && x + component.width <= rectangle.x + rectangle.width + cellSize
        && y + component.height <= rectangle.y + rectangle.height + cellSize;
  }
}
