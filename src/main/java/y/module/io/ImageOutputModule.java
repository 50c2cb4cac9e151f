package y.module.io;

import y.io.IOHandler;
import y.io.ImageOutputHandler;
import y.option.OptionHandler;

/**
 * Base of the modules that write the graph as an image. Besides the viewport and tiling options
 * of {@link IOHandlerModule} it offers a rendering option, quality rendering, and passes these
 * options on to its {@link ImageOutputHandler}.
 */
public abstract class ImageOutputModule extends IOHandlerModule {
  /**
   * Name of the option that paints for quality rather than speed, with shadows and gradients.
   */
  protected static final String OPTION_QUALITY_RENDERING = "QUALITY_RENDERING";

  /**
   * Creates an image module in output mode.
   */
  protected ImageOutputModule(String moduleName, String capabilities, String description) {
    super(moduleName, capabilities, description);
  }

  /**
   * Creates the handler that paints and writes the image.
   */
  protected abstract ImageOutputHandler createImageOutputHandler();

  /**
   * Returns {@link #createImageOutputHandler()}.
   */
  protected IOHandler createIOHandler() {
    // The casts in configureRendering and configureTiling rely on getIOHandler returning the
    // handler made here.
    return createImageOutputHandler();
  }

  /**
   * Adds the rendering options to the current section: quality rendering, on by default.
   */
  protected void addRenderingOptions(OptionHandler oh) {
    oh.addBool(OPTION_QUALITY_RENDERING, true);
  }

  /**
   * Passes the rendering options to the handler.
   */
  protected void configureRendering() {
    ImageOutputHandler handler = (ImageOutputHandler) getIOHandler();
    // The option must have been added through addRenderingOptions. An unknown name makes get fail
    // with a NullPointerException.
    handler.setQualityRenderingEnabled(getOptionHandler().getBool(OPTION_QUALITY_RENDERING));
  }

  /**
   * Passes the tiling options to the handler: whether the image is cut into tiles, their
   * column and row counts, and whether an HTML table of the tiles is written.
   */
  protected void configureTiling() {
    OptionHandler oh = getOptionHandler();
    ImageOutputHandler handler = (ImageOutputHandler) getIOHandler();
    // All four tiling options must exist in the handler, or the lookups fail.
    handler.setTilingEnabled(oh.getBool(OPTION_TILING_ACTIVE));
    handler.setTileColumnCount(oh.getInt(OPTION_TILE_COLUMN_COUNT));
    handler.setTileRowCount(oh.getInt(OPTION_TILE_ROW_COUNT));
    handler.setHtmlTableEnabled(oh.getBool(OPTION_GENERATE_HTML_TABLE));
  }
}
