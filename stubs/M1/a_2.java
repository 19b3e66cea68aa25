// Stand-in for ML Kit's InputImage: a picture (a Bitmap, or a camera Image with its rotation) to be read.
package M1;

import android.graphics.Bitmap;
import android.media.Image;
import android.util.Log;

public class a_2 {
  public final int d, e;
  private final Bitmap bitmap;
  private final Image image;
  private final int rotation;

  private a_2(Bitmap bitmap, Image image, int width, int height, int rotation) {
    this.bitmap = bitmap;
    this.image = image;
    this.d = width;
    this.e = height;
    this.rotation = rotation;
  }

  public a_2(Bitmap bitmap) {
    this(bitmap, null, bitmap.getWidth(), bitmap.getHeight(), 0);
  }

  public static a_2 a(Image image, int rotationDegrees) {
    return new a_2(null, image, image.getWidth(), image.getHeight(), rotationDegrees);
  }

  /** Logs an inference: input format, mode, start time, size and rotation. */
  public static void d(int format, int mode, long startMs, int height, int width, int sizeBytes, int rotation) {
    Log.d("MLKit", "input format=" + format + " mode=" + mode + " start=" + startMs + " size=" + width + "x" + height
        + " bytes=" + sizeBytes + " rotation=" + rotation);
  }

  public Bitmap getBitmap() { return bitmap; }

  public Image getMediaImage() { return image; }

  public int getRotation() { return rotation; }
}
