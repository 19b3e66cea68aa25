// Stand-in for ML Kit's detector base: runs the detector on its executor and reports through a Task.
package com.google.mlkit.vision.common.internal;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.Closeable;
import java.util.concurrent.Executor;

public abstract class MobileVisionBase<T> implements Closeable {
  private final Executor executor;
  private volatile boolean closed;

  protected MobileVisionBase(Executor executor) {
    this.executor = executor;
  }

  protected abstract T detect(M1.a_2 image) throws Exception;

  /** Runs detect on the executor; the task fails when detect throws or the detector is closed. */
  public Task<T> i(M1.a_2 image) {
    TaskCompletionSource<T> source = new TaskCompletionSource<>();
    Runnable job = () -> {
      try {
        if (closed) throw new IllegalStateException("This detector is already closed!");
        source.setResult(detect(image));
      } catch (Exception e) {
        source.setException(e);
      }
    };
    try {
      executor.execute(job);
    } catch (RuntimeException e) {
      source.trySetException(e);
    }
    return source.getTask();
  }

  @Override
  public void close() {
    closed = true;
  }
}
