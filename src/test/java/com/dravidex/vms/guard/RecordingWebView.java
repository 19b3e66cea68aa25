/*
 * BridgeHarness clears scripts at start and reads replies from it. The list is static, so it spans
 * every WebView created in a test. It is synchronized because the bridge may evaluate scripts off
 * the test thread.
 */
package com.dravidex.vms.guard;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Keeps every script that the bridge evaluates in the page, so tests read the replies and events. The
 * WebView provider's classes (its support-library glue) load from the app's own class path here.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
  public static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    scripts.add(script);
    // Calling super keeps the shadow's own handling of the script and its callback.
    super.evaluateJavascript(script, callback);
  }

  @Implementation
  protected static ClassLoader getWebViewClassLoader() {
    return RuntimeEnvironment.getApplication().getClassLoader();
  }
}
