// Stand-in for CameraX's MeteringPoint: a, b the normalised x and y, c the surface aspect ratio.
package x;

import android.util.Rational;

public final class X_2 {
  public float a;
  public float b;
  public Rational c;
}
