// Stand-in for CameraX's TorchControl: the torch state (0 off, 1 on) of a camera and its pending request.
package cameraimpl;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import java.util.concurrent.atomic.AtomicInteger;

public final class TorchControl {
  public final boolean hasFlashUnit;
  public volatile boolean isActive;
  public final AtomicInteger torchState = new AtomicInteger(0);
  public boolean enableTorch;
  public final z.t_2 cameraControl;
  public CallbackToFutureAdapter.Completer<Void> pendingCompleter;

  public TorchControl(z.t_2 cameraControl, boolean hasFlashUnit) {
    this.cameraControl = cameraControl;
    this.hasFlashUnit = hasFlashUnit;
  }

  public static void updateTorchState(AtomicInteger state, int value) { state.set(value); }

  /** Called by the camera stand-in when the camera is bound or unbound; an unbound camera's torch is off. */
  public void setActive(boolean active) {
    isActive = active;
    if (!active) {
      enableTorch = false;
      cameraControl.setTorch(false);
      updateTorchState(torchState, 0);
    }
  }
}
