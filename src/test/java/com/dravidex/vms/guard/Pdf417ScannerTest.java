/*
 * Tests the Pdf417Scanner plugin: decodeImage on PNG pictures made with ZXing's PDF417 writer,
 * picking the mlkit or zxing engine with fallback, and the camera scan through Pdf417ScanActivity.
 * The scan tests let the plugin start the screen and then build that activity themselves from the
 * captured intent. After acting on it, they hand its result back with deliverResult so the plugin
 * can answer the call. Static hooks for the lens picture and the missing-module flag are reset
 * after every test.
 */
package com.dravidex.vms.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.camera.lifecycle.d_2;

import com.google.mlkit.vision.barcode.internal.zzh;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Pdf417ScannerTest {
  /**
   * Holds a zero byte and bytes above 0x7F, so only byte-exact handling gives back the same
   * base64.
   */
  static final byte[] DATA = {'D', 'L', 'I', 'D', 0, 10, (byte) 0xC9, (byte) 0xFF, (byte) 0x80, '@', '7', (byte) 0xA0};
  static final String B64 = Base64.encodeToString(DATA, Base64.NO_WRAP);

  /** A PDF417 picture of DATA, turned 90 degrees when asked. */
  static Bitmap code(boolean turned) throws Exception {
    // ISO-8859-1 maps each byte to a char of the same value, so the writer encodes exactly DATA.
    BitMatrix m = new PDF417Writer().encode(new String(DATA, StandardCharsets.ISO_8859_1), BarcodeFormat.PDF_417, 640, 360);
    int w = m.getWidth(), h = m.getHeight();
    int[] px = new int[w * h];
    for (int y = 0; y < h; y++) {
      // When turned, pixel (x, y) goes to row x, column h-1-y of an h-wide picture, a clockwise
      // quarter turn. With h 3, pixel (0, 0) lands at index 2, the top-right corner.
      for (int x = 0; x < w; x++) px[turned ? x * h + (h - 1 - y) : y * w + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
    }
    // Width and height swap for the turned picture.
    return Bitmap.createBitmap(px, turned ? h : w, turned ? w : h, Bitmap.Config.ARGB_8888);
  }

  static String png(Bitmap b) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    b.compress(Bitmap.CompressFormat.PNG, 100, out);
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
  }

  static JSONObject decode(BridgeHarness h, String image, String engine) throws Exception {
    JSONObject opts = new JSONObject().put("engine", engine);
    if (image != null) opts.put("image", image);
    return h.call("Pdf417Scanner", "decodeImage", opts);
  }

  static void assertRead(JSONObject reply, String engine) throws Exception {
    JSONObject d = reply.getJSONObject("data");
    assertEquals(false, d.getBoolean("cancelled"));
    // The payload comes back as base64 of the raw bytes, compared against DATA's.
    assertEquals(B64, d.getString("bytes"));
    assertEquals(DATA.length, d.getInt("length"));
    assertEquals(engine, d.getString("engine"));
  }

  static String error(JSONObject reply, String field) throws Exception {
    // optString gives an empty string when the field is absent.
    return reply.getJSONObject("error").optString(field);
  }

  @After
  public void clearLens() {
    // Both hooks are static and outlive a test, so each test starts with no placed picture and the
    // module present.
    d_2.placeBeforeLens(null);
    zzh.setModuleMissing(false);
  }

  @Test
  public void decodeImageEnginesAndFailures() throws Exception {
    BridgeHarness h = BridgeHarness.start();
    String b64 = png(code(false));
    assertRead(decode(h, "data:image/png;base64," + b64, "zxing"), "zxing");
    assertRead(decode(h, b64, "mlkit"), "mlkit");
    // auto tries ML Kit first and reports mlkit when it reads the code.
    assertRead(decode(h, b64, "auto"), "mlkit");
    assertRead(decode(h, png(code(true)), "zxing"), "zxing");
    // a failed ML Kit task falls back to ZXing, unless ML Kit alone was asked for
    zzh.setModuleMissing(true);
    assertRead(decode(h, b64, "auto"), "zxing");
    assertEquals("Could not read the image", error(decode(h, b64, "mlkit"), "message"));
    Bitmap blank = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
    blank.eraseColor(0xFFFFFFFF);
    // A blank white picture rejects with the NOT_FOUND code.
    assertEquals("NOT_FOUND", error(decode(h, png(blank), "auto"), "code"));
    String text = Base64.encodeToString("no picture".getBytes(), Base64.NO_WRAP);
    assertEquals("Not an image", error(decode(h, text, "auto"), "message"));
    assertEquals("image is required", error(decode(h, null, "auto"), "message"));
  }

  static View button(Activity a, String text) {
    ArrayList<View> found = new ArrayList<>();
    a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
    // Takes the first view whose text matches, and throws if there is none.
    return found.get(0);
  }

  @Test
  public void scanAsksPermissionAndCancels() throws Exception {
    BridgeHarness h = BridgeHarness.start();
    // Without camera permission, scan prompts, and a denial rejects with PERMISSION_DENIED.
    String denied = h.post("Pdf417Scanner", "scan", new JSONObject());
    h.answerPermissions(false);
    assertEquals("PERMISSION_DENIED", error(h.await(denied), "code"));

    h.grant(Manifest.permission.CAMERA);
    String id = h.post("Pdf417Scanner", "scan", new JSONObject().put("hint", "Back of card").put("all", true));
    // Camera is granted, so the first intent with a component is the scan screen's, carrying hint
    // and all.
    Intent intent = h.startedScreen();
    assertEquals("Back of card", intent.getStringExtra("hint"));
    assertTrue(intent.getBooleanExtra("all", false));
    ActivityController<Pdf417ScanActivity> c = Robolectric.buildActivity(Pdf417ScanActivity.class, intent).setup();
    button(c.get(), "Cancel").performClick();
    assertTrue(c.get().isFinishing());
    // Copies the built screen's result to the harness activity as if the system had delivered it.
    h.deliverResult(intent, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
    assertTrue(h.await(id).getJSONObject("data").getBoolean("cancelled"));
    c.destroy();
  }

  @Test
  public void scanReadsCameraFramesWithTorchAndFocus() throws Exception {
    BridgeHarness h = BridgeHarness.start();
    h.grant(Manifest.permission.CAMERA);
    String id = h.post("Pdf417Scanner", "scan", new JSONObject());
    Intent intent = h.startedScreen();
    // The all extra is false when the call did not set it.
    assertEquals(false, intent.getBooleanExtra("all", true));
    ActivityController<Pdf417ScanActivity> c = Robolectric.buildActivity(Pdf417ScanActivity.class, intent).setup();
    Pdf417ScanActivity a = c.get();
    h.idle();
    z.t_2 control = x.p_2.c.c(d_2.f(a).get().d.a.r()).i();

    button(a, "Torch").performClick();
    // The first click lights the torch and the second puts it out. Each change lands
    // asynchronously, hence the waits.
    h.waitFor(() -> control.torch.torchState.get() == 1);
    assertTrue(control.torchLit);
    button(a, "Torch").performClick();
    h.waitFor(() -> control.torch.torchState.get() == 0 && !control.torchLit);

    View preview = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    // The preview is the first child of the content view's first child.
    preview = ((ViewGroup) preview).getChildAt(0);
    float x = preview.getWidth() / 4f, y = preview.getHeight() / 2f;
    // A tap at a quarter of the width and half the height is sent as ACTION_UP. The latest focus
    // request's first point holds it in preview-relative units, 0.25 and 0.5.
    preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    x.X_2 point = control.focusRequests.get(control.focusRequests.size() - 1).a.get(0);
    assertEquals(0.25f, point.a, 0.01f);
    assertEquals(0.5f, point.b, 0.01f);

    // With the code placed before the lens, the screen decodes a frame and finishes by itself; the
    // result comes from ML Kit.
    d_2.placeBeforeLens(code(false));
    h.waitFor(a::isFinishing);
    h.deliverResult(intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
    assertRead(h.await(id), "mlkit");
    c.destroy();
  }
}
