package y.view;

import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import y.base.ListCell;
import y.geom.Geom;
import y.geom.YCircle;
import y.geom.YPoint;

/**
 * Helper methods that build, clip and smooth the paths of edges.
 */
class PathSmoother {
  private PathSmoother() {
  }

  /**
   * Selectors for intersectByType: a NodePort, a Port relative to the realizer, or the
   * NodeRealizer's own shape.
   */
  private static final byte NODE_PORT_TYPE = (byte)1;
  private static final byte PORT_TYPE = (byte)2;
  private static final byte NODE_REALIZER_TYPE = (byte)3;
  /** Clips the given path at the source and target node and shortens it according to the arrows
   * at its ends.
   *
   * @param er the edge realizer with nodes, ports and arrows
   * @param path the path to clip
   * @param outpath output parameter. this path will be filled with the clipped path data
   * @param sp output parameter. will be set to the start point of the path
   * @param tp output parameter. will be set to the end point of the path
   * @return a combination of the flags <code>4</code> (source arrow adjusted) and <code>8</code> (target arrow adjusted)
   */
  public static byte clipPathWithArrows(EdgeRealizer er, GeneralPath path, GeneralPath outpath, Point2D sp, Point2D tp) {
    byte flags = 0;
    float lineWidth = er.getLineType().getLineWidth();
    if(lineWidth != 1.f){
      // Arrow circles grow by one eighth per extra unit of line width: width 9 gives 1 + 8/8 = 2.
      lineWidth = 1.f + (lineWidth-1.f)/8.0f;
    }

    // The flattening iterator yields only move and line segments, so two coordinates per step are
    // enough.
    PathIterator pathIter = path.getPathIterator(null,0.5);
    float[] coords = new float[2];

    //compute new start and end points for this edge
    NodeRealizer sn = er.getSourceRealizer();
    NodeRealizer tn = er.getTargetRealizer();

    NodePort sp2 = sn.getNodePort(er.sourcePortTag);
    NodePort tp2 = tn.getNodePort(er.targetPortTag);

    // The node port is used for clipping only when its location matches the edge's source point
    // within 1e-12; otherwise the node realizer's shape is used.
    boolean sourceAtPort = sp2 != null && YPoint.distance(NodePort.getOffset(sp2), er.getSourcePoint()) < 1e-12;
    boolean targetAtPort = tp2 != null && YPoint.distance(NodePort.getOffset(tp2), er.getTargetPoint()) < 1e-12;

    YPoint sLoc = getLocationByType(sourceAtPort,sourceAtPort?sp2:er.getSourcePort(),sn);
    float sxp = (float)sLoc.getX();
    float syp = (float)sLoc.getY();
    // Without any path points the start stays at the port location.
    if(!pathIter.isDone()){
      pathIter.currentSegment(coords);
      sxp = coords[0];
      syp = coords[1];
    }
    double sxi;
    double syi;
    Point2D.Double tmpi = new Point2D.Double();

    byte type = sourceAtPort?NODE_PORT_TYPE:NODE_REALIZER_TYPE;
    Object sourceShape = sourceAtPort?sp2:sn;
    //find first end point outside of source node
    while(!pathIter.isDone()){
      pathIter.currentSegment(coords);
      pathIter.next();
      if(!containsByType(sourceAtPort,sourceShape,coords[0],coords[1])){
        break;
      }
      sxp = coords[0];
      syp = coords[1];
    }

    float[] resCoords = new float[32];
    int floc = 0;

    //create connection point
    if(intersectByType(type,
                        sourceShape,
                        sn,
                        sxp, syp,
                        coords[0],coords[1],
                        tmpi)){
      sxi = tmpi.getX();
      syi = tmpi.getY();
      sp.setLocation(tmpi);
      resCoords[floc++] = (float)sxi;
      resCoords[floc++] = (float)syi;
      resCoords[floc++] = coords[0];
      resCoords[floc++] = coords[1];
      if(NodeRealizer.z){
        resCoords[floc++] = coords[0];
        resCoords[floc++] = coords[1];
        sp.setLocation(coords[0],coords[1]);
      }
    }else{
      resCoords[floc++] = coords[0];
      resCoords[floc++] = coords[1];
      sp.setLocation(coords[0],coords[1]);
    }

    YPoint tLoc = getLocationByType(targetAtPort,targetAtPort?tp2:er.getTargetPort(),tn);
    float txp = (float)tLoc.getX();
    float typ = (float)tLoc.getY();

    //copy all remaining points of the path
    coords[0] = txp;
    coords[1] = typ;

    while(!pathIter.isDone()){
      pathIter.currentSegment(coords);
      pathIter.next();
      if(NodeRealizer.z){
        break;
      }
      //enlarge coord-array
      if(floc == resCoords.length){
        float[] rcd = new float[resCoords.length*2];
        System.arraycopy(resCoords,0,rcd,0,resCoords.length);
        resCoords = rcd;
      }
      resCoords[floc++] = coords[0];
      resCoords[floc++] = coords[1];
    }

    //find last point outside of target node
    txp = coords[0];
    typ = coords[1];

    type = targetAtPort?NODE_PORT_TYPE:NODE_REALIZER_TYPE;
    Object targetShape = targetAtPort?tp2:tn;
    int i = floc;
    // Walk the kept points backwards; i lands on each point's x index. The first point found
    // outside the target is kept, the inside points after it are dropped, and the crossing with
    // the target shape is written right after it. If every point lies inside, i ends at 0, floc
    // below becomes -1 and the output path stays empty.
    while(i > 1){
      coords[1] = resCoords[--i];
      coords[0] = resCoords[--i];
      if(!containsByType(targetAtPort,targetShape,coords[0],coords[1])){
        //create connection point
        if(intersectByType(type,
                            targetShape,
                            tn,
                            txp, typ,
                            coords[0],coords[1],
                            tmpi)){
          i++;
          //see if we can hold this point
          if(i + 2 > resCoords.length){
            float[] rcd = new float[i+4];
            System.arraycopy(resCoords,0,rcd,0,resCoords.length);
            resCoords = rcd;
          }
          resCoords[++i] = (float)tmpi.x;
          resCoords[++i] = (float)tmpi.y;
          tp.setLocation(tmpi);
        }else{
          i++;
          tp.setLocation(txp,typ);
        }
        break;
      }
      txp = coords[0];
      typ = coords[1];
    }

    // From here the path is the pairs at even indices i through floc; floc is the x index of the
    // last point.
    floc=i-1;
    i=0;

    float clipLen;
    float currLen;
    float xp;
    float yp;
    float realLen;

    //clip source
    if(i < floc){
      clipLen = (float)er.getSourceArrow().getClipLength();
      if(clipLen > 0){
        currLen = 0;
        // Move the start forward by clipLen measured along the polyline. Example: clipLen 5,
        // segments of length 3 and 4: currLen is 3, then 7, so the new start lies 7 - 5 = 2 before
        // the second segment's end, 5 along the path. A point exactly at clipLen becomes the start
        // and the next check stops the loop.
        while(i < floc){
          if(currLen >= clipLen){
            break;
          }
          xp = resCoords[i+2]-resCoords[i];
          yp = resCoords[i+3]-resCoords[i+1];
          realLen = (float)Math.sqrt(xp*xp+yp*yp);
          if((currLen+=realLen) > clipLen){
            resCoords[i] = resCoords[i+2] - xp*(currLen-clipLen)/realLen;
            resCoords[i+1] = resCoords[i+3] - yp*(currLen-clipLen)/realLen;
            break;
          }
          i+=2;
        }
      }
    }
    //clip target
    if(i < floc){
      clipLen = (float)er.getTargetArrow().getClipLength();
      if(clipLen > 0){
        currLen = 0;
        // Same walk from the end, moving floc backwards; it stops once it meets i.
        while(i < floc){
          if(currLen >= clipLen){
            break;
          }
          xp = resCoords[floc-2]-resCoords[floc];
          yp = resCoords[floc-1]-resCoords[floc+1];

          realLen = (float)Math.sqrt(xp*xp+yp*yp);
          if((currLen+=realLen) > clipLen){
            resCoords[floc] = resCoords[floc-2] - xp*(currLen-clipLen)/realLen;
            resCoords[floc+1] = resCoords[floc-1] - yp*(currLen-clipLen)/realLen;
            break;
          }
          floc-=2;
        }
      }
    }

    //clip starting circle
    if(i < floc){
      float arrowLen = (float)er.getSourceArrow().getArrowLength()*lineWidth;
      if(arrowLen > 0){
        float pos0X = resCoords[i];
        float pos0Y = resCoords[i+1];
        float aX; float aY; float bX; float bY; float twoA; float c;
        float sqrtVal;
        float u1;
        float radiusSquared = arrowLen*arrowLen;
        // Find the first segment whose end lies at least arrowLen from the start point and move
        // its first point onto that circle. With A = (aX,aY) and D = (xp,yp), u1 is the larger
        // root of |A + u*D|^2 = r^2. Example: start and point i at (0,0), next point (10,0),
        // arrowLen 4: a = 100, b = 0, c = -16, u1 = 80/200 = 0.4, giving (4,0).
        while(i < floc){
          //see if the remaining portion of the path intersects with the circle
          aX = resCoords[i]-pos0X;
          aY = resCoords[i+1]-pos0Y;
          currLen = aX*aX+aY*aY;
          bX = resCoords[i+2]-pos0X;
          bY = resCoords[i+3]-pos0Y;
          if(bX*bX+bY*bY >= radiusSquared){
            //it does - now clip this segment...
            xp = resCoords[i+2]-resCoords[i];
            yp = resCoords[i+3]-resCoords[i+1];
            realLen = xp*xp+yp*yp; //use length as (a)
            twoA = 2*(aX*xp+aY*yp); // (b)
            c = aX*aX+aY*aY-radiusSquared; // (c)
            if((sqrtVal = (twoA*twoA-4*realLen*c)) >= 0){
              u1 = (-twoA+(float)Math.sqrt(sqrtVal))/(2*realLen);
              if(u1 >= 0 && u1 <= 1){
                resCoords[i] += u1*xp;
                resCoords[i+1] += u1*yp;

                // When the moved point was not the start itself, an extra point 0.1 closer to the
                // start is put before it, and i steps back to include it.
                if(currLen > 0 && i >= 2){
                  float dist = (float)Math.sqrt(currLen);
                  resCoords[i-2] = resCoords[i] - aX*0.1F/dist;
                  resCoords[i-1] = resCoords[i+1] - aY*0.1F/dist;
                  i-=2;
                }
              }
            }
            // The flag is set once a point beyond the circle is found, even if no root lies in [0,
            // 1].
            flags |= 4;
            break;
          }
          i+=2;
        }

      }
    }

    //clip ending circle
    if(i < floc){
      float arrowLen2 = (float)er.getTargetArrow().getArrowLength()*lineWidth;
      if(arrowLen2 > 0){
        float pos0X = resCoords[floc];
        float pos0Y = resCoords[floc+1];
        float aX; float aY; float bX; float bY; float twoA; float c;
        float sqrtVal;
        float u1;
        float radiusSquared = arrowLen2*arrowLen2;
        // Mirror of the source circle, walking floc backwards; the extra point 0.1 toward the
        // target is appended after floc.
        while(i < floc){
          //see if the remaining portion of the path intersects with the circle
          aX = resCoords[floc]-pos0X;
          aY = resCoords[floc+1]-pos0Y;
          currLen = aX*aX+aY*aY;
          bX = resCoords[floc-2]-pos0X;
          bY = resCoords[floc-1]-pos0Y;
          if(bX*bX+bY*bY >= radiusSquared){
            //it does - now clip this segment...
            xp = resCoords[floc-2]-resCoords[floc];
            yp = resCoords[floc-1]-resCoords[floc+1];
            realLen = xp*xp+yp*yp; //use length as (a)
            twoA = 2*(aX*xp+aY*yp); // (b)
            c = aX*aX+aY*aY-radiusSquared; // (c)
            if((sqrtVal = (twoA*twoA-4*realLen*c)) >= 0){
              u1 = (-twoA+(float)Math.sqrt(sqrtVal))/(2*realLen);
              if(u1 >= 0 && u1 <= 1){
                resCoords[floc] += u1*xp;
                resCoords[floc+1] += u1*yp;

                if(currLen > 0 && floc < (resCoords.length+3)){
                  float dist = (float)Math.sqrt(currLen);
                  resCoords[floc+2] = resCoords[floc] - aX*0.1F/dist;
                  resCoords[floc+3] = resCoords[floc+1] - aY*0.1F/dist;
                  floc+=2;
                }
              }
            }

            flags |= 8;
            break;
          }
          floc-=2;
        }
      }
    }

    // outpath may be the same object as path: every input point is already copied into resCoords,
    // so resetting here loses nothing.
    outpath.reset();
    //fill remaining borders
    if(i < floc){
      // Java evaluates arguments left to right, so each i++ pair reads x, then y.
      outpath.moveTo(resCoords[i++],resCoords[i++]);
      while(i <= floc){
        outpath.lineTo(resCoords[i++],resCoords[i++]);
      }
    }

    return flags;
  }

