// Stand-in for CameraX's ImageProxy.PlaneProxy, also the android.media.Image plane of a frame:
// Z() the buffer, b0() the row stride.
package k1;

import android.media.Image;
import java.nio.ByteBuffer;

public final class L3 extends Image.Plane {
  private final byte[] data;
  private final int rowStride;

  public L3(byte[] data, int rowStride) {
    this.data = data;
    this.rowStride = rowStride;
  }

  public ByteBuffer Z() { return ByteBuffer.wrap(data).asReadOnlyBuffer(); }

  public int b0() { return rowStride; }

  @Override public ByteBuffer getBuffer() { return Z(); }
  @Override public int getRowStride() { return rowStride; }
  @Override public int getPixelStride() { return 1; }
}
