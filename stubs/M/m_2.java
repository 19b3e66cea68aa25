// Stand-in for CameraX's PreviewView metering-point factory: d maps view points to the
// normalised sensor area once the preview is shown; e is the point used before that.
package M;

import android.graphics.Matrix;
import android.graphics.PointF;

public final class m_2 extends x.Y {
  public static final PointF e = new PointF(2f, 2f);
  public Matrix d;
}
