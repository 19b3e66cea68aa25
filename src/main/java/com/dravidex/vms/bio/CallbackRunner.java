/*
 * Runs one deferred call chosen by kind. Kind 0 starts the authenticate prompt of a
 * DeviceBiometricPlugin for a PluginCall. Any other kind passes a ListenableFuture to a
 * FaceCaptureActivity's provider binding. FaceCaptureActivity uses kind 1 as its provider future's
 * listener.
 */
package com.dravidex.vms.bio;

import com.getcapacitor.PluginCall;

import com.google.common.util.concurrent.ListenableFuture;

public final class CallbackRunner implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public CallbackRunner(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Only 0 is tested, so 1 or any other value takes the default branch and casts target and
        // argument to the face-capture types.
        switch (kind) {
            case 0:
                DeviceBiometricPlugin.startAuthenticatePrompt((DeviceBiometricPlugin) target, (PluginCall) argument);
                return;
            default:
                {
                    ListenableFuture<?> future = (ListenableFuture<?>) argument;
                    FaceCaptureActivity.bindProvider((FaceCaptureActivity) target, future);
                    return;
                }
        }
    }
}
