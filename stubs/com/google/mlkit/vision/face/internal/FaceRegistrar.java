// Stand-in for ML Kit's face registrar: adds the face detector factory (Q1.c_2) to ML Kit's context.
package com.google.mlkit.vision.face.internal;

import com.google.firebase.components.ComponentRegistrar;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FaceRegistrar implements ComponentRegistrar {
  private static Executor background;

  private static synchronized Executor background() {
    if (background == null) {
      background = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "mlkit-face");
        t.setDaemon(true);
        return t;
      });
    }
    return background;
  }

  @Override
  public List<Object> getComponents(components.ComponentContext context) {
    return Collections.singletonList(new Q1.c_2(new F1.InstanceMap<>(Q1.f::new),
        new F1.ExecutorSelector(FaceRegistrar::background)));
  }
}
