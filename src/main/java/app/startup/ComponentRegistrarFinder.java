/*
 * Builds registrar suppliers from the manifest meta-data attached to
 * MlKitComponentDiscoveryService. Each entry whose key has the components prefix and whose value
 * is the registrar marker adds the class name after that prefix. A missing PackageManager, service
 * info or meta-data, or an unknown component name, yields an empty list instead of an exception.
 */
package app.startup;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.BaseBundle;
import android.util.Log;

import com.google.mlkit.common.internal.MlKitComponentDiscoveryService;

import support.RegistrarSupplier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import components.ComponentContext;

public final class ComponentRegistrarFinder {

  private static final String TAG = "ComponentDiscovery";
  /**
   * A meta-data entry must have this value for its key to be read as a registrar class name.
   */
  private static final String COMPONENT_REGISTRAR_META = "com.google.firebase.components.ComponentRegistrar";

  public final Context context;

  public ComponentRegistrarFinder(Context context) {
    this.context = context;
  }

  public ComponentRegistrarFinder(Context context, ComponentContext componentContext) {
    this.context = context;
  }

  /** Reads the registrar class names from the discovery service's metadata. */
  public ArrayList<RegistrarSupplier> findRegistrars() {
    BaseBundle metadata = null;
    try {
      PackageManager pm = this.context.getPackageManager();
      if (pm == null) {
        Log.w(TAG, "Context has no PackageManager.");
      } else {
        ComponentName serviceName = new ComponentName(this.context,  MlKitComponentDiscoveryService.class);
        // GET_META_DATA is needed for metaData to be filled in. Without it the field stays null
        // and the empty list is returned.
        ServiceInfo serviceInfo = pm.getServiceInfo(serviceName, PackageManager.GET_META_DATA);
        if (serviceInfo == null) {
          Log.w(TAG, String.valueOf(MlKitComponentDiscoveryService.class) + " has no service info.");
        } else {
          metadata = serviceInfo.metaData;
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
      Log.w(TAG, "Application info not found.");
    }
    List<String> registrars;
    if (metadata == null) {
      Log.w(TAG, "Could not retrieve metadata, returning empty list of registrars.");
      registrars = Collections.emptyList();
    } else {
      registrars = new ArrayList<>();
      for (String key : metadata.keySet()) {
        Object value = metadata.get(key);
        // Entries with any other value, or keys without the prefix and colon, are skipped.
        if (COMPONENT_REGISTRAR_META.equals(value) && key.startsWith("com.google.firebase.components:")) {
          // Drops the prefix and the colon after it, so key
          // "com.google.firebase.components:a.b.Registrar" becomes "a.b.Registrar".
          String classname =
             key.substring("com.google.firebase.components".length() + 1);
          registrars.add(classname);
        }
      }
    }

    ArrayList<RegistrarSupplier> list = new ArrayList<RegistrarSupplier>();
    for (String registrar : registrars) {
      // Each class name is wrapped with the constant 8. The returned list is a new mutable
      // ArrayList even when no registrars were found.
      list.add(new RegistrarSupplier(8, registrar));
    }
    return list;
  }
}
