// Stand-in for CameraX's CameraSelector: b the front camera, c the back camera; c(cameras) picks the
// matching camera or throws IllegalArgumentException when none matches.
package x;

import java.util.Collection;

public final class p_2 {
  public static final p_2 b = new p_2(0);
  public static final p_2 c = new p_2(1);
  public final int a;

  private p_2(int facing) { a = facing; }

  public k_2 c(Collection<k_2> cameras) {
    for (k_2 camera : cameras) {
      if (camera.facing == a) return camera;
    }
    throw new IllegalArgumentException("No available camera can be found");
  }
}
