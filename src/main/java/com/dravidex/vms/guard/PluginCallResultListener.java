package com.dravidex.vms.guard;

import com.getcapacitor.PluginCall;

import p1.e_2;

/**
 * Success and failure of a recognition task both settle the same plugin call through
 * MrzScannerPlugin.
 */
public final class PluginCallResultListener implements e_2, p1.d_2 {

    public final PluginCall call;

    public PluginCallResultListener(PluginCall pluginCall2) {
        call = pluginCall2;
    }

    @Override
    public void f(Object result) {
        MrzScannerPlugin.resolveRecognition(call, (R1.e_2) result);
    }

    @Override
    public void s(Exception e) {
        MrzScannerPlugin.rejectRecognition(call, e);
    }
}
