package y.module;

import y.option.OptionHandler;
import y.view.Graph2D;
import y.view.Graph2DView;

/**
 * A unit of work on a graph that a host application starts. The host hands it a view and the
 * view's graph; the module then prepares itself in {@link #init()} and does its work in
 * {@link #mainrun()}. Its options come from an {@link OptionHandler} that it creates on first use.
 */
public abstract class YModule {
  private final String moduleName;
  private final String capabilities;
  private final String description;
  private Graph2D graph;
  private Graph2DView view;
  private OptionHandler optionHandler;
  private boolean backupRealizersEnabled = true;

  /**
   * Creates a module with the given name, capabilities and description.
   */
  protected YModule(String moduleName, String capabilities, String description) {
    this.moduleName = moduleName;
    this.capabilities = capabilities;
    this.description = description;
  }

  /**
   * Runs the module on the view and the graph it shows: {@link #init()}, then
   * {@link #mainrun()}.
   */
  public void start(Graph2DView view) {
    this.view = view;
    // The view and graph are taken again at each start, so a later start with another view
    // replaces both.
    this.graph = view.getGraph2D();
    // init and mainrun run in this order with no handling in between, so anything thrown in init
    // skips mainrun and reaches the caller.
    init();
    mainrun();
  }

  /**
   * Prepares a run; called before {@link #mainrun()}. Does nothing here.
   */
  protected void init() {
  }

  /**
   * Does the module's work on {@link #getGraph2D()}.
   */
  protected abstract void mainrun();

  /**
   * Creates the module's options; null here, for a module without options.
   */
  protected OptionHandler createOptionHandler() {
    return null;
  }

  /**
   * Returns the module's options, creating them on first use.
   */
  public OptionHandler getOptionHandler() {
    // The handler is created once. If createOptionHandler returns null, it is asked again on every
    // call.
    if (optionHandler == null) {
      optionHandler = createOptionHandler();
    }
    return optionHandler;
  }

  /**
   * Called with a problem that stopped the module's work; returns whether the caller should
   * still show it. Here always true.
   */
  protected boolean exceptionHappened(Throwable t) {
    return true;
  }

  /**
   * Returns the graph of the current run, or null before the first start.
   */
  public Graph2D getGraph2D() {
    return graph;
  }

  /**
   * Returns the view of the current run, or null before the first start.
   */
  public Graph2DView getGraph2DView() {
    return view;
  }

  /**
   * Returns the module's name.
   */
  public String getModuleName() {
    return moduleName;
  }

  /**
   * Sets whether a host should back up the realizers before a run, so that it can undo it;
   * on by default. The module itself keeps no backups.
   */
  public void setBackupRealizersEnabled(boolean enabled) {
    backupRealizersEnabled = enabled;
  }
}
