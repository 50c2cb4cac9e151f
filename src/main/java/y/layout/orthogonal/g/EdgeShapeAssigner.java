/*
 * Assigns shape strings to the edges of a planarized graph, gives each edge an integer weight, and
 * then runs orthogonalization through an OrthogonalRepresentation. assignShapes is the entry
 * point. It registers a subdivision handler, builds shapes around every node from orientation,
 * bend and marked flags, and sets weights. It then marks free nodes and lets ShapeWeightCalculator
 * turn this data into shape weights for layouter.orthogonalize(). Shapes are built per direction,
 * merged with the reversed shape of the reverse edge, and checked to equal reverseShape of that
 * reverse edge. Later edits restore the match with mirrorShape. Every collaborator arrives through
 * a setter and is used without null checks.
 */
package y.layout.orthogonal.g;

import java.util.ArrayList;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.layout.LayoutGraph;
import y.layout.orthogonal.c.OrthogonalRepresentation;
import y.layout.orthogonal.c.ShapeMode;
import y.layout.orthogonal.e.ShapeWeightCalculator;
import y.layout.planar.PlanarInformation;

/**
 * Before assignShapes runs, setLayouter, setOrthoInfo, setBendFlags, setSharedFlags,
 * setMarkedFlags, setNodeFlags and setFixedEdges must all be called, because their values are read
 * without null checks.
 */
public class EdgeShapeAssigner implements y.layout.orthogonal.c.ShapeAssigner
{

    /**
     * numBends stays 0 until assignShapes finishes. The default post processor is handed to
     * ShapeWeightCalculator unless setPostProcessor replaces it.
     */
    public EdgeShapeAssigner()
    {
        shapeMode = ShapeMode.DEFAULT;
        numBends = 0;
        spareEdgeMap = null;
        postProcessor = new y.layout.orthogonal.e.DefaultShapePostProcessor();
    }

    public void setShapeMode(ShapeMode shapeMode)
    {
        this.shapeMode = shapeMode;
    }

    /**
     * Also caches the graph. The cast throws ClassCastException if getGraph does not return a
     * LayoutGraph.
     */
    public void setLayouter(OrthogonalRepresentation layouter)
    {
        this.layouter = layouter;
        graph = (LayoutGraph)layouter.getGraph();
    }

    public void setOrthoInfo(y.layout.orthogonal.g.b.OrthogonalInfo orthoInfo)
    {
        this.orthoInfo = orthoInfo;
    }

    public void setBendFlags(EdgeMap bendFlags)
    {
        this.bendFlags = bendFlags;
    }

    public void setNodeFlags(NodeMap nodeFlags)
    {
        this.nodeFlags = nodeFlags;
    }

    /**
     * Holds the count from the last assignShapes call, and 0 before the first one.
     */
    public int getNumBends()
    {
        return numBends;
    }

    public void setFixedEdges(DataProvider fixedEdges)
    {
        this.fixedEdges = fixedEdges;
    }

    public void setSharedFlags(EdgeMap sharedFlags)
    {
        this.sharedFlags = sharedFlags;
    }

    public void setMarkedFlags(EdgeMap markedFlags)
    {
        this.markedFlags = markedFlags;
    }

    public void setCompact(boolean compact)
    {
        this.compact = compact;
    }

    public y.layout.orthogonal.e.ShapePostProcessor getPostProcessor()
    {
        return postProcessor;
    }

    public void setPostProcessor(y.layout.orthogonal.e.ShapePostProcessor postProcessor)
    {
        this.postProcessor = postProcessor;
    }