  /** Builds a geometric representation of the edge with the bend points as knot points. This method will truncate
   * the start and end bend point and the according line segments if their according arrows require some offset
   * to the real start/end point.
   *
   * @param eRealizer the edge realizer with bend points etc
   * @param path output parameter. this path will be filled with built path data
   * @param sp output parameter. will be set to the start point of the path
   * @param tp output parameter. will be set to the end point of the path
   * @return a combination of the flags 4 (source arrow adjusted) and 8 (target arrow adjusted)
   */
  public static byte buildBendPath(EdgeRealizer eRealizer, GeneralPath path, Point2D sp, Point2D tp) {
    byte flags = 0;
    BendList bends = eRealizer.bends;
    Point2D.Double tmpi = PathScratch.get().point;
    tmpi.x = tmpi.y = 0;
    NodeRealizer sn = eRealizer.getSourceRealizer();
    NodeRealizer tn = eRealizer.getTargetRealizer();
    Port src = eRealizer.getSourcePort();
    Port tgt = eRealizer.getTargetPort();
    boolean connected = false;
    path.reset();
    NodePort sp2 = sn.getNodePort(eRealizer.sourcePortTag);
    NodePort tp2 = tn.getNodePort(eRealizer.targetPortTag);

    boolean sourceAtPort = sp2 != null && YPoint.distance(NodePort.getOffset(sp2), eRealizer.getSourcePoint()) < 1e-12;
    boolean targetAtPort = tp2 != null && YPoint.distance(NodePort.getOffset(tp2), eRealizer.getTargetPoint()) < 1e-12;

    Object stp = sourceAtPort?sp2:src;
    Object ttp = targetAtPort?tp2:tgt;

    boolean sc;
    int floc = 0;
    YPoint sloc = getLocationByType(sourceAtPort,stp,sn);
    double xi = sloc.getX();
    double yi = sloc.getY();
    sloc = getLocationByType(targetAtPort,ttp,tn);
    double xf = sloc.getX();
    double yf = sloc.getY();
    boolean tc;

    double xp = xi;
    double yp = yi;
    ListCell cell = bends.firstCell();
    double xnp;
    double ynp;
    // Bends are searched only when the start location lies inside the source shape; otherwise it
    // is used as is. floc counts the bends skipped before the crossing, and cell ends on the first
    // bend after it.
    if(containsByType(sourceAtPort,sourceAtPort?sp2:sn,xi,yi)){
      while(cell !=null ){
        Bend bp = (Bend)cell.getInfo();
        xnp = bp.getX();
        ynp = bp.getY();
        connected = intersectByType(sourceAtPort?NODE_PORT_TYPE:PORT_TYPE,
                           stp,
                           sn,
                           xp, yp,
                           xnp,ynp,
                           tmpi);
        if(connected){
          xi = tmpi.x;
          yi = tmpi.y;
          break;
        }
        xp = bp.getX();
        yp = bp.getY();
        cell = cell.succ();
        floc++;
      }
      // Every bend lies inside the source: try the segment from the last one to the target
      // location. Without any crossing the method returns 0 with the path empty.
      if(!connected && cell == null){
        connected = intersectByType(sourceAtPort?NODE_PORT_TYPE:PORT_TYPE,
                           stp,
                           sn,
                           xp, yp,
                           xf,yf,
                           tmpi);
        if(connected){
          xi = tmpi.x;
          yi = tmpi.y;
        }
      }
      if(!connected){
        return flags;
      }
    }
    sp.setLocation(xi,yi);

    //find last point outside of target node
    xp = xf;
    yp = yf;
    ListCell lastCell = bends.lastCell();
    int floc2 = bends.size();
    tc = false;
    // Same search from the target backwards; floc2 counts the bends up to lastCell. Once floc ==
    // floc2 no bend is left between the ends, so the segment to the clipped start is tried, and
    // failing that the path stays empty.
    if(containsByType(targetAtPort,targetAtPort?tp2:tn,xf,yf)){
      while(lastCell != null){
        if(floc == floc2){
          xnp = xi;
          ynp = yi;
          tc = intersectByType(targetAtPort?NODE_PORT_TYPE:PORT_TYPE,
                             ttp,
                             tn,
                             xp, yp,
                             xnp,ynp,
                             tmpi);
          if(tc){
            xf = tmpi.x;
            yf = tmpi.y;
            break;
          }

          //this connection is also bad
          path.reset();
          return flags;
        }
        Bend bp = (Bend)lastCell.getInfo();
        xnp = bp.getX();
        ynp = bp.getY();
        tc = intersectByType(targetAtPort?NODE_PORT_TYPE:PORT_TYPE,
                           ttp,
                           tn,
                           xp, yp,
                           xnp,ynp,
                           tmpi);
        if(tc){
          xf = tmpi.x;
          yf = tmpi.y;
          break;
        }
        xp = bp.getX();
        yp = bp.getY();
        lastCell = lastCell.pred();
        floc2--;
      }
      if(!tc){
        xnp = xi;
        ynp = yi;
        tc = intersectByType(targetAtPort?NODE_PORT_TYPE:PORT_TYPE,
                           ttp,
                           tn,
                           xp, yp,
                           xnp,ynp,
                           tmpi);
        if(tc){
          // A crossing that lies inside the source shape is rejected.
          sc = containsByType(sourceAtPort,sourceAtPort?sp2:sn,tmpi.x,tmpi.y);
          if(sc){
            tc = false;
          }
          xf = tmpi.x;
          yf = tmpi.y;
        }
      }
      if(!tc){
        return flags;
      }
    }
    // From here the bends from cell through lastCell lie between the ends; floc < floc2 means at
    // least one is left.
    tp.setLocation(xf, yf);

    //clip at beginning an end
    double arrowScale = eRealizer.getArrowScaleFactor();
    double arrowLen = eRealizer.getSourceArrow().getClipLength();
    double x1;
    double y1;
    double currLen;
    double realLen;
    if(arrowLen > 0){
      if(floc == floc2){
        //no bends left between the clipped ends
        x1 = xf;
        y1 = yf;
        if (NodeRealizer.z) {
          Bend bp = (Bend) cell.getInfo();
          x1 = bp.getX();
          y1 = bp.getY();
        }
      }else{
        Bend bp = (Bend)cell.getInfo();
        x1 = bp.getX();
        y1 = bp.getY();
      }
      double xd = x1-xi;
      double yd = y1-yi;
      double dl = Math.sqrt(xd*xd+yd*yd);
      // Example: start (0,0), first bend (10,0), clip length 3: ratio 0.3 moves the start to
      // (3,0).
      if(dl > arrowLen){
        //no additional line segments - just adjust the available ones
        double ratio = arrowLen/dl;
        xi = xi + xd*ratio;
        yi = yi + yd*ratio;
      }else{
        if(floc >= floc2){
          return flags;
        }
        //first off, skip the hidden portion of the line
        xp = xi;
        yp = yi;
        currLen = 0;
        // The condition reduces to currLen < arrowLen.
        while(floc < floc2 &&
              (currLen < arrowLen?
               -1:(currLen == arrowLen?0:1)) < 0){
          Bend bpv = (Bend)cell.getInfo();
          //do sought line-segment offset
          xd = bpv.getX()-xp;
          yd = bpv.getY()-yp;
          realLen = Math.sqrt(xd*xd+yd*yd);
          // cell is not advanced here, so it stays on the first bend after the new start.
          if((currLen+=realLen) >= arrowLen){
            xi = bpv.getX() - xd*(currLen-arrowLen)/realLen;
            yi = bpv.getY() - yd*(currLen-arrowLen)/realLen;
            break;
          }
          xp = bpv.getX();
          yp = bpv.getY();
          cell = cell.succ();
          floc++;
        }
        // If the arrow is longer than the whole path, the method returns with sp and tp set but
        // the path empty.
        if (floc == floc2 && currLen < arrowLen) {
          //all bends are hidden - continue on the segment to the end point
          xd = xf-xp;
          yd = yf-yp;
          realLen = Math.sqrt(xd*xd+yd*yd);
          if((currLen+=realLen) >= arrowLen){
            xi = xf - xd*(currLen-arrowLen)/realLen;
            yi = yf - yd*(currLen-arrowLen)/realLen;
          }else{
            //the arrow is longer than the whole path
            return flags;
          }
        }
      }
    }
    arrowLen = eRealizer.getTargetArrow().getClipLength();
    if(arrowLen > 0){
      if(floc == floc2){
        //no bends left between the clipped ends
        x1 = xi;
        y1 = yi;
        if (NodeRealizer.z) {
          Bend bpv = (Bend) lastCell.getInfo();
          x1 = bpv.getX();
          y1 = bpv.getY();
        }
      }else{
        Bend bp = (Bend)lastCell.getInfo();
        x1 = bp.getX();
        y1 = bp.getY();
      }
      double xd = x1-xf;
      double yd = y1-yf;
      double dl = Math.sqrt(xd*xd+yd*yd);
      if(dl > arrowLen){
        //no additional line segments - just adjust the available ones
        double ratio = arrowLen/dl;
        xf = xf + xd*ratio;
        yf = yf + yd*ratio;
      }else{
        if(floc >= floc2){
          return flags;
        }
        //first off, skip the hidden portion of the line
        xp = xf;
        yp = yf;
        currLen = 0;
        while(floc < floc2 &&
              (currLen < arrowLen?
               -1:(currLen == arrowLen?0:1)) < 0){
          Bend bpv = (Bend)lastCell.getInfo();
          //do sought line-segment offset
          xd = bpv.getX()-xp;
          yd = bpv.getY()-yp;
          realLen = Math.sqrt(xd*xd+yd*yd);
          if((currLen+=realLen) >= arrowLen){
            xf = bpv.getX() - xd*(currLen-arrowLen)/realLen;
            yf = bpv.getY() - yd*(currLen-arrowLen)/realLen;
            break;
          }
          xp = bpv.getX();
          yp = bpv.getY();
          floc2--;
          lastCell = lastCell.pred();
        }
        if (floc == floc2 && currLen < arrowLen) {
          //all bends are hidden - continue on the segment to the start point
          xd = xi-xp;
          yd = yi-yp;
          realLen = Math.sqrt(xd*xd+yd*yd);
          if((currLen+=realLen) >= arrowLen){
            xf = xi - (currLen-arrowLen)*xd/realLen;
            yf = yi - (currLen-arrowLen)*yd/realLen;
          }else{
            //the arrow is longer than the whole path
            return flags;
          }
        }
      }
    }

    //clip starting circle
    arrowLen = eRealizer.getSourceArrow().getArrowLength()*arrowScale;
    if(arrowLen > 0){
      if(cell == null){
        //no bend follows, use the end point
        x1 = xf;
        y1 = yf;
        if (NodeRealizer.z) {
          Bend bpv = (Bend) cell.getInfo();
          x1 = bpv.getX();
          y1 = bpv.getY();
        }
      }else{
        Bend bpv = (Bend)cell.getInfo();
        x1 = bpv.getX();
        y1 = bpv.getY();
      }
      double xd = x1-xi;
      double yd = y1-yi;
      double dl = Math.sqrt(xd*xd+yd*yd);
      // The arrow circle only shortens the first segment; a segment not longer than arrowLen is
      // left alone and flag 4 stays unset.
      if(dl > arrowLen){
        //no additional line segments - just adjust the available ones
        xi = (xi + xd*arrowLen/dl);
        yi = (yi + yd*arrowLen/dl);
        flags |= 4;
      }
    }
    //clip ending circle
    arrowLen = eRealizer.getTargetArrow().getArrowLength()*arrowScale;
    if(arrowLen > 0){
      if(lastCell == null){
        //no bend precedes, use the start point
        x1 = xi;
        y1 = yi;
        if (NodeRealizer.z) {
          Bend bpv = (Bend) lastCell.getInfo();
          x1 = bpv.getX();
          y1 = bpv.getY();
        }
      }else{
        Bend bpv = (Bend)lastCell.getInfo();
        x1 = bpv.getX();
        y1 = bpv.getY();
      }
      double xd = x1-xf;
      double yd = y1-yf;
      double dl = Math.sqrt(xd*xd+yd*yd);
      if(dl > arrowLen){
        //no additional line segments - just adjust the available ones
        xf = (xf + xd*arrowLen/dl);
        yf = (yf + yd*arrowLen/dl);
        flags |= 8;
      }
    }

    //fill remaining borders
    path.moveTo((float)xi,(float)yi);
    // When one end used up all bends, the edge is a single straight segment.
    if(lastCell == null || cell == null){
      path.lineTo((float)xf,(float)yf);
      return flags;
    }
    if(floc < floc2){
      // Stop at lastCell's successor so lastCell itself is copied.
      ListCell cell2 = lastCell.succ();
      //copy all bends between the clipped ends
      while(cell != cell2){
        Bend bp = (Bend)cell.getInfo();
        path.lineTo((float)bp.getX(), (float)bp.getY());
        cell = cell.succ();
      }
    }
    path.lineTo((float)xf,(float)yf);
    return flags;
  }


