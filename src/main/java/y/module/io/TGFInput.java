/*
 * Imports TGF files into the graph. The constructor switches the module to input mode, and the
 * option handler offers two flags for skipping node and edge labels. init copies them onto the
 * TGFIOHandler from getIOHandler, the same handler the inherited mainrun reads with.
 */
package y.module.io;

import y.io.IOHandler;
import y.io.TGFIOHandler;
import y.option.OptionHandler;

public class TGFInput extends IOHandlerModule {
	
	final static String MODULE_NAME = "TGF_INPUT";
	
	final static String IGNORE_NODE_LABELS_OPTION = "IGNORE_NODE_LABELS";	
	final static String IGNORE_EDGE_LABELS_OPTION = "IGNORE_EDGE_LABELS";
	
	public TGFInput() {
		super(MODULE_NAME, "[RW]", "TGF Import");
		// Without this the inherited default, output mode, would make mainrun write instead of
		// read.
		setIOMode(IOHandlerModule.INPUT_MODE);
	}
	
	protected OptionHandler createOptionHandler() {
		OptionHandler oh = new OptionHandler(getModuleName());
		oh.addBool(IGNORE_NODE_LABELS_OPTION, false);
		oh.addBool(IGNORE_EDGE_LABELS_OPTION, false);
		return oh;
	}
	
	protected void init() {
		OptionHandler oh = getOptionHandler();
		// The cast holds because createIOHandler returns a TGFIOHandler, unless setIOHandler has
		// installed another handler.
		TGFIOHandler ioHandler = (TGFIOHandler) getIOHandler();
		ioHandler.setIgnoreNodeLabels(oh.getBool(IGNORE_NODE_LABELS_OPTION));
		ioHandler.setIgnoreEdgeLabels(oh.getBool(IGNORE_EDGE_LABELS_OPTION));
	}
	
	protected IOHandler createIOHandler() {
		return new TGFIOHandler();
	}
}
