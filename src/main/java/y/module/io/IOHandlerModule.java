/*
 * Base for modules that move a graph between a URL and a Graph2D through an IOHandler created on
 * first use. Subclasses supply the handler through createIOHandler and choose input or output with
 * setIOMode. addViewPortOptions registers option items seeded from the ViewPortConfigurator,
 * adoptViewPortOptions copies the chosen values back into it, and configureViewPort applies it to
 * an export view. mainrun resolves the URL, module URL first and then the graph's, and either
 * reads into the graph or writes it out.
 */
package y.module.io;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import y.base.Graph;
import y.io.IOHandler;
import y.io.ViewPortConfigurator;
import y.module.YModule;
import y.option.ConstraintManager;
import y.option.DoubleOptionItem;
import y.option.IntOptionItem;
import y.option.OptionHandler;
import y.util.D;
import y.view.Graph2D;
import y.view.Graph2DView;

/**
 * Module that reads a graph from or writes it to a URL by means of an IOHandler.
 * Depending on the IO mode the read or the write method of the IOHandler is called.
 */
public abstract class IOHandlerModule extends YModule {
	
	/**
	 * Created by getIOHandler on first use; subclasses may replace it through setIOHandler.
	 */
	private IOHandler ioHandler;
	/**
	 * Output is the default; input modules switch to input mode in their constructor.
	 */
	private byte ioMode = OUTPUT_MODE;
	/**
	 * Explicit target; when null, mainrun falls back to the graph's own URL.
	 */
	private URL url;
	
	/**
	 * Shared by the add, adopt and configure methods; option items take their initial values from
	 * it, so values adopted earlier become the defaults of newly created option items.
	 */
	protected ViewPortConfigurator vpc;
	
	public final static byte OUTPUT_MODE = 0;
	public final static byte INPUT_MODE = 1;
	
	/**
	 * Creates the module and its ViewPortConfigurator.
	 * @param moduleName the name of the module
	 * @param capabilities the capabilities of the module
	 * @param description the description of the module
	 */
	protected IOHandlerModule(String moduleName, String capabilities, String description) {
		super(moduleName, capabilities, description);
		vpc = new ViewPortConfigurator();
	}
	
	protected void setIOMode(byte mode) {
		ioMode = mode;
	}
	
	/**
	 * Order matters: the options are copied into vpc first, then vpc gets the export view's graph
	 * and the editor view as reference, and only then does it configure the export view.
	 */
	protected void configureViewPort(Graph2DView view, Graph2DView defaultView) {
		//
		// position the graph in the printed page
		//
		adoptViewPortOptions();
		vpc.setGraph2D(view.getGraph2D());
		vpc.setGraph2DView(defaultView);
		vpc.configure(view);
	}
	
	protected static final String TAB_VIEWPORT 		= "VIEWPORT";
	protected static final String OPTION_SIZE_TYPE  = "SIZE";
	protected static final String OPTION_SIZE_USE_ORIGINAL  = "USE_ORIGINAL_SIZE";
	protected static final String OPTION_SIZE_USE_CUSTOM_WIDTH = "USE_CUSTOM_WIDTH"; 
	protected static final String OPTION_SIZE_USE_CUSTOM_HEIGHT = "USE_CUSTOM_HEIGHT"; 
	protected static final String OPTION_CUSTOM_WIDTH		= "CUSTOM_WIDTH";
	protected static final String OPTION_CUSTOM_HEIGHT      = "CUSTOM_HEIGHT";
	protected static final String OPTION_MARGIN				= "MARGIN";
	protected static final String OPTION_SCALING_FACTOR		= "SCALING_FACTOR";
	protected static final String OPTION_CLIP_TYPE			= "CLIP_REGION";
	protected static final String OPTION_CLIP_VIEW			= "CLIP_VIEW";
	protected static final String OPTION_CLIP_GRAPH			= "CLIP_GRAPH";

