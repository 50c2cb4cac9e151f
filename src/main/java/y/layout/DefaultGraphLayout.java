/*
 * Stores layouts for arbitrary graph element objects in hash maps keyed by those objects, with
 * getters that return null for objects never set. It also computes an integer bounding box from
 * the stored node and edge layouts.
 */
package y.layout;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import y.geom.YPoint;

public class DefaultGraphLayout implements GraphLayout {
    Map nodeLayouts = new HashMap();
    Map edgeLayouts = new HashMap();
    // shared by node and edge label layouts
    Map labelLayouts = new HashMap();

    public void setNodeLayout(Object node, NodeLayout nl) {
        this.nodeLayouts.put(node, nl);
    }

    public void setEdgeLayout(Object edge, EdgeLayout el) {
        this.edgeLayouts.put(edge, el);
    }

    public EdgeLayout getEdgeLayout(Object edge) {
        return (EdgeLayout) this.edgeLayouts.get(edge);
    }

    public NodeLayout getNodeLayout(Object node) {
        return (NodeLayout) this.nodeLayouts.get(node);
    }

    /**
     * Both label setters write into the same map, so edge labels set under a key object that
     * already has node labels replace them.
     */
    public void setNodeLabelLayout(Object node, NodeLabelLayout[] nll) {
        this.labelLayouts.put(node, nll);
    }

    public NodeLabelLayout[] getNodeLabelLayout(Object node) {
        return (NodeLabelLayout[]) this.labelLayouts.get(node);
    }

    public void setEdgeLabelLayout(Object edge, EdgeLabelLayout[] ell) {
        this.labelLayouts.put(edge, ell);
    }

    public EdgeLabelLayout[] getEdgeLabelLayout(Object edge) {
        return (EdgeLabelLayout[]) this.labelLayouts.get(edge);
    }

    /**
     * Node layouts contribute their full rectangles, edge layouts only their bend points, and
     * labels nothing. The extremes start at plus and minus Double.MAX_VALUE so that the first
     * value seen replaces them.
     */
    public Rectangle getBoundingBox() {
        double minx = 1.7976931348623157E308D;
        double miny = 1.7976931348623157E308D;
        double maxx = -1.7976931348623157E308D;
        double maxy = -1.7976931348623157E308D;

        Iterator layoutIt;
        for (layoutIt = this.nodeLayouts.values().iterator(); layoutIt.hasNext(); ) {
            NodeLayout nl = (NodeLayout) layoutIt.next();
            double x = nl.getX();
            double y = nl.getY();
            double width = nl.getWidth();
            double height = nl.getHeight();
            minx = Math.min(x, minx);
            miny = Math.min(y, miny);
            maxx = Math.max(x + width, maxx);
            maxy = Math.max(y + height, maxy);
        }

        for (layoutIt = this.edgeLayouts.values().iterator(); layoutIt.hasNext(); ) {
            EdgeLayout el = (EdgeLayout) layoutIt.next();

            for (int i = 0; i < el.pointCount(); ++i) {
                YPoint p = el.getPoint(i);
                minx = Math.min(p.getX(), minx);
                miny = Math.min(p.getY(), miny);
                maxx = Math.max(p.getX(), maxx);
                maxy = Math.max(p.getY(), maxy);
            }
        }

        // If the start value is still there, nothing contributed, and an empty rectangle with
        // width and height -1 is returned. Otherwise the bounds are rounded outward: a node at
        // (1.5, 2.2) of size 10 by 5 gives floor 1 and 2 and ceil 12 and 8, so the result is
        // Rectangle(1, 2, 11, 6).
        if (minx != 1.7976931348623157E308D || miny != 1.7976931348623157E308D) {
            minx = Math.floor(minx);
            miny = Math.floor(miny);
            maxx = Math.ceil(maxx);
            maxy = Math.ceil(maxy);
            return new Rectangle((int) minx, (int) miny, (int) (maxx - minx), (int) (maxy - miny));
        } else {
            return new Rectangle(0, 0, -1, -1);
        }
    }
}
