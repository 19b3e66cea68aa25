// Stand-in for ML Kit's logger registry: one logger per name.
package l1;

import java.util.HashMap;
import java.util.Map;

public class R7 {
  private static final Map<String, P7> loggers = new HashMap<>();

  public static synchronized P7 b(String name) {
    return loggers.computeIfAbsent(name, P7::new);
  }
}