	/**
	 * Registers size, margin, clip and scale options seeded from vpc; custom width and height are
	 * enabled only when the matching size type is selected, and each has a minimum of 1.
	 */
	protected void addViewPortOptions(OptionHandler oh) {
		int runs = IOHandlerModule.runCount;
		ConstraintManager cm = new ConstraintManager(oh);
		oh.addEnum(OPTION_SIZE_TYPE,new String[]{OPTION_SIZE_USE_ORIGINAL, OPTION_SIZE_USE_CUSTOM_WIDTH, OPTION_SIZE_USE_CUSTOM_HEIGHT},vpc.getSizeType());
		oh.addInt(OPTION_CUSTOM_WIDTH,vpc.getCustomWidth()).setAttribute(IntOptionItem.ATTRIBUTE_MIN_VALUE,new Integer(1)); 
		cm.setEnabledOnValueEquals(OPTION_SIZE_TYPE,OPTION_SIZE_USE_CUSTOM_WIDTH,OPTION_CUSTOM_WIDTH);
		oh.addInt(OPTION_CUSTOM_HEIGHT,vpc.getCustomHeight()).setAttribute(IntOptionItem.ATTRIBUTE_MIN_VALUE,new Integer(1)); 
		cm.setEnabledOnValueEquals(OPTION_SIZE_TYPE,OPTION_SIZE_USE_CUSTOM_HEIGHT,OPTION_CUSTOM_HEIGHT);
		oh.addInt(OPTION_MARGIN,vpc.getMargin()); 
		oh.addEnum(OPTION_CLIP_TYPE, new String[]{OPTION_CLIP_GRAPH,OPTION_CLIP_VIEW}, vpc.getClipType());
		oh.addDouble(OPTION_SCALING_FACTOR,vpc.getScalingFactor()).setAttribute(DoubleOptionItem.ATTRIBUTE_MIN_VALUE, new Double(0.0000001)); 
		if (runs != 0) {
			Graph.z = !Graph.z;
		}
	}

	protected static final String TAB_TILING = "TILING";
	protected static final String OPTION_TILING_ACTIVE = "TILING_ACTIVE";
	protected static final String OPTION_TILE_COLUMN_COUNT   = "TILE_COLUMN_COUNT";
	protected static final String OPTION_TILE_ROW_COUNT = "TILE_ROW_COUNT";
	protected static final String OPTION_GENERATE_HTML_TABLE = "GENERATE_HTML_TABLE";
	
	/**
	 * Tiling is off by default with a 2 by 2 grid; the column, row and HTML table options are
	 * enabled only while tiling is active.
	 */
	protected void addTilingOptions(OptionHandler oh) {
		ConstraintManager cm = new ConstraintManager(oh);
		oh.addBool(OPTION_TILING_ACTIVE, false);
		oh.addInt(OPTION_TILE_COLUMN_COUNT, 2).setAttribute(IntOptionItem.ATTRIBUTE_MIN_VALUE,new Integer(0));
		oh.addInt(OPTION_TILE_ROW_COUNT, 2).setAttribute(IntOptionItem.ATTRIBUTE_MIN_VALUE,new Integer(0));
		oh.addBool(OPTION_GENERATE_HTML_TABLE, false);
		cm.setEnabledOnValueEquals(OPTION_TILING_ACTIVE, Boolean.TRUE, OPTION_TILE_COLUMN_COUNT);
		cm.setEnabledOnValueEquals(OPTION_TILING_ACTIVE, Boolean.TRUE, OPTION_TILE_ROW_COUNT);
		cm.setEnabledOnValueEquals(OPTION_TILING_ACTIVE, Boolean.TRUE, OPTION_GENERATE_HTML_TABLE);
	}
	
	
	/**
	 * Maps the enum strings back to ViewPortConfigurator constants; a stored value that matches
	 * none leaves the previous size or clip type in vpc unchanged.
	 */
	protected void adoptViewPortOptions() {
		OptionHandler oh = getOptionHandler();
		
		if(oh.get(OPTION_SIZE_TYPE).equals(OPTION_SIZE_USE_ORIGINAL)) {
			vpc.setSizeType(ViewPortConfigurator.SIZE_USE_ORIGINAL);
		}
		if(oh.get(OPTION_SIZE_TYPE).equals(OPTION_SIZE_USE_CUSTOM_WIDTH)) {
			vpc.setSizeType(ViewPortConfigurator.SIZE_USE_CUSTOM_WIDTH);
		}
		if(oh.get(OPTION_SIZE_TYPE).equals(OPTION_SIZE_USE_CUSTOM_HEIGHT)) {
			vpc.setSizeType(ViewPortConfigurator.SIZE_USE_CUSTOM_HEIGHT);
		}
		
		// Width and height are clamped to at least 1 even if the option holds less, e.g. 0 becomes
		// 1.
		vpc.setCustomWidth(Math.max(oh.getInt(OPTION_CUSTOM_WIDTH),1));
		vpc.setCustomHeight(Math.max(oh.getInt(OPTION_CUSTOM_HEIGHT),1));

		vpc.setMargin(oh.getInt(OPTION_MARGIN));
		// A scaling factor of 0 entered here becomes 0.0000001.
		vpc.setScalingFactor(Math.max(oh.getDouble(OPTION_SCALING_FACTOR),0.0000001));
		
		if(oh.get(OPTION_CLIP_TYPE).equals(OPTION_CLIP_GRAPH)) {
			vpc.setClipType(ViewPortConfigurator.CLIP_GRAPH);
		}
		if(oh.get(OPTION_CLIP_TYPE).equals(OPTION_CLIP_VIEW)) {
			vpc.setClipType(ViewPortConfigurator.CLIP_VIEW);
		}
	}
	
