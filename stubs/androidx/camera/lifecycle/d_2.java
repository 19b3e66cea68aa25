// Stand-in for CameraX's ProcessCameraProvider on a device with a back camera (flash unit) and a front
// camera. placeBeforeLens(picture) sets what both cameras see (null = nothing, no frames).
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class d_2 {
  private static final d_2 INSTANCE = new d_2();
  private static volatile Bitmap picture;
  public final x.s_2 d = new x.s_2(Arrays.asList(new x.k_2(1, true), new x.k_2(0, false)));
  private final List<Binding> bindings = new ArrayList<>();

  /** The provider future, already complete: the camera service is ready at once. */
  public static ListenableFuture<d_2> f(Context context) {
    ResolvableFuture<d_2> future = ResolvableFuture.create();
    future.set(INSTANCE);
    return future;
  }

  public static void placeBeforeLens(Bitmap p) { picture = p; }

  public static Bitmap picture() { return picture; }

  /** Binds the use cases to the selected camera until g() or until the owner is destroyed. */
  public synchronized x.k_2 c(LifecycleOwner owner, x.p_2 selector, Object... useCases) {
    x.k_2 camera = selector.c(d.a.r());
    Binding binding = new Binding(owner, camera, useCases);
    bindings.add(binding);
    for (Object useCase : useCases) {
      if (useCase instanceof x.D_2) ((x.D_2) useCase).start();
      if (useCase instanceof x.b0_2) ((x.b0_2) useCase).stream(true);
    }
    camera.control.torch.setActive(true);
    // Only destruction is watched, so use cases stream from binding on, whereas CameraX runs a
    // bound camera only while its owner is started.
    owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
      if (event == Lifecycle.Event.ON_DESTROY) unbind(binding);
    });
    return camera;
  }

  /** Unbinds every use case. */
  public synchronized void g() {
    for (Binding binding : new ArrayList<>(bindings)) unbind(binding);
  }

  private synchronized void unbind(Binding binding) {
    if (!bindings.remove(binding)) return;
    for (Object useCase : binding.useCases) {
      if (useCase instanceof x.D_2) ((x.D_2) useCase).stop();
      if (useCase instanceof x.b0_2) ((x.b0_2) useCase).stream(false);
    }
    boolean stillBound = false;
    for (Binding other : bindings) stillBound |= other.camera == binding.camera;
    if (!stillBound) binding.camera.control.torch.setActive(false);
  }

  private static final class Binding {
    final LifecycleOwner owner;
    final x.k_2 camera;
    final Object[] useCases;

    Binding(LifecycleOwner owner, x.k_2 camera, Object[] useCases) {
      this.owner = owner;
      this.camera = camera;
      this.useCases = useCases;
    }
  }
}
