// Stand-in for the WebView provider's support-library glue, which a real device's WebView APK carries and
// Robolectric lacks: its factory reports no support-library features, so androidx.webkit falls back to the
// framework's own WebView calls.
package org.chromium.support_lib_glue;

import java.lang.reflect.InvocationHandler;

public final class SupportLibReflectionUtil {
  private SupportLibReflectionUtil() {}

  public static InvocationHandler createWebViewProviderFactory() {
    return (proxy, method, args) ->
        "getSupportedFeatures".equals(method.getName()) ? new String[0] : null;
  }
}