    public void assignShapes()
    {
        // Both maps are temporary and are disposed at the end of this method. bendEdges is filled
        // by assignEdgeShapes and weightEdges by assignEdgeWeights.
        EdgeMap bendEdges = graph.createEdgeMap();
        EdgeMap weightEdges = graph.createEdgeMap();
        PlanarInformation planar = (PlanarInformation)layouter.getPlanarInformation();
        // The handler gets the four edge maps and stays registered through createBendNodes. It is
        // removed before the maps it holds are disposed.
        EdgeMapSubdivisionHandler handler = new EdgeMapSubdivisionHandler(planar, bendFlags, sharedFlags, bendEdges, weightEdges);
        planar.addSubdivisionHandler(handler);
        assignEdgeShapes(bendEdges);
        assignEdgeWeights(weightEdges);
        FreeNodeMarker preprocessor = new FreeNodeMarker();
        preprocessor.setRepresentation(layouter);
        preprocessor.setOrthoInfo(orthoInfo);
        // This local map hides the nodeFlags field. The field was already read by
        // assignEdgeShapes, and this fresh map only carries the free-node marks to the calculator.
        NodeMap nodeFlags = graph.createNodeMap();
        preprocessor.markFreeNodes(nodeFlags);
        ShapeWeightCalculator postprocessor = new ShapeWeightCalculator();
        postprocessor.setRepresentation(layouter);
        postprocessor.setWeights(weightEdges);
        postprocessor.setFreeNodes(nodeFlags);
        postprocessor.setBendEdges(bendEdges);
        postprocessor.setCompact(compact);
        postprocessor.setPostProcessor(postProcessor);
        // The calculator fills shapeWeights in calculate(), so the map must exist before that call
        // and is read only after it.
        EdgeMap shapeWeights = graph.createEdgeMap();
        postprocessor.setShapeWeights(shapeWeights);
        postprocessor.calculate();
        // Starts as the graph's first edge, which is null on an empty graph. The loop replaces it
        // with the first routable edge whose shape is exactly "^" after assignEdgeShapes, if such
        // an edge exists.
        Edge e = graph.firstEdge();
        for (EdgeCursor ec1 = graph.edges(); ec1.ok(); ec1.next())
        {
            Edge e1 = ec1.edge();
            String shape = layouter.getShape(e1);
            if (!isRoutable(e1) || shape == null || !shape.equals("^"))
                continue;
            e = e1;
            break;
        }

        // Must come after postprocessor.calculate(), because shapeWeights is empty until then.
        layouter.setShapeWeights(shapeWeights, e, shapeMode);
        layouter.orthogonalize();
        // This must run after layouter.orthogonalize(), which computes the result the count is read from.
        numBends = postprocessor.getNumBends();
        // Bend nodes are created while the subdivision handler is still registered, so the maps it
        // was given still see the split edges.
        layouter.createBendNodes();
        planar.removeSubdivisionHandler(handler);
        graph.disposeEdgeMap(shapeWeights);
        graph.disposeEdgeMap(weightEdges);
        graph.disposeEdgeMap(bendEdges);
        graph.disposeNodeMap(nodeFlags);
    }

    private boolean isRoutable(Edge e)
    {
        // An edge counts as routable only if it is not shared and its orientation is nonzero.
        // Orientation 0 edges are skipped when choosing the start edge.
        return !sharedFlags.getBool(e) && orthoInfo.getOrientation(e) != 0;
    }

    private boolean isHorizontal(Edge e)
    {
        return orthoInfo.getOrientation(e) == 1;
    }

    private boolean isVertical(Edge e)
    {
        return orthoInfo.getOrientation(e) == 2;
    }

    private boolean isAxisAligned(Edge e)
    {
        return orthoInfo.getOrientation(e) == 1 || orthoInfo.getOrientation(e) == 2;
    }

    /**
     * A flag on either direction counts, so flagging one half of an edge pair is enough.
     */
    private boolean hasBend(Edge e)
    {
        Edge re = layouter.getReverse(e);
        return bendFlags.getBool(e) || bendFlags.getBool(re);
    }

    private boolean isMarked(Edge e)
    {
        Edge re = layouter.getReverse(e);
        return markedFlags.getBool(e) || markedFlags.getBool(re);
    }

