/*
 * Builds a LayoutGraph copy of a graph given as a GraphInterface plus a GraphLayout, so geometry
 * can be computed on the copy and then written back. The constructor copies every node, then every
 * edge, and gives each copy its own node, edge and label layout objects initialized from the
 * original's. It records both directions of the correspondence in node and edge maps and in hash
 * maps. Data providers of the original are wrapped so that lookups on copied elements or label
 * layouts are redirected to their originals. syncStructure reconciles the copy after the original
 * changes, and commitLayoutToOriginalGraph pushes geometry and label model parameters back.
 */
package y.layout;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import y.base.DataAcceptor;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.GraphInterface;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.geom.YPoint;
import y.util.DataProviderAdapter;
import y.util.GraphCopier;

public class CopiedLayoutGraph extends LayoutGraph {
    /**
     * Layout object for each copied node, set in createNode(Object); getLayout supplies a default
     * for nodes that have none.
     */
    private NodeMap nodeLayouts;
    private EdgeMap edgeLayouts;
    /**
     * Array of label layouts per copied node; these objects are distinct from the original's label
     * layouts.
     */
    private NodeMap nodeLabelLayouts;
    private EdgeMap edgeLabelLayouts;
    /**
     * Reverse lookup from a copied label layout to the node that owns it, used by getFeature;
     * edgeLabelLayoutEdges does the same for edge labels.
     */
    private Map labelLayoutNodes;
    private Map edgeLabelLayoutEdges;
    /**
     * Copied node to its original, the inverse of copiedElements; toOriginal also uses it to
     * translate data provider lookups.
     */
    private NodeMap originalNodes;
    /**
     * Copied label layout to the original label layout, so wrapped data providers keyed by labels
     * still resolve.
     */
    private Map originalNodeLabelLayouts;
    private EdgeMap originalEdges;
    private Map originalEdgeLabelLayouts;
    // maps original nodes and edges to their copies
    private Map copiedElements;
    /**
     * Layout source read while copying and written by commitLayoutToOriginalGraph.
     */
    private GraphLayout originalLayout;
    /**
     * Structure source used for endpoint lookups in createEdge and by syncStructure.
     */
    private GraphInterface originalGraph;

    public CopiedLayoutGraph(LayoutGraph graph) {
        // Uses the same object as the layout source through a cast to GraphLayout.
        this(graph, (GraphLayout) graph);
    }

    public CopiedLayoutGraph(GraphInterface originalGraph, GraphLayout originalLayout) {
        this.labelLayoutNodes = new HashMap();
        this.edgeLabelLayoutEdges = new HashMap();
        this.originalGraph = originalGraph;
        this.originalLayout = originalLayout;
        this.nodeLayouts = this.createNodeMap();
        this.nodeLabelLayouts = this.createNodeMap();
        this.edgeLayouts = this.createEdgeMap();
        this.edgeLabelLayouts = this.createEdgeMap();
        this.originalNodes = this.createNodeMap();
        this.originalEdges = this.createEdgeMap();
        this.originalEdgeLabelLayouts = new HashMap();
        this.originalNodeLabelLayouts = new HashMap();
        this.copiedElements = new HashMap();
        // All maps above must exist before this point because createNode and createEdge write into
        // them. Nodes are copied before edges because createEdge finds each endpoint's copy
        // through copiedElements. Data providers are wrapped last.
        this.copyNodes(originalGraph);
        this.copyEdges(originalGraph);
        this.wrapDataProviders(originalGraph);
        // The original ID provider is captured once here. A copied node maps to its original
        // node's ID, or to the original node itself when the original graph has no ID provider.
        // Items that are not nodes, or nodes with no recorded original, yield null.
        final DataProvider origNodeProvider = originalGraph.getDataProvider(Layouter.NODE_ID_DPKEY);
        this.addDataProvider(Layouter.NODE_ID_DPKEY, new DataProviderAdapter() {
            public Object get(Object item) {
                if (item instanceof Node) {
                    Object result = CopiedLayoutGraph.this.originalNodes.get(item);
                    if (result != null) {
                        if (origNodeProvider != null) {
                            result = origNodeProvider.get(result);
                        }

                        return result;
                    }
                }

                return null;
            }
        });
        // Same scheme for edges: a copied edge whose original is o returns
        // origEdgeProvider.get(o), or o itself when no edge ID provider exists.
        final DataProvider origEdgeProvider = originalGraph.getDataProvider(Layouter.EDGE_ID_DPKEY);
        this.addDataProvider(Layouter.EDGE_ID_DPKEY, new DataProviderAdapter() {
            public Object get(Object item) {
                if (item instanceof Edge) {
                    Object result = CopiedLayoutGraph.this.originalEdges.get(item);
                    if (result != null) {
                        if (origEdgeProvider != null) {
                            result = origEdgeProvider.get(result);
                        }

                        return result;
                    }
                }

                return null;
            }
        });
    }

