// Stand-in for CameraX's CameraX instance: a its camera repository, a.r() the cameras.
package x;

import java.util.Collections;
import java.util.List;

public final class s_2 {
  public final Repository a;

  public s_2(List<k_2> cameras) { a = new Repository(cameras); }

  /** Stand-in for CameraX's CameraRepository. */
  public static final class Repository {
    private final List<k_2> cameras;

    Repository(List<k_2> cameras) { this.cameras = Collections.unmodifiableList(cameras); }

    public List<k_2> r() { return cameras; }
  }
}
