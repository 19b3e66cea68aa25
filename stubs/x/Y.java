// Stand-in for CameraX's MeteringPointFactory: a is the surface aspect ratio (null = none).
package x;

import android.util.Rational;

public abstract class Y {
  public Rational a;
}
