package com.dravidex.vms.bio;

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;

import cameraimpl.TorchControl;

import cameracore.OperationCanceledException;

/**
 * Runnable shared by two callers: kind 0 shows a prompt on the face capture screen,
 * any other kind applies a torch on/off request to the camera.
 */
public final class DeferredTask implements Runnable {

    // Face capture activity (kind 0) or torch control (other kinds).
    public final Object first;

    // Prompt text (kind 0) or the completer of the torch request (other kinds).
    public final Object second;

    // Prompt flag (kind 0) or torch on/off (other kinds).
    public final boolean flag;

    // Picks the routine that run() performs.
    public final int kind;

    public DeferredTask(int kind, Object first, Object second, boolean flag) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.flag = flag;
    }

    /**
     * Runs the job picked by {@code kind}. For a torch request the completer
     * ({@code second}) is failed when the camera has no flash unit or is not active.
     */
    @Override
    public void run() {
        // Any kind other than 0 takes the torch branch, so a new kind value needs its own case
        // above default.
        switch (kind) {
            case 0: {
                FaceCaptureActivity.showPrompt((FaceCaptureActivity) first, (String) second, flag);
                break;
            }
            default: {
                // torch branch — sets the flashlight on/off and reports back
                TorchControl ctrl = (TorchControl) first;
                Completer request = (Completer) second;

                // device doesn't have a torch — fail the pending request
                if (!ctrl.hasFlashUnit) {
                    // No torch state is written in this branch; only the request is failed.
                    if (request != null) {
                        request.setException(new IllegalStateException("No flash unit"));
                    }
                // camera is off — reset the torch state and fail the request
                } else if (!ctrl.isActive) {
                    // Reports the torch as off (0) whatever was requested; 1 means on, as in the
                    // branch below.
                    TorchControl.updateTorchState(ctrl.torchState, 0);
                    if (request != null) {
                        request.setException(new OperationCanceledException("Camera is not active."));
                    }
                // camera is on — turn light on/off and update the state
                } else {
                    // The torch is switched and its state published before the older pending
                    // request is failed.
                    ctrl.enableTorch = flag;
                    ctrl.cameraControl.setTorch(flag);
                    TorchControl.updateTorchState(ctrl.torchState, flag ? 1 : 0);
                    // cancel previous request to turn light on/off if there is one
                    Completer pending = ctrl.pendingCompleter;
                    if (pending != null) {
                        pending.setException(new OperationCanceledException("There is a new enableTorch being set"));
                    }
                    // Stored even when null, which leaves no request pending; the older one has
                    // already been failed above.
                    ctrl.pendingCompleter = request;
                }
                break;
            }
        }
    }
}