  private static boolean intersectByType(byte type, Object src, NodeRealizer realizer,
                                 double xp, double yp,
                                 double xnp, double ynp,
                                 Point2D.Double d) {
    switch(type){
      case NODE_PORT_TYPE:
        return ((NodePort)src).findIntersection(xp, yp,xnp, ynp, d);
      case NODE_REALIZER_TYPE:
        return ((NodeRealizer)src).findIntersection(xp, yp,xnp, ynp, d);
      case PORT_TYPE:
        return ((Port)src).findIntersection(realizer,xp, yp,xnp, ynp, d);
      default:
        throw new IllegalArgumentException("Invalid type: "+type);
    }
  }

  private static boolean containsByType(boolean isPort, Object c, double xi, double yi) {
      // isPort decides the cast: a NodePort when true, a NodeRealizer otherwise.
      return isPort?((NodePort)c).contains(xi,yi):((NodeRealizer)c).contains(xi,yi);
  }

  /**
   * A Port's location is taken relative to sn.
   */
  private static YPoint getLocationByType(boolean isPort, Object stp, NodeRealizer sn) {
    if(isPort){
      return ((NodePort)stp).getLocation();
    }else{
      Port tp = ((Port)stp);
      return new YPoint(tp.getX(sn),
                        tp.getY(sn));
    }
  }



