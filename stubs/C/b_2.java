// Stand-in for CameraX's camera-provider future (a ListenableFuture): a(runnable, executor) adds a listener.
package C;

import java.util.concurrent.Executor;

public interface b_2 extends com.google.common.util.concurrent.ListenableFuture<androidx.camera.lifecycle.d_2> {
  void a(Runnable listener, Executor executor);
}
