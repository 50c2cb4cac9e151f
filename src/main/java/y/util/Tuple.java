package y.util;

/**
 * An immutable pair of two objects, either of which may be null. Two tuples are equal if
 * both parts are equal, so a tuple can serve as a hash key.
 */
public class Tuple {
  private final Object first;
  private final Object second;

  /**
   * Creates a tuple of the two given objects.
   */
  public Tuple(Object first, Object second) {
    this.first = first;
    this.second = second;
  }

  /**
   * Returns true if the other object is a tuple with equal parts.
   */
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Tuple)) {
      return false;
    }
    Tuple t = (Tuple) o;
    // Null parts match only null, so (null, a) equals (null, a) but not (a, null).
    return (first == null ? t.first == null : first.equals(t.first))
        && (second == null ? t.second == null : second.equals(t.second));
  }

  /**
   * Returns a hash code combining both parts.
   */
  public int hashCode() {
    // Order matters: with part hashes 1 and 2 this gives 31 * 1 + 2 = 33, while 2 and 1 give 63.
    return 31 * (first == null ? 0 : first.hashCode()) + (second == null ? 0 : second.hashCode());
  }

  /**
   * Returns both parts in brackets.
   */
  public String toString() {
    // String concatenation prints null parts as "null".
    return "(" + first + ", " + second + ")";
  }
}