    /**
     * Registers a wrapper under every key the original graph exposes. Providers that are also
     * DataAcceptors get the writable wrapper, so writes through the copy reach the original.
     */
    private void wrapDataProviders(GraphInterface gi) {
        Object[] keys = gi.getDataProviderKeys();

        for (int i = 0; i < keys.length; ++i) {
            DataProvider dp = gi.getDataProvider(keys[i]);
            if (dp instanceof DataAcceptor) {
                this.addDataProvider(keys[i], new CopiedLayoutGraph.CopiedDataAcceptor(dp));
            } else {
                this.addDataProvider(keys[i], new CopiedLayoutGraph.CopiedDataProvider(dp));
            }
        }

    }

    private void copyEdges(GraphInterface gi) {
        // The loop body is empty because createEdge runs in the update clause, once per original
        // edge.
        for (Iterator it = gi.edgeObjects(); it.hasNext(); this.createEdge(it.next())) {
            ;
        }

    }

    /**
     * Copies one original edge between the copies of its source and target, which must already be
     * in copiedElements. The edge layout is built with the DefaultEdgeLayout constructor that
     * takes the original layout. Each label gets a fresh EdgeLabelLayoutImpl carrying the
     * original's oriented box, model parameter, label model and preferred placement, and is
     * registered for getFeature and for data provider translation.
     */
    public Edge createEdge(Object originalEdge) {
        Edge copy = this.createEdge((Node) this.copiedElements.get(this.originalGraph.getSource(originalEdge)), (Node) this.copiedElements.get(this.originalGraph.getTarget(originalEdge)));
        this.originalEdges.set(copy, originalEdge);
        this.copiedElements.put(originalEdge, copy);
        this.edgeLayouts.set(copy, new DefaultEdgeLayout(this.originalLayout.getEdgeLayout(originalEdge)));
        EdgeLabelLayout[] origLayouts = this.originalLayout.getEdgeLabelLayout(originalEdge);
        EdgeLabelLayout[] layouts = new EdgeLabelLayout[origLayouts.length];

        for (int i = 0; i < layouts.length; ++i) {
            EdgeLabelLayoutImpl eli = new EdgeLabelLayoutImpl();
            eli.setOrientedBox(origLayouts[i].getOrientedBox());
            eli.setModelParameter(origLayouts[i].getModelParameter());
            eli.setEdgeLabelModel(origLayouts[i].getLabelModel());
            eli.setPreferredPlacement(origLayouts[i].getPreferredPlacement());
            layouts[i] = eli;
            this.edgeLabelLayoutEdges.put(layouts[i], copy);
            this.originalEdgeLabelLayouts.put(layouts[i], origLayouts[i]);
        }

        this.edgeLabelLayouts.set(copy, layouts);
        return copy;
    }

    /**
     * The node and edge copy steps go through createNode(Object) and createEdge(Object), so
     * elements copied by a GraphCopier are registered like those from the constructor. The source
     * and target arguments are ignored because createEdge resolves endpoints through the original
     * graph. New target graphs are copies of an empty DefaultLayoutGraph, and both data hooks do
     * nothing.
     */
    protected GraphCopier.CopyFactory createGraphCopyFactory() {
        return new GraphCopier.CopyFactory() {
            public Node copyNode(Graph sourceGraph, Node v) {
                return CopiedLayoutGraph.this.createNode(v);
            }

            public Edge copyEdge(Graph sourceGraph, Node source, Node target, Edge e) {
                return CopiedLayoutGraph.this.createEdge(e);
            }

            public Graph createGraph() {
                return new CopiedLayoutGraph(new DefaultLayoutGraph());
            }

            public void preCopyGraphData(Graph sourceGraph, Graph targetGraph) {
            }

            public void postCopyGraphData(Graph sourceGraph, Graph targetGraph, Map originalsToCopies, Map copiesToOriginals) {
            }
        };
    }

    private void copyNodes(GraphInterface gi) {
        // Copies every original node; createNode runs in the update clause.
        for (Iterator it = gi.nodeObjects(); it.hasNext(); this.createNode(it.next())) {
            ;
        }

    }

