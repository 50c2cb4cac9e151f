package y.view;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JComponent;

import y.base.Node;
import y.base.NodeList;
import y.geom.YPoint;
import y.util.DataProviders;
import y.view.hierarchy.AutoBoundsFeature;
import y.view.hierarchy.DefaultHierarchyGraphFactory;
import y.view.hierarchy.GenericGroupNodeRealizer;
import y.view.hierarchy.GroupFeature;
import y.view.hierarchy.GroupNodeRealizer;
import y.view.hierarchy.HierarchyManager;

/**
 * Utility Class that allows to handle dropping of Nodes/Edges from outside the
 * Graph2DView onto the Graph2DView.<br>
 * To use this support class in a Graph2DView, only the two registration methods
 * {@link #createRealizerDropSupport(Graph2DView)} and
 * {@link #removeRealizerDropSupport(Graph2DView)} have to be invoked.<br>
 * If additional DnD capabilities are needed, this class can be extended.
 *
 * @see DropTarget
 */
public class DropSupport {
  private static final String MULTIPLEXER_KEY = "com.yworks.DropSupport.Multiplexer";

  /**
   * Whether the application runs on Mac OS. There, drags that support drag
   * images are started with a 1x1 drag image.
   */
  static boolean macOs = System.getProperty("os.name").toLowerCase().startsWith("mac os");

  /** The drag image used on Mac OS. */
  static BufferedImage dragImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

  /** The drag image offset used on Mac OS. */
  static Point dragImageOffset = new Point(0, 0);

  private HashMap realizersByToken = new HashMap();
  private long tokenCounter;

  /**
   * The object that is being dragged around.
   * @see #getNodeRealizer(Transferable)
   */
  Object draggedObject;

  private MoveSnapContext snapContext;
  boolean snappingEnabled;
  boolean previewEnabled = true;
  boolean indicatingSourceNode;

  DropTargetListener activeListener;

  /**
   * Looked up reflectively so the class still loads and runs where DropTargetDragEvent has no
   * getTransferable method. In that case the field is null and getTransferable always returns
   * null.
   */
  static final java.lang.reflect.Method getTransferableMethod;

  static {
    java.lang.reflect.Method someMethod = null;
    try {
      java.lang.Class dropTargetDragEventClass = DropTargetDragEvent.class;
      someMethod = dropTargetDragEventClass.getMethod("getTransferable");
    } catch (NoSuchMethodException e) {
      //able to work around this below
    } catch (Exception e) {
    } catch (Error e) {
    }
    getTransferableMethod = someMethod;
  }

  /**
   * Creates a new <code>DropSupport</code> instance.
   */
  public DropSupport() {
    // Orthogonal movement constraints are turned off because a dropped node is placed freely
    // rather than moved along an axis.
    snapContext = new MoveSnapContext(null);
    snapContext.setUsingOrthogonalMovementConstraints(false);
  }

  /**
   * Creates a new <code>DropSupport</code> instance and registers the DnD
   * support for <code>NodeRealizer</code>s and <code>EdgeRealizer</code>s.
   * @param view Specifies the <code>Graph2DView</code> on which support should
   * be extended.
   */
  public DropSupport(Graph2DView view) {
    this();
    createRealizerDropSupport(view);
  }

  // Start of Drag and Drop implementation

  /**
   * This flavor transfers a NodeToken.
   */
  private static final DataFlavor nodeFlavor = new DataFlavor(NodeToken.class, "Node");

  /**
   * This flavor transfers an EdgeToken.
   */
  private static final DataFlavor edgeFlavor = new DataFlavor(EdgeToken.class, "Edge");

  /**
   * This flavor transfers a DataToken.
   */
  private static final DataFlavor dataFlavor = new DataFlavor(DataToken.class, "Data");

  /**
   * Starts a DnD operation whose drop is handled by the given
   * <code>DropTargetListener</code>.
   */
  public void startDrag(DragSource source,
			final DropTargetListener dropTargetListener,
			final DragGestureEvent e,
			Cursor cursor) {
    // Setting the listener before startDrag makes the multiplexer use it directly in dragEnter,
    // whatever flavors are offered. dragDropEnd resets it for the next gesture.
    activeListener = dropTargetListener;
    // On Mac OS, drags that support drag images are started with a 1x1 image and zero offset. The
    // plain startDrag call below is used on every other platform.
    if (macOs && DragSource.isDragImageSupported()) {
      source.startDrag(e, cursor, dragImage, dragImageOffset,
	new ObjectTransferable(new DataToken()),
	new DragSourceAdapter() {
	  public void dragDropEnd(DragSourceDropEvent event) {
	    // reset
	    activeListener = null;
	  }
	});
      if (!NodeRealizer.alternateFlow) {
        return;
      }
    }
    source.startDrag(e, cursor, new ObjectTransferable(new DataToken()),
		     new DragSourceAdapter() {
      public void dragDropEnd(DragSourceDropEvent event) {
	// reset
	activeListener = null;
      }
    });
  }

  /**
   * Starts the DnD operation for NodeRealizer operations.
   */
  public void startDrag(
    DragSource source,
    NodeRealizer nr,
    DragGestureEvent e,
    Cursor cursor) {
    // Remembered so the drop target can resolve the realizer even without access to the
    // transferable. It is cleared again when the drag ends.
    this.draggedObject = nr;
    if (macOs && DragSource.isDragImageSupported()) {
      source.startDrag(e, cursor, dragImage, dragImageOffset,
	  createTransferable(nr),
	  new DragSourceAdapter() {
	    public void dragDropEnd(DragSourceDropEvent event) {
	      // reset
	      DropSupport.this.draggedObject = null;
	    }
	});
      if (!NodeRealizer.alternateFlow) {
        return;
      }
    }

    source.startDrag(e, cursor, createTransferable(nr),
        new DragSourceAdapter() {
      public void dragDropEnd(DragSourceDropEvent event) {
	// reset
	DropSupport.this.draggedObject = null;
      }
    });
  }

  /**
   * Starts the DnD operation for EdgeRealizer operations.
   */
  public void startDrag(
    DragSource source,
    EdgeRealizer er,
    DragGestureEvent e,
    Cursor cursor) {
    this.draggedObject = er;
    if (macOs && DragSource.isDragImageSupported()) {
      source.startDrag(e, cursor, dragImage, dragImageOffset,
	createTransferable(er),
        new DragSourceAdapter() {
	  public void dragDropEnd(DragSourceDropEvent event) {
	    // reset
	    DropSupport.this.draggedObject = null;
	  }
	});
      if (!NodeRealizer.alternateFlow) {
        return;
      }
    }
    source.startDrag(e, cursor, createTransferable(er),
			new DragSourceAdapter() {
      public void dragDropEnd(DragSourceDropEvent event) {
	// reset
	DropSupport.this.draggedObject = null;
      }
    });
  }

