// Stand-in for CameraX's ImageAnalysisConfig: I_3 is the back-pressure option.
package z;

import android.util.Size;

public final class M_2 {
  public static final c_2 I_3 = new c_2();
  public final d0_2 a;

  public M_2(d0_2 options) { a = options; }

  /** The target size of the configured resolution selector, 640x480 when none is set. */
  public Size size() {
    Object selector = a.a.get(Q_2.u);
    return selector instanceof K.b_2 ? ((K.b_2) selector).b.a : new Size(640, 480);
  }
}
