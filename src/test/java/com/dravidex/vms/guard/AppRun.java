/*
 * Runs as a plain Java program: main starts the single test through JUnitCore. The test boots the
 * bridge, reads one call per line, posts it, waits unless it is addListener, and idles the
 * harness. It then prints the new fromNative scripts as JSON lines before reading the next call.
 * The exit status is 0 only when the test passed.
 */
package com.dravidex.vms.guard;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start command (tools/run.sh): MainActivity in Robolectric, fed plugin calls as JSON lines
 * {"plugin": "...", "method": "...", "options": {...}} from the file named by -Dcalls (or standard input),
 * posted to the bridge's message handler as the page's JavaScript does. Each reply and event that the bridge
 * sends back to the page is printed as one JSON line.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
  public static void main(String[] args) {
    Result result = new JUnitCore().run(AppRun.class);
    // Failure traces go to standard error, so standard output holds only the JSON lines.
    result.getFailures().forEach(f -> System.err.println(f.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    BridgeHarness h = BridgeHarness.start();
    // "-", the default, means standard input.
    String calls = System.getProperty("calls", "-");
    BufferedReader in = "-".equals(calls) ? new BufferedReader(new InputStreamReader(System.in))
        : Files.newBufferedReader(Paths.get(calls));
    int printed = 0;
    for (String line; (line = in.readLine()) != null; ) {
      if (line.trim().isEmpty()) continue;
      JSONObject call = new JSONObject(line);
      JSONObject options = call.optJSONObject("options");
      String id = h.post(call.getString("plugin"), call.getString("method"), options == null ? new JSONObject() : options);
      if (!"addListener".equals(call.getString("method"))) h.await(id);
      h.idle();
      // print returns how many scripts it has now seen, so the next pass prints only newer ones.
      printed = print(printed);
    }
  }

  private static int print(int from) {
    String[] scripts = RecordingWebView.scripts.toArray(new String[0]);
    for (int i = from; i < scripts.length; i++) {
      String s = scripts[i];
      // 28 is the length of "window.Capacitor.fromNative(", and the final character is dropped as
      // well, leaving the JSON argument. Scripts of any other form are skipped but still counted.
      if (s.startsWith("window.Capacitor.fromNative(")) System.out.println(s.substring(28, s.length() - 1));
    }
    System.out.flush();
    return scripts.length;
  }
}