  /**
   * Determines when snapping should be performed with respect to dragging
   * Nodes onto the Graph2DView.
   * @return true if snapping should be performed
   */
  public boolean isSnappingEnabled() {
    return snappingEnabled;
  }

  /**
   * Specifies when snapping should be performed with respect to dragging
   * Nodes onto the Graph2DView.
   * @param enabled if true, snapping should be performed when dragging
   * Nodes onto the Graph2DView
   */
  public void setSnappingEnabled(boolean enabled) {
    this.snappingEnabled = enabled;
  }

  /**
   * Determines if a preview image of the dragged object should be displayed
   * during node drag operations.
   * @return true if the preview image should be displayed
   */
  public boolean isPreviewEnabled() {
    return previewEnabled;
  }

  /**
   * Specifies if the preview image of the dragged object should be displayed
   * during node drag operations.
   * @param enabled if true, the preview image should be displayed
   */
  public void setPreviewEnabled(boolean enabled) {
    this.previewEnabled = enabled;
  }

  /**
   * Determines when to indicate the dropped node's possible source Node.
   * @return true if the source node should be indicated when a
   * EdgeRealizer is dragged around.
   */
  public boolean isIndicatingSourceNode() {
    return indicatingSourceNode;
  }

  /**
   * Sets flag that determines when to indicate the dropped node's possible
   * source Node.
   * @param indicate if true, source node should be indicated
   */
  public void setIndicatingSourceNode(boolean indicate) {
    this.indicatingSourceNode = indicate;
  }

  /**
   * Returns the snapping context this DnD handler uses to calculate
   * snapping locations and to draw snapping guide lines.
   * @return the context of this DnD handler
   */
  public MoveSnapContext getSnapContext() {
    return snapContext;
  }

  /**
   * Specifies the snapping context this DnD handler uses to calculate
   * snapping locations and to draw snapping guide lines.
   */
  public void setSnapContext(MoveSnapContext context) {
    this.snapContext = context;
  }

  /**
   * This method determines the <code>NodeRealizer</code> that is currently
   * being dragged around.
   * It is used to implement the <code>dragXXX</code> methods of <code>
   * DropTargetListener</code>.
   * This implementation tries to determine a <code>NodeRealizer</code> from
   * the specified <code>Transferable</code>. If that fails, it returns the
   * <code>NodeRealizer</code> set with {@link #startDrag(DragSource, NodeRealizer,
   * java.awt.dnd.DragGestureEvent, Cursor)}.
   * @return the <code>NodeRealizer</code> that is currently being dragged
   * around; <b>null</b> if no such <code>NodeRealizer</code> can be
   * determined
   * @see #getEdgeRealizer(Transferable)
   */
  NodeRealizer getNodeRealizer(Transferable transferable) {
    NodeRealizer nr = null;
    // draggedObject is the fallback for drags that started inside this instance. If the
    // transferable carries a node token, the token lookup overrides it.
    if (draggedObject instanceof NodeRealizer) {
      nr = (NodeRealizer)draggedObject;
    }

    // A null transferable happens when the event offers no getTransferable (see
    // getTransferableMethod) or throws; only the in-process draggedObject can be used then.
    if (transferable == null) {
      return nr;
    }

    try {
      // Try to determine if NodeRealizer is transferred
      NodeToken token = (NodeToken)transferable.getTransferData(nodeFlavor);
      // If the token is unknown, realizersByToken.get yields null and dereferencing it throws a
      // RuntimeException. That exception is swallowed below, so nr keeps the value derived from
      // draggedObject.
      nr = (NodeRealizer)((WeakReference)realizersByToken.get(token.token)).get();
    } catch (UnsupportedFlavorException ignored) {
    } catch (IOException ignored) {
    } catch (RuntimeException ignored) {
    }
    return nr;
  }

  /**
   * This method determines the EdgeRealizer that is currently being dragged
   * around.
   * It is used to implement the dragXXX methods of DropTargetListener.
   * This implementation tries to determine an EdgeRealizer from the
   * specified Transferable. If that fails, it returns the EdgeRealizer set with
   * {@link #startDrag(DragSource, EdgeRealizer, DragGestureEvent, Cursor)}.
   * @return the EdgeRealizer that is currently being dragged around;
   *   null if no such EdgeRealizer can be determined
   * @see #getNodeRealizer(Transferable)
   */
  EdgeRealizer getEdgeRealizer(Transferable transferable) {
    EdgeRealizer er = null;

    if (draggedObject instanceof EdgeRealizer) {
      // Drag started from JVM -> We know the EdgeRealizer itself ...
      er = (EdgeRealizer)draggedObject;
    }

    if (transferable == null) {
      return er;
    }

    try {
      // ... if not try to determine if EdgeRealizer is transferred.
      EdgeToken token = (EdgeToken)transferable.getTransferData(edgeFlavor);
      // As with nodes, an unknown token causes a RuntimeException that is ignored, so er stays as
      // derived from draggedObject.
      er = (EdgeRealizer)((WeakReference)realizersByToken.get(token.token)).get();
    } catch (UnsupportedFlavorException ignored) {
    } catch (IOException ignored) {
    } catch (RuntimeException ignored) {
    }
    return er;
  }

  // End of Drag and Drop implementation

  /**
   * Creates a drop support for the given <code>Graph2DView</code> enabling basic
   * DnD and allowing to set custom listeners using
   * {@link #setListener(Graph2DView, DataFlavor, DropTargetListener)}.
   * @see #createRealizerDropSupport(Graph2DView)
   * @see #removeSupport(Graph2DView)
   */
  public void createSupport(Graph2DView view) {
    JComponent component = view.getCanvasComponent();
    DropListenerMultiplexer multiplexer = getMultiplexer(component);
    if (multiplexer == null) {
      multiplexer = new DropListenerMultiplexer();

      // The DropTarget constructor installs itself on the component. The multiplexer stored as a
      // client property marks the canvas as already equipped, so repeated calls do not stack
      // targets.
      new CanvasDropTarget(component, multiplexer);
      component.putClientProperty(MULTIPLEXER_KEY, multiplexer);
    }
  }

