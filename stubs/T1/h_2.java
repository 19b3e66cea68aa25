// Stand-in for CameraX's FocusMeteringAction and its Builder: new h_2(point) is the builder,
// new h_2(builder) the action.
package T1;

import java.util.ArrayList;
import java.util.List;

public final class h_2 {
  public final List<x.X_2> a = new ArrayList<>();

  /**
   * Keeps the point alone; CameraX's builder also defaults to AF, AE and AWB metering with a
   * five-second auto-cancel.
   */
  public h_2(x.X_2 point) { a.add(point); }

  public h_2(h_2 builder) { a.addAll(builder.a); }
}
