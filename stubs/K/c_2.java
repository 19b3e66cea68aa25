// Stand-in for CameraX's ResolutionStrategy: the bound size asked for.
package K;

import android.util.Size;

public final class c_2 {
  public final Size a;

  public c_2(Size size) { a = size; }
}