  /**
   * Removes the drop support for the given <code>Graph2DView</code>.
   * @see #createSupport(Graph2DView)
   */
  public void removeSupport(Graph2DView view) {
    JComponent component = view.getCanvasComponent();
    DropListenerMultiplexer multiplexer = getMultiplexer(component);
    if (multiplexer != null) {
      multiplexer.clearListeners();
      component.putClientProperty(MULTIPLEXER_KEY, null);
      // The drop target is removed only if it is the one installed by createSupport; any other
      // DropTarget set on the component is left in place.
      if (component.getDropTarget() instanceof CanvasDropTarget) {
        component.setDropTarget(null);
      }
    }
  }

  /**
   * Registers DnD support for <code>NodeRealizer</code>s and
   * <code>EdgeRealizer</code>s on the given <code>Graph2DView</code>.
   */
  public void createRealizerDropSupport(Graph2DView view) {
    setListener(view, nodeFlavor, new NodeDropListener(view));
    setListener(view, edgeFlavor, new EdgeDropListener(view));
  }

  /**
   * Removes DnD support for <code>NodeRealizer</code>s and
   * <code>EdgeRealizer</code>s from the given <code>Graph2DView</code>.
   */
  public void removeRealizerDropSupport(Graph2DView view) {
    setListener(view, nodeFlavor, null);
    setListener(view, edgeFlavor, null);
  }

  /**
   * Sets a custom listener for a specific data flavor to handle drop events.
   */
  public void setListener(Graph2DView view, DataFlavor flavor,
      DropTargetListener dtl) {
    JComponent component = view.getCanvasComponent();
    DropListenerMultiplexer multiplexer = getMultiplexer(component);
    // Clearing a listener never creates support; only a non-null listener installs the multiplexer
    // lazily.
    if (multiplexer == null && dtl != null) {
      createSupport(view);
      multiplexer = getMultiplexer(component);
    }
    if (multiplexer != null) {
      multiplexer.registerListener(flavor, dtl);
    }
  }

  /**
   * Removes a custom listener for a specific data flavor.
   */
  public void removeListener(Graph2DView view, DataFlavor flavor) {
    setListener(view, flavor, null);
  }

  private DropListenerMultiplexer getMultiplexer(JComponent component) {
    return ((DropListenerMultiplexer) component.getClientProperty(MULTIPLEXER_KEY));
  }

  //
  // Source indicator handling
  //

  /**
   * Determines the bounds of the source node indicator on the given view.
   * This implementation returns the bounds of the node enlarged by ten
   * units on each side.
   */
  protected Rectangle getSourceNodeIndicatorBounds(NodeRealizer nr) {
    double x = nr.getX();
    double y = nr.getY();

    // For example, a node at x=10.4 with width 30 gives minX = 10 - 10 = 0 and maxX = ceil(40.4) +
    // 10 = 51, so the width is 51. Floor and ceil keep the rectangle covering the fractional
    // bounds.
    final int minBorder = 10;
    int minX = (int) Math.floor(x) - minBorder;
    int maxX = (int) Math.ceil(x + nr.getWidth()) + minBorder;
    int minY = (int) Math.floor(y) - minBorder;
    int maxY = (int) Math.ceil(y + nr.getHeight()) + minBorder;
    return new Rectangle(minX, minY, maxX - minX, maxY - minY);
  }

  /**
   * Renders the source node indicator for the given view.
   * This implementation uses {@link MovePortMode#drawNodeIndicator(Graphics2D, NodeRealizer)
   * MovePortMode.drawNodeIndicator(Graphics2D, NodeRealizer)}.
   * After the search for a source node, this {@link DropSupport} will fire repaint
   * events for the bounds determined by {@link #getSourceNodeIndicatorBounds(y.view.NodeRealizer)
   * getSourceNodeIndicatorBounds(NodeRealizer)}.
   *
   * @see #getSourceNodeIndicatorBounds(y.view.NodeRealizer)
   */
  protected void drawSourceNodeIndicator(Graphics2D gfx, NodeRealizer nr) {
    MovePortMode.drawNodeIndicator(gfx, nr);
  }

  /**
   * Iterates over the view modes of the given <code>Graph2DView</code> and returns
   * the last <code>EditMode</code> instance found.
   */
  protected EditMode findEditMode(Graph2DView view) {
    boolean alternateFlow = NodeRealizer.alternateFlow;
    EditMode editMode = null;
    for (Iterator it = view.getViewModes(); it.hasNext();) {
      ViewMode viewMode = (ViewMode) it.next();
      if (viewMode instanceof EditMode) {
        editMode = (EditMode) viewMode;
        if (alternateFlow) {
          break;
        }
      }
    }
    return editMode;
  }

  /**
   * Returns null whenever the method is unavailable or the call fails; callers must handle a null
   * transferable.
   */
  private Transferable getTransferable(DropTargetDragEvent e) {
    Transferable transferable = null;
    if (getTransferableMethod != null) {
      try {
        transferable = (Transferable)getTransferableMethod.invoke(e);
      } catch (InvocationTargetException ex) {
        //able to work with null return value, so ignore
      } catch (IllegalAccessException ea) {
        //able to work with null return value, so ignore
      } catch (Exception ignored) {
      } catch (Error ignored) {
      }
    }
    return transferable;
  }

  /**
   * Tries to drop the given <code>NodeRealizer</code> at the specified location
   * on the given <code>Graph2DView</code>.
   * This implementation forwards to {@link #createNode(Graph2DView, NodeRealizer, double, double)}
   * and then does a {@link Graph2D#updateViews()}.
   *
   * @return true if successful; false otherwise
   */
  protected boolean dropNodeRealizer(Graph2DView view, NodeRealizer nr,
      double x, double y) {
    Node node = createNode(view, nr, x, y);
    if (node != null) {
      view.getGraph2D().updateViews();
      return true;
    } else {
      return false;
    }
  }

