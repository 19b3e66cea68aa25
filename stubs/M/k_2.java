// Stand-in for CameraX's PreviewView: the view that shows a bound Preview; it is its own surface provider.
package M;

import android.content.Context;
import android.graphics.Matrix;
import android.widget.FrameLayout;

public class k_2 extends FrameLayout {
  private final m_2 factory = new m_2();
  private i_2 scaleType = i_2.FILL_CENTER;
  private boolean streaming;

  public k_2(Context context) { super(context); }

  public void setScaleType(i_2 type) { scaleType = type; }

  public x.Y getMeteringPointFactory() { return factory; }

  public k_2 getSurfaceProvider() { return this; }

  /** Called by the camera stand-in when a bound preview starts or stops streaming into this view. */
  public void setStreaming(boolean on) {
    streaming = on;
    updateTransform();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    updateTransform();
  }

  private void updateTransform() {
    synchronized (factory) {
      if (!streaming || getWidth() == 0 || getHeight() == 0) {
        factory.d = null;
      } else {
        Matrix m = new Matrix();
        // Maps a view point to 0..1 by view size alone; PreviewView's factory also applies the
        // scale type, crop and rotation of the preview.
        m.setScale(1f / getWidth(), 1f / getHeight());
        factory.d = m;
      }
    }
  }
}
