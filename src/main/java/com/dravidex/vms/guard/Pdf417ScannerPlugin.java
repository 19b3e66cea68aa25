/*
 * Exposes two PDF417 reads to the WebView. scan checks the camera permission, asks for it through
 * cameraPermsCallback if needed, then starts Pdf417ScanActivity and resolves in scanResult.
 * decodeImage takes a base64 still image, decodes it on the bridge executor and tries ML Kit,
 * ZXing or both, depending on the engine option. Both paths resolve through payload, and a
 * cancelled scan resolves with cancelled set to true.
 */
package com.dravidex.vms.guard;

import A0.k_2;

import androidx.activity.result.ActivityResult;

import H1.b_2;

import M1.a_2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.mlkit.vision.barcode.internal.zzh;

import com.google.android.gms.tasks.Tasks;
import i1.W_2;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

/**
 * Capacitor plugin that reads PDF417 barcodes, either live through
 * {@link Pdf417ScanActivity} or from a base64 image, and returns
 * {cancelled, bytes, length, engine} to the WebView.
 */
@CapacitorPlugin(
    name = "Pdf417Scanner",
    permissions = @Permission(strings = { Manifest.permission.CAMERA }, alias = "camera")
)
public class Pdf417ScannerPlugin extends Plugin {

    @PluginMethod
    public void scan(PluginCall call) {
        if (getPermissionState("camera") != PermissionState.GRANTED) {
            // The callback is found by this string, so it must stay equal to the method name
            // cameraPermsCallback.
            requestPermissionForAlias("camera", call, "cameraPermsCallback");
        } else {
            startScan(call);
        }
    }

    @PermissionCallback
    private void cameraPermsCallback(PluginCall call) {
        if (getPermissionState("camera") == PermissionState.GRANTED) {
            startScan(call);
        } else {
            call.reject("Camera permission was not granted", "PERMISSION_DENIED");
        }
    }

    private void startScan(PluginCall call) {
        Intent intent = new Intent(getContext(), Pdf417ScanActivity.class);
        intent.putExtra("hint",
            call.getString("hint", "Hold the barcode on the back of the licence inside the frame"));
        // Boolean.TRUE.equals turns a null from getBoolean into false.
        intent.putExtra("all", Boolean.TRUE.equals(call.getBoolean("all", false)));
        // "scanResult" must match the @ActivityCallback method below.
        startActivityForResult(call, intent, "scanResult");
    }

    @ActivityCallback
    private void scanResult(PluginCall call, ActivityResult result) {
        // With no saved call there is nothing to resolve, so the result is dropped.
        if (call == null) return;
        Intent data = result.getData();
        // Any other outcome, including the cancel button and a failed camera start, resolves with
        // cancelled true rather than rejecting.
        if (result.getResultCode() == Activity.RESULT_OK && data != null) {
            call.resolve(payload(data.getByteArrayExtra("bytes"), data.getStringExtra("engine")));
        } else {
            JSObject res = new JSObject();
            res.put("cancelled", true);
            call.resolve(res);
        }
    }

    /**
     * Decodes a PDF417 barcode from a still image given as a base64 string
     * (data-URI prefix optional).
     */
    @PluginMethod
    public void decodeImage(PluginCall call) {
        String image = call.getString("image");
        String engine = call.getString("engine", "auto");
        if (image == null) {
            call.reject("image is required");
            return;
        }
        // Everything up to the first comma is dropped, so "data:image/png;base64,AAAA" becomes
        // "AAAA". With no comma, indexOf gives -1 and the whole string is kept.
        String b64 = image.startsWith("data:") ? image.substring(image.indexOf(',') + 1) : image;
        // Decoding runs on the bridge executor. That keeps it off the main thread, where the
        // Tasks.await inside mlkit would throw.
        getBridge().execute(() -> decodeImageBody(b64, call, engine));
    }

    private static void decodeImageBody(String b64, PluginCall call, String engine) {
        try {
            // Malformed base64 throws IllegalArgumentException, which the outer catch turns into
            // "Could not read the image".
            byte[] raw = Base64.decode(b64, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length);
            if (bitmap == null) {
                call.reject("Not an image");
                return;
            }
            byte[] bytes = null;
            String usedEngine = null;
            // "zxing" skips ML Kit, "mlkit" skips ZXing, and any other value, "auto" included,
            // tries ML Kit and then ZXing. usedEngine is "mlkit" until ZXing runs and overwrites
            // it.
            if (!"zxing".equals(engine)) {
                // A failed ML Kit task goes on to ZXing unless ML Kit alone was asked for.
                try {
                    bytes = mlkit(bitmap);
                } catch (ExecutionException e) {
                    // An InterruptedException is not caught here and reaches the outer catch
                    // instead.
                    if ("mlkit".equals(engine)) throw e;
                }
                usedEngine = "mlkit";
            }
            if (bytes == null && !"mlkit".equals(engine)) {
                bytes = Pdf417Decode.zxing(bitmap);
                usedEngine = "zxing";
            }
            if (bytes == null) {
                call.reject("No PDF417 barcode found in the image", "NOT_FOUND");
                return;
            }
            call.resolve(payload(bytes, usedEngine));
        } catch (Exception e) {
            call.reject("Could not read the image", e);
        }
    }

    public static byte[] mlkit(Bitmap bitmap) throws InterruptedException, ExecutionException {
        // 2048 = PDF417 only.
        zzh scanner = W_2.a(new b_2(2048));
        // A new client is made for each call and closed in finally, even when the task fails.
        try {
            long elapsedRealtime = SystemClock.elapsedRealtime();
            a_2 image = new a_2(bitmap);
            a_2.d(-1, 1, elapsedRealtime, bitmap.getHeight(), bitmap.getWidth(), bitmap.getAllocationByteCount(), 0);
            Task processing = scanner.i(image);
            k_2 continuation = new k_2(scanner, image.d, image.e);
            // The continuation needs the main thread while Tasks.await blocks the caller, so this
            // method must be called off the main thread.
            Executor executor = TaskExecutors.MAIN_THREAD;
            Task task = processing.continueWith(executor, continuation);
            List<J1.a_2> results = (List<J1.a_2>) Tasks.await(task);
            // Returns the first non-empty raw bytes, or null when no barcode has any.
            for (J1.a_2 bc : results) {
                byte[] bytes = bc.a();
                if (bytes != null && bytes.length > 0) return bytes;
            }
            return null;
        } finally {
            scanner.close();
        }
    }

    public static JSObject payload(byte[] bytes, String engine) {
        JSObject res = new JSObject();
        res.put("cancelled", false);
        // NO_WRAP keeps the base64 on one line. length is the raw count, so 3 bytes give the
        // string "AAAA"-sized 4 characters and length 3.
        res.put("bytes", Base64.encodeToString(bytes, Base64.NO_WRAP));
        res.put("length", bytes.length);
        res.put("engine", engine);
        return res;
    }
}
