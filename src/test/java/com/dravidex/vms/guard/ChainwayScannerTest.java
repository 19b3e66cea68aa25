/*
 * Exercises the ChainwayScanner plugin through BridgeHarness: broadcast scans with configurable
 * extra names, the SDK decoder driven by the scan key and by trigger, and NFC reader mode. Each
 * test adds its listeners first, because scan, key and nfc events arrive as replies to the
 * addListener callback id. It then starts the plugin and reads the events with h.replies().
 */
package com.dravidex.vms.guard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.KeyEvent;

import com.rscja.barcode.BarcodeDecoder;
import com.rscja.barcode.BarcodeFactory;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class ChainwayScannerTest {

  private static JSONObject data(List<JSONObject> replies, int i) throws Exception {
    return replies.get(i).getJSONObject("data");
  }

  private static JSONObject call(BridgeHarness h, String method, JSONObject opts) {
    return h.call("ChainwayScanner", method, opts);
  }

  private static JSONObject call(BridgeHarness h, String method) throws Exception {
    // optJSONObject gives null when the call rejected, so this helper suits calls expected to
    // succeed.
    return call(h, method, new JSONObject()).optJSONObject("data");
  }

  private static String error(BridgeHarness h, String method) throws Exception {
    // Reads error.code, for calls expected to reject.
    return call(h, method, new JSONObject()).getJSONObject("error").getString("code");
  }

  @Test
  public void broadcastsBecomeScansUntilStop() throws Exception {
    BridgeHarness h = BridgeHarness.start();
    String scan = h.addListener("ChainwayScanner", "scan");
    JSONObject opts = new JSONObject().put("action", "my.scan").put("textExtra", "txt")
        .put("bytesExtra", "raw").put("symbologyExtra", "sym").put("engine", "broadcast");
    // With engine broadcast the SDK is not used, so start reports sdk false.
    assertFalse(call(h, "start", opts).getJSONObject("data").getBoolean("sdk"));

    h.activity.sendBroadcast(new Intent("my.scan").putExtra("txt", "ABC").putExtra("raw", new byte[] {1, 2, 3}).putExtra("sym", 17));
    h.waitFor(() -> h.replies(scan).size() == 1);
    JSONObject e = data(h.replies(scan), 0);
    assertEquals("broadcast", e.getString("source"));
    // AQID is the base64 of bytes 1, 2, 3: the 24 bits split into six-bit groups 0, 16, 8, 3,
    // which encode as A, Q, I, D.
    assertEquals("AQID", e.getString("bytesBase64"));
    assertEquals("ABC", e.getString("text"));
    // The int symbology extra 17 arrives as the string "17".
    assertEquals("17", e.getString("symbology"));
    assertEquals(3, e.getInt("length"));

    // a bad name rejects; the receiver and its extra names stay
    assertFalse(call(h, "start", new JSONObject().put("textExtra", "t-x")).getBoolean("success"));
    // Start was given my.scan, yet this action is also delivered as a scan, and it is still read
    // through the txt extra from the first start.
    h.activity.sendBroadcast(new Intent("com.scanner.broadcast").putExtra("txt", "Z\u00e9"));
    h.waitFor(() -> h.replies(scan).size() == 2);
    e = data(h.replies(scan), 1);
    assertEquals("Z\u00e9", e.getString("text"));
    // Length is 2 for Zé, although its UTF-8 encoding is three bytes.
    assertEquals(2, e.getInt("length"));
    // Without raw or sym extras, neither field is sent.
    assertFalse(e.has("bytesBase64") || e.has("symbology"));

    assertTrue(call(h, "stop", new JSONObject()).getBoolean("success"));
    h.activity.sendBroadcast(new Intent("my.scan").putExtra("txt", "late"));
    h.idle();
    // After stop, the late broadcast adds no event.
    assertEquals(2, h.replies(scan).size());
  }

  @Test
  public void sdkScansByTriggerAndScanKey() throws Exception {
    // Leaves no barcode pending, so nothing decodes until a later place call.
    BarcodeDecoder.place(null, null);
    // The test holds the decoder from the same factory so it can check isScanning after key
    // events.
    BarcodeDecoder decoder = BarcodeFactory.getInstance().getBarcodeDecoder();
    BridgeHarness h = BridgeHarness.start();
    String scan = h.addListener("ChainwayScanner", "scan");
    String key = h.addListener("ChainwayScanner", "key");
    assertTrue(call(h, "start").getBoolean("sdk"));
    JSONObject s = call(h, "status");
    assertTrue(s.getBoolean("sdkPresent") && s.getBoolean("sdkOpen") && s.getBoolean("listening"));
    // Engine defaults to auto; sdkInt is the emulated API level.
    assertEquals("auto 35", s.getString("engine") + " " + s.getInt("sdkInt"));
    assertTrue(s.has("manufacturer") && s.has("model") && s.has("android"));

    // scan key: down starts, the repeat is dropped, up stops; each is consumed
    assertTrue(h.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 293)));
    assertTrue(decoder.isScanning());
    // Repeat count 1 marks an auto-repeat: it is still consumed but sends no key event and leaves
    // scanning as it was.
    assertTrue(h.activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, 293, 1)));
    assertTrue(h.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 293)));
    assertFalse(decoder.isScanning());
    // Other keys are not consumed and send no key event.
    assertFalse(h.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    h.idle();
    List<JSONObject> keys = h.replies(key);
    // Two events, the first down and the up; the repeat and KEYCODE_A sent none.
    assertEquals(2, keys.size());
    assertEquals(293, data(keys, 0).getInt("keyCode"));
    assertTrue(data(keys, 0).getBoolean("down") && data(keys, 0).getBoolean("scanKey"));
    assertFalse(data(keys, 1).getBoolean("down"));

    BarcodeDecoder.place("PDF417", "ID-42".getBytes(StandardCharsets.UTF_8));
    // trigger decodes the placed PDF417 bytes, which arrive as a scan event with source deviceapi.
    assertTrue(call(h, "trigger").getBoolean("started"));
    h.waitFor(() -> h.replies(scan).size() == 1);
    JSONObject e = data(h.replies(scan), 0);
    assertEquals("deviceapi", e.getString("source"));
    assertEquals("ID-42", e.getString("text"));
    assertEquals("PDF417", e.getString("symbology"));

    call(h, "stop");
    // Once stopped, the SDK is closed and trigger cannot start a scan.
    assertFalse(call(h, "trigger").getBoolean("started"));
    s = call(h, "status");
    assertFalse(s.getBoolean("sdkOpen") || s.getBoolean("listening"));
  }

  @Test
  public void nfcReaderModeReportsTags() throws Exception {
    // Without the NFC feature, NfcAdapter.getDefaultAdapter gives null, so the feature is set
    // before the activity starts.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    BridgeHarness h = BridgeHarness.start();
    String nfc = h.addListener("ChainwayScanner", "nfc");
    ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(h.activity));
    adapter.setEnabled(false);
    // A present but disabled adapter rejects nfcStart with nfc_off.
    assertEquals("nfc_off", error(h, "nfcStart"));
    assertFalse(call(h, "status").getBoolean("nfcOn"));

    adapter.setEnabled(true);
    assertTrue(call(h, "nfcStart", new JSONObject()).getBoolean("success"));
    h.idle();
    assertTrue(adapter.isInReaderMode());
    adapter.dispatchTagDiscovered(Tag.createMockTag(new byte[] {4, (byte) 0xA1, 0x0F}, new int[] {1, 3},
        new Bundle[] {new Bundle(), new Bundle()}, 0L));
    h.waitFor(() -> h.replies(nfc).size() == 1);
    JSONObject e = data(h.replies(nfc), 0);
    // UID bytes 04, A1, 0F become uppercase hex with no separators.
    assertEquals("04A10F", e.getString("uid"));
    // Tech codes 1 and 3 come back by name, in the order given.
    assertEquals("[\"NfcA\",\"IsoDep\"]", e.getJSONArray("techs").toString());
    assertTrue(call(h, "status").getBoolean("nfcOn"));
    call(h, "nfcStop");
    h.idle();
    assertFalse(adapter.isInReaderMode());

    // With no NFC hardware, nfcStart rejects with no_nfc and status reports nfc false.
    ShadowNfcAdapter.setNfcHardwareExists(false);
    assertEquals("no_nfc", error(h, "nfcStart"));
    assertFalse(call(h, "status").getBoolean("nfc"));
  }
}
