// Stand-in for CameraX's ImageOutputConfig validation: e(config) checks the configuration.
package z;

public final class P_2 {
  public static void e(M_2 config) {
    if (config.size().getWidth() <= 0 || config.size().getHeight() <= 0) {
      throw new IllegalArgumentException("Bad target size");
    }
  }
}
