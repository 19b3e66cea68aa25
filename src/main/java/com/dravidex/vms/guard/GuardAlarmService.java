/*
 * Runs a foreground watch that polls {apiBase}/v1/guard/alerts/active with a bearer token on its
 * own handler thread. Each response raises or clears an insistent alarm notification with a
 * looping tone, vibration and a wake lock. Settings come from the preference file GuardAlarmPlugin
 * writes and are re-read every poll, so a new token or interval applies from the next cycle. The
 * seen and silenced id sets are touched by both the poll thread and the main-thread intent
 * handler. The actions silence and stop are handled specially; any other intent, including a null
 * restart intent, (re)starts the watch.
 */
package com.dravidex.vms.guard;

import androidx.core.app.NotificationCompat;

import androidx.core.app.ServiceCompat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// Foreground service that polls the server for active panic alerts and sounds a
// loud alarm while any alert that hasn't been silenced is active.
public class GuardAlarmService extends Service {
  /**
   * Separate ids let the alarm notification be cancelled without removing the foreground watch
   * notification.
   */
  static final int ID_WATCH = 4101;   // persistent "Guard on duty" notification
  static final int ID_ALARM = 4102;   // the per-alert alarm notification
  /**
   * Android keeps a channel's sound and importance as first created, so changing them in
   * channels() needs a new id.
   */
  static final String CH_WATCH = "panic_watch_v1";
  static final String CH_ALARM = "panic_alarm_v1";

  private final Set<String> seen = ConcurrentHashMap.newKeySet();      // every active id we've seen
  private final Set<String> silenced = ConcurrentHashMap.newKeySet();  // ids the user silenced
  /**
   * Polling and its network I/O run on this thread's looper, keeping them off the main thread.
   */
  private Handler h;
  private HandlerThread ht;
  /**
   * Written on the main thread and read on the poll thread; volatile makes a stop visible to the
   * next poll.
   */
  private volatile boolean running = false;
  private Ringtone ringtone;
  private PowerManager.WakeLock wake;

