package com.dravidex.vms.guard;

import java.util.List;

import p1.e_2;

import x.f0_2;
import x.z_2;

/**
 * One object serves as both the camera frame analyzer (b) and the ML Kit success listener (f).
 */
public final class ActivityScanListener implements z_2, e_2 {

    public final Pdf417ScanActivity activity;

    public ActivityScanListener(Pdf417ScanActivity activity2) {
        activity = activity2;
    }

    @Override
    public void b(f0_2 frame) {
        Pdf417ScanActivity.forwardAnalyze(activity, frame);
    }

    @Override
    public void f(Object results) {
        Pdf417ScanActivity.forwardMlkitResults(activity, (List<J1.a_2>) results);
    }
}