    /**
     * The checks run in priority order. A bent edge gets 700 even if its orientation is 1 or 2; a
     * non-bent orientation 1 or 2 edge gets 500; a fixed edge (in either direction) gets 5;
     * anything else gets 1. fixedEdges is read only for edges reaching the third test.
     */
    private void assignEdgeWeights(EdgeMap weights)
    {
        Edge e;
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
        {
            e = ec.edge();
            if (hasBend(e))
                weights.setInt(e, 700);
            else
            if (isAxisAligned(e))
                weights.setInt(e, 500);
            else
            if (fixedEdges.getBool(e) || fixedEdges.getBool(layouter.getReverse(e)))
                weights.setInt(e, 5);
            else
                weights.setInt(e, 1);
        }

    }

    /**
     * Both arrays are indexed by edge index. shapes holds the part written when an edge is seen as
     * an out edge of a node, and reverseShapes holds the reversed shape that the reverse edge
     * contributes from the other end.
     */
    private void assignEdgeShapes(EdgeMap bendEdges)
    {
        String shapes[] = new String[graph.E()];
        String reverseShapes[] = new String[graph.E()];
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
        {
            Node n = nc.node();
            // Crossing nodes get no shapes here. They are shaped in their own pass below.
            boolean isCrossing = layouter.isCrossing(n);
            if (isCrossing)
                continue;
            Edge first = orthoInfo.getFirstOutEdge(n);
            if (first != null)
            {
                // A value of -1 means no bent orientation-1 edge has been found yet.
                int halfCount = -1;
                ArrayList bendPositions = new ArrayList();
                int positionCount = 0;
                // one cyclic pass over all out edges; remembers the position of the last horizontal one
                int pos = 0;
                // The cursor starts at first and wraps around. pos stops it after size() steps, so
                // each out edge is visited once.
                for (EdgeCursor ec = n.outEdges(first); pos < ec.size(); ec.cyclicNext())
                {
                    Edge e = ec.edge();
                    if (isHorizontal(e))
                    {
                        // Ends as the position of the last orientation-1 edge, or 0 if there is
                        // none. Edges after that position get no shape in this pass.
                        positionCount = pos;
                        if (hasBend(e))
                            halfCount = pos;
                        if (isMarked(e))
                            bendPositions.add(new Integer(pos));
                    }
                    pos++;
                }

                // Now the number of leading edges to shape. It is at least 1, so the start edge is
                // always shaped.
                positionCount++;
                // The pivot is the last bent orientation-1 edge. Failing that, it is the
                // lower-median marked position; failing that, positionCount/2. Example:
                // positionCount 4 with marks at 1, 3 and 4 gives index (3-1)/2=1, so pivot 3. With
                // no marks the pivot is 2.
                if (halfCount < 0)
                {
                    if (bendPositions.size() > 0)
                        halfCount = ((Integer)bendPositions.get((bendPositions.size() - 1) / 2)).intValue();
                    else
                        halfCount = positionCount / 2;
                }
                int counter = 0;
                for (EdgeCursor ec = n.outEdges(first); counter < positionCount; ec.cyclicNext())
                {
                    Edge e = ec.edge();
                    String shape = null;
                    // Edges before the pivot get a bend. Flagged nodes use "<^", orientation-1
                    // edges use "^<^", and others use "^<+".
                    if (counter < halfCount)
                    {
                        if (nodeFlags.getBool(n))
                            shape = "<^";
                        else
                        if (isHorizontal(e))
                            shape = "^<^";
                        else
                            shape = "^<+";
                        bendEdges.setBool(e, true);
                    }
                    if (counter == halfCount)
                    {
                        // On a flagged node with an even count, the pivot itself is also bent.
                        // Example: positionCount 4 gives "<^" instead of "^".
                        if (nodeFlags.getBool(n) && positionCount % 2 != 1)
                        {
                            shape = "<^";
                            bendEdges.setBool(e, true);
                        } else
                        {
                            if (isHorizontal(e))
                                shape = "^";
                            else
                                shape = "^+";
                            bendEdges.setBool(e, false);
                        }
                    }
                    if (counter > halfCount)
                    {
                        if (nodeFlags.getBool(n))
                            shape = ">^";
                        else
                        if (isHorizontal(e))
                            shape = "^>^";
                        else
                            shape = "^>+";
                        bendEdges.setBool(e, true);
                    }
                    shapes[e.index()] = shape;
                    Edge re = layouter.getReverse(e);
                    // Stores the reversed shape under the reverse edge's index. The merge below
                    // appends it to that edge's own shape.
                    reverseShapes[re.index()] = OrthogonalRepresentation.reverseShape(shape);
                    counter++;
                }

            }
            // This second pass starts at orthoInfo's first in edge but still walks out edges, and
            // it looks at orientation 2 instead of 1.
            Edge firstIn = orthoInfo.getFirstInEdge(n);
            if (firstIn != null)
            {
                int halfCount = -1;
                ArrayList bendPositions = new ArrayList();
                int positionCount = 0;
                boolean multipleBends = false;
                int pos = 0;
                for (EdgeCursor ec = n.outEdges(firstIn); pos < ec.size(); ec.cyclicNext())
                {
                    Edge e = ec.edge();
                    if (isVertical(e))
                    {
                        positionCount = pos;
                        if (hasBend(e))
                        {
                            // Seeing a second bent orientation-2 edge sets this flag, which later
                            // discards the bent-edge pivot.
                            if (halfCount != -1)
                                multipleBends = true;
                            halfCount = pos;
                        }
                        if (isMarked(e))
                            bendPositions.add(new Integer(pos));
                    }
                    pos++;
                }

                positionCount++;
                // The fallback here is the lower middle, (positionCount-1)/2, while the first pass
                // uses positionCount/2. Example: positionCount 4 gives 1 here and 2 there. A
                // marked median overrides the fallback; multiple bends force the middle.
                if (halfCount < 0)
                {
                    halfCount = (positionCount - 1) / 2;
                    if (bendPositions.size() > 0)
                        halfCount = ((Integer)bendPositions.get((bendPositions.size() - 1) / 2)).intValue();
                } else
                if (multipleBends)
                    halfCount = (positionCount - 1) / 2;
                int counter = 0;
                for (EdgeCursor ec = n.outEdges(firstIn); counter < positionCount; ec.cyclicNext())
                {
                    Edge e = ec.edge();
                    String shape = null;
                    if (counter < halfCount)
                    {
                        if (nodeFlags.getBool(n))
                            shape = ">_";
                        else
                        if (isVertical(e))
                            shape = "_>_";
                        else
                            shape = "_>+";
                        bendEdges.setBool(e, true);
                    } else
                    if (counter == halfCount)
                    {
                        if (nodeFlags.getBool(n) && positionCount % 2 != 1)
                        {
                            shape = ">_";
                            bendEdges.setBool(e, true);
                        } else
                        {
                            if (isVertical(e))
                                shape = "_";
                            else
                                shape = "_+";
                            bendEdges.setBool(e, false);
                        }
                    } else
                    if (counter > halfCount)
                    {
                        if (nodeFlags.getBool(n))
                            shape = "<_";
                        else
                        if (isVertical(e))
                            shape = "_<_";
                        else
                            shape = "_<+";
                        bendEdges.setBool(e, true);
                    }
                    // If both passes cover an edge, this write replaces the shape from the first
                    // pass.
                    shapes[e.index()] = shape;
                    Edge re = layouter.getReverse(e);
                    reverseShapes[re.index()] = OrthogonalRepresentation.reverseShape(shape);
                    counter++;
                }

            }
        }

        // Only crossing nodes with a first out edge are handled. They must have exactly four out
        // edges, or the exception below is thrown.
        NodeCursor nc = graph.nodes();
        do
        {
            if (!nc.ok())
                break;
            Node n = nc.node();
            Edge first = orthoInfo.getFirstOutEdge(n);
            boolean isCrossing = layouter.isCrossing(n);
            if (isCrossing && first != null)
            {
                EdgeCursor cc = n.outEdges(first);
                if (cc.size() != 4)
                    throw new RuntimeException("Node " + n + " is not a crossing!!");
                // The four edges are named by cyclic order from the first out edge, and all four
                // lose their bend flag.
                Edge out1 = cc.edge();
                bendEdges.setBool(out1, false);
                cc.cyclicNext();
                Edge in1 = cc.edge();
                bendEdges.setBool(in1, false);
                cc.cyclicNext();
                Edge out2 = cc.edge();
                bendEdges.setBool(out2, false);
                cc.cyclicNext();
                Edge in2 = cc.edge();
                bendEdges.setBool(in2, false);
                // When in1 has orientation 1, the bent-or-not state of in1 decides which pair of
                // opposite edges receives the turn characters "<" or ">".
                if (isHorizontal(in1))
                {
                    if (hasBend(in1))
                    {
                        shapes[out1.index()] = "<^";
                        shapes[in1.index()] = "^";
                        shapes[out2.index()] = ">_";
                        shapes[in2.index()] = "_";
                    } else
                    {
                        shapes[out1.index()] = "^";
                        shapes[in1.index()] = ">^";
                        shapes[out2.index()] = "_";
                        shapes[in2.index()] = "<_";
                    }
                    reverseShapes[layouter.getReverse(out1).index()] = OrthogonalRepresentation.reverseShape(shapes[out1.index()]);
                    reverseShapes[layouter.getReverse(in1).index()] = OrthogonalRepresentation.reverseShape(shapes[in1.index()]);
                    reverseShapes[layouter.getReverse(out2).index()] = OrthogonalRepresentation.reverseShape(shapes[out2.index()]);
                    reverseShapes[layouter.getReverse(in2).index()] = OrthogonalRepresentation.reverseShape(shapes[in2.index()]);
                } else
                {
                    // In this branch only out1 and out2 get shapes. in1 and in2 keep whatever
                    // their arrays already hold.
                    shapes[out1.index()] = "^";
                    shapes[out2.index()] = "_";
                    reverseShapes[layouter.getReverse(out1).index()] = OrthogonalRepresentation.reverseShape(shapes[out1.index()]);
                    reverseShapes[layouter.getReverse(out2).index()] = OrthogonalRepresentation.reverseShape(shapes[out2.index()]);
                }
            }
            nc.next();
        } while (true);
        // Merges the two halves. Both present gives their concatenation, one present gives that
        // one, and neither present leaves the edge's shape untouched.
        EdgeCursor ec = graph.edges();
        do
        {
            if (!ec.ok())
                break;
            Edge e = ec.edge();
            int index = e.index();
            String first = shapes[index];
            String second = reverseShapes[index];
            if (first != null && second != null)
                layouter.setShape(e, shapes[index] + reverseShapes[index]);
            else
            if (shapes[index] != null)
                layouter.setShape(e, shapes[index]);
            else
            if (reverseShapes[index] != null)
                layouter.setShape(e, reverseShapes[index]);
            ec.next();
        } while (true);
        // Enforces the invariant that every shaped edge has a shaped reverse equal to reverseShape
        // of its own shape. A mismatch aborts with a RuntimeException.
        ec = graph.edges();
        do
        {
            if (!ec.ok())
                break;
            Edge e = ec.edge();
            String shape = layouter.getShape(e);
            if (shape != null)
            {
                String reverse = layouter.getShape(layouter.getReverse(e));
                if (reverse == null)
                    throw new RuntimeException("Reverse shape of " + e + " is null !");
                if (!layouter.getShape(e).equals(OrthogonalRepresentation.reverseShape(layouter.getShape(layouter.getReverse(e)))))
                    throw new RuntimeException("Reverse shape of " + e + " shape: " + layouter.getShape(e) + " = " + layouter.getShape(layouter.getReverse(e)));
            }
            ec.next();
        } while (true);
        // Example: a merged "^" + "^" collapses to "^". mirrorShape then updates the reverse edge
        // to match.
        ec = graph.edges();
        do
        {
            if (!ec.ok())
                break;
            Edge e = ec.edge();
            String shape = layouter.getShape(e);
            if (shape != null)
            {
                String collapsed = collapseShape(shape);
                layouter.setShape(e, collapsed);
                layouter.mirrorShape(e);
            }
            ec.next();
        } while (true);
        // Here the cursor starts at n.outEdges()'s default first edge, not at orthoInfo's first
        // out edge.
        nc = graph.nodes();
        do
        {
            if (!nc.ok())
                break;
            Node n = nc.node();
            if (layouter.isCrossing(n))
            {
                EdgeCursor cc = n.outEdges();
                Edge out1 = cc.edge();
                String s1 = layouter.getShape(out1);
                cc.cyclicNext();
                Edge in1 = cc.edge();
                String s2 = layouter.getShape(in1);
                cc.cyclicNext();
                Edge out2 = cc.edge();
                String s3 = layouter.getShape(out2);
                cc.cyclicNext();
                Edge in2 = cc.edge();
                String s4 = layouter.getShape(in2);
                // Applies only when all four shapes match the same crossing type.
                if (matchesAllPatterns(1, s1, s2, s3, s4) || matchesAllPatterns(0, s1, s2, s3, s4))
                {
                    // matchesShapePair required a length of at least 2, so each stripped shape
                    // still keeps at least one character.
                    layouter.setShape(out1, s1.substring(1));
                    layouter.mirrorShape(out1);
                    bendEdges.setBool(out1, false);
                    layouter.setShape(in1, s2.substring(1));
                    layouter.mirrorShape(in1);
                    bendEdges.setBool(in1, false);
                    layouter.setShape(out2, s3.substring(1));
                    layouter.mirrorShape(out2);
                    bendEdges.setBool(out2, false);
                    layouter.setShape(in2, s4.substring(1));
                    layouter.mirrorShape(in2);
                    bendEdges.setBool(in2, false);
                }
            }
            nc.next();
        } while (true);
        // Shortens shapes that equal a fixed string exactly, with the string depending on which
        // end nodes are crossings. Example: an edge between two crossings with "<_<" becomes "<".
        ec = graph.edges();
        do
        {
            if (!ec.ok())
                break;
            Edge e = ec.edge();
            String shape = layouter.getShape(e);
            // Both calls compare against the same original shape, and their from strings differ,
            // so at most one replacement happens per edge.
            if (shape != null)
                if (layouter.isCrossing(e.source()) && layouter.isCrossing(e.target()))
                {
                    replaceShape(e, shape, "<_<", "<");
                    replaceShape(e, shape, ">_>", ">");
                } else
                if (layouter.isCrossing(e.source()))
                {
                    replaceShape(e, shape, "<_<_", "<_");
                    replaceShape(e, shape, ">_>_", ">_");
                } else
                if (layouter.isCrossing(e.target()))
                {
                    replaceShape(e, shape, "_<_<", "_<");
                    replaceShape(e, shape, "_>_>", "_>");
                } else
                {
                    replaceShape(e, shape, "_<_<_", "_<_");
                    replaceShape(e, shape, "_>_>_", "_>_");
                }
            ec.next();
        } while (true);
    }

