package com.dravidex.vms.bio;

import androidx.biometric.BiometricPrompt.AuthenticationResult;

import com.getcapacitor.PluginCall;

/** Hands the biometric prompt result on to the signing step with its message and call. */
public final class PromptListener implements DeviceBiometricPlugin.Ok {
    public final String message;
    public final PluginCall call;

    public PromptListener(PluginCall call, String message) {
        this.message = message;
        this.call = call;
    }

    @Override
    public final void on(AuthenticationResult r) {
        // Message and call are passed on exactly as given at construction, together with the
        // prompt result.
        DeviceBiometricPlugin.completeSign(message, call, r);
    }
}
