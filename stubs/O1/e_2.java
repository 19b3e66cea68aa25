// Stand-in for ML Kit's FaceLandmark: its type (4 left eye, 10 right eye, …) and position.
package O1;

import android.graphics.PointF;

public class e_2 {
  public final int a;
  public final PointF b;

  public e_2(int a, PointF b) {
    this.a = a;
    this.b = b;
  }
}