  /**
   * Creates the <code>Node</code> for the given <code>NodeRealizer</code> at
   * the specified location on the given <code>Graph2DView</code>.
   * This implementation transparently handles the insertion of a hierarchy node
   * if the hierarchy feature is activated for the graph.
   * @param view The <code>Graph2DView</code> that indicates the <code>Graph2D</code>
   * to use.
   * @param nr Provides the <code>NodeRealizer</code> to use for node creation.
   * @param x specifies the location of the newly created node
   * @param y specifies the location of the newly created node
   * @return the newly create Node; <b>null</b> if no node has been created
   */
  protected Node createNode(Graph2DView view, NodeRealizer nr, double x, double y) {
    Graph2D graph = view.getGraph2D();

    // A copy is used so the dragged template realizer is never attached to the graph and can be
    // dropped again.
    NodeRealizer newNr = nr.createCopy();
    if (view.getGridMode()) {
      // Rounds the center to the nearest grid point. With resolution 10, x=23 gives floor(2.8)*10
      // = 20 and x=26 gives floor(3.1)*10 = 30.
      final double gr = view.getGridResolution();
      // snap the center to the grid
      newNr.setCenter(Math.floor(x / gr + 0.5) * gr,
                      Math.floor(y / gr + 0.5) * gr);
      if (NodeRealizer.alternateFlow) {
        newNr.setCenter(x, y);
      }
    } else {
      newNr.setCenter(x, y);
    }

    HierarchyManager hierarchyManager = view.getGraph2D().getHierarchyManager();
    Node parent = null;
    if (hierarchyManager != null) {
      HitInfo hit = getHitInfo(view, x, y);
      parent = hit.getHitNode();
      // A hit on a non-group node places the new node beside it, in that node's parent group; a
      // hit on a group node places it inside that group.
      if (parent != null) {
        if (hierarchyManager.isGroupNode(parent)) {
          ;
        } else {
          parent = hierarchyManager.getParentNode(parent);
        }
      }
    }

    // The pre and post events wrap node creation and reparenting so that both are seen as one
    // compound change.
    if (parent != null) {
      graph.firePreEvent();
    }

    Node n = createNodeWithHierarchy(graph, newNr);


    if (parent != null) {
      setParent(n, parent);
      graph.firePostEvent();
    }

    return n;
  }

  /**
   * Creates a <code>HitInfo</code> instance for determining the node at the
   * specified world coordinates on the given <code>Graph2DView</code>.
   * This implementation
   * forwards to {@link Graph2DView#getHitInfoFactory()} if the view has one.
   * @param view Specified the <code>Graph2DView</code> instance to use.
   * @param worldX the horizontal coordinate of the requested mouse location
   * @param worldY the vertical coordinate of the requested mouse location
   * @return a HitInfo instance for determining the node at the
   * specified world coordinates
   */
  private HitInfo getHitInfo(Graph2DView view, double worldX, double worldY) {
    if (view.getHitInfoFactory() == null) {
      // Without a factory, a hit info is built directly with the flag true and the value 4; with a
      // factory, the factory is asked using the value 1.
      return new HitInfo(view, worldX, worldY, true, 4);
    } else {
      return view.getHitInfoFactory().createHitInfo(worldX, worldY, 1, true);
    }
  }

  /**
   * Constructs a node for the given graph and node realizer.
   * If the passed <code>NodeRealizer</code> is a proxy,
   * its realizer delegate determines whether a group or folder node is created.
   * In addition, this method takes care of creating hierarchy nodes, if
   * the graph has a hierarchy node manager instantiated.
   * This method is a helper for {@link #createNode(Graph2DView, NodeRealizer, double, double)}.
   *
   * @param graph The <code>Graph2D</code> instance where to
   * create the node.
   * @param nr The node realizer to use for the created node.
   * @return the newly create Node
   * @see #createNode(Graph2DView, NodeRealizer, double, double)
   */
  private Node createNodeWithHierarchy(Graph2D graph, NodeRealizer nr) {
    boolean alternateFlow = NodeRealizer.alternateFlow;
    NodeRealizer rdl = nr;
    NodeRealizer rep = nr;
    if (nr instanceof ProxyShapeNodeRealizer) {
      ProxyShapeNodeRealizer proxy = (ProxyShapeNodeRealizer) nr;
      rdl = proxy.getRealizerDelegate();
      // A proxy holding several realizers uses the delegate for the node's current state and
      // another realizer as the alternate. The alternate is moved to the delegate's center so that
      // switching between them does not shift the node.
      if (proxy.realizerCount() > 1) {
        rep = rdl == proxy.getRealizer(0) ?
              proxy.getRealizer(1) :
              proxy.getRealizer(0);
        rep.setCenter(rdl.getCenterX(), rdl.getCenterY());
        if (alternateFlow) {
          rep = rdl;
        }
      } else {
        rep = rdl;
      }
    }

    HierarchyManager hierarchy = graph.getHierarchyManager();
    // Group or folder realizers are honored only through a DefaultHierarchyGraphFactory, because
    // their defaults are temporarily swapped on it. Any other factory falls back to creating a
    // plain node.
    if (hierarchy != null &&
	(rdl instanceof GroupNodeRealizer || rdl instanceof GenericGroupNodeRealizer) &&
	hierarchy.getGraphFactory() instanceof DefaultHierarchyGraphFactory) {
      DefaultHierarchyGraphFactory hgf =
	  hierarchy.getGraphFactory();

      // store old defaults
      NodeRealizer oldDgnr = hgf.getDefaultGroupNodeRealizer();
      NodeRealizer oldDfnr = hgf.getDefaultFolderNodeRealizer();

      Node node;
      graph.firePreEvent();
      // A closed group feature on the delegate means a folder node is created, with rep as its
      // group form; otherwise a group node is created with rep as its folder form.
      if (((GroupFeature) rdl).isGroupClosed()) {
	// create folder node
        hgf.setDefaultGroupNodeRealizer(rep);
        hgf.setDefaultFolderNodeRealizer(rdl);
	node = hierarchy.createFolderNode(graph);
        if (alternateFlow) {
          hgf.setDefaultGroupNodeRealizer(rdl);
          hgf.setDefaultFolderNodeRealizer(rep);
          node = hierarchy.createGroupNode(graph);
        }
      } else {
	// create group node
        hgf.setDefaultGroupNodeRealizer(rdl);
        hgf.setDefaultFolderNodeRealizer(rep);
	node = hierarchy.createGroupNode(graph);
      }
      graph.firePostEvent();

      // re-set old defaults
      hgf.setDefaultFolderNodeRealizer(oldDfnr);
      hgf.setDefaultGroupNodeRealizer(oldDgnr);

      return node;

    } else {
      // create simple node
      return graph.createNode(nr);
    }
  }

  /**
   * Makes the given parent node the parent of the given node.
   * This method is a helper for {@link #createNode(Graph2DView, NodeRealizer, double, double)}
   * and disables the auto bounds of the parent node while the parent is set.
   */
  protected void setParent(Node node, Node parent) {
    Graph2D graph = (Graph2D) node.getGraph();
    HierarchyManager hierarchy = HierarchyManager.getInstance(graph);

    AutoBoundsFeature autoBounds = null;
    if (parent != null) {
      autoBounds = graph.getRealizer(parent).getAutoBoundsFeature();
    }
    // Auto bounds on the parent are disabled while reparenting so the parent keeps its size when
    // the child is added. The realizer backup is taken before that change.
    boolean updateParentAutoBounds = autoBounds != null &&
                                     autoBounds.isAutoBoundsEnabled();

    if (updateParentAutoBounds) {
      graph.backupRealizers(new NodeList(parent).nodes());
      autoBounds.setAutoBoundsEnabled(false);
    }

    try {
      hierarchy.setParentNode(node, parent);
    } finally {
      // re-enable auto bounds even if setParentNode fails
      if (updateParentAutoBounds) {
	autoBounds.setAutoBoundsEnabled(true);
      }
    }
  }

