/*
 * Exposes start, stop, silence and status calls to the web layer and drives GuardAlarmService
 * through a shared preference file and start intents. start checks and stores apiBase, token and
 * intervalMs where the service re-reads them on each poll, then launches the service. On API 33+
 * it first detours through a notification permission request. stop removes the token before
 * sending the stop action, silence forwards an optional alert id, and status reports whether a
 * token is stored.
 */
package com.dravidex.vms.guard;

import androidx.core.content.ContextCompat;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

// Capacitor bridge for the background panic alarm: stores the API base and token,
// and starts, stops or silences GuardAlarmService.
@CapacitorPlugin(
  name = "GuardAlarm",
  permissions = {
    @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
  }
)
public class GuardAlarmPlugin extends Plugin {
  @PluginMethod
  public void start(PluginCall call) {
    String apiBase = call.getString("apiBase");
    String token = call.getString("token");
    if (apiBase == null || token == null || (!apiBase.startsWith("https://") && !apiBase.startsWith("http://"))) {
      call.reject("apiBase and token required");
      return;
    }
    // intervalMs defaults to 5000 when absent; the service later floors whatever is stored at 2000
    // ms when scheduling.
    GuardAlarmService.prefs(getContext()).edit()
        .putString("apiBase", apiBase)
        .putString("token", token)
        .putLong("intervalMs", call.getLong("intervalMs", 5000L))
        .apply();
    // On API 33+ without the grant, the call is held and finished in afterPermission instead of
    // here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && getPermissionState("notifications") != PermissionState.GRANTED) {
      // Need POST_NOTIFICATIONS for the persistent watch notification.
      requestPermissionForAlias("notifications", call, "afterPermission");
      return;
    }
    startService();
    call.resolve();
  }

  @PermissionCallback
  private void afterPermission(PluginCall call) {
    // Starts the service whatever the user chose; the grant result is not checked here.
    startService();
    call.resolve();
  }

  @PluginMethod
  public void stop(PluginCall call) {
    // Clear credentials so the service idles even if the OS restarts it.
    GuardAlarmService.prefs(getContext()).edit().remove("token").apply();
    // The stop action is delivered through startService so the running instance handles it in
    // onStartCommand.
    getContext().startService(new Intent(getContext(), GuardAlarmService.class)
        .setAction("stop"));
    call.resolve();
  }

  @PluginMethod
  public void silence(PluginCall call) {
    Intent i = new Intent(getContext(), GuardAlarmService.class)
        .setAction("silence");
    // Without an id, the service silences every alert id it has seen so far.
    if (call.getString("id") != null) i.putExtra("id", call.getString("id"));
    getContext().startService(i);
    call.resolve();
  }

  @PluginMethod
  public void status(PluginCall call) {
    JSObject r = new JSObject();
    // Reflects only whether a token is stored, so it turns false after stop.
    r.put("configured", GuardAlarmService.prefs(getContext()).getString("token", null) != null);
    call.resolve(r);
  }

  private void startService() {
    Context ctx = getContext();
    Intent i = new Intent(getContext(), GuardAlarmService.class);
    // On API 26+ the service is started as a foreground service.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ContextCompat.startForegroundService(ctx, i);
    } else {
      ctx.startService(i);
    }
  }
}
