/*
 * Checks that starting MainActivity through BridgeHarness registers all seven plugins by name, and
 * that a GuardAlarm status call answers through the bridge with configured false. It also checks
 * that WebViewProviderLoader.loadProviderFactory returns a factory.
 */
package com.dravidex.vms.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.startup.WebViewProviderLoader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void mainActivityRegistersThePluginsAndAnswersThroughTheBridge() throws Exception {
    BridgeHarness h = BridgeHarness.start();
    for (String name : new String[] {"Pdf417Scanner", "ChainwayScanner", "GuardAlarm", "MrzScanner", "AppUpdater",
        "FaceCapture", "DeviceBiometric"}) {
      // The name is the assertion message, so a failure names the missing plugin.
      assertNotNull(name, h.bridge.getPlugin(name));
    }
    JSONObject reply = h.call("GuardAlarm", "status", new JSONObject());
    assertTrue(reply.getBoolean("success"));
    // Compared as a string, so any extra field in the data fails the test.
    assertEquals("{\"configured\":false}", reply.getJSONObject("data").toString());
  }

  @Test
  public void webViewProviderFactoryLoadsThroughTheWebViewClassLoader() throws Exception {
    assertNotNull(WebViewProviderLoader.loadProviderFactory());
  }
}