  /** Builds a geometric representation of the edge as an arc through its first bend point and clips it
   * according to the nodes and arrows at its ends.
   *
   * @param er the edge realizer with bend points etc
   * @param path output parameter. this path will be filled with built path data
   * @param sp output parameter. will be set to the start point of the path
   * @param tp output parameter. will be set to the end point of the path
   * @return a combination of the flags 4 (source arrow adjusted) and 8 (target arrow adjusted)
   */
  public static byte buildArcPath(EdgeRealizer er, GeneralPath path, Point2D sp, Point2D tp) {
    double cx;
    double cy;
    double r;

    double bta;
    double width =0;
    double height =0;
    double sqrtval;

    NodeRealizer sn = er.getSourceRealizer();

    Port srcp;
    Port tgtp;
    YPoint src;
    YPoint tgt;
    YPoint trips;

    // At least one bend is required; the first bend is the third point of the arc.
    Bend exarc = er.getBend(0);

    boolean corrected = (sn.getNodePort(er.sourcePortTag)!=null ||
                         sn.getNodePort(er.targetPortTag)!=null);

    if(corrected){
      srcp = er.getSourcePort();
      src = new YPoint(srcp.getX(sn),srcp.getY(sn));
      tgtp = er.getTargetPort();
      tgt = new YPoint(tgtp.getX(sn),tgtp.getY(sn));
      trips = new YPoint(exarc.getX(),exarc.getY());
      if(Geom.collinear(src,tgt,trips)){
        // Collinear points: the full circle whose diameter runs from the source to the bend.
        width = src.getX();
        height = src.getY();
        cx = (trips.getX()+width)*0.5;
        cy = (trips.getY()+height)*0.5;
        r = Point2D.distance(cx,cy,width,height);
        bta = 360;
        //check if the end point is away from the start point...
        double dxc = tgt.getX()-width;
        double dyc = tgt.getY()-height;
        sqrtval = (dxc*dxc+dyc*dyc);
        // A squared distance above 1e-12 means the points are more than 1e-6 apart.
        if(sqrtval > 1e-12){
          //use a polyline through the bend point
          path.reset();
          path.moveTo((float)width, (float)height);
          path.lineTo((float)trips.getX(),(float)trips.getY());
          path.lineTo((float)tgt.getX(),(float)tgt.getY());
          return clipPathWithArrows(er,path,path,sp,tp);
        }
      }
      else {
        YCircle c = new YCircle(src,tgt,trips);
        YPoint cc = c.getCenter();
        cx = cc.getX();
        cy = cc.getY();
        r = c.getRadius();
        width = src.getX();
        height = src.getY();

        int ss = Geom.orientation(src, trips,tgt);
        if (ss==0)
          bta = 360.0;
        else {

          int ds = Geom.orientation(src,cc,tgt);

          double pc_x = src.getX()-cx;
          double pc_y = src.getY()-cy;
          double qc_x = tgt.getX()-cx;
          double qc_y = tgt.getY()-cy;

          double pcNorm = Math.sqrt(pc_x*pc_x+pc_y*pc_y);
          double qcNorm = Math.sqrt(qc_x*qc_x+qc_y*qc_y);

          double alpha = Math.acos((pc_x*qc_x+pc_y*qc_y)/(pcNorm*qcNorm));

          double alphaDeg;
          // alpha is the smaller angle between the center-to-source and center-to-target vectors.
          // If the center lies on the bend's side of the chord, the arc takes the larger part:
          // alpha 60 degrees gives 300. A center on the chord gives a half circle.
          if (ds==0)
            alphaDeg=180.0;
          else if (ds==ss)
            alphaDeg = 360.0-Geom.toDegrees(alpha);
          else
            alphaDeg = Geom.toDegrees(alpha);

          //the orientation of the triple gives the direction of the arc
          bta = -ss*alphaDeg;
        }
      }
    }else{
      // The full circle whose diameter runs from the source port to the first bend.
      width = er.getSourcePort().getX(sn);
      height = er.getSourcePort().getY(sn);
      cx = (exarc.getX()+width)/2;
      cy = (exarc.getY()+height)/2;
      r = Point2D.distance(cx,cy,width,height);
      bta = 360;
    }
    Arc2D.Float arc2 = new Arc2D.Float(Arc2D.OPEN);
    // The corner (cx-r, cy-r) makes a square frame of side 2r around the center.
    arc2.setFrameFromCenter(cx,cy,cx-r,cy-r);
    // The arc starts at the angle pointing to the source location.
    arc2.setAngleStart(new Point2D.Double(width,height));
    arc2.setAngleExtent(bta);
    PathIterator pi = arc2.getPathIterator(null,0.2f);
    GeneralPath p2 = new GeneralPath(GeneralPath.WIND_NON_ZERO,2);
    p2.append(pi,false);
    GeneralPath path2 = new GeneralPath(GeneralPath.WIND_NON_ZERO,er.bendCount()+4);

    byte flags = clipPathWithArrows(er,p2,path2,sp,tp);

    pi = path2.getPathIterator(null);

    path.reset();
    path.append(pi,false);
    return flags;
  }

