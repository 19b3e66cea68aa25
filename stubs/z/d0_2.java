// Stand-in for CameraX's OptionsBundle: c(config) takes a fixed copy of a configuration.
package z;

import java.util.HashMap;
import java.util.Map;

public final class d0_2 {
  public final Map<c_2, Object> a;

  private d0_2(Map<c_2, Object> options) { a = options; }

  public static d0_2 c(Y config) { return new d0_2(new HashMap<>(config.a)); }
}
