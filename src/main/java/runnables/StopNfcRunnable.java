/*
 * Holds the adapter and activity so that ChainwayScannerPlugin.stopReaderMode can run later;
 * unlike the start runnable it needs no plugin. run handles only kind 11 and throws for any other.
 */
package runnables;

import android.app.Activity;
import android.nfc.NfcAdapter;

import com.dravidex.vms.guard.ChainwayScannerPlugin;

/**
 * Runnable chosen by kind: 11 turns off NFC reader mode for the ChainwayScanner plugin.
 */
public final class StopNfcRunnable implements Runnable {
    public final NfcAdapter adapter;
    public final int kind;
    public final Activity activity;

    /**
     * The argument order is adapter, kind, activity, which is not the plugin-first, kind-last
     * order of StartNfcRunnable.
     */
    public StopNfcRunnable(NfcAdapter adapter, int kind, Activity activity) {
        this.adapter = adapter;
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (kind) {
            case 11:
                ChainwayScannerPlugin.stopReaderMode(adapter, activity);
                return;
            default:
                throw new IllegalStateException("Unknown kind " + kind);
        }
    }
}