  /**
   * Constructs a <code>smooth</code> <code>GeneralPath</code> representating the <code>er</code> EdgeRealizer 
   *
   */
  public static byte routeEdgePath(EdgeRealizer er, GeneralPath path, Point2D sp, Point2D tp) {
    byte flags = buildBendPath(er,path,sp,tp);
    smoothBendCorners(er,path);
    return flags;
  }

  /**
   * Rounds each bend of the polyline in path with a quadratic curve and writes the flattened
   * result back. Nothing happens without bends or for an empty path.
   */
  public static void smoothBendCorners(EdgeRealizer er, GeneralPath path) {
    if(er.bendCount()>0){
      PathIterator pi = path.getPathIterator(null);
      if(pi.isDone()) return;
      GeneralPath p2 = new GeneralPath(GeneralPath.WIND_NON_ZERO,er.bendCount()+2);

      float[] coordsPrev = new float[2];
      float[] coordsCurr = new float[2];
      float[] coordsNext = new float[2];
      float[] coordsCurrNext = new float[2];
      float[] cornerOffset = new float[2];

      pi.currentSegment(coordsCurr);
      pi.next();
      p2.moveTo(coordsCurr[0],coordsCurr[1]);
      pi.currentSegment(coordsNext);
      pi.next();

      //compute corner offsets for the first segment
      computeCornerOffset(coordsCurr,coordsNext,cornerOffset);

      // cornerOffset holds the scaled vector of the segment ending at the current corner:
      // subtracting it gives the curve start before the bend, the recomputed one the curve end
      // after it.
      while(!pi.isDone()){
        pi.currentSegment(coordsCurrNext);
        pi.next();
        if(coordsCurrNext[0] != coordsNext[0] || coordsCurrNext[1] != coordsNext[1]){
          coordsPrev[0] = coordsCurr[0];
          coordsPrev[1] = coordsCurr[1];
          coordsCurr[0] = coordsNext[0];
          coordsCurr[1] = coordsNext[1];
          coordsNext[0] = coordsCurrNext[0];
          coordsNext[1] = coordsCurrNext[1];
          // Collinear triples get no curve and no line, so a straight run stays one segment.
          if(Geom.orientation(coordsPrev[0], coordsPrev[1],
                          coordsNext[0], coordsNext[1],
                          coordsCurr[0], coordsCurr[1]) != 0){
            p2.lineTo(coordsCurr[0]-cornerOffset[0],coordsCurr[1]-cornerOffset[1]);
            //compute corner offsets for the next segment
            computeCornerOffset(coordsCurr,coordsNext,cornerOffset);

            p2.quadTo(coordsCurr[0],coordsCurr[1],coordsCurr[0]+cornerOffset[0],coordsCurr[1]+cornerOffset[1]);
            continue;
          }
          //compute corner offsets for the next segment
          computeCornerOffset(coordsCurr,coordsNext,cornerOffset);
          continue;
        }
        // A repeated point zeroes the offset, so the next curve begins exactly at the bend.
        cornerOffset[0] = 0;
        cornerOffset[1] = 0;
      }
      p2.lineTo(coordsNext[0],coordsNext[1]);
      path.reset();
      //flatten the quadratic curves into line segments
      pi = p2.getPathIterator(null,1);
      path.append(pi,false);
    }
  }