  /**
   * The plugin and the service both use this one private file, which is how configuration passes
   * between them.
   */
  public static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("guard_alarm", Context.MODE_PRIVATE);
  }

  @Override public void onCreate() {
    super.onCreate();
    channels(this);
    // Started once per service instance; onDestroy quits it.
    ht = new HandlerThread("guard-alarm"); ht.start();
    h = new Handler(ht.getLooper());
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A sticky service restarted by the OS gets a null intent, which falls through to the restart
    // path.
    String action = intent != null ? intent.getAction() : null;
    if ("silence".equals(action)) {
      String id = intent.getStringExtra("id");
      // Silencing one id only marks that id; the next poll rings again if another unsilenced alert
      // is still active.
      if (id != null) silenced.add(id);
      else silenced.addAll(seen); // silence all current
      stopAlarm();
      return START_STICKY;
    }
    if ("stop".equals(action)) {
      running = false;
      stopAlarm();
      // Removes the watch notification along with foreground status, and START_NOT_STICKY keeps
      // the OS from restarting the service.
      stopForeground(true);
      stopSelf();
      return START_NOT_STICKY;
    }
    // (Re)start: ensure the persistent watch notification, then begin polling.
    NotificationCompat.Builder watchBuilder = new NotificationCompat.Builder(this, CH_WATCH);
    watchBuilder.setSmallIcon(android.R.drawable.ic_lock_idle_alarm);
    watchBuilder.setContentTitle("Acme Guard on duty");
    watchBuilder.setContentText("Listening for panic alarms");
    watchBuilder.setOngoing(true);
    watchBuilder.setContentIntent(openApp(null));
    Notification watch = watchBuilder.build();
    // API 34+ requires a declared foreground service type here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      ServiceCompat.startForeground(this, ID_WATCH, watch, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    } else {
      startForeground(ID_WATCH, watch);
    }
    // Keeps repeated start intents from posting a second poll loop; two start calls still give one
    // poll per interval.
    if (!running) {
      running = true;
      h.post(this::poll);
    }
    return START_STICKY;
  }

  @Override public IBinder onBind(Intent i) { return null; }

  @Override public void onDestroy() {
    running = false;
    stopAlarm();
    if (ht != null) ht.quitSafely();
    super.onDestroy();
  }

  /**
   * Each pass reschedules itself exactly once, except the early return when running is false,
   * which ends the loop.
   */
  private void poll() {
    if (!running) return;
    SharedPreferences p = prefs(this);
    String base = p.getString("apiBase", null);
    String token = p.getString("token", null);
    long interval = p.getLong("intervalMs", 5000L);
    // Without credentials, for example after stop removed the token, the loop keeps idling at the
    // interval rather than ending.
    if (base == null || token == null) { schedule(interval); return; }

    try {
      URL url = new URL(base + "/v1/guard/alerts/active");
      HttpURLConnection c = (HttpURLConnection) url.openConnection();
      c.setConnectTimeout(8000);
      c.setReadTimeout(8000);
      c.setRequestProperty("Authorization", "Bearer " + token);
      // A non-200 response leaves the alarm as it was.
      if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(
            new InputStreamReader(c.getInputStream(), "UTF-8"))) {
          String line; while ((line = r.readLine()) != null) sb.append(line);
        }
        JSONArray arr = new JSONArray(sb.toString());
        JSONObject highest = null;
        Set<String> activeIds = new HashSet<>();
        for (int i = 0; i < arr.length(); i++) {
          JSONObject a = arr.getJSONObject(i);
          String id = a.getString("id");
          activeIds.add(id);
          // The first unsilenced alert in server order is shown; for ids [a, b] with a silenced, b
          // is used.
          if (!silenced.contains(id) && highest == null) highest = a; // first alert not silenced
          seen.add(id);
        }
        // Forget silences for alerts that are no longer active.
        silenced.retainAll(activeIds);
        if (highest != null) alarm(highest);
        else stopAlarm();
      }
      c.disconnect();
    } catch (Throwable ignored) {
      // Offline: keep ringing if an alarm is active; resume when connectivity returns.
    }
    schedule(interval);
  }

  private void schedule(long interval) {
    // Floors the delay at 2000 ms: a stored 500 polls every 2000 ms, while 5000 stays 5000.
    h.postDelayed(this::poll, Math.max(2000, interval));
  }

  // alarm and stopAlarm run on the poll and main threads, so they hold the service's lock; a stop or
  // silence that came first keeps the alarm quiet.
  private synchronized void alarm(JSONObject a) {
    String id = a.optString("id");
    // Rechecked under the lock, so a silence or stop handled while the request was in flight wins.
    if (!running || silenced.contains(id)) return;
    // unit_number 12 with street Oak gives "Unit 12, Oak"; a null unit_number gives "Gatehouse"
    // whatever the street.
    String unit = a.isNull("unit_number") ? "Gatehouse"
        : "Unit " + a.optString("unit_number") + (a.isNull("street") ? "" : ", " + a.optString("street"));
    String by = a.isNull("raised_by") ? "Resident" : a.optString("raised_by");
    String kind = a.optString("kind", "security");

    String title = "PANIC (" + kind + ") · " + unit;
    String text = by + " · tap to respond";

    NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH_ALARM);
    b.setSmallIcon(android.R.drawable.ic_dialog_alert);
    b.setContentTitle(title);
    b.setContentText(text);
    b.setPriority(NotificationCompat.PRIORITY_MAX);
    b.setCategory(NotificationCompat.CATEGORY_ALARM);
    b.setOngoing(true);
    b.setAutoCancel(false);
    // Both intents carry this alert's id, so opening the app can target the alert.
    b.setFullScreenIntent(openApp(id), true);
    b.setContentIntent(openApp(id));
    b.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    Notification n = b.build();
    // The insistent flag repeats the notification sound until the notification is cancelled.
    n.flags |= Notification.FLAG_INSISTENT;
    nm.notify(ID_ALARM, n);

    // Loud alarm tone; don't start another one while one is already playing.
    if (ringtone != null && ringtone.isPlaying()) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && !ringtone.isPlaying()) ringtone.play();
    } else {
      // A new tone, vibration and wake lock start only when no tone is playing; repeat polls of an
      // active alarm just refresh the notification text.
      try {
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // Falls back to the ringtone sound when no default alarm sound is set.
        if (uri == null)
          uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ringtone = RingtoneManager.getRingtone(this, uri);
        if (ringtone != null) {
          ringtone.setAudioAttributes(new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_ALARM)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build());
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone.setLooping(true);
          AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
          // Raises the alarm stream to its maximum; flag 0 shows no volume UI.
          am.setStreamVolume(AudioManager.STREAM_ALARM,
              am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
          ringtone.play();
        }
      } catch (Throwable ignored) {}
      try {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Waits 0 ms, vibrates 800, pauses 400, vibrates 800, pauses 400; repeat index 0 loops the
        // whole pattern until cancel.
        long[] pattern = { 0, 800, 400, 800, 400 };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          v.vibrate(VibrationEffect.createWaveform(pattern, 0));
        } else {
          v.vibrate(pattern, 0);
        }
      } catch (Throwable ignored) {}
      // Keep the CPU awake while the alarm sounds, for at most 10 minutes.
      try {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (wake == null)
          wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mvo:panic");
        // The timed acquire releases itself after 600000 ms, and the isHeld check avoids stacking
        // acquires that would each need a release.
        if (!wake.isHeld()) wake.acquire(10 * 60 * 1000L);
      } catch (Throwable ignored) {}
    }
  }

  /**
   * Works when nothing is sounding, since each step checks or tolerates absent state; nulling
   * ringtone makes the next alarm build a fresh one.
   */
  private synchronized void stopAlarm() {
    try { if (ringtone != null) ringtone.stop(); } catch (Throwable ignored) {}
    ringtone = null;
    try { ((Vibrator) getSystemService(VIBRATOR_SERVICE)).cancel(); } catch (Throwable ignored) {}
    try { if (wake != null && wake.isHeld()) wake.release(); } catch (Throwable ignored) {}
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(ID_ALARM);
  }

  private PendingIntent openApp(String alertId) {
    Intent i = new Intent(this, MainActivity.class);
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    if (alertId != null) i.putExtra("alertId", alertId);
    // The request code is the alert id's hash, or 0 for the watch, so each alert gets its own
    // PendingIntent whose extras FLAG_UPDATE_CURRENT refreshes.
    return PendingIntent.getActivity(this, alertId == null ? 0 : alertId.hashCode(), i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  public static void channels(Context c) {
    // Channels exist only from API 26; creating an already existing channel again leaves it in
    // place.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = c.getSystemService(NotificationManager.class);
    NotificationChannel a = new NotificationChannel(CH_ALARM, "Panic alarm",
        NotificationManager.IMPORTANCE_HIGH);
    // The alarm channel is high importance and asks to bypass Do Not Disturb; the watch channel is
    // low importance so it stays quiet.
    a.setBypassDnd(true);
    a.enableVibration(true);
    a.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), null);
    a.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    nm.createNotificationChannel(a);
    NotificationChannel w = new NotificationChannel(CH_WATCH, "Guard watch",
        NotificationManager.IMPORTANCE_LOW);
    w.setShowBadge(false);
    nm.createNotificationChannel(w);
  }
}
