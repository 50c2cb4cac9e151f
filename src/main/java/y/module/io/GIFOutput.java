/*
 * Exports the graph as a GIF image. It builds a separate export view, copies the editor view's
 * viewport and renderer settings onto it and applies the rendering and tiling options. The write
 * itself is left to the inherited mainrun. Options are created in three sections (viewport, GIF,
 * tiling), and mainrun reads them back from the same option handler. The export view is the
 * graph's current view only while mainrun runs; afterwards it is removed and the editor view is
 * made current again.
 */
package y.module.io;

import java.awt.Color;

import y.io.GIFIOHandler;
import y.io.ImageOutputHandler;
import y.option.OptionHandler;
import y.view.BackgroundRenderer;
import y.view.DefaultBackgroundRenderer;
import y.view.Graph2D;
import y.view.Graph2DView;

public class GIFOutput extends ImageOutputModule {
	private static final String MODULE_NAME = "GIF_OUTPUT"; 
	private static final String GIF_SECTION = "GIF";
	private static final String TRANSPARENT_BACKGROUND_OPTION = "TRANSPARENT_BACKGROUND";
	
	public GIFOutput() {
		super(MODULE_NAME, "[RW]", "GIF Export");
	}
	
	protected OptionHandler createOptionHandler() {
		OptionHandler oh = new OptionHandler(MODULE_NAME);
		
		
		oh.useSection(TAB_VIEWPORT);
		addViewPortOptions(oh);
		
		oh.useSection(GIF_SECTION);
		// Transparency defaults to off, so by default the editor's background is reused for the
		// image.
		oh.addBool(TRANSPARENT_BACKGROUND_OPTION, false);
		addRenderingOptions(oh);
		
		oh.useSection(TAB_TILING);
		addTilingOptions(oh);
		
		return oh;
	}
		
	protected ImageOutputHandler createImageOutputHandler() {
		return new GIFIOHandler();
	}
	
	protected void mainrun() {
		GIFIOHandler ioHandler = (GIFIOHandler) getIOHandler();
		Graph2D g = getGraph2D();
		// The export view comes from the GIF handler, while the editor view returned by
		// getGraph2DView supplies the renderer and background.
		Graph2DView view = ioHandler.createDefaultGraph2DView(g);
		Graph2DView defaultView = getGraph2DView();
		// The export view stays the graph's current view until the end of this method, where it is
		// removed again.
		g.setCurrentView(view);
		configureViewPort(view, defaultView);
		view.setGraph2DRenderer(defaultView.getGraph2DRenderer());
		
		// adopt Options
		OptionHandler oh = getOptionHandler();
		configureRendering();
		configureTiling();
		
		// keep the view's background unless a transparent one is wanted
		if (oh.getBool(TRANSPARENT_BACKGROUND_OPTION)) {
			// white with alpha 0, as the export view's own background is opaque
			DefaultBackgroundRenderer dbr = new DefaultBackgroundRenderer(view);
			dbr.setColor(new Color(255, 255, 255, 0));
			view.setBackgroundRenderer(dbr);
			super.mainrun();
		} else {
			// For an opaque image, the editor's background renderer is rebound to the export view
			// so the image shows the same background, then bound back to the editor view after the
			// write.
			BackgroundRenderer backgroundRenderer = defaultView.getBackgroundRenderer();
			if(backgroundRenderer instanceof DefaultBackgroundRenderer) {
				DefaultBackgroundRenderer dbr = (DefaultBackgroundRenderer) backgroundRenderer;
				dbr.setGraph2DView(view);
				view.setBackgroundRenderer(dbr);
				super.mainrun();
				// set former renderer
				dbr.setGraph2DView(defaultView);
				if(IOHandlerModule.runCount != 0) {
					super.mainrun();
				}
			} else {
				super.mainrun();
			}
		}

		// revert to original
		setIOHandler(ioHandler);
		// The current view here is still the export view set above, so this drops it from the
		// graph before the editor view becomes current again.
		g.removeView(g.getCurrentView());
		g.setCurrentView(defaultView);
	}
}