  private static void computeCornerOffset(float[] from, float[] to, float[] offset) {
    offset[0] = to[0] - from[0];
    offset[1] = to[1] - from[1];
    // Example: length 40 gives scale 0.25, an offset of 10; length 12 gives 0.5, an offset of 6.
    // Zero length falls in the first branch, so there is no division by zero.
    float length = (float)Math.sqrt(offset[0]*offset[0]+offset[1]*offset[1]);
    //short segments are rounded from their middle, longer ones at a distance of 10
    float scale = length < 20.0F ? 0.5F : 10.0F/length;
    offset[0] = scale*offset[0];
    offset[1] = scale*offset[1];
  }

  /**
   * Calculates whether a line segment intersects a rectangle.
   * @param r the rectangle
   * @return true if the segment has coordinate-points inside
   * the rectangle. false otherwise
   */
  public static boolean segmentIntersectsRect(Rectangle2D r,double x1,double y1, double x2, double y2) {
		double paxmin = r.getX();
		double paxmax = paxmin + r.getWidth();
		double paymin = r.getY();
		double paymax = paymin + r.getHeight();

		// Outcode bits: 1 left of paxmin, 2 right of paxmax, 4 at or below paymin, 8 at or above
		// paymax. Points on the border count as outside.
		int zf1 = 0;
		if (x1 <= paxmin)
			zf1 = zf1 | 1;
		if (x1 >= paxmax)
			zf1 = zf1 | 2;
		if (y1 <= paymin)
			zf1 = zf1 | 4;
		if (y1 >= paymax)
			zf1 = zf1 | 8;

		int zf2 = 0;
		if (x2 <= paxmin)
			zf2 = zf2 | 1;
		if (x2 >= paxmax)
			zf2 = zf2 | 2;
		if (y2 <= paymin)
			zf2 = zf2 | 4;
		if (y2 >= paymax)
			zf2 = zf2 | 8;

    /*
       Both end points outside the rectangle, on one side.
       Quick reject possible
    */
		if ((zf1 & zf2) != 0) {
      return false;
    }
    /*
       Both end points inside. Quick accept possible
    */
		if ((zf1 | zf2) == 0) {
      return true;
    }
    /*
       The difficult cases: intersect with the borders
    */
		double m = (y2 - y1) / (x2 - x1);
		double yt = (paymax - y1) / m + x1;
    /* top intersect */
		if (yt > paxmin && yt < paxmax) {
			return true;
    }
		yt = (paymin - y1) / m + x1;
    /* bottom intersect */
		if (yt > paxmin && yt < paxmax) {
      return true;
    }
		yt = (paxmin - x1) * m + y1;
    /* left intersect */
		if (yt > paymin && yt < paymax) {
      return true;
    }
		yt = (paxmax - x1) * m + y1;
    /* right intersect */
		if (yt > paymin && yt < paymax) {
      return true;
    }
    return false;
  }


