/*
 * Turns one Task's outcome into a Capacitor response. A success result is cast to R1.e_2 and
 * passed with the call to MrzScannerPlugin.resolveRecognition, and a failure goes to
 * rejectRecognition.
 */
package com.dravidex.vms.guard;

import com.getcapacitor.PluginCall;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public final class PluginCallResultListener implements OnSuccessListener, OnFailureListener {

    public final PluginCall call;

    public PluginCallResultListener(PluginCall call) {
        this.call = call;
    }

    @Override
    public void onSuccess(Object result) {
        MrzScannerPlugin.resolveRecognition(call, (R1.e_2) result);
    }

    @Override
    public void onFailure(Exception e) {
        MrzScannerPlugin.rejectRecognition(call, e);
    }
}