    /**
     * Creates a node, records it in both correspondence maps, and gives it a DefaultNodeLayout
     * built from the original's layout. Its labels are fresh NodeLabelLayoutImpl objects holding
     * the original labels' oriented box, model parameter and label model. Calling it again for the
     * same original overwrites the copiedElements entry, which is how syncNodes replaces a removed
     * copy.
     */
    public Node createNode(Object originalNode) {
        Node copy = this.createNode();
        this.copiedElements.put(originalNode, copy);
        this.originalNodes.set(copy, originalNode);
        this.nodeLayouts.set(copy, new DefaultNodeLayout(this.originalLayout.getNodeLayout(originalNode)));
        NodeLabelLayout[] origLayouts = this.originalLayout.getNodeLabelLayout(originalNode);
        NodeLabelLayout[] layouts = new NodeLabelLayout[origLayouts.length];

        for (int i = 0; i < layouts.length; ++i) {
            NodeLabelLayoutImpl nli = new NodeLabelLayoutImpl();
            nli.setOrientedBox(origLayouts[i].getOrientedBox());
            nli.setModelParameter(origLayouts[i].getModelParameter());
            nli.setLabelModel(origLayouts[i].getLabelModel());
            layouts[i] = nli;
            this.labelLayoutNodes.put(layouts[i], copy);
            this.originalNodeLabelLayouts.put(layouts[i], origLayouts[i]);
        }

        this.nodeLabelLayouts.set(copy, layouts);
        return copy;
    }

    /**
     * Nodes are synchronized first so that edges created by syncEdges find copies of their
     * endpoints.
     */
    public void syncStructure() {
        this.syncNodes();
        this.syncEdges();
    }

    /**
     * Works in three passes. It gathers the current original edges into a set, removes copied
     * edges whose original is no longer in it, then copies each original edge that has no copy or
     * whose copy no longer belongs to a graph. For example, if original edge a was deleted and b
     * was added, the copy of a is removed and b is copied.
     */
    private void syncEdges() {
        // The capacity is only a sizing hint; the set's contents come from the original graph.
        HashSet originalEdges = new HashSet(this.edgeCount());

        Iterator it;
        Edge e;
        for (it = this.originalGraph.edgeObjects(); it.hasNext(); originalEdges.add(it.next())) {
            ;
        }

        EdgeCursor ec;
        for (ec = this.edges(); ec.ok(); ec.next()) {
            e = ec.edge();
            Object origEdge = this.getOriginalEdge(e);
            if (!originalEdges.contains(origEdge)) {
                this.removeEdge(e);
            }
        }

        for (it = originalEdges.iterator(); it.hasNext(); ) {
            Object origEdge = it.next();
            e = this.getCopiedEdge(origEdge);
            if (e == null || e.getGraph() == null) {
                this.createEdge(origEdge);
            }
        }

    }

    /**
     * Same three passes as syncEdges, applied to nodes: remove copies of vanished originals, then
     * create copies for originals that lack a live copy.
     */
    private void syncNodes() {
        HashSet originalNodes = new HashSet(this.nodeCount());

        Iterator it;
        Node n;
        for (it = this.originalGraph.nodeObjects(); it.hasNext(); originalNodes.add(it.next())) {
            ;
        }

        NodeCursor ec;
        for (ec = this.nodes(); ec.ok(); ec.next()) {
            n = ec.node();
            Object origNode = this.getOriginalNode(n);
            if (!originalNodes.contains(origNode)) {
                this.removeNode(n);
            }
        }

        for (it = originalNodes.iterator(); it.hasNext(); ) {
            Object origNode = it.next();
            n = this.getCopiedNode(origNode);
            if (n == null || n.getGraph() == null) {
                this.createNode(origNode);
            }
        }

    }

    /**
     * Nodes that got no layout from createNode(Object) receive an empty DefaultNodeLayout on first
     * access. It is stored, so repeated calls return the same object.
     */
    public NodeLayout getLayout(Node node) {
        NodeLayout nl = (NodeLayout) this.nodeLayouts.get(node);
        if (nl == null) {
            nl = new DefaultNodeLayout();
            this.nodeLayouts.set(node, nl);
        }

        return nl;
    }

    /**
     * Same lazy default as the node variant, for edges.
     */
    public EdgeLayout getLayout(Edge edge) {
        EdgeLayout el = (EdgeLayout) this.edgeLayouts.get(edge);
        if (el == null) {
            el = new DefaultEdgeLayout();
            this.edgeLayouts.set(edge, el);
        }

        return el;
    }

