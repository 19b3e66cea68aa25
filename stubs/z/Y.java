// Stand-in for CameraX's MutableOptionsBundle: i(option, value) sets an option.
package z;

import java.util.HashMap;
import java.util.Map;

public class Y {
  public final Map<c_2, Object> a = new HashMap<>();

  public void i(c_2 option, Object value) { a.put(option, value); }
}
