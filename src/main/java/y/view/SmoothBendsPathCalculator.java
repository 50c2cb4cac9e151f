/*
 * Wraps another path calculator: the inner one builds the edge path, then
 * PathSmoother.smoothBendCorners is applied to that same path, and the inner result code is
 * returned unchanged.
 */
package y.view;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

public class SmoothBendsPathCalculator extends Object implements GenericEdgeRealizer.PathCalculator {
  private GenericEdgeRealizer.PathCalculator innerCalculator;
  
  
  public SmoothBendsPathCalculator(GenericEdgeRealizer.PathCalculator innerCalculator){
    this.innerCalculator = innerCalculator;
  }
  
  
  public GenericEdgeRealizer.PathCalculator getInnerCalculator(){
    return innerCalculator;
  }
  
  
  public void setInnerCalculator(GenericEdgeRealizer.PathCalculator innerCalculator){
    this.innerCalculator = innerCalculator;
  }
  
  
  /**
   * A null inner calculator is detected only here, so constructing with null succeeds but each
   * path calculation then throws IllegalStateException.
   */
  public byte calculatePath(EdgeRealizer er, BendList bendList, GeneralPath path, Point2D src, Point2D tgt) {
    if(innerCalculator != null){
      byte result = innerCalculator.calculatePath(er, bendList, path, src, tgt);
      PathSmoother.smoothBendCorners(er, path);
      return result;
    } else {
      throw new IllegalStateException("Inner PathCalculator is null.");
    }
  }
}
