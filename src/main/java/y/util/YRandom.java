package y.util;

import java.util.Random;

/**
 * A random number generator with a uniform range method for doubles.
 */
public class YRandom extends Random {
  /**
   * Creates a generator with a seed taken from the current time.
   */
  public YRandom() {
    super();
  }

  /**
   * Creates a generator with the given seed, which gives a reproducible sequence.
   */
  public YRandom(int seed) {
    // The int seed widens to the long seed of Random; equal seeds give equal sequences.
    super(seed);
  }

  /**
   * Returns a uniformly distributed double in [min, max).
   */
  public double nextDouble(double min, double max) {
    // nextDouble lies in [0, 1), so min 2 and max 5 give values from 2 up to just below 5.
    return min + nextDouble() * (max - min);
  }
}
