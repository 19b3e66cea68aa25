/*
 * Drives the app's real MainActivity under Robolectric and talks to its Capacitor bridge as page
 * JavaScript would. start() launches the activity, and post() hands JSON messages to the bridge's
 * registered interface. replies() reads the answers back by parsing the fromNative scripts that
 * RecordingWebView records. Plugin work lands on the paused main looper or on other threads, so
 * every wait goes through waitFor(), which idles the looper and polls a condition for up to ten
 * seconds.
 */
package com.dravidex.vms.guard;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.Plugin;

import keystore.AndroidKeyStoreProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity and talks to its bridge as the page's JavaScript does. */
public final class BridgeHarness {
  /**
   * replies() takes the JSON between this 28-character prefix and the script's last character, so
   * window.Capacitor.fromNative({...}) yields {...}.
   */
  private static final String REPLY = "window.Capacitor.fromNative(";
  public final MainActivity activity;
  public final Bridge bridge;
  private final MessageHandler handler;
  /**
   * Gives ids test1, test2 and so on per harness, so replies from different calls never match each
   * other.
   */
  private int nextId;

  private BridgeHarness(MainActivity activity) {
    this.activity = activity;
    this.bridge = activity.getBridge();
    // This is the object page scripts post to, so messages take the bridge's own parsing path.
    this.handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
  }

  public static BridgeHarness start() {
    // The list is static and shared by every harness, and ids restart at test1. Clearing it stops
    // a prior test's replies from being read as this one's.
    RecordingWebView.scripts.clear();
    AndroidKeyStoreProvider.install(); // the device's key store, as the platform provides it
    // The device's WebView, which Capacitor checks for its minimum version.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webView);
    BridgeHarness h = new BridgeHarness(Robolectric.buildActivity(MainActivity.class).setup().get());
    // The platform creates the manifest's content providers at start; Robolectric does so on first use.
    h.activity.getContentResolver().acquireContentProviderClient("com.dravidex.vms.guard.mlkitinitprovider").close();
    // Runs whatever startup posted to the main looper before the test acts.
    h.idle();
    return h;
  }

  /** Posts a plugin call to the bridge's message handler and returns its callback id. */
  public String post(String plugin, String method, JSONObject options) {
    String id = "test" + (++nextId);
    try {
      handler.postMessage(new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
          .put("methodName", method).put("options", options).toString());
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    return id;
  }

  public JSONObject call(String plugin, String method, JSONObject options) {
    return await(post(plugin, method, options));
  }

  public String addListener(String plugin, String event) throws JSONException {
    return post(plugin, "addListener", new JSONObject().put("eventName", event));
  }

  public JSONObject await(String callbackId) {
    // Only the first reply is returned; later replies on a kept callback, such as listener events,
    // stay readable through replies().
    waitFor(() -> !replies(callbackId).isEmpty());
    return replies(callbackId).get(0);
  }

  /** Every reply that the bridge has sent to the page for this callback id, oldest first. */
  public List<JSONObject> replies(String callbackId) {
    List<JSONObject> out = new ArrayList<>();
    // The synchronized list is copied to an array in one step, because the bridge may add scripts
    // from other threads during the loop.
    for (String script : RecordingWebView.scripts.toArray(new String[0])) {
      if (!script.startsWith(REPLY)) continue;
      try {
        JSONObject reply = new JSONObject(script.substring(REPLY.length(), script.length() - 1));
        if (callbackId.equals(reply.optString("callbackId"))) out.add(reply);
      } catch (JSONException e) {
        // A malformed reply fails the test rather than being skipped.
        throw new IllegalStateException(e);
      }
    }
    return out;
  }

  public void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  public void waitFor(BooleanSupplier condition) {
    // The condition is checked before the deadline, so one that is already true never times out.
    long end = System.currentTimeMillis() + 10_000;
    while (true) {
      idle();
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) fail("timed out waiting");
      try {
        // The short sleep lets background threads post their results before the looper is idled
        // again.
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  public Plugin plugin(String name) {
    return bridge.getPlugin(name).getInstance();
  }

  public void grant(String... permissions) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
  }

  /** Answers the system permission prompt that a plugin has started. */
  public void answerPermissions(boolean granted) {
    waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    int[] results = new int[request.requestedPermissions.length];
    java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    // Granting the permissions in the shadow application as well makes later permission checks
    // agree with the answer. A denial changes nothing there.
    if (granted) grant(request.requestedPermissions);
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    idle();
  }

  public Intent nextStartedActivity() {
    idle();
    return shadowOf(activity).getNextStartedActivity();
  }

  /** Waits for the next started activity that names a component: an app screen, past the permission prompt. */
  public Intent startedScreen() {
    Intent[] next = new Intent[1];
    // Intents without a component, such as the permission prompt's, are taken and dropped. The
    // one-element array carries the match out of the lambda.
    waitFor(() -> (next[0] = nextStartedActivity()) != null && next[0].getComponent() != null);
    return next[0];
  }

  public void deliverResult(Intent requestIntent, int resultCode, Intent data) {
    // Feeds the result to the activity as if the started screen had finished, then idles so the
    // plugin's callback runs.
    shadowOf(activity).receiveResult(requestIntent, resultCode, data);
    idle();
  }
}
