/*
 * Tests the GuardAlarm plugin and GuardAlarmService against a local GuardServer that accepts token
 * tok. start() posts settings through the bridge, and the plugin starts the service for each
 * start, silence and stop. runService takes that started intent and drives the service by hand.
 * The service polls the server with delayed posts on the paused main looper and shows alarm
 * notification 4102 for the first alert that has not been silenced.
 */
package com.dravidex.vms.guard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import server.GuardServer;

@RunWith(RobolectricTestRunner.class)
public class GuardAlarmTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final GuardServer server;
  /**
   * Created on the first runService and reused, so later start commands reach the same service.
   * end() destroys it.
   */
  private ServiceController<GuardAlarmService> svc;

  public GuardAlarmTest() throws Exception { server = new GuardServer("tok"); }

  @After public void end() {
    if (svc != null) svc.destroy();
    server.close();
  }

  private String start(BridgeHarness h, String base, String token) throws Exception {
    // intervalMs 100 keeps each poll within the 200 ms clock step that poll() takes.
    return h.post("GuardAlarm", "start", new JSONObject().put("apiBase", base).put("token", token).put("intervalMs", 100));
  }

  private boolean configured(BridgeHarness h) throws Exception {
    return h.call("GuardAlarm", "status", new JSONObject()).getJSONObject("data").getBoolean("configured");
  }

  private void runService(int startId) {
    Intent i = shadowOf(app).getNextStartedService();
    // Fails unless the plugin has just started GuardAlarmService.
    assertEquals(GuardAlarmService.class.getName(), i.getComponent().getClassName());
    if (svc == null) svc = Robolectric.buildService(GuardAlarmService.class, i).create();
    svc.withIntent(i).startCommand(0, startId);
  }

  // The service polls with postDelayed: move the paused clock on.
  private void poll(BridgeHarness h, BooleanSupplier until) {
    h.waitFor(() -> {
      // Each pass moves the paused clock by 200 ms, past one 100 ms interval, so a delayed poll
      // runs.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
      return until.getAsBoolean();
    });
  }

  private String alarmTitle() {
    // Notification 4102 carries the alarm and 4101 the foreground notice. Null means no alarm is
    // showing.
    Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4102);
    return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
  }

  @Test public void ringsForFirstUnsilencedAlertUntilCleared() throws Exception {
    server.raise("a1", "12", "Oak Rd", "Mrs Lee", "medical");
    server.raise("a2", null, null, null, "fire");
    BridgeHarness h = BridgeHarness.start();
    String id = start(h, server.baseUrl(), "tok");
    // Notification permission is asked before start replies, so the prompt must be answered first.
    h.answerPermissions(true);
    assertTrue(h.await(id).getBoolean("success") && configured(h));
    runService(1);
    // The title is built from a1's type, unit and address: PANIC (medical) · Unit 12, Oak Rd.
    h.waitFor(() -> "PANIC (medical) · Unit 12, Oak Rd".equals(alarmTitle()));
    assertEquals(4101, shadowOf(svc.get()).getLastForegroundNotificationId());
    assertEquals(1, svc.get().getForegroundServiceType()); // dataSync

    h.call("GuardAlarm", "silence", new JSONObject().put("id", "a1"));
    runService(2);
    // After a1 is silenced, a2 rings. Having no unit or address, it shows Gatehouse.
    poll(h, () -> "PANIC (fire) · Gatehouse".equals(alarmTitle()));
    server.clearAll();
    // Once the server has no alerts, the alarm notification is removed.
    poll(h, () -> alarmTitle() == null);

    h.call("GuardAlarm", "stop", new JSONObject());
    assertFalse(configured(h));
    runService(3);
    // With its settings cleared, the service stops itself on the next command.
    assertTrue(shadowOf(svc.get()).isStoppedBySelf());
  }

  @Test public void rejectsBadSettingsAndWrongTokenRingsNothing() throws Exception {
    BridgeHarness h = BridgeHarness.start();
    // Granted ahead of time so no prompt holds back the start replies.
    h.grant("android.permission.POST_NOTIFICATIONS");
    for (String base : new String[] {null, "ftp://" + server.baseUrl().substring(7)})
      assertEquals("apiBase and token required", h.await(start(h, base, "tok")).getJSONObject("error").getString("message"));
    // Rejected starts never start the service.
    assertNull(shadowOf(app).getNextStartedService());
    server.raise("a1", "3", null, null, "security");
    // start accepts any token; a wrong one only shows as a 401 from the server.
    assertTrue(h.await(start(h, server.baseUrl(), "wrong")).getBoolean("success"));
    runService(1);
    poll(h, () -> server.requests() >= 2); // the first 401 has been handled
    assertNull(alarmTitle());
  }
}
