// Stand-in for the Chainway device SDK's BarcodeDecoder (the scan engine): while a scan is on, it reads
// the barcode that the caller has placed before the scanner (place) and reports it once through the
// decode callback on the main thread, which ends the scan. With nothing placed the scan waits until
// a barcode is placed or the scan is stopped.
package com.rscja.barcode;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;

public class BarcodeDecoder {
    public static final int DECODE_SUCCESS = 1;

    public interface DecodeCallback {
        void onDecodeComplete(BarcodeEntity result);
    }

    private static final Object LOCK = new Object();

    // the barcode before the scanner, or null
    private static BarcodeEntity placed;

    private boolean open;
    private boolean scanning;
    private DecodeCallback callback;

    /** Places a barcode (its symbology name and content) before the scanner; null data takes it away. */
    public static void place(String name, byte[] data) {
        BarcodeDecoder decoder = BarcodeFactory.getInstance().getBarcodeDecoder();
        synchronized (LOCK) {
            placed = data == null ? null : new BarcodeEntity(DECODE_SUCCESS, new String(data, StandardCharsets.UTF_8), data.clone(), name);
            decoder.read();
        }
    }

    public boolean open(Context context) {
        synchronized (LOCK) {
            open = true;
            return true;
        }
    }

    public void setDecodeCallback(DecodeCallback callback) {
        synchronized (LOCK) {
            this.callback = callback;
        }
    }

    public void startScan() {
        synchronized (LOCK) {
            scanning = open;
            read();
        }
    }

    public void stopScan() {
        synchronized (LOCK) {
            scanning = false;
        }
    }

    public void close() {
        synchronized (LOCK) {
            open = false;
            scanning = false;
            callback = null;
        }
    }

    /** Whether a scan is on (the engine's light is lit). */
    public boolean isScanning() {
        synchronized (LOCK) {
            return scanning;
        }
    }

    // Called under LOCK: when scanning and a barcode is placed, reports it on the main thread.
    private void read() {
        if (!scanning || placed == null) {
            return;
        }
        BarcodeEntity result = placed;
        new Handler(Looper.getMainLooper()).post(() -> {
            DecodeCallback target;
            synchronized (LOCK) {
                if (!scanning || callback == null) {
                    return;
                }
                scanning = false;
                target = callback;
            }
            target.onDecodeComplete(result);
        });
    }
}
