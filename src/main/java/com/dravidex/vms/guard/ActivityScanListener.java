package com.dravidex.vms.guard;

import java.util.List;

import com.google.android.gms.tasks.OnSuccessListener;

import x.f0_2;
import x.z_2;

/**
 * One object serves as both the camera frame analyzer (b) and the ML Kit success listener (onSuccess).
 */
public final class ActivityScanListener implements z_2, OnSuccessListener {

    public final Pdf417ScanActivity activity;

    public ActivityScanListener(Pdf417ScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void b(f0_2 frame) {
        Pdf417ScanActivity.forwardAnalyze(activity, frame);
    }

    @Override
    public void onSuccess(Object results) {
        Pdf417ScanActivity.forwardMlkitResults(activity, (List<J1.a_2>) results);
    }
}
