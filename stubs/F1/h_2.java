// Stand-in for ML Kit's context: holds the application context and the components that the
// registrars named in the manifest (MlKitComponentDiscoveryService's meta-data) provide.
package F1;

import android.content.Context;

import app.startup.ComponentRegistrarFinder;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

import support.RegistrarSupplier;

public class h_2 {
  private static volatile h_2 instance;

  private final Context context;
  private List<Object> components;

  private h_2(Context context) {
    this.context = context;
  }

  /** Called by MlKitInitProvider when the app starts. */
  public static h_2 b(Context context) {
    instance = new h_2(context.getApplicationContext());
    return instance;
  }

  public static h_2 c() {
    if (instance == null) throw new IllegalStateException("MlKitContext has not been initialized");
    return instance;
  }

  /** The component of the given type. */
  public synchronized Object a(Class<?> type) {
    if (components == null) {
      components = new ArrayList<>();
      for (RegistrarSupplier info : new ComponentRegistrarFinder(context).findRegistrars()) {
        components.addAll(((ComponentRegistrar) info.get()).getComponents(() -> context));
      }
    }
    for (Object component : components) {
      if (type.isInstance(component)) return component;
    }
    throw new IllegalArgumentException("No component of type " + type.getName());
  }
}
