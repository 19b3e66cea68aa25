// Stand-in for ML Kit's Face: what the face detector stand-in reports for one face. Angles are in
// degrees; an eye-open or smiling value of -1 means not computed.
package O1;

import android.graphics.Rect;
import android.util.SparseArray;

public class a_2 {
  public final Rect a;
  public final float c, d, e, f, g, h;
  public final SparseArray<e_2> i;
  public final SparseArray<b_2> j;

  /** box; right eye, left eye open, smiling; pitch, yaw, roll; landmarks and contours by type. */
  public a_2(Rect a, float c, float d, float e, float f, float g, float h, SparseArray<e_2> i, SparseArray<b_2> j) {
    this.a = a;
    this.c = c;
    this.d = d;
    this.e = e;
    this.f = f;
    this.g = g;
    this.h = h;
    this.i = i;
    this.j = j;
  }
}
