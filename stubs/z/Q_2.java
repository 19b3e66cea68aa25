// Stand-in for CameraX's ImageOutputConfig: u is the resolution-selector option.
package z;

public final class Q_2 {
  public static final c_2 u = new c_2();
}