  /**
   * Tries to drop the given <code>EdgeRealizer</code> at the specified location
   * on the given <code>Graph2DView</code>.
   * This implementation forwards the new edge creation to {@link CreateEdgeMode}.
   * The specified location and <code>EdgeRealizer</code> are used to simulate
   * the user interaction with the given <code>Graph2DView</code> and perform the
   * creation of the new edge.
   *
   * @return true if successful; false otherwise
   * @see CreateEdgeMode
   */
  protected boolean dropEdgeRealizer(Graph2DView view, EdgeRealizer er,
      double x, double y) {
    boolean alternateFlow = NodeRealizer.alternateFlow;

    // find edit mode
    EditMode editMode = findEditMode(view);
    // Edge drops work only through an EditMode with edge creation allowed and no active child
    // mode. The edge is created by replaying mouse events into its CreateEdgeMode.
    if (editMode != null && isEdgeCreationAllowed(editMode)) {
      if (editMode.getChild() == null) {
        ViewMode viewMode = editMode.getCreateEdgeMode();
        if (viewMode instanceof CreateEdgeMode) {
          CreateEdgeMode cem = (CreateEdgeMode) viewMode;

          Graph2D graph = view.getGraph2D();
          EdgeRealizer oldDefER = graph.getDefaultEdgeRealizer();
          // The dropped realizer becomes the graph default so that CreateEdgeMode creates the edge
          // with it. The previous default is restored on every path.
          if (er != null) {
            graph.setDefaultEdgeRealizer(er);
          }

          // drag in view coordinates
          Point p = new Point(view.toViewCoordX(x), view.toViewCoordY(y));

          Node sourcePort = null;
          // An unattached CreateEdgeMode has no view for hit testing, so the view is attached only
          // for the hit test and detached again afterwards.
          if (cem.view == null) {
            // the hit test needs the view, so assign it temporarily
            cem.view = view;
            sourcePort = cem.getHitInfo(x, y).getHitNode();
            cem.view = null;
            if (alternateFlow) {
	      sourcePort = cem.getHitInfo(x, y).getHitNode();
            }
          } else {
            sourcePort = cem.getHitInfo(x, y).getHitNode();
          }
          if (sourcePort != null && cem.acceptSourceNode(sourcePort, x, y)) {
            if (graph.isSelected(sourcePort)) {
              // deselect source node
              graph.setSelected(sourcePort, false);
            }

            // Synthetic events get increasing timestamps that start slightly in the past. The
            // value 0x010 is InputEvent.BUTTON1_MASK, so the events look like a left-button press,
            // drag and release.
            long t = System.currentTimeMillis() - 6L;
            editMode.mousePressed(new MouseEvent(view.getCanvasComponent(),
                                                 MouseEvent.MOUSE_PRESSED, t++, 0x010,
                                                 p.x, p.y, 0, false,
                                                 MouseEvent.BUTTON1));
            // A drag far from the press point, here 1000 pixels in each direction, exceeds any
            // drag threshold and makes EditMode hand over to CreateEdgeMode as its child.
            editMode.mouseDragged(new MouseEvent(view.getCanvasComponent(),
                                                 MouseEvent.MOUSE_DRAGGED, t++, 0x010,
                                                 p.x + 1000, p.y + 1000, 0, false));
            // If EditMode did not switch to CreateEdgeMode, the gesture is finished with a drag
            // back and a release at the drop point, and the drop is still reported as successful.
            if (editMode.getChild() != cem) {
              // recover from wrong initial drag position
              editMode.mouseDragged(new MouseEvent(view.getCanvasComponent(),
                                                   MouseEvent.MOUSE_DRAGGED, t++, 0x010,
                                                   p.x, p.y, 0, false));
              editMode.mouseReleased(new MouseEvent(view.getCanvasComponent(),
                                                    MouseEvent.MOUSE_RELEASED, t++, 0,
                                                    p.x, p.y, 0, false,
                                                    MouseEvent.BUTTON1));
              view.getGraph2D().updateViews();

              if (alternateFlow) {
                ;
              } else {
                view.getGraph2D().setDefaultEdgeRealizer(oldDefER);
                return true;
              }
            }
            // Moving back to the drop point makes the pending edge end where the drop occurred.
            // setDragInitiated(false) then leaves CreateEdgeMode waiting for the user to click the
            // target node.
            editMode.mouseDragged(new MouseEvent(view.getCanvasComponent(),
                                                 MouseEvent.MOUSE_DRAGGED, t++, 0x010,
                                                 p.x, p.y, 0, false));

            cem.setDragInitiated(false);
            view.getGraph2D().setDefaultEdgeRealizer(oldDefER);
            return true;
          }
          graph.setDefaultEdgeRealizer(oldDefER);
        }
      }
    }
    return false;
  }

  /**
   * Checks if edge creation by dropping an edge realizer is allowed in the
   * given EditMode. This implementation forwards to
   * {@link EditMode#doAllowEdgeCreation()}.
   */
  protected boolean isEdgeCreationAllowed(EditMode editMode) {
    return editMode.doAllowEdgeCreation();
  }

  /**
   * Creates a <code>Transferable</code> for <code>NodeRealizer</code>s.
   * This implementation stores
   * a weak reference to the node realizer for
   * later retrieval in {@link #getNodeRealizer(Transferable)}.
   * @param nr Specifies the <code>NodeRealizer</code> for which a transferable
   * should be created.
   * @return a Transferable instance that transfers a NodeToken which can be
   * used to lookup the associated NodeRealizer instance
   */
  public Transferable createTransferable(NodeRealizer nr) {
    // Tokens are decimal strings of an increasing per-instance counter, so each transferable gets
    // its own key, for example "0", "1", "2". Only the token crosses the DnD boundary; the
    // realizer itself stays in realizersByToken.
    String token = Long.toString(tokenCounter++);
    // The map holds only a weak reference, so the realizer can still be garbage collected while a
    // drag is pending. Lookups then return null and the drop is refused. Entries are never removed
    // from the map.
    realizersByToken.put(token, new WeakReference(nr));
    NodeToken nt = new NodeToken();
    nt.token = token;
    return new NodeTransferable(nt);
  }

