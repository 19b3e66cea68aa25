// Stand-in for CameraX's SettableImageProxy: one YUV_420_888 camera frame (rotation 0) made from the
// picture placed before the lens, with its android.media.Image and planes Y, U, V.
package x;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;
import k1.L3;

/**
 * Holds one frame with fixed planes; g() always gives rotation 0 and close() only sets a flag,
 * unlike CameraX's SettableImageProxy, which reports the ImageInfo it was given and closes the
 * image it wraps.
 */
public final class f0_2 implements S_2 {
  private final int width, height;
  private final L3[] planes;
  private final Media media = new Media();
  private final long timestamp = System.nanoTime();
  private volatile boolean closed;

  public f0_2(int width, int height, L3[] planes) {
    this.width = width;
    this.height = height;
    this.planes = planes;
  }

  /** The planes Y, U, V of a picture stretched to width x height (BT.601 full range). */
  public static L3[] planesOf(Bitmap picture, int width, int height) {
    int pw = picture.getWidth(), ph = picture.getHeight();
    int[] argb = new int[pw * ph];
    picture.getPixels(argb, 0, pw, 0, 0, pw, ph);
    int cw = (width + 1) / 2, ch = (height + 1) / 2;
    byte[] y = new byte[width * height], u = new byte[cw * ch], v = new byte[cw * ch];
    for (int j = 0; j < height; j++) {
      for (int i = 0; i < width; i++) {
        int c = argb[(j * ph / height) * pw + i * pw / width];
        int r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
        y[j * width + i] = (byte) ((299 * r + 587 * g + 114 * b) / 1000);
        if ((i & 1) == 0 && (j & 1) == 0) {
          int k = (j / 2) * cw + i / 2;
          u[k] = (byte) clamp(128 + (-169 * r - 331 * g + 500 * b) / 1000);
          v[k] = (byte) clamp(128 + (500 * r - 419 * g - 81 * b) / 1000);
        }
      }
    }
    return new L3[] {new L3(y, width), new L3(u, cw), new L3(v, cw)};
  }

  private static int clamp(int value) { return Math.max(0, Math.min(255, value)); }

  public boolean isClosed() { return closed; }

  @Override public Image h() { return closed ? null : media; }
  @Override public Info g() { return () -> 0; }
  @Override public int c() { return width; }
  @Override public int d() { return height; }
  @Override public L3[] f() { return planes; }
  @Override public void close() { closed = true; }

  private final class Media extends Image {
    @Override public int getFormat() { return ImageFormat.YUV_420_888; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public long getTimestamp() { return timestamp; }
    @Override public int getTransform() { return 0; }
    @Override public int getScalingMode() { return 0; }
    @Override public Plane[] getPlanes() { return planes; }
    @Override public void close() { f0_2.this.close(); }
  }
}
