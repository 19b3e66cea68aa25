// Stand-in for CameraX's ImageAnalysis use case: while bound, D(executor, analyzer) receives a frame of
// the picture placed before the lens about every 30 ms, at the configured size, once the last is closed.
package x;

import android.graphics.Bitmap;
import android.util.Size;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import k1.L3;

public final class D_2 {
  public final z.M_2 a;
  private volatile Executor executor;
  private volatile z_2 analyzer;
  private volatile Thread feeder;

  public D_2(z.M_2 config) { a = config; }

  public void D(Executor executor, z_2 analyzer) {
    this.executor = executor;
    this.analyzer = analyzer;
  }

  /** Called by the camera stand-in when this use case is bound. */
  public synchronized void start() {
    stop();
    Thread t = new Thread(this::feed, "camera-frames");
    t.setDaemon(true);
    feeder = t;
    t.start();
  }

  /** Called by the camera stand-in when this use case is unbound. */
  public synchronized void stop() {
    Thread t = feeder;
    feeder = null;
    if (t != null) t.interrupt();
  }

  private void feed() {
    Size size = a.size();
    Bitmap shown = null;
    L3[] planes = null;
    f0_2 last = null;
    while (feeder == Thread.currentThread()) {
      Bitmap picture = androidx.camera.lifecycle.d_2.picture();
      z_2 target = analyzer;
      if (picture != null && target != null && (last == null || last.isClosed())) {
        if (picture != shown) {
          planes = f0_2.planesOf(picture, size.getWidth(), size.getHeight());
          shown = picture;
        }
        f0_2 frame = new f0_2(size.getWidth(), size.getHeight(), planes);
        last = frame;
        try {
          executor.execute(() -> target.b(frame));
        } catch (RejectedExecutionException e) {
          return;
        }
      }
      try {
        Thread.sleep(30);
      } catch (InterruptedException e) {
        return;
      }
    }
  }
}
