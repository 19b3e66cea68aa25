/*
 * Holds the plugin, adapter and activity so that ChainwayScannerPlugin.startReaderMode can run
 * later, whenever this object is run. run handles only kind 6 and throws for any other.
 */
package runnables;

import android.app.Activity;
import android.nfc.NfcAdapter;

import com.dravidex.vms.guard.ChainwayScannerPlugin;

/**
 * Runnable chosen by kind: 6 turns on NFC reader mode for the ChainwayScanner plugin.
 */
public final class StartNfcRunnable implements Runnable {
    public final ChainwayScannerPlugin plugin;
    public final NfcAdapter adapter;
    public final Activity activity;
    public final int kind;

    /**
     * kind comes last here, unlike in StopNfcRunnable's constructor.
     */
    public StartNfcRunnable(ChainwayScannerPlugin plugin, NfcAdapter adapter, Activity activity, int kind) {
        this.plugin = plugin;
        this.adapter = adapter;
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 6:
                ChainwayScannerPlugin.startReaderMode(plugin, adapter, activity);
                return;
            default:
                throw new IllegalStateException("Unknown kind " + kind);
        }
    }
}
