/*
 * Holds a call, a Signature and its payload so that DeviceBiometricPlugin.startSignPrompt can run
 * later on the UI thread. run handles only kind 4 and throws for any other.
 */
package tasks;

import com.dravidex.vms.bio.DeviceBiometricPlugin;

import com.getcapacitor.PluginCall;

import java.security.Signature;

/**
 * Runnable for DeviceBiometricPlugin's UI thread, chosen by kind: 4 shows the prompt that unlocks
 * the initialized Signature for the payload.
 */
public final class SignRunnable implements Runnable {
    /**
     * Typed Object and cast in run, so a plugin of another type fails there with
     * ClassCastException.
     */
    public final Object plugin;
    public final PluginCall call;
    public final Signature sig;
    public final String payload;
    public final int kind;

    public SignRunnable(Object plugin, PluginCall call, Signature sig, String payload, int kind) {
        this.plugin = plugin;
        this.call = call;
        this.sig = sig;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 4:
                DeviceBiometricPlugin.startSignPrompt((DeviceBiometricPlugin) plugin, call, sig, payload);
                return;
            default:
                throw new IllegalStateException("Unknown kind " + kind);
        }
    }
}
