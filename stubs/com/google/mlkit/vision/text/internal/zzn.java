// Stand-in for ML Kit's TextRecognizerImpl: runs the text model on the factory's executor.
package com.google.mlkit.vision.text.internal;

import android.os.SystemClock;

import com.google.mlkit.vision.common.internal.MobileVisionBase;

import java.util.concurrent.Executor;

public class zzn extends MobileVisionBase<R1.e_2> implements R1.f {
  private final T1.a_2 model;
  private final l1.P7 logger;

  public zzn(T1.a_2 model, Executor executor, l1.P7 logger, U1.a_2 options) {
    super(executor);
    this.model = model;
    this.logger = logger;
  }

  @Override
  protected R1.e_2 detect(M1.a_2 image) throws Exception {
    long start = SystemClock.elapsedRealtime();
    R1.e_2 result = model.a(image);
    logger.a("text recognition", SystemClock.elapsedRealtime() - start);
    return result;
  }
}
