// Stand-in for ML Kit's inference logger: logs each recognition to logcat.
package l1;

import android.util.Log;

public class P7 {
  private final String name;

  P7(String name) { this.name = name; }

  public void a(String event, long elapsedMs) {
    Log.d("MLKit", name + ": " + event + " in " + elapsedMs + " ms");
  }
}