    /**
     * Nodes without labels get an empty array that is stored and reused, so the result is never
     * null.
     */
    public NodeLabelLayout[] getLabelLayout(Node node) {
        NodeLabelLayout[] layouts = (NodeLabelLayout[]) this.nodeLabelLayouts.get(node);
        if (layouts == null) {
            layouts = new NodeLabelLayout[0];
            this.nodeLabelLayouts.set(node, layouts);
        }

        return layouts;
    }

    public EdgeLabelLayout[] getLabelLayout(Edge edge) {
        EdgeLabelLayout[] layouts = (EdgeLabelLayout[]) this.edgeLabelLayouts.get(edge);
        if (layouts == null) {
            layouts = new EdgeLabelLayout[0];
            this.edgeLabelLayouts.set(edge, layouts);
        }

        return layouts;
    }

    /**
     * Only label layouts created by createNode are found; any other label layout yields null.
     */
    public Node getFeature(NodeLabelLayout l) {
        return (Node) this.labelLayoutNodes.get(l);
    }

    /**
     * Only label layouts created by createEdge are found; any other yields null.
     */
    public Edge getFeature(EdgeLabelLayout l) {
        return (Edge) this.edgeLabelLayoutEdges.get(l);
    }

    /**
     * Returns a GraphLayout view keyed by original elements. Each lookup maps the original to its
     * copy through copiedElements and returns the copy's layout objects, so reads see the copy's
     * current geometry before any commit. The bounding box is this graph's.
     */
    public GraphLayout getLayoutForOriginalGraph() {
        return new GraphLayout() {
            public NodeLayout getNodeLayout(Object n) {
                return CopiedLayoutGraph.this.getLayout((Node) CopiedLayoutGraph.this.copiedElements.get(n));
            }

            public EdgeLayout getEdgeLayout(Object e) {
                return CopiedLayoutGraph.this.getLayout((Edge) CopiedLayoutGraph.this.copiedElements.get(e));
            }

            public NodeLabelLayout[] getNodeLabelLayout(Object n) {
                return CopiedLayoutGraph.this.getLabelLayout((Node) CopiedLayoutGraph.this.copiedElements.get(n));
            }

            public EdgeLabelLayout[] getEdgeLabelLayout(Object e) {
                return CopiedLayoutGraph.this.getLabelLayout((Edge) CopiedLayoutGraph.this.copiedElements.get(e));
            }

            public Rectangle getBoundingBox() {
                return CopiedLayoutGraph.this.getBoundingBox();
            }
        };
    }

    /**
     * Writes the copy's geometry into the original layout objects: node size and then location,
     * edge end points and bends. For labels, only the model parameter is written back.
     */
    public void commitLayoutToOriginalGraph() {
        for (NodeCursor nc = this.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            Object origNode = this.originalNodes.get(n);
            NodeLayout nl = this.getLayout(n);
            if (nl != null) {
                NodeLayout origNl = this.originalLayout.getNodeLayout(origNode);
                origNl.setSize(nl.getWidth(), nl.getHeight());
                origNl.setLocation(nl.getX(), nl.getY());
            }

            NodeLabelLayout[] labels = this.getLabelLayout(n);
            if (labels != null) {
                NodeLabelLayout[] origLabels = this.originalLayout.getNodeLabelLayout(origNode);

                // The index runs over the labels present in both arrays and reads the copied array
                // at the same index as the original.
                for (int i = 0; i < Math.min(origLabels.length, labels.length); ++i) {
                    origLabels[i].setModelParameter(labels[i].getModelParameter());
                }
            }
        }

        for (EdgeCursor ec = this.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            Object origEdge = this.originalEdges.get(e);
            EdgeLayout el = this.getLayout(e);
            if (el != null) {
                EdgeLayout origEl = this.originalLayout.getEdgeLayout(origEdge);
                origEl.setSourcePoint(el.getSourcePoint());
                origEl.setTargetPoint(el.getTargetPoint());
                int i;
                // Bends are rewritten in place when the counts match; otherwise the original list
                // is cleared and rebuilt. For example, 3 bends in the copy against 2 in the
                // original clears the original and adds all 3.
                if (origEl.pointCount() != el.pointCount()) {
                    origEl.clearPoints();

                    for (i = 0; i < el.pointCount(); ++i) {
                        YPoint p = el.getPoint(i);
                        origEl.addPoint(p.getX(), p.getY());
                    }
                } else {
                    for (i = 0; i < el.pointCount(); ++i) {
                        YPoint p = el.getPoint(i);
                        origEl.setPoint(i, p.getX(), p.getY());
                    }
                }
            }

            EdgeLabelLayout[] labels = this.getLabelLayout(e);
            if (labels != null) {
                EdgeLabelLayout[] origLabels = this.originalLayout.getEdgeLabelLayout(origEdge);

                // As for node labels, only label indices present in both arrays are transferred.
                for (int i = 0; i < Math.min(origLabels.length, labels.length); ++i) {
                    origLabels[i].setModelParameter(labels[i].getModelParameter());
                }
            }
        }

    }

