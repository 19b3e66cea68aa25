package com.dravidex.vms.guard;

import com.google.android.gms.tasks.TaskExecutors;

import F1.h_2;

import R1.b_2;
import R1.e_2;

import U1.a_2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.mlkit.vision.common.internal.MobileVisionBase;
import com.google.mlkit.vision.text.internal.zzn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import l1.P7;
import l1.R7;

import com.google.android.gms.tasks.Task;

/**
 * Reads the machine-readable zone of a passport image on-device with ML Kit text
 * recognition and returns the last two MRZ-looking lines.
 */
@CapacitorPlugin(name = "MrzScanner")
public class MrzScannerPlugin extends Plugin {

  @PluginMethod
  public void recognise(final PluginCall call) {
    String dataUrl = call.getString("image");
    if (dataUrl == null) { call.reject("No image"); return; }
    // Takes a data URL or bare base64. Everything after the first comma is decoded, and with no
    // comma indexOf gives -1, so the whole string is decoded.
    byte[] bytes = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    // decodeByteArray returns null for bytes that are not a supported image.
    if (bitmap == null) { call.reject("Not an image"); return; }

    // Build the on-device text recognizer.
    a_2 options = a_2.c;
    T1.f factory = (T1.f) h_2.c().a(T1.f.class);
    T1.a_2 model = factory.a.d(options);
    Executor executor = factory.b.a.get();
    P7 logger = R7.b(options.b());
    // A new recognizer is built for every call, and release() closes it and recycles the bitmap.
    MobileVisionBase rec = new zzn(model, executor, logger, options);

    long elapsedRealtime = SystemClock.elapsedRealtime();
    M1.a_2 input = new M1.a_2(bitmap);
    M1.a_2.d(-1, 1, elapsedRealtime, bitmap.getHeight(), bitmap.getWidth(), bitmap.getAllocationByteCount(), 0);

    Task task = rec.i(input);
    Executor callbackExecutor = TaskExecutors.MAIN_THREAD;
    PluginCallResultListener listener = new PluginCallResultListener(call);
    task.addOnSuccessListener(callbackExecutor, listener);
    task.addOnFailureListener(callbackExecutor, listener);
    task.addOnCompleteListener(completed -> release((zzn) rec, bitmap));
  }

  static void rejectRecognition(PluginCall call, Exception e) {
    // The exception detail is dropped, so the JS side always gets this one message.
    call.reject("Could not read the passport lines");
  }

  // Closes the recognizer and frees the bitmap once recognition has finished.
  private static void release(R1.f recognizer, Bitmap bitmap) {
    recognizer.close();
    bitmap.recycle();
  }

  // Pool the candidate MRZ-looking text lines across all blocks. Normalise each
  // OCR line (« → <, strip spaces, uppercase) and keep anything that looks like an
  // MRZ line; the last two candidates are returned.
  static void resolveRecognition(PluginCall call, e_2 result) {
    List<String> candidates = new ArrayList<>();
    for (Object item : Collections.unmodifiableList(result.a)) {
      R1.d_2 block = (R1.d_2) item;
      List lines;
      // A block's lines are read under the block's lock.
      synchronized (block) {
        lines = block.c;
      }
      for (b_2 line : (List<b_2>) lines) {
        String raw = line.a;
        // For example "p<abc « def" becomes "P<ABC<DEF". A null line becomes empty and fails the
        // length test.
        String l = (raw == null ? "" : raw).replace(" ", "").replace('«', '<').toUpperCase();
        // A passport MRZ line is 44 characters. The range of 40 to 46 leaves slack for OCR
        // dropping or adding filler characters.
        if (l.length() >= 40 && l.length() <= 46 && l.matches("[A-Z0-9<]+")) {
          candidates.add(l);
        }
      }
    }
    JSObject ret = new JSObject();
    // With fewer than two candidates, cancelled is true, yet a single candidate is still returned
    // in lines.
    ret.put("cancelled", candidates.size() < 2);
    // Keeps the last two in reading order, so three candidates return the second and third.
    ret.put("lines", new JSArray(
        candidates.size() > 2 ? candidates.subList(candidates.size() - 2, candidates.size()) : candidates
    ));
    ret.put("engine", "mlkit-text");
    call.resolve(ret);
  }
}
