/*
 * Drives FaceCaptureActivity in Robolectric the way the FaceCapture plugin does. A capture call is
 * posted through BridgeHarness, and the screen it starts is built with Robolectric. A grey 640x480
 * bitmap goes to d_2.placeBeforeLens, and the faces each frame should contain go to
 * FaceDetectorImpl.placeFaces. show waits on the private frames counter and the prompt text, and
 * finish hands the finished activity's result back to the harness and returns the reply's data.
 * Both static inputs are cleared after every test.
 */
package com.dravidex.vms.bio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.camera.lifecycle.d_2;

import com.dravidex.vms.guard.BridgeHarness;
import com.google.mlkit.vision.face.internal.FaceDetectorImpl;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FaceCaptureTest {
  private BridgeHarness h;
  private ActivityController<FaceCaptureActivity> ctl;

  // a face in the 640x480 frame: box centre x and width, left-eye open value, yaw
  private static O1.a_2 face(int cx, int w, float leftEye, float yaw) {
    // Landmarks and contours are the same for every face, so only the box, the eye value and the
    // yaw differ between cases.
    SparseArray<O1.e_2> marks = new SparseArray<>();
    marks.put(4, new O1.e_2(4, new PointF(256, 192)));
    marks.put(10, new O1.e_2(10, new PointF(384, 192)));
    SparseArray<O1.b_2> contours = new SparseArray<>();
    for (int t : new int[] {1, 12, 13, 8, 11}) contours.put(t, new O1.b_2(t, Arrays.asList(new PointF(320, 120), new PointF(160, 360))));
    // The box is a square of side w centred at (cx, 240): face(320, 320, …) gives Rect(160, 80,
    // 480, 400), face(320, 160, …) gives Rect(240, 160, 400, 320) and face(440, 320, …) gives
    // Rect(280, 80, 600, 400).
    return new O1.a_2(new Rect(cx - w / 2, 240 - w / 2, cx + w / 2, 240 + w / 2), 0.9f, leftEye, -1, 0, yaw, 0, marks, contours);
  }

  private FaceCaptureActivity open(Intent intent) {
    Bitmap grey = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
    // Mid-grey, 128 in every channel, which is the brightness the first test expects back within
    // 3.
    grey.eraseColor(Color.rgb(128, 128, 128));
    d_2.placeBeforeLens(grey);
    // setup() takes the activity through create, start and resume; the controller is kept so that
    // tearDown can take it down again.
    ctl = Robolectric.buildActivity(FaceCaptureActivity.class, intent).setup();
    return ctl.get();
  }

  private static View view(FaceCaptureActivity a, int i) {
    // Relies on the layout order: child 1 holds the good field, child 3 is the prompt TextView and
    // child 4 is the control that cancels.
    return ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(i);
  }

  // places the faces, waits until a frame showing them was read and the prompt says this
  private void show(FaceCaptureActivity a, String prompt, O1.a_2... faces) {
    FaceDetectorImpl.placeFaces(Arrays.asList(faces));
    int seen = ReflectionHelpers.getField(a, "frames");
    // Two more frames rather than one, so a frame already in progress when the faces were placed
    // does not count alone; the prompt must also match by then.
    h.waitFor(() -> (int) ReflectionHelpers.getField(a, "frames") >= seen + 2
        && prompt.equals(((TextView) view(a, 3)).getText().toString()));
  }

  private JSONObject finish(Intent intent, FaceCaptureActivity a, String id) throws Exception {
    h.waitFor(a::isFinishing);
    // The result code and intent are read from the shadow and given to the harness as if the
    // system had returned them.
    h.deliverResult(intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
    return h.await(id).getJSONObject("data");
  }

  @After
  public void tearDown() {
    // ctl is still null when a test fails before open, hence the check.
    if (ctl != null) ctl.pause().stop().destroy();
    // Both inputs are static, so leaving them set would feed this test's bitmap and faces to the
    // next test.
    d_2.placeBeforeLens(null);
    FaceDetectorImpl.placeFaces(null);
  }

  @Test
  public void captureRunsChallengeAndReturnsTemplate() throws Exception {
    h = BridgeHarness.start();
    h.grant(Manifest.permission.CAMERA);
    String id = h.post("FaceCapture", "capture", new JSONObject());
    Intent intent = h.startedScreen();
    // With empty options the challenge is blink, then turn_left, passed as one comma-joined extra.
    assertEquals("blink,turn_left", intent.getStringExtra("steps"));
    FaceCaptureActivity a = open(intent);
    O1.a_2 steady = face(320, 320, 0.9f, 0);
    show(a, "Blink slowly", steady);
    // The prompt stays on blink while the eyes are closed; the steady face that follows moves it
    // to the turn, so a blink means closing and then reopening.
    show(a, "Blink slowly", face(320, 320, 0.1f, 0));
    show(a, "Turn your head slowly to your left", steady);
    // Likewise, the turn needs yaw 30 and then a return to 0 before "Hold still" appears.
    show(a, "Turn your head slowly to your left", face(320, 320, 0.9f, 30));
    show(a, "Hold still", steady);
    // a frame without a face breaks the final run: only the last unbroken six are averaged
    show(a, "Put your face inside the oval");
    // Placed without show; finish does the waiting until the activity ends on these frames.
    FaceDetectorImpl.placeFaces(Arrays.asList(steady));
    JSONObject r = finish(intent, a, id);

    assertEquals(false, r.getBoolean("cancelled"));
    JSONArray points = r.getJSONArray("points");
    assertEquals(10, points.length());
    assertEquals(0.5, points.getJSONArray(0).getDouble(0), 1e-6);
    assertEquals(0.4, r.getJSONArray("leftEye").getDouble(0), 1e-6);
    JSONObject live = r.getJSONObject("liveness");
    assertEquals("true active-challenge-v1 [\"blink\",\"turn_left\"]",
        live.get("passed") + " " + live.get("method") + " " + live.get("steps"));
    // More than 16 frames were counted over the whole challenge.
    assertTrue(live.getInt("frames") > 16);
    assertEquals(6, r.getJSONObject("quality").getInt("framesAveraged"));
    assertEquals(128, r.getJSONObject("quality").getInt("brightness"), 3);
    assertEquals("mlkit-android", r.getString("engine"));
  }

  @Test
  public void promptNamesFirstIssueAndCancelResolvesCancelled() throws Exception {
    h = BridgeHarness.start();
    String denied = h.post("FaceCapture", "capture", new JSONObject());
    // Refusing the permission rejects the pending call with PERMISSION_DENIED.
    h.answerPermissions(false);
    assertEquals("PERMISSION_DENIED", h.await(denied).getJSONObject("error").getString("code"));

    h.grant(Manifest.permission.CAMERA);
    // A title and a one-step array reach the screen as the title extra and a steps extra of
    // "turn_right".
    String id = h.post("FaceCapture", "capture", new JSONObject("{\"title\":\"Enrol\",\"steps\":[\"turn_right\"]}"));
    Intent intent = h.startedScreen();
    assertEquals("turn_right", intent.getStringExtra("steps"));
    assertEquals("Enrol", intent.getStringExtra("title"));
    FaceCaptureActivity a = open(intent);
    O1.a_2 good = face(320, 320, 0.9f, 0);
    // Each case breaks one check and keeps the rest good: no face, two faces, a 160-wide box, a
    // box centred 120 px right of 320, yaw 15, or a closed left eye.
    Object[][] cases = {
        {"Put your face inside the oval", new O1.a_2[0]},
        {"Only one person in the picture, please", new O1.a_2[] {good, good}},
        {"Move the phone closer", new O1.a_2[] {face(320, 160, 0.9f, 0)}},
        {"Centre your face in the oval", new O1.a_2[] {face(440, 320, 0.9f, 0)}},
        {"Look straight at the phone", new O1.a_2[] {face(320, 320, 0.9f, 15)}},
        {"Keep your eyes open", new O1.a_2[] {face(320, 320, 0.1f, 0)}},
    };
    for (Object[] c : cases) {
      show(a, (String) c[0], (O1.a_2[]) c[1]);
      // The prompt is the message, so a failure names the case whose good flag was not false.
      assertEquals((String) c[0], false, ReflectionHelpers.getField(view(a, 1), "good"));
    }
    show(a, "Hold still", good);
    // Only the fully good face sets good to true, with the prompt "Hold still".
    assertEquals(true, ReflectionHelpers.getField(view(a, 1), "good"));

    // Cancelling ends the screen, and the reply has cancelled true.
    view(a, 4).performClick();
    assertTrue(finish(intent, a, id).getBoolean("cancelled"));
  }
}
