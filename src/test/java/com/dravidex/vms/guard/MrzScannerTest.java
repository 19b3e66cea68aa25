/*
 * Tests the MrzScanner plugin's recognise call on passport pages drawn with Canvas and sent as PNG
 * base64. It also tests ComponentRegistrarFinder, which lists the registrars named in the
 * manifest. A page with both MRZ lines succeeds, and one with a single line comes back marked
 * cancelled with the line it read. A missing input, a non-image and an oversized picture each
 * reject with their own message.
 */
package com.dravidex.vms.guard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Base64;

import app.startup.ComponentRegistrarFinder;

import com.google.mlkit.common.internal.MlKitComponentDiscoveryService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.RegistrarSupplier;

@RunWith(RobolectricTestRunner.class)
public class MrzScannerTest {
  // The monospace font draws O and 0 alike, so the country code is one without an O beside digits.
  static final String L1 = "P<NLDERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<";
  static final String L2 = "L898902C36NLD7408122F1204159ZE184226B<<<<<10";

  /** A passport data page with a few printed fields above the given MRZ lines, as PNG base64. */
  static String page(int width, int height, String... mrz) {
    // A new ARGB_8888 bitmap is transparent, so drawColor fills it white before any text.
    Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(b);
    c.drawColor(Color.WHITE);
    // With no MRZ lines the page stays blank; the 40000 by 2 picture relies on this.
    if (mrz.length > 0) {
      Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
      p.setColor(Color.BLACK);
      p.setTypeface(Typeface.MONOSPACE);
      p.setTextSize(32);
      c.drawText("PASSPORT   NETHERLANDS", 40, 70, p);
      c.drawText("Surname ERIKSSON   Given names ANNA MARIA", 40, 130, p);
      // MRZ baselines sit at y 380 and 440, below the printed fields at 70 and 130. A height of
      // 560 fits both.
      for (int i = 0; i < mrz.length; i++) c.drawText(mrz[i], 40, 380 + 60 * i, p);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    b.compress(Bitmap.CompressFormat.PNG, 100, out);
    // NO_WRAP keeps the base64 free of line breaks.
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
  }

  static JSONObject recognise(BridgeHarness h, String image) throws Exception {
    JSONObject opts = new JSONObject();
    // Leaving the image out tests the No image rejection.
    if (image != null) opts.put("image", image);
    return h.call("MrzScanner", "recognise", opts);
  }

  @Test
  public void recogniseReadsBothMrzLines() throws Exception {
    // A data-URL prefix is accepted as well as the bare base64 used in the other test.
    JSONObject r = recognise(BridgeHarness.start(), "data:image/png;base64," + page(1000, 560, L1, L2));
    JSONObject data = r.getJSONObject("data");
    assertEquals(false, data.getBoolean("cancelled"));
    assertEquals("[\"" + L1 + "\",\"" + L2 + "\"]", data.getJSONArray("lines").toString());
    assertEquals("mlkit-text", data.getString("engine"));
  }

  @Test
  public void recogniseOneLineAndFailures() throws Exception {
    BridgeHarness h = BridgeHarness.start();
    JSONObject one = recognise(h, page(1000, 560, L2)).getJSONObject("data");
    // A lone MRZ line is still returned, but marked cancelled.
    assertEquals(true, one.getBoolean("cancelled"));
    assertEquals("[\"" + L2 + "\"]", one.getJSONArray("lines").toString());
    assertEquals("No image", recognise(h, null).getJSONObject("error").getString("message"));
    // This base64 decodes to text, not to pixels.
    String notImage = Base64.encodeToString("not a picture".getBytes(), Base64.NO_WRAP);
    assertEquals("Not an image", recognise(h, notImage).getJSONObject("error").getString("message"));
    // Tesseract refuses pictures wider than 32767 pixels, so recognition fails.
    assertEquals("Could not read the passport lines",
        recognise(h, page(40000, 2)).getJSONObject("error").getString("message"));
  }

  @Test
  public void findRegistrarsListsTheManifestsRegistrars() throws Exception {
    Context ctx = RuntimeEnvironment.getApplication();
    List<String> names = new ArrayList<>();
    for (RegistrarSupplier info : new ComponentRegistrarFinder(ctx).findRegistrars()) names.add(info.name);
    // The finder's order is not asserted, so the names are sorted first.
    Collections.sort(names);
    assertEquals(List.of("com.google.mlkit.vision.face.internal.FaceRegistrar",
        "com.google.mlkit.vision.text.internal.TextRegistrar"), names);

    ServiceInfo service = new ServiceInfo();
    service.packageName = ctx.getPackageName();
    service.name = MlKitComponentDiscoveryService.class.getName();
    service.applicationInfo = ctx.getApplicationInfo();
    // This entry for the discovery service has no meta-data and replaces the manifest's one, so
    // the finder then reads no registrar names.
    shadowOf(ctx.getPackageManager()).addOrUpdateService(service);
    assertEquals(0, new ComponentRegistrarFinder(ctx).findRegistrars().size());
  }
}
