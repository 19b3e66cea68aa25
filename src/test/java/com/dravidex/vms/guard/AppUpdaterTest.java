/*
 * Tests the AppUpdater plugin through BridgeHarness. The first test serves a random file from a
 * local HTTPS UpdateHost whose certificate is the only entry in the trust store, and downloads it
 * with its SHA-256. It checks the progress events, the cleanup, the installer intent and its
 * FileProvider content, then a wrong digest and a 404. The second test checks URL rejection, the
 * install-permission refusal, the info call and the settings intent.
 */
package com.dravidex.vms.guard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.*;
import java.util.Random;
import javax.net.ssl.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowBuild;
import server.UpdateHost;

// Needs -Djdk.net.hosts.file=src/test/resources/hosts so that vendor.example is this machine.
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppUpdaterTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The plugin's download directory, which both tests inspect directly.
   */
  private final File dir = new File(app.getCacheDir(), "updates");

  private JSONObject download(BridgeHarness h, String url, String sha) throws Exception {
    return h.call("AppUpdater", "downloadAndInstall", new JSONObject().put("url", url).put("sha256", sha));
  }

  @Test public void downloadsVerifiesAndStartsInstaller() throws Exception {
    // 30 blocks of 64 KiB plus 77 bytes, 1,966,157 in all, so the file does not end on a 64 KiB
    // boundary.
    byte[] apk = new byte[64 * 1024 * 30 + 77];
    // Seed 7 gives the same bytes on every run.
    new Random(7).nextBytes(apk);
    UpdateHost host = new UpdateHost();
    host.serve("x.apk", Files.write(Files.createTempFile("update", ".apk"), apk));
    KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
    trust.load(null);
    trust.setCertificateEntry("update-host", host.certificate()); // trust this host only
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(trust);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(null, tmf.getTrustManagers(), null);
    // This replaces the JVM-wide default for HttpsURLConnection, so it stays in force for the rest
    // of the run.
    HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    // BigInteger(1, …) reads the digest as positive, and %064x pads with leading zeros, so a
    // digest starting with byte 0x0a still gives 64 hex digits.
    String sha = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(apk)));
    File old = new File(dir, "old.apk");
    // && creates old.apk only if mkdirs made the directory, so the assertion fails when the
    // directory already exists.
    assertTrue(dir.mkdirs() && old.createNewFile());
    BridgeHarness h = BridgeHarness.start();
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    String events = h.addListener("AppUpdater", "progress");

    // The digest is sent upper-case, so the plugin's match must ignore case.
    JSONObject d = download(h, host.url("x.apk"), sha.toUpperCase()).getJSONObject("data");
    assertEquals("true " + apk.length, d.getBoolean("ok") + " " + d.getLong("bytes"));
    // A successful download removes the earlier file from the directory.
    assertFalse(old.exists());
    long last = -1;
    for (JSONObject e : h.replies(events)) {
      long pct = e.getJSONObject("data").getLong("percent");
      // Every progress value is a multiple of 5 and higher than the one before.
      assertTrue(pct % 5 == 0 && pct > last);
      last = pct;
    }
    // More than five events, ending at 100.
    assertTrue(h.replies(events).size() > 5 && last == 100);
    Intent i = h.nextStartedActivity();
    assertEquals(Intent.ACTION_VIEW + " application/vnd.android.package-archive", i.getAction() + " " + i.getType());
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, i.getFlags());
    assertEquals("com.dravidex.vms.guard.fileprovider", i.getData().getAuthority());
    // The content URI reads back exactly the served bytes.
    assertArrayEquals(apk, app.getContentResolver().openInputStream(i.getData()).readAllBytes());

    JSONObject r = download(h, host.url("x.apk"), "0".repeat(64));
    assertEquals("Download was corrupted, try again", r.getJSONObject("error").getString("message"));
    // After the mismatch, no gatekeeper-update.apk is left in the directory.
    assertFalse(new File(dir, "gatekeeper-update.apk").exists());
    r = download(h, host.url("missing.apk"), sha);
    assertEquals("Download failed (HTTP 404)", r.getJSONObject("error").getString("message"));
    host.close();
  }

  @Test public void withoutInstallPermissionRefusesAndOpensSettings() throws Exception {
    ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
    BridgeHarness h = BridgeHarness.start();
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false); // a static: set it each time
    // Each is rejected as bad_url: plain http, another host, and a URL with a query string.
    for (String url : new String[] {"http://vendor.example/a.apk", "https://evil.example/a.apk", "https://vendor.example/a.apk?v=2"})
      assertEquals("bad_url", download(h, url, "").getJSONObject("error").getString("code"));
    // A subdomain of the accepted host over https passes the URL check, then fails on the install
    // permission.
    assertEquals("needs_permission", download(h, "https://vms.vendor.example/a.apk", "").getJSONObject("error").getString("code"));
    // The refusals come before anything is written, so the updates directory is never created.
    assertFalse(dir.exists());
    JSONObject d = h.call("AppUpdater", "info", new JSONObject()).getJSONObject("data");
    // abi and arm64 follow the ABI set above, and canInstall follows the package manager setting.
    assertEquals("1.0 1 arm64-v8a true false", d.getString("versionName") + " " + d.getLong("versionCode") + " "
        + d.getString("abi") + " " + d.getBoolean("arm64") + " " + d.getBoolean("canInstall"));
    h.call("AppUpdater", "openInstallSettings", new JSONObject());
    Intent i = h.nextStartedActivity();
    // Opens the unknown-sources settings for this package.
    assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES package:com.dravidex.vms.guard", i.getAction() + " " + i.getDataString());
  }
}
