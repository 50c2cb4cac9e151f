/*
 * Exports the graph as JPEG through a JPGIOHandler. An export view is created, made current and
 * configured from the editor view's viewport and renderer. The quality, antialiasing, rendering
 * and tiling options are then applied, and the inherited write runs with the editor's background
 * renderer temporarily bound to the export view. Afterwards the export view is removed and the
 * editor view becomes current again.
 */
package y.module.io;

import y.io.ImageOutputHandler;
import y.io.JPGIOHandler;
import y.io.ViewPortConfigurator;
import y.option.OptionHandler;
import y.view.BackgroundRenderer;
import y.view.DefaultBackgroundRenderer;
import y.view.Graph2D;
import y.view.Graph2DView;

public class JPGOutput extends ImageOutputModule {
	private static final String MODULE_NAME = "JPG_OUTPUT";

	private static final String JPG_SECTION = "JPG";
	private static final String QUALITY_OPTION = "QUALITY";
	private static final String ANTIALIASING_OPTION = "ANTIALIASING";
	
	private ViewPortConfigurator viewPortConfigurator = new ViewPortConfigurator();
	
	public JPGOutput() {
		super(MODULE_NAME, "[RW]", "JPG Export");
	}
	
	protected OptionHandler createOptionHandler() {
		OptionHandler oh = new OptionHandler(MODULE_NAME);

		oh.useSection(TAB_VIEWPORT);
		addViewPortOptions(oh);
		
		oh.useSection(JPG_SECTION);
		// Quality is an integer percentage from 1 to 100, defaulting to 75.
		oh.addInt(QUALITY_OPTION, 75, 1, 100);
		oh.addBool(ANTIALIASING_OPTION, true);
		addRenderingOptions(oh);
		
		oh.useSection(TAB_TILING);
		addTilingOptions(oh);
				
		return oh;
	}
	
	protected ImageOutputHandler createImageOutputHandler() {
		return new JPGIOHandler();
	}
	
	protected void mainrun() {
		final JPGIOHandler ioHandler = (JPGIOHandler) getIOHandler();
		final Graph2D g = getGraph2D();
		final Graph2DView view = ioHandler.createDefaultGraph2DView(g);
		final Graph2DView defaultView = getGraph2DView();
		g.setCurrentView(view);
		configureViewPort(view, defaultView);
		view.setGraph2DRenderer(defaultView.getGraph2DRenderer());
		
		// adopt Options
		final OptionHandler oh = getOptionHandler();
		// Scaled to a fraction: the default 75 becomes 0.75, and the range 1 to 100 maps to 0.01
		// to 1.0.
		ioHandler.setQuality(0.01f * oh.getInt(QUALITY_OPTION));
		ioHandler.setAntialiasingEnabled(oh.getBool(ANTIALIASING_OPTION));
		configureRendering();
		configureTiling();
		
		final BackgroundRenderer backgroundRenderer = defaultView.getBackgroundRenderer();
		// JPEG has no transparency option, so a DefaultBackgroundRenderer on the editor view is
		// always reused; with any other renderer, the export view keeps the background it was
		// created with.
		if(backgroundRenderer instanceof DefaultBackgroundRenderer) {
			final DefaultBackgroundRenderer dbr = (DefaultBackgroundRenderer) backgroundRenderer;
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

		// revert to original
		setIOHandler(ioHandler);
		// Removes the export view, which is still current, before restoring the editor view.
		g.removeView(g.getCurrentView());
		g.setCurrentView(defaultView);
	}
}
