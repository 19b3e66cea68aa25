// Stand-in for ML Kit's discovery service: never started, it only carries the registrar meta-data in the manifest.
package com.google.mlkit.common.internal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MlKitComponentDiscoveryService extends Service {
  @Override
  public IBinder onBind(Intent intent) { return null; }
}
