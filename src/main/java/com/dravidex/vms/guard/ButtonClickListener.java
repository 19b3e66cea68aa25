/*
 * Routes a button click to Pdf417ScanActivity by an id fixed at construction. Id 0 goes to
 * forwardCancelClick and every other value goes to forwardTorchClick, with the clicked view passed
 * along.
 */
package com.dravidex.vms.guard;

import android.view.View;

public final class ButtonClickListener implements View.OnClickListener {

    public final int buttonId;
    public final Pdf417ScanActivity activity;

    public ButtonClickListener(Pdf417ScanActivity activity, int id) {
        buttonId = id;
        this.activity = activity;
    }

    @Override
    public final void onClick(View click) {
        switch (buttonId) {
            case 0:
                Pdf417ScanActivity.forwardCancelClick(activity, click);
                return;

            default:
                Pdf417ScanActivity.forwardTorchClick(activity, click);
                return;
        }
    }
}