    /**
     * Prints each node's crossing or bend status, orthoInfo's first in and out edges, and the
     * shape of every out edge to standard output.
     */
    private void dumpLayout(OrthogonalRepresentation layout)
    {
        for (NodeCursor nc = layout.getGraph().nodes(); nc.ok(); nc.next())
        {
            Node n = nc.node();
            System.out.print("node " + n);
            if (layout.isCrossing(n))
                System.out.print("\t (is crossing)");
            else
            if (layout.isBendNode(n))
                System.out.print("\t (is bend)");
            System.out.println();
            System.out.println("\t first in edge: " + orthoInfo.getFirstInEdge(n));
            System.out.println("\t first out edge: " + orthoInfo.getFirstOutEdge(n));
            for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next())
            {
                Edge e = ec.edge();
                System.out.println("\t shape to " + e.target() + " is " + layout.getShape(e));
            }

        }

    }

    /**
     * Replaces the shape only on an exact whole-string match, then calls mirrorShape on the edge as done
     * after every shape change here.
     */
    protected void replaceShape(Edge e, String shape, String from, String to)
    {
        if (shape.equals(from))
        {
            layouter.setShape(e, to);
            layouter.mirrorShape(e);
        }
    }

    /**
     * All four shapes must match the same crossingType; a mix of types returns false.
     */
    private boolean matchesAllPatterns(int crossingType, String shape1, String shape2, String shape3, String shape4)
    {
        return matchesShapePair(crossingType, shape1) && matchesShapePair(crossingType, shape2) && matchesShapePair(crossingType, shape3) && matchesShapePair(crossingType, shape4);
    }

    /**
     * Only the first two characters are compared. Null or shorter strings never match.
     */
    private boolean matchesShapePair(int crossingType, String shape)
    {
        if (shape == null || shape.length() < 2)
            return false;
        char first = shape.charAt(0);
        char second = shape.charAt(1);
        // The cycle ^ > _ < is written twice, so searching from pos1 finds the next occurrence of
        // the second character without wrapping. Example: "^<" gives pos1 0 and pos2 3, while "<^"
        // gives pos1 3 and pos2 4.
        String pattern1 = "^>_<^>_<";
        int pos1 = pattern1.indexOf(first);
        int pos2 = pattern1.indexOf(second, pos1);
        // A difference of 1 means the second character is the next in the cycle, as in "^>", "_<"
        // and "<^". A difference of 3 means it is the previous one, as in "^<". A doubled
        // character like "^^" gives 0 and matches neither type.
        if (crossingType == 1)
            return pos2 - pos1 == 1;
        else
            return pos2 - pos1 == 3;
    }

    // Drops repeated characters; turn characters '<' and '>' are always kept.
    private String collapseShape(String shape)
    {
        // Example: "^^>>^" becomes "^>>^". Repeated ^ characters merge, while both > characters
        // stay.
        StringBuffer buffer = new StringBuffer();
        char prev = ' ';
        for (int i = 0; i < shape.length(); i++)
        {
            char cur = shape.charAt(i);
            if (cur == '>' || cur == '<' || cur != prev)
                buffer.append(cur);
            prev = cur;
        }

        String result = buffer.toString();
        return result;
    }

    /**
     * These values equal the literals used in assignEdgeWeights: 1 default, 700 bent, 500
     * orientation 1 or 2, and 5 fixed.
     */
    public static final int DEFAULT_WEIGHT = 1;
    public static final int BEND_WEIGHT = 700;
    public static final int CROSSING_WEIGHT = 500;
    public static final int FIXED_WEIGHT = 5;
    public static final int SHAPE_WEIGHT = 500;
    public static final int MAX_WEIGHT = 5000;
    public static final int NO_SHAPE = 0;
    public static final int UNIT_WEIGHT = 1;
    protected LayoutGraph graph;
    protected OrthogonalRepresentation layouter;
    protected DataProvider fixedEdges;
    protected boolean compact;
    private y.layout.orthogonal.g.b.OrthogonalInfo orthoInfo;
    private EdgeMap bendFlags;
    private EdgeMap sharedFlags;
    private EdgeMap markedFlags;
    /**
     * Per-node flags read by assignEdgeShapes. Flagged nodes get the shorter "<^", ">^", ">_" and
     * "<_" shapes.
     */
    private NodeMap nodeFlags;
    private ShapeMode shapeMode;
    /**
     * Set from postprocessor.getNumBends() during assignShapes.
     */
    private int numBends;
    EdgeMap spareEdgeMap;
    protected y.layout.orthogonal.e.ShapePostProcessor postProcessor;
}
