package com.dravidex.vms.bio;

import androidx.biometric.t_2;

import com.getcapacitor.PluginCall;

import p1.g_2;

import x.S_2;
import x.f0_2;
import x.z_2;

/**
 * Serves three listener roles; owner must be the activity for frames, the frame for task
 * completion, and the PluginCall for a biometric result.
 */
public final class FaceListener implements DeviceBiometricPlugin.Ok, z_2, p1.c_2 {
    public final Object owner;

    public FaceListener(Object owner) {
        this.owner = owner;
    }

    @Override
    public void b(f0_2 frame) {
        FaceCaptureActivity.analyzeFrame((FaceCaptureActivity) this.owner, frame);
    }

    @Override
    public void e(g_2 task) {
        FaceCaptureActivity.closeFrame((S_2) this.owner, task);
    }

    @Override
    public void on(t_2 result) {
        DeviceBiometricPlugin.runAuthenticate((PluginCall) this.owner, result);
    }
}
