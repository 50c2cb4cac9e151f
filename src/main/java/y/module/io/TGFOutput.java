/*
 * Writes the graph in TGF format through a TGFIOHandler, mirroring the import module. Two
 * label-skipping flags are offered as options, and init copies them onto the same handler that the
 * inherited mainrun writes with.
 */
package y.module.io;

import y.io.IOHandler;
import y.io.TGFIOHandler;
import y.option.OptionHandler;

public class TGFOutput extends IOHandlerModule {
	
	final static String IGNORE_NODE_LABELS_OPTION = "IGNORE_NODE_LABELS";	
	final static String IGNORE_EDGE_LABELS_OPTION = "IGNORE_EDGE_LABELS";

	public TGFOutput() {
		super("TGF_OUTPUT", "[RW]", "TGF Export");
		// Output mode is already the inherited default.
		setIOMode(IOHandlerModule.OUTPUT_MODE);
		setBackupRealizersEnabled(false);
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