  /**
   * Creates a <code>Transferable</code> for <code>EdgeRealizer</code>s.
   * This implementation stores
   * a weak reference to the edge realizer for
   * later retrieval in {@link #getEdgeRealizer(Transferable)}.
   *
   * @param er Specifies the <code>EdgeRealizer</code> for which a transferable
   * should be created.
   * @return a Transferable instance that transfers a EdgeToken which can be
   * used to lookup the associated EdgeRealizer instance
   */
  public Transferable createTransferable(EdgeRealizer er) {
    String token = Long.toString(tokenCounter++);
    realizersByToken.put(token, new WeakReference(er));
    EdgeToken et = new EdgeToken();
    et.token = token;
    return new EdgeTransferable(et);
  }

  // Helper classes for DnD implementation
  // -----------------------------------------------------------------------------

  /**
   * Custom <code>Transferable</code> class for <code>NodeRealizer</code>s.
   */
  final static class NodeTransferable implements Transferable {
    private final NodeToken token;

    NodeTransferable(final NodeToken token) {
      this.token = token;
    }

    public Object getTransferData(final DataFlavor flavor)
        throws UnsupportedFlavorException, IOException {
      if (flavor == nodeFlavor) {
        return token;
      } else {
        throw new UnsupportedFlavorException(flavor);
      }
    }

    public DataFlavor[] getTransferDataFlavors() {
      return new DataFlavor[]{nodeFlavor};
    }

    public boolean isDataFlavorSupported(final DataFlavor flavor) {
      return nodeFlavor.equals(flavor);
    }
  }

  /**
   * Custom <code>Transferable</code> class for <code>EdgeRealizer</code>s.
   */
  final static class EdgeTransferable implements Transferable {
    private final EdgeToken token;

    EdgeTransferable(final EdgeToken token) {
      this.token = token;
    }

    public Object getTransferData(final DataFlavor flavor)
        throws UnsupportedFlavorException, IOException {
      if (flavor == edgeFlavor) {
        return token;
      } else {
        throw new UnsupportedFlavorException(flavor);
      }
    }

    public DataFlavor[] getTransferDataFlavors() {
      return new DataFlavor[]{edgeFlavor};
    }

    public boolean isDataFlavorSupported(final DataFlavor flavor) {
      return edgeFlavor.equals(flavor);
    }

  }

  /**
   * Custom <code>Transferable</code> class for objects that return a <code>DataToken</code>
   * on <code>getTransferData(dataFlavor)</code>.
   */
  final static class ObjectTransferable implements Transferable {
    private DataToken token;

    /**
     * <code>ObjectTransferable</code> constructor.
     * @param token The object that gets returned by the <code>getTransferData</code> method.
     */
    ObjectTransferable(DataToken token) {
      this.token = token;
    }

    public DataFlavor[] getTransferDataFlavors() {
      return new DataFlavor[]{dataFlavor};
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
      return dataFlavor.equals(flavor);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
      if (flavor != dataFlavor) {
        throw new UnsupportedFlavorException(flavor);
      }
      return token;
    }
  }


  /**
   * A unique Token that can be transferred using Drag-and-drop operations.
   */
  static final class NodeToken implements Serializable {
    String token;
  }

  /**
   * A unique Token that can be transferred using Drag-and-drop operations.
   */
  static final class EdgeToken implements Serializable {
    String token;
  }

  /**
   * A unique Token that can be transferred using Drag-and-drop operations.
   */
  static final class DataToken implements Serializable {
    String token;
  }

  /**
   * <code>DropTargetListener</code> implementation that handles the node flavor.
   */
  private class NodeDropListener implements DropTargetListener {
    private final Graph2DView view;

    private Point2D.Double dragLocation;
    private Graph2DViewRepaintManager repaintManager;
    private PreviewDrawable previewDrawable;
    private Point2D.Double nodeOffset;
    private NodeRealizer previewRealizer;

    public NodeDropListener(Graph2DView view) {
      this.view = view;
      dragLocation = new Point2D.Double();
      repaintManager = new Graph2DViewRepaintManager(view);
      previewDrawable = new PreviewDrawable();
      repaintManager.add(previewDrawable);
      repaintManager.add(snapContext.getDrawable());
      nodeOffset = new Point2D.Double();
    }

    private void resetPreview() {
      view.removeDrawable(previewDrawable);
      view.getGraph2D().updateViews();
      if (snappingEnabled) {
        snapContext.cleanUp();
        repaintManager.update();
      }
    }

    public void dragEnter(DropTargetDragEvent e) {
      NodeRealizer nr = null;
      try {
        nr = getNodeRealizer(getTransferable(e));
      } catch (InvalidDnDOperationException ignored) {
      }

      if (nr != null) {
        updateAcceptance(e);

        Point p = e.getLocation();
	dragLocation.x = view.toWorldCoordX(p.x);
	dragLocation.y = view.toWorldCoordY(p.y);

        // The preview graph holds a single copy of the dragged realizer. It is used both for the
        // preview drawing and as the bounds snapping works with.
        if (previewEnabled || snappingEnabled) {
	  Graph2D graph = previewDrawable.graph;
	  graph.clear();
	  NodeRealizer newNr = nr.createCopy();
	  newNr.setCenter(dragLocation.x, dragLocation.y);
	  previewRealizer = graph.getRealizer(graph.createNode(newNr));

          // nodeOffset stores the preview center at drag entry. Later positions add the mouse
          // delta since entry, so the node keeps its original offset from the cursor.
          nodeOffset.x = previewRealizer.getCenterX();
          nodeOffset.y = previewRealizer.getCenterY();
          if (NodeRealizer.alternateFlow) {
            nodeOffset.x = dragLocation.x;
            nodeOffset.y = dragLocation.y;
          }
        } else {
          nodeOffset.x = dragLocation.x;
          nodeOffset.y = dragLocation.y;
        }

        if (previewEnabled) {
	  view.addDrawable(previewDrawable);
        }
        if (snappingEnabled) {
          // Excluding the preview node itself keeps snapping from aligning the node with its own
          // edges.
          ArrayList forbiddenSnapLines = new ArrayList(1);
          forbiddenSnapLines.add(previewRealizer.getNode());
          snapContext.setView(view);
          snapContext.initializeMove(new YPoint(dragLocation.x, dragLocation.y),
	      forbiddenSnapLines,
              Collections.EMPTY_LIST,
              Collections.EMPTY_SET,
	      DataProviders.createConstantDataProvider(new Rectangle2D.Double(
	        previewRealizer.getX(),
		previewRealizer.getY(),
		previewRealizer.getWidth(),
		previewRealizer.getHeight())));
          repaintManager.update();
        }
      }
    }

