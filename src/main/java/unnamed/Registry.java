/*
 * Exposes a static defaultValue that class loading fixes at 0.
 */
package unnamed;

import java.util.HashMap;

public abstract class Registry {
  public static final int defaultValue;

  static {
    defaultValue = 0;
    new HashMap<>();
    new HashMap<>();
  }
}
