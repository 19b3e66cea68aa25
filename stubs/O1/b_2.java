// Stand-in for ML Kit's FaceContour: its type (1 face, 8/11 lips, 12/13 nose, …) and points.
package O1;

import android.graphics.PointF;

import java.util.List;

public class b_2 {
  public final int a;
  public final List<PointF> b;

  public b_2(int a, List<PointF> b) {
    this.a = a;
    this.b = b;
  }
}