    /**
     * Reads the correspondence recorded when the copy was created; getOriginalEdge does the same
     * for edges.
     */
    public Object getOriginalNode(Node n) {
        return this.originalNodes.get(n);
    }

    public Object getOriginalEdge(Edge e) {
        return this.originalEdges.get(e);
    }

    /**
     * Reads copiedElements, the map that createNode and createEdge fill, keyed by the original
     * object.
     */
    public Node getCopiedNode(Object n) {
        return (Node) this.copiedElements.get(n);
    }

    public Edge getCopiedEdge(Object e) {
        return (Edge) this.copiedElements.get(e);
    }

    public GraphInterface getOriginalGraph() {
        return this.originalGraph;
    }

    /**
     * This is the layout that commitLayoutToOriginalGraph writes into.
     */
    public GraphLayout getOriginalLayout() {
        return this.originalLayout;
    }

    /**
     * Read-only wrapper around one original data provider. Each call first translates the key with
     * toOriginal. If no original is found, it returns null, 0, 0.0 or false without consulting the
     * wrapped provider.
     */
    class CopiedDataProvider implements DataProvider {
        DataProvider provider;

        CopiedDataProvider(DataProvider provider) {
            this.provider = provider;
        }

        public Object get(Object dataHolder) {
            // For example, get on a copied node whose original is o returns provider.get(o).
            Object original = this.toOriginal(dataHolder);
            return original != null ? this.provider.get(original) : null;
        }

        public int getInt(Object dataHolder) {
            Object original = this.toOriginal(dataHolder);
            return original != null ? this.provider.getInt(original) : 0;
        }

        public double getDouble(Object dataHolder) {
            Object original = this.toOriginal(dataHolder);
            return original != null ? this.provider.getDouble(original) : 0.0D;
        }

        public boolean getBool(Object dataHolder) {
            Object original = this.toOriginal(dataHolder);
            return original != null ? this.provider.getBool(original) : false;
        }

        // Maps a copied node, edge or label layout to its original; other objects are passed through.
        Object toOriginal(Object datahHolder) {
            if (datahHolder instanceof Node) {
                return CopiedLayoutGraph.this.originalNodes.get(datahHolder);
            } else if (datahHolder instanceof Edge) {
                return CopiedLayoutGraph.this.originalEdges.get(datahHolder);
            } else if (datahHolder instanceof NodeLabelLayout) {
                return CopiedLayoutGraph.this.originalNodeLabelLayouts.get(datahHolder);
            } else {
                // Objects other than these four kinds are passed unchanged, so a null key yields
                // null and therefore the default value.
                return datahHolder instanceof EdgeLabelLayout ? CopiedLayoutGraph.this.originalEdgeLabelLayouts.get(datahHolder) : datahHolder;
            }
        }
    }

    /**
     * Writable variant: writes keyed by copied elements go to the original's acceptor and so
     * change the original graph's data.
     */
    class CopiedDataAcceptor extends CopiedLayoutGraph.CopiedDataProvider implements DataAcceptor {
        DataAcceptor acceptor;

        CopiedDataAcceptor(DataProvider provider) {
            super(provider);
            // The cast holds because wrapDataProviders creates this wrapper only for providers
            // that are DataAcceptors.
            this.acceptor = (DataAcceptor) provider;
        }

        /**
         * Writes are forwarded under the original key; a key with no original is dropped rather
         * than stored.
         */
        public void set(Object item, Object value) {
            Object original = this.toOriginal(item);
            if (original != null) {
                this.acceptor.set(original, value);
            }

        }

        public void setInt(Object item, int value) {
            Object original = this.toOriginal(item);
            if (original != null) {
                this.acceptor.setInt(original, value);
            }

        }

        public void setDouble(Object item, double value) {
            Object original = this.toOriginal(item);
            if (original != null) {
                this.acceptor.setDouble(original, value);
            }

        }

        public void setBool(Object item, boolean value) {
            Object original = this.toOriginal(item);
            if (original != null) {
                this.acceptor.setBool(original, value);
            }

        }
    }
}