  /**
   * Reverses the path 'p'.<br>
   */
  public static GeneralPath reversePath(GeneralPath p){
    PathIterator pi;
    // Curves are flattened with flatness 0.1 and all subpaths end up in one polyline; a close
    // segment repeats the previous point.
    pi = p.getPathIterator (null, .1);
    float coords[] = new float[2];
    float pathelem[] = new float[60];
    float pathelem2[];
    int pos = 0;
    while (!pi.isDone()) {
      pi.currentSegment (coords);
      pathelem[pos++] = coords[0];
      pathelem[pos++] = coords[1];
      if (pos == pathelem.length) {
        // Capacity doubles below 300, then grows by 300: 60, 120, 240, 480, 780.
        pathelem2 = new float[(pathelem.length < 300 ? pathelem.length * 2 : pathelem.length + 300)];
        System.arraycopy(pathelem, 0, pathelem2, 0, pathelem.length); 
        pathelem = pathelem2; 
      }
      pi.next();
      if (NodeRealizer.z) break;
    }
    GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO, pos/2 + 5);
    // coords still hold the last point, which starts the reversed path; the loop adds the rest
    // from the second to last back to the first.
    path.moveTo(coords[0],coords[1]);
    for (int i = pos-3; i >= 0; i -= 2) {
      if (NodeRealizer.z) return path;
      path.lineTo(pathelem[i-1],pathelem[i]);
    }
    return(path);
  }
}