    public void dropActionChanged(DropTargetDragEvent e) {
      updateAcceptance(e);
    }

    public void dragOver(DropTargetDragEvent e) {
      NodeRealizer nr = previewRealizer;
      if (previewEnabled && nr != null) {
        Point p = e.getLocation();
        double worldX = view.toWorldCoordX(p.x);
        double worldY = view.toWorldCoordY(p.y);

        YPoint dragP;
        if (snappingEnabled) {
          dragP = snapContext.adjustMouseCoordinates(new YPoint(worldX, worldY));
          if (NodeRealizer.alternateFlow) {
            dragP = new YPoint(worldX, worldY);
          }
        } else {
          dragP = new YPoint(worldX, worldY);
        }
	// Example: entering at (100,100) with the center at (100,100) and moving to (130,90) puts the
	// center at (130,90).
	nr.setCenter(nodeOffset.x + dragP.x - dragLocation.x,
	             nodeOffset.y + dragP.y - dragLocation.y);
	repaintManager.update();
      }
      updateAcceptance(e);
    }

    private void updateAcceptance(DropTargetDragEvent e) {
      if (hasNodeFlavor(e)) {
        // A drag is accepted only while it offers nodeFlavor. The identity comparison matches only
        // the flavor instance created by this class, which the multiplexer delivers.
        e.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
        if (!NodeRealizer.alternateFlow) {
          return;
        }
      }
      e.rejectDrag();
    }

    public void dragExit(DropTargetEvent e) {
      resetPreview();
    }

    private boolean hasNodeFlavor(DropTargetDragEvent e) {
      boolean alternateFlow = NodeRealizer.alternateFlow;
      DataFlavor[] flavors = e.getCurrentDataFlavors();
      for (int i = 0; i < flavors.length; i++) {
        if (flavors[i] == nodeFlavor) {
          return true;
        }
        if (alternateFlow) {
          break;
        }
      }
      return false;
    }

    public void drop(DropTargetDropEvent e) {
      boolean alternateFlow = NodeRealizer.alternateFlow;
      Point p = e.getLocation();

      // convert to world coords
      double worldX = view.toWorldCoordX(p.x);
      double worldY = view.toWorldCoordY(p.y);

      YPoint dropPoint;
      if (snappingEnabled) {
        dropPoint = snapContext.adjustMouseCoordinates(new YPoint(worldX, worldY));
        if (alternateFlow) {
          dropPoint = new YPoint(worldX, worldY);
        }
      } else {
        dropPoint = new YPoint(worldX, worldY);
      }

      // The preview is removed before the real node is created, so the preview and the new node
      // are never shown together.
      resetPreview();
      try {
        NodeRealizer nr = getNodeRealizer(e.getTransferable());
        if (nr != null) {
          double dropX;
          double dropY;
          if (previewEnabled || snappingEnabled) {
            dropX = nodeOffset.x + dropPoint.x - dragLocation.x;
            dropY = nodeOffset.y + dropPoint.y - dragLocation.y;
            if (alternateFlow) {
              dropX = worldX;
              dropY = worldY;
            }
          } else {
            dropX = worldX;
            dropY = worldY;
          }

          e.dropComplete(dropNodeRealizer(view, nr, dropX, dropY));
          if (!alternateFlow) {
            return;
          }
        }
        e.dropComplete(false);
      } catch (RuntimeException ex) {
        e.dropComplete(false);
        throw ex;
      }
    }

    class PreviewDrawable implements Drawable {
      Graph2D graph;
      Graph2DRenderer renderer;
      PreviewDrawable() {
        graph = new Graph2D();
        renderer = new DefaultGraph2DRenderer();
      }

      public void paint(Graphics2D gfx) {
        renderer.paint(gfx, graph);
      }
      /**
       * The preview graph's bounding box tells the repaint manager which area to repaint.
       */
      public Rectangle getBounds() {
        return graph.getBoundingBox();
      }
    }
  }

  /**
   * <code>DropTargetListener</code> implementation that handles the edge flavor.
   */
  private class EdgeDropListener implements DropTargetListener {
    private final Graph2DView view;
    private final Graph2DViewRepaintManager repaintManager;
    private final SourceIndicatorDrawable indicator;
    private CreateEdgeMode createEdgeMode;

    public EdgeDropListener(Graph2DView view) {
      this.view = view;
      repaintManager = new Graph2DViewRepaintManager(view);
      indicator = new SourceIndicatorDrawable();
      repaintManager.add(indicator);
    }

    public void dragEnter(DropTargetDragEvent e) {
      if (isIndicatingSourceNode()) {
        // Removing the indicator before adding it again keeps it from being registered twice after
        // repeated drag entries.
        view.removeDrawable(indicator);
        view.addDrawable(indicator);
	EditMode editMode = findEditMode(view);
        if (editMode != null) {
          ViewMode viewMode = editMode.getCreateEdgeMode();
          if (viewMode instanceof CreateEdgeMode) {
            createEdgeMode = (CreateEdgeMode) viewMode;
          }
        }
	updateHighlight(e);
      }
      // Edge drags are always accepted for copy or move, whether or not a source node is
      // highlighted.
      e.acceptDrag(e.getSourceActions() & DnDConstants.ACTION_COPY_OR_MOVE);
    }

    public void dragOver(DropTargetDragEvent e) {
      if (isIndicatingSourceNode()) {
	updateHighlight(e);
      }
    }

    public void dropActionChanged(DropTargetDragEvent e) {
    }

    public void dragExit(DropTargetEvent e) {
      if (isIndicatingSourceNode()) {
	createEdgeMode = null;
	view.removeDrawable(indicator);
	view.updateView();
      }
    }

    public void drop(DropTargetDropEvent e) {
      boolean indicating = isIndicatingSourceNode();
      if (indicating) {
	createEdgeMode = null;
	view.removeDrawable(indicator);
      }
      EdgeRealizer er = getEdgeRealizer(e.getTransferable());
      Point p = e.getLocation();
      double worldX = view.toWorldCoordX(p.x);
      double worldY = view.toWorldCoordY(p.y);
      e.dropComplete(dropEdgeRealizer(view, er, worldX, worldY));
      if (indicating) {
	view.updateView();
      }
    }

