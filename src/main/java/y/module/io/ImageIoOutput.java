/*
 * Exports the graph through the javax.imageio ImageWriter passed to the constructor. It follows
 * the same pattern as the other image modules: build an export view and copy viewport and renderer
 * from the editor view. It then applies the antialiasing, rendering, tiling and transparency
 * settings, hands off to the inherited write and restores the editor view. Transparency is offered
 * only when isTransparentBackgroundSupported returns true, which here it does not; a subclass can
 * override it to add the option.
 */
package y.module.io;

import java.awt.Color;

import javax.imageio.ImageWriter;

import y.base.Graph;
import y.io.ImageIoOutputHandler;
import y.io.ImageOutputHandler;
import y.option.OptionHandler;
import y.view.BackgroundRenderer;
import y.view.DefaultBackgroundRenderer;
import y.view.Graph2D;
import y.view.Graph2DView;

public class ImageIoOutput extends ImageOutputModule {
	private static final String MODULE_NAME = "IMAGEIO_OUTPUT";
	private static final String ANTIALIASING_OPTION = "ANTIALIASING";
	private static final String TRANSPARENT_BACKGROUND_OPTION = "TRANSPARENT_BACKGROUND";
	private static final String IMAGE_SECTION = "IMAGE";
	/**
	 * Passed unchanged to each ImageIoOutputHandler that createImageOutputHandler builds.
	 */
	private final ImageWriter imageWriter;
	
	public ImageIoOutput(ImageWriter writer) {
		super(MODULE_NAME, "[SM]", "ImageIO Export");
		imageWriter = writer;
	}
	
	/**
	 * Decides both whether the transparency option is registered and whether mainrun reads it, so
	 * the two stay consistent.
	 */
	protected boolean isTransparentBackgroundSupported(){
		return false;
	}
	
	protected OptionHandler createOptionHandler() {
		OptionHandler oh = new OptionHandler(MODULE_NAME);
		
		oh.useSection(TAB_VIEWPORT);
		addViewPortOptions(oh);
		
		oh.useSection(IMAGE_SECTION);
		oh.addBool(ANTIALIASING_OPTION, true);
		if (isTransparentBackgroundSupported()){
			oh.addBool(TRANSPARENT_BACKGROUND_OPTION, false);			
		}
		addRenderingOptions(oh);
		
		oh.useSection(TAB_TILING);
		addTilingOptions(oh);
		
		return oh;
	}
	
	protected ImageOutputHandler createImageOutputHandler() {
		return new ImageIoOutputHandler(imageWriter);
	}
	
	protected void mainrun() {
		int runs = IOHandlerModule.runCount;
		final ImageIoOutputHandler ioHandler = (ImageIoOutputHandler) getIOHandler();
		final Graph2D g = getGraph2D();
		final Graph2DView view = ioHandler.createDefaultGraph2DView(g);
		final Graph2DView defaultView = getGraph2DView();
		g.setCurrentView(view);
		configureViewPort(view, defaultView);
		view.setGraph2DRenderer(defaultView.getGraph2DRenderer());
		
		// adopt Options
		final OptionHandler oh = getOptionHandler();
		ioHandler.setAntialiasingEnabled(oh.getBool(ANTIALIASING_OPTION));
		configureRendering();
		configureTiling();
		
		final boolean transparentBackgroundSupported = isTransparentBackgroundSupported();
		// The short-circuit keeps the transparency option from being read when it is not
		// supported, since it was never added to the handler then.
		final boolean transparent = transparentBackgroundSupported && oh.getBool(TRANSPARENT_BACKGROUND_OPTION);
		ioHandler.setTransparencyEnabled(transparent);
		
		// Fetched before either branch so the editor's renderer can be rebound to the export view
		// and then back.
		final BackgroundRenderer backgroundRenderer = defaultView.getBackgroundRenderer();
		if (transparent){
			// A fresh renderer painting white with alpha 0 replaces the editor background for a
			// transparent image.
			final DefaultBackgroundRenderer dbr = new DefaultBackgroundRenderer(view);
			dbr.setColor(new Color(255, 255, 255, 0));
			view.setBackgroundRenderer(dbr);
			super.mainrun();
		}
		if (!transparent || runs != 0) {
			// Opaque export: the editor's renderer is bound to the export view for the write and
			// returned to the editor view afterwards.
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
		}

		// revert to original
		setIOHandler(ioHandler);
		// The current view is still the export view, so this removes it before the editor view
		// becomes current again.
		g.removeView(g.getCurrentView());
		g.setCurrentView(defaultView);
		
		if(Graph.z) {
			runs++;
			IOHandlerModule.runCount = runs;
		}		
	}
}
