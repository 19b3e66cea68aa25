package com.dravidex.vms.bio;

import androidx.biometric.BiometricPrompt;

import com.getcapacitor.PluginCall;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import x.S_2;
import x.f0_2;
import x.z_2;

/**
 * Serves three callbacks with one owner, which each cast to a different type. Frame analysis
 * treats it as the FaceCaptureActivity, task completion treats it as the frame to close, and a
 * biometric success treats it as the PluginCall. The owner given must therefore match the single
 * use the instance is registered for.
 */
public final class FaceListener implements DeviceBiometricPlugin.Ok, z_2, OnCompleteListener {
    public final Object owner;

    public FaceListener(Object owner) {
        this.owner = owner;
    }

    @Override
    public void b(f0_2 frame) {
        FaceCaptureActivity.analyzeFrame((FaceCaptureActivity) this.owner, frame);
    }

    @Override
    public void onComplete(Task task) {
        FaceCaptureActivity.closeFrame((S_2) this.owner, task);
    }

    @Override
    public void on(BiometricPrompt.AuthenticationResult result) {
        DeviceBiometricPlugin.completeAuthenticate((PluginCall) this.owner, result);
    }
}