    private void updateHighlight(DropTargetDragEvent e) {
      boolean alternateFlow = NodeRealizer.alternateFlow;
      Point p = e.getLocation();
      double worldX = view.toWorldCoordX(p.x);
      double worldY = view.toWorldCoordY(p.y);

      // Without a CreateEdgeMode, any node hit is highlighted, and acceptSourceNode is not
      // consulted.
      if (createEdgeMode == null) {
	HitInfo hit = view.getHitInfoFactory().
	    createHitInfo(worldX, worldY, 1, true);
	if (hit.hasHitNodes()) {
	  indicator.setRealizer(view.getGraph2D().getRealizer(hit.getHitNode()));
          if (alternateFlow) {
            indicator.setRealizer(null);
          } else {
            repaintManager.update();
            return;
          }
	} else {
	  indicator.setRealizer(null);
          if (alternateFlow) {
            ;
          } else {
            repaintManager.update();
            return;
          }
        }
      }

      Node source;
      if (createEdgeMode.view == null) {
	createEdgeMode.view = view;
	source = createEdgeMode.getHitInfo(worldX, worldY).getHitNode();
	createEdgeMode.view = null;
	if (alternateFlow) {
	  source = createEdgeMode.getHitInfo(worldX, worldY).getHitNode();
	}
      } else {
	source = createEdgeMode.getHitInfo(worldX, worldY).getHitNode();
      }
      // A node is highlighted only if CreateEdgeMode would accept it as the source of a new edge.
      if (source == null ||
	  !createEdgeMode.acceptSourceNode(source, worldX, worldY)) {
	indicator.setRealizer(null);
	if (alternateFlow) {
	  indicator.setRealizer(view.getGraph2D().getRealizer(source));
	}
      } else {
	indicator.setRealizer(view.getGraph2D().getRealizer(source));
      }
      repaintManager.update();
    }

    final class SourceIndicatorDrawable implements Drawable {
      private NodeRealizer sourceRealizer;

      public Rectangle getBounds() {
        if (sourceRealizer == null) {
          // A negative width and height mean an empty area, so nothing is repainted when no source
          // node is shown.
          return new Rectangle(0, 0, -1, -1);
        }

        return getSourceNodeIndicatorBounds(sourceRealizer);
      }

      public void paint(Graphics2D gfx) {
        if (sourceRealizer != null) {
          drawSourceNodeIndicator(gfx, sourceRealizer);
        }
      }

      void setRealizer(NodeRealizer nr) {
        sourceRealizer = nr;
      }
    }
  }

  /**
   *  <code>DropTarget</code> that registers a <code>DropListenerMultiplexer</code> on a component.
   */
  private static final class CanvasDropTarget extends DropTarget {
    /**
     * A distinct subclass lets removeSupport recognize and remove only the drop targets installed
     * by this class.
     */
    public CanvasDropTarget(Component c, DropTargetListener dtl) throws HeadlessException {
      super(c, dtl);
    }
  }

  /**
   * <code>DropTargetListener</code> implementation that delegates drop events
   * to a registered listener for the dropped data flavor. It is registered on a
   * <code>CanvasDropTarget</code>.
   */
  private final class DropListenerMultiplexer implements DropTargetListener {
    private final Map listeners;
    private boolean chosenOnEnter;

    DropListenerMultiplexer() {
      this.listeners = new HashMap();
    }

    public void registerListener(DataFlavor flavor, DropTargetListener dtl) {
      if (dtl != null) {
        listeners.put(flavor, dtl);
        if (!NodeRealizer.alternateFlow) {
          return;
        }
      }
      listeners.remove(flavor);
    }

    public void clearListeners() {
      listeners.clear();
    }

    public void dragEnter(DropTargetDragEvent dtde) {
      boolean alternateFlow = NodeRealizer.alternateFlow;
      DropTargetListener listener = null;
      chosenOnEnter = DropSupport.this.activeListener == null;
      findListener: {
        // The listener chosen on entering is kept in activeListener for the rest of the gesture,
        // so dragOver, dragExit, drop and dropActionChanged all reach the same listener. A
        // listener already set by startDrag takes precedence over the flavor lookup.
        if (DropSupport.this.activeListener == null) {
          DataFlavor[] flavors = dtde.getCurrentDataFlavors();
          // Flavors are examined in the order the drag reports them; the first flavor with a
          // registered listener decides which listener handles the drag.
          for (int i = 0; i < flavors.length; i++) {
            DataFlavor flavor = flavors[i];
            DropTargetListener registeredListener = (DropTargetListener) listeners.get(flavor);
            if (alternateFlow) {
              listener = registeredListener;
              break findListener;
            }
            if (registeredListener != null) {
              // the first matching flavor wins
              DropSupport.this.activeListener = registeredListener;
              break;
            }
          }
        }
        listener = DropSupport.this.activeListener;
      }

      // With no listener for any offered flavor, the drag is rejected so the canvas does not
      // accept unknown data.
      if (listener != null) {
        DropSupport.this.activeListener.dragEnter(dtde);
	if (alternateFlow) {
	  ;
	} else {
	  return;
	}
      }

      // if no support (or even no dataFlavor was found)
      dtde.rejectDrag();
    }

    /**
     * A listener chosen by flavor in dragEnter is cleared here; one set by startDrag remains
     * chosen until a drop happens or the drag source resets it in dragDropEnd.
     */
    public void dragExit(DropTargetEvent dte) {
      if (DropSupport.this.activeListener != null) {
        DropSupport.this.activeListener.dragExit(dte);
      }
      if (chosenOnEnter) {
        DropSupport.this.activeListener = null;
        chosenOnEnter = false;
      }
    }

    public void dragOver(DropTargetDragEvent dtde) {
      if (DropSupport.this.activeListener != null) {
        DropSupport.this.activeListener.dragOver(dtde);
      }
    }

    /**
     * activeListener is cleared after delivering the drop so that the next drag chooses its
     * listener again. Without a listener the drop is completed unsuccessfully so the drag source
     * is not left waiting.
     */
    public void drop(DropTargetDropEvent dtde) {
      if (DropSupport.this.activeListener != null) {
        DropSupport.this.activeListener.drop(dtde);
        DropSupport.this.activeListener = null;
	if (NodeRealizer.alternateFlow) {
	  ;
	} else {
	  return;
	}
      }
      dtde.dropComplete(false);
    }

    public void dropActionChanged(DropTargetDragEvent dtde) {
      if (DropSupport.this.activeListener != null) {
        DropSupport.this.activeListener.dropActionChanged(dtde);
	if (NodeRealizer.alternateFlow) {
	  ;
	} else {
	  return;
	}
      }
      dtde.rejectDrag();
    }
  }

}
