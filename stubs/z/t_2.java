// Stand-in for CameraX's CameraControl: j(action) records a focus-metering request, k(on) asks for the
// torch (carried out by com.dravidex.vms.bio.DeferredTask on the main thread), setTorch drives the flash.
package z;

import android.os.Handler;
import android.os.Looper;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class t_2 {
  public final cameraimpl.TorchControl torch;
  public final List<T1.h_2> focusRequests = new CopyOnWriteArrayList<>();
  /** Whether the flash unit is lit. */
  public volatile boolean torchLit;

  public t_2(boolean hasFlashUnit) { torch = new cameraimpl.TorchControl(this, hasFlashUnit); }

  public void j(T1.h_2 action) { focusRequests.add(action); }

  public ListenableFuture<Void> k(boolean on) {
    return CallbackToFutureAdapter.getFuture(completer -> {
      new Handler(Looper.getMainLooper()).post(new com.dravidex.vms.bio.DeferredTask(1, torch, completer, on));
      return "enableTorch";
    });
  }

  public void setTorch(boolean on) { torchLit = on; }
}
