// Stand-in for CameraX's ImageProxy: h() the Image, g() its info, c()/d() width/height, f() planes.
package x;

public interface S_2 {
  android.media.Image h();

  Info g();

  int c();

  int d();

  k1.L3[] f();

  void close();

  /** Stand-in for CameraX's ImageInfo: c() the rotation in degrees. */
  interface Info {
    int c();
  }
}
