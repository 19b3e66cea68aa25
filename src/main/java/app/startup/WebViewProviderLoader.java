package app.startup;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Loads the WebView provider factory of the support library glue through the WebView class loader.
 * Reflection failures while reading the WebView factory before API 28 are rethrown as RuntimeException.
 */
public abstract class WebViewProviderLoader {
  public static Context appContext;
  public static Boolean cachedFlag;

  public static InvocationHandler loadProviderFactory()
      throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException,
          InvocationTargetException {
    ClassLoader loader;
    // From API 28 the WebView class loader is public. Before that, it is taken from the factory
    // object returned by the hidden static getFactory.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      loader = WebView.getWebViewClassLoader();
    } else {
      try {
        Method getFactory = WebView.class.getDeclaredMethod("getFactory");
        getFactory.setAccessible(true);
        Object factory = getFactory.invoke(null);
        loader = factory.getClass().getClassLoader();
      } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
        throw new RuntimeException(e);
      }
    }

    // The glue class is resolved through the provider's loader, and its static initializer is not
    // run at this point.
    Class<?> factoryClass =
        Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false, loader);
    Method create = factoryClass.getDeclaredMethod("createWebViewProviderFactory");
    // The method is static, so invoke is given null as the receiver.
    return (InvocationHandler) create.invoke(null);
  }
}
