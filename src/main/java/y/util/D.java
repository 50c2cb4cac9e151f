package y.util;

/**
 * Debug output. All methods write to the error stream and never throw.
 */
public class D {
  private D() {
  }

  /**
   * Prints the given object on a line of its own.
   */
  public static void bug(Object o) {
    // String.valueOf turns a null argument into the text "null", so passing null prints that
    // rather than throwing.
    System.err.println(String.valueOf(o));
  }

  /**
   * Prints the given object on a line of its own; the level is only a hint.
   */
  public static void bug(int level, Object o) {
    // The level is ignored; every level prints exactly like bug(Object).
    System.err.println(String.valueOf(o));
  }

  /**
   * Prints the given object without a line break.
   */
  public static void bu(Object o) {
    System.err.print(String.valueOf(o));
  }

  /**
   * Prints the given throwable with its stack trace.
   */
  public static void show(Throwable t) {
    if (t == null) {
      System.err.println("null");
    } else {
      // The trace goes to the error stream, like the other methods here.
      t.printStackTrace();
    }
  }
}