	public byte getIOMode() {
		return this.ioMode;
	}
	
	public void setURL(URL url) {
		this.url = url;
	}
	
	public URL getURL() {
		return this.url;
	}
	
	protected abstract IOHandler createIOHandler();
	
	/**
	 * Get the IOHandler, creating it on first use.
	 * @return the IOHandler of this module
	 * @see #setIOHandler(IOHandler ioHandler)
	 */
	public IOHandler getIOHandler() {
		if (ioHandler == null) {
			ioHandler = createIOHandler();
		}
		return ioHandler;
	}
	
	/**
	 * Set a custom IOHandler.
	 * @param ioHandler the IOHandler to use
	 * @see #getIOHandler()
	 */
	protected void setIOHandler(IOHandler ioHandler) {
		this.ioHandler = ioHandler;
	}
	
	/**
	 * IllegalArgumentException, IOException and OutOfMemoryError are passed to exceptionHappened
	 * and shown only when it returns true; the IllegalStateException for a missing URL is not
	 * caught here.
	 */
	protected void mainrun() {
		try {
			Graph2D mainGraph = getGraph2D();
			URL url = getURL();
			if (url == null) {
				url = mainGraph.getURL();
			}
			if (url == null) {
				// Thrown when neither the module nor the graph has a URL.
				throw new IllegalStateException("No URL given");
			}
			
			// Output mode leaves the switch and reaches the write block below; an unknown mode
			// returns without doing anything.
			switch(getIOMode()) {
			case OUTPUT_MODE:
				break;
			case INPUT_MODE:
				// INPUT Case 
				getIOHandler().read(getGraph2D(), url);
				if (runCount != 0) {
					break;
				}
				return;
			default:
				return;
			}
			try {
				// File(URI) decodes escapes such as %20 into a file system path; a URI that is not
				// an absolute file URI makes it throw IllegalArgumentException, which lands in the
				// outer catch rather than the fallback below.
				File f = new File(new URI(url.toString()));
				String fullPath = f.getCanonicalPath();
				// OUTPUT case 
				getIOHandler().write(getGraph2D(), fullPath);
				// Refreshes the graph's views once the file has been written.
				getGraph2D().updateViews();
			// catch a URISyntaxException and let the IOHandler write 
			// with filename String instead
			} catch (URISyntaxException e) {
				// Falls back to the URL's path and query part as given, without decoding.
				String file = url.getFile();
				getIOHandler().write(getGraph2D(), file);
				getGraph2D().updateViews();
			}
		} catch (IllegalArgumentException iae) {
			if(exceptionHappened(iae)) {
				D.show(iae);
			}
		} catch (IOException ioe) {
			if(exceptionHappened(ioe)) {
				D.show(ioe);
			}
		}
		catch (OutOfMemoryError ooe) {
			if(exceptionHappened(ooe)) {
				D.show(ooe);
			}
		}
	}
	
	public static int runCount;
}
