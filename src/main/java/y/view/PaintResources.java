package y.view;

/**
 * Painting helpers shared by the painters.
 */
public class PaintResources {
  private static final PaintResources INSTANCE = new PaintResources();

  /**
   * The shared shadow renderer; users set its colour and radius before each use.
   */
  public ShadowRenderer shadowRenderer = new ShadowRenderer();

  private PaintResources() {
  }

  /**
   * Returns the shared instance.
   */
  public static PaintResources getInstance() {
    return INSTANCE;
  }
}
