// Stand-in for CameraX's completed camera-provider future: the provider is ready at once.
package C;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class d_2 implements b_2 {
  private final androidx.camera.lifecycle.d_2 value;

  public d_2(androidx.camera.lifecycle.d_2 value) { this.value = value; }

  @Override public void a(Runnable listener, Executor executor) { executor.execute(listener); }
  @Override public void addListener(Runnable listener, Executor executor) { a(listener, executor); }
  @Override public boolean cancel(boolean interrupt) { return false; }
  @Override public boolean isCancelled() { return false; }
  @Override public boolean isDone() { return true; }
  @Override public androidx.camera.lifecycle.d_2 get() { return value; }
  @Override public androidx.camera.lifecycle.d_2 get(long timeout, TimeUnit unit) { return value; }
}
