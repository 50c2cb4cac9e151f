package y.geom;

/**
 * An object on the plane that has an axis-parallel bounding box.
 */
public interface PlaneObject {
  /**
   * Returns the smallest axis-parallel rectangle that contains the object.
   */
  YRectangle getBoundingBox();
}
