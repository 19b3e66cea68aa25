/*
 * Runs a live face capture in three phases driven by onFaces. Frames reach analyze through
 * FaceListener.b; there they are measured for brightness and sent to the face detector, and each
 * success comes back on the main thread to onFaces. In "steady", six good frames in a row are
 * needed. In "challenge", each requested blink or head turn must be done in order. In "final", six
 * more good frames are needed, and their contour points are pooled. finish averages the pool into
 * normalised points and eye centres, adds liveness and quality data, and returns it as JSON in the
 * activity result, while the done flag stops any later frames.
 */
package com.dravidex.vms.bio;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import F1.h_2;

import M.k_2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.Image;
import android.os.Bundle;
import android.os.Trace;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.lifecycle.d_2;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.face.internal.FaceDetectorImpl;

import i1.X5;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import x.D_2;
import x.S_2;
import x.b0_2;
import x.f0_2;
import x.p_2;
import x.s_2;

import z.M_2;
import z.P_2;
import z.Q_2;
import z.Y;
import z.d0_2;

public class FaceCaptureActivity extends AppCompatActivity {

    /**
     * Allowed distance of the face-box centre from the frame centre as a fraction of frame width;
     * the vertical check in issue adds 0.04, giving 0.18 of frame height.
     */
    private static final float CENTRE_TOL = 0.14F;
    /**
     * issue needs both eye values at or above this; a blink step needs them below 0.25 first and
     * then above this.
     */
    private static final float EYES_OPEN = 0.6F;
    /**
     * Largest absolute pitch (f.f), roll (f.h) and yaw (f.g) that issue still accepts as looking
     * straight at the phone.
     */
    private static final float MAX_PITCH = 14.0F;
    private static final float MAX_ROLL = 12.0F;
    /**
     * Face-box width over frame width must lie between MIN_W and MAX_W; for a 480-wide frame that
     * is 144 to 408 pixels.
     */
    private static final float MAX_W = 0.85F;
    private static final float MAX_YAW = 12.0F;
    private static final float MIN_W = 0.3F;
    /**
     * Good frames in a row needed to leave "steady" and to finish "final"; any rejected frame sets
     * the count back to zero.
     */
    private static final int NEED_STEADY = 6;

    // contour types whose points make up the template
    private static final int[] CONTOURS = {1, 12, 13, 8, 11};

    /**
     * Passed with the analysis callback in bind and shut down in onDestroy.
     */
    private final ExecutorService exec = Executors.newSingleThreadExecutor();
    /**
     * Set once, by the first finish call; analyze and onFaces check it and ignore frames after it
     * is set.
     */
    private final AtomicBoolean done = new AtomicBoolean(false);

    private k_2 preview;
    private Oval oval;
    private TextView prompt;
    private O1.c_2 detector;

    /**
     * Challenge names in request order; idx is the current one, steady counts good frames in a
     * row, and frames counts every detection result handled.
     */
    private String[] steps;
    private int idx = 0, steady = 0, frames = 0;
    /**
     * Moves only forward, from "steady" to "challenge" to "final", and only inside onFaces.
     */
    private String phase = "steady";
    /**
     * Record that the first half of the current step (eyes shut, or head turned far enough) has
     * been seen; both are cleared when a step completes.
     */
    private boolean sawClosed = false, sawTurn = false;

    /**
     * One row per pooled final-phase frame, holding the x,y pairs of all CONTOURS points in order;
     * every row must have the same length so finish can average index by index.
     */
    private final List<float[]> finalPts = new ArrayList<>();
    /**
     * Running sums of normalised eye-landmark positions, divided by the row count in finish.
     */
    private float[] leftEyeSum = new float[2], rightEyeSum = new float[2];
    /**
     * Taken from the latest frame and reported in the quality block of the result.
     */
    private float lastBrightness = 0f, lastWidth = 0f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String stepsText = getIntent().getStringExtra("steps");
        // A missing or empty extra falls back to a blink followed by a left turn; names are not
        // trimmed, so any entry other than exactly "blink" is treated as a turn, and as a right
        // turn unless it is exactly "turn_left".
        if (stepsText == null || stepsText.isEmpty()) stepsText = "blink,turn_left";
        steps = stepsText.split(",");

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        // Its getSurfaceProvider result is handed to previewUc in bind.
        preview = new k_2(this);
        preview.setScaleType(M.i_2.FILL_CENTER);
        root.addView(preview, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Drawn over the preview; its ring colour follows the good flag passed to say.
        oval = new Oval(this);
        root.addView(oval, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        TextView notice = new TextView(this);
        // The title extra is set by FaceCapturePlugin.start and put above a fixed privacy note.
        notice.setText(getIntent().getStringExtra("title")
                + "\nNo photo is saved. Only face measurements leave this screen.");
        notice.setTextColor(Color.WHITE);
        notice.setTextSize(14);
        notice.setGravity(Gravity.CENTER);
        notice.setPadding(dpToPx(16), dpToPx(44), dpToPx(16), dpToPx(12));
        notice.setBackgroundColor(Color.parseColor("#99000000"));
        root.addView(notice, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));

        prompt = new TextView(this);
        prompt.setTextColor(Color.WHITE);
        prompt.setTextSize(22);
        prompt.setGravity(Gravity.CENTER);
        prompt.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(8));
        // A polite live region makes screen readers announce each new prompt.
        prompt.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        FrameLayout.LayoutParams pl = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        pl.bottomMargin = dpToPx(110);
        root.addView(prompt, pl);

        prompt.setText("Put your face inside the oval");

        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setContentDescription("Cancel face capture");
        // Cancel gives RESULT_CANCELED with no data, and FaceCapturePlugin.result resolves that as
        // cancelled.
        cancel.setOnClickListener(v -> { setResult(RESULT_CANCELED); finish(); });
        FrameLayout.LayoutParams cl = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        cl.bottomMargin = dpToPx(40);
        root.addView(cancel, cl);

        setContentView(root);

        O1.d_2 opts = new O1.d_2();
        Q1.c_2 detectors = (Q1.c_2) h_2.c().a(Q1.c_2.class);
        // The detector is created once here and closed in onDestroy.
        detector = new FaceDetectorImpl(detectors.a.d(opts), detectors.b, opts);

        final ListenableFuture<d_2> future = d_2.f(this);
        // Binding waits for the provider future; when it completes, CallbackRunner kind 1 runs on
        // the main executor and calls bindProvider, which leads to onProviderReady.
        future.addListener(new CallbackRunner(this, 1, future), ContextCompat.getMainExecutor(this));
    }

    private void onProviderReady(ListenableFuture<?> future) {
        try {
            // The listener only runs after the future completes; a failed future or any exception
            // from bind cancels the screen.
            bind((d_2) future.get());
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void bind(d_2 provider) {
        // previewUc and analysis both get the same rs value under resolutionKey, built from a
        // 640x480 size.
        K.c_2 hints = new K.c_2(new Size(640, 480));
        K.b_2 rs = new K.b_2(K.a_2.a, hints, null);

        z.c_2 resolutionKey = Q_2.u;
        L.e_2 previewBuilder = new L.e_2(4);
        previewBuilder.b.i(resolutionKey, rs);
        b0_2 previewUc = previewBuilder.d();
        previewUc.C(preview.getSurfaceProvider());

        Y analysisConfig = new L.e_2(3).b;
        analysisConfig.i(resolutionKey, rs);
        analysisConfig.i(M_2.I_3, 0);
        M_2 analysisOptions = new M_2(d0_2.c(analysisConfig));
        P_2.e(analysisOptions);
        D_2 analysis = new D_2(analysisOptions);
        // exec and a FaceListener owning this activity go to analysis; FaceListener.b forwards
        // each frame to analyze.
        analysis.D(exec, new FaceListener(this));

        // Keep p_2.b when the provider has such a camera, otherwise use p_2.c.
        p_2 selector = p_2.b;
        try {
            // The trace section opened here is closed in the finally block on every path.
            Trace.beginSection(X5.d("CX:hasCamera"));
            boolean found = false;
            try {
                s_2 cameraX = provider.d;
                selector.c(cameraX.a.r());
                found = true;
            } catch (IllegalArgumentException e) {
                // no matching camera
            } finally {
                Trace.endSection();
            }
            if (!found) {
                selector = p_2.c;
            }
        } catch (Exception e) {
            // keep the default selector
        }
        provider.g();
        provider.c(this, selector, previewUc, analysis);
    }

    private void analyze(S_2 frame) {
        Image image = frame.h();
        // A frame with no image, or one that arrives after done is set, is closed at once; any
        // other frame stays open until its detector task completes.
        if (image == null || done.get()) { frame.close(); return; }
        int rot = frame.g().c();
        // the frame is rotated: its displayed size swaps for 90 / 270
        float vw = (rot == 90 || rot == 270) ? frame.d() : frame.c();
        float vh = (rot == 90 || rot == 270) ? frame.c() : frame.d();
        // Brightness is read here and carried into onFaces along with the sizes.
        float brightness = luma(frame);
        Task task = ((FaceDetectorImpl) detector).i(M1.a_2.a(image, rot));
        // Success is handled on the main thread, so onFaces and all the phase state it changes are
        // used there.
        task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, faces -> onFaces((List<O1.a_2>) faces, vw, vh, brightness));
        task.addOnCompleteListener(new FaceListener(frame)); // release every frame
    }

    private void onFaces(List<O1.a_2> faces, float vw, float vh, float brightness) {
        // Results still in flight when finish sets done are dropped.
        if (done.get()) return;
        // Counts every handled result, including rejected ones, and is reported as the liveness
        // frame count.
        frames++;
        lastBrightness = brightness;

        // Zero or several faces reset the steady count in every phase (and the pool in "final").
        if (faces.size() != 1) {
            steady = 0;
            if (phase.equals("final")) clearPool();
            // With zero or several faces, issue returns the face-count message before any other
            // check.
            say(issue(faces, vw, vh, brightness), false);
            return;
        }
        O1.a_2 f = faces.get(0);
        // Updated for any single-face frame, even one that issue then rejects.
        lastWidth = f.a.width() / vw;

        // "steady" and "final" share the same quality gate, and a frame goes on only when issue
        // returns null.
        if (phase.equals("steady") || phase.equals("final")) {
            String why = issue(faces, vw, vh, brightness);
            if (why != null) {
                steady = 0;
                if (phase.equals("final")) clearPool();
                say(why, false);
                return;
            }
            // In "final", a frame missing a contour or eye landmark returns without counting and
            // without resetting steady.
            if (phase.equals("final") && !collect(f, vw, vh)) return;
            // Example: after five good frames, the sixth makes steady 6 and goes on; frames one to
            // five show "Hold still".
            if (++steady < NEED_STEADY) { say("Hold still", true); return; }
            // Leaving "steady" falls through, so this same frame is already tested against the
            // first challenge step; in "final", six pooled frames in a row end the capture with
            // liveness passed.
            if (phase.equals("steady")) { phase = "challenge"; steady = 0; }
            else { finish(true); return; }
        }

        // --- challenge ---
        if (steps[idx].equals("blink")) {
            // Challenge frames skip issue, and a blink needs two kinds of frame: one below 0.25
            // sets sawClosed, and a later one above 0.6 completes the step; values in between only
            // repeat the prompt.
            float eyesOpen = eyes(f);
            if (eyesOpen < 0.25f) { sawClosed = true; say(promptFor(steps[idx]), true); return; }
            if (!sawClosed || !(eyesOpen > EYES_OPEN)) { say(promptFor(steps[idx]), true); return; }
        } else {
            // A turn works the same way with f.g: above 22 for turn_left, or below -22 for any
            // other name, sets sawTurn, and a later value within 10 of zero completes the step;
            // for example 25 and then 4 passes turn_left.
            float yaw = f.g;
            boolean there = steps[idx].equals("turn_left") ? yaw > 22 : yaw < -22;
            if (there) { sawTurn = true; say(promptFor(steps[idx]), true); return; }
            if (!sawTurn || !(Math.abs(yaw) < 10)) { say(promptFor(steps[idx]), true); return; }
        }
        // Clearing both flags makes the next step see its own first half.
        idx++; sawClosed = sawTurn = false;
        // After the last step, "final" starts with steady at zero; otherwise the next step's
        // prompt is shown.
        if (idx >= steps.length) { phase = "final"; steady = 0; say("Now look straight at the phone", true); }
        else say(promptFor(steps[idx]), true);
    }

    private String promptFor(String step) {
        // Any name other than blink or turn_left gets the right-turn prompt, matching the else
        // branch in onFaces.
        if (step.equals("blink")) return "Blink slowly";
        if (step.equals("turn_left")) return "Turn your head slowly to your left";
        return "Turn your head slowly to your right";
    }

    private static float eyes(O1.a_2 f) {
        // A value outside 0 to 1 counts as fully open (1), and the lower eye is returned; for
        // example 0.9 and -1 give 0.9.
        Float l = (f.d < 0 || f.d > 1) ? null : f.d;
        Float r = (f.c < 0 || f.c > 1) ? null : f.c;
        return Math.min(l == null ? 1f : l, r == null ? 1f : r);
    }

    private String issue(List<O1.a_2> faces, float vw, float vh, float brightness) {
        // Checks run in a fixed order and only the first failure is returned: face count,
        // brightness from 60 to 225, width, centring, head angles, then eyes; null means the frame
        // is good.
        if (faces.isEmpty()) return "Put your face inside the oval";
        if (faces.size() > 1) return "Only one person in the picture, please";
        if (brightness < 60) return "Too dark. Face a window or a light";
        if (brightness > 225) return "Too bright. Move out of direct light";

        O1.a_2 f = faces.get(0);
        RectF bb = new RectF(f.a);
        float w = bb.width() / vw;
        if (w < MIN_W) return "Move the phone closer";
        if (w > MAX_W) return "Move the phone a little further away";
        // Example: a box centred at 0.66 of the width is 0.16 off centre, which is more than 0.14,
        // so the frame is rejected.
        if (Math.abs(bb.centerX() / vw - .5f) > CENTRE_TOL
                || Math.abs(bb.centerY() / vh - .5f) > CENTRE_TOL + .04f)
            return "Centre your face in the oval";
        if (Math.abs(f.g) > MAX_YAW || Math.abs(f.f) > MAX_PITCH || Math.abs(f.h) > MAX_ROLL)
            return "Look straight at the phone";
        if (eyes(f) < EYES_OPEN) return "Keep your eyes open";
        return null;
    }

    // Adds the normalised contours and eye centres of one steady frame to the
    // pool. Returns false if any contour or eye landmark is missing.
    private boolean collect(O1.a_2 f, float vw, float vh) {
        List<Float> cur = new ArrayList<>();
        // Points are added contour by contour in CONTOURS order, so the row length depends on how
        // many points each contour has.
        for (int c : CONTOURS) {
            O1.b_2 contour = f.j.get(c);
            if (contour == null || contour.b.isEmpty()) {
                return false;
            }
            for (PointF p : contour.b) {
                cur.add(p.x / vw); // normalised to the frame size
                cur.add(p.y / vh);
            }
        }
        O1.e_2 le = f.i.get(4);
        O1.e_2 re = f.i.get(10);
        // Both eye landmarks must be present for the frame to join the pool.
        if (le == null || re == null) { return false; }

        // A row whose length differs from the pooled rows starts the pool again; for example, rows
        // of 100 values followed by one of 98 keep only the newer row.
        if (!finalPts.isEmpty() && finalPts.get(0).length != cur.size()) {
            clearPool();
        }
        float[] row = new float[cur.size()];
        for (int i = 0; i < row.length; i++) row[i] = cur.get(i);
        finalPts.add(row);
        // The eye sums grow with each accepted row, so finish divides them by the same n as the
        // points.
        leftEyeSum[0] += le.b.x / vw; leftEyeSum[1] += le.b.y / vh;
        rightEyeSum[0] += re.b.x / vw; rightEyeSum[1] += re.b.y / vh;
        return true;
    }

    // Empties the pooled points and eye sums of the final phase.
    private void clearPool() {
        finalPts.clear(); leftEyeSum = new float[2]; rightEyeSum = new float[2];
    }

    private void finish(boolean live) {
        // compareAndSet lets only the first call build a result, and the same flag makes analyze
        // and onFaces drop later frames.
        if (!done.compareAndSet(false, true)) return;
        try {
            // n is the number of pooled frames, and each point is the mean over them; for example,
            // x values 0.40, 0.42 and 0.44 give 0.42.
            int n = finalPts.size(), pts = finalPts.get(0).length;
            JSONArray tmpl = new JSONArray();
            // The loop steps by two because each row holds x and y values in turn.
            for (int i = 0; i < pts; i += 2) {
                float x = 0, y = 0;
                for (float[] r : finalPts) { x += r[i]; y += r[i + 1]; }
                JSONArray p = new JSONArray();
                p.put(x / n).put(y / n);
                tmpl.put(p);
            }
            JSONObject result = new JSONObject();
            result.put("points", tmpl);
            result.put("leftEye", new JSONArray().put(leftEyeSum[0] / n).put(leftEyeSum[1] / n));
            result.put("rightEye", new JSONArray().put(rightEyeSum[0] / n).put(rightEyeSum[1] / n));
            JSONArray stepList = new JSONArray();
            for (String s : steps) stepList.put(s);
            result.put("liveness", new JSONObject()
                    .put("passed", live)
                    .put("method", "active-challenge-v1")
                    .put("steps", stepList)
                    .put("frames", frames));
            result.put("quality", new JSONObject()
                    .put("brightness", Math.round(lastBrightness))
                    .put("faceWidth", lastWidth)
                    .put("framesAveraged", n));
            result.put("engine", "mlkit-android");

            Intent out = new Intent();
            out.putExtra("result", result.toString());
            setResult(RESULT_OK, out);
        } catch (Exception e) {
            // Any failure while building the JSON returns a cancelled result instead.
            setResult(RESULT_CANCELED);
        }
        // Activity.finish, not this overload, closes the screen on the UI thread once the result
        // is set.
        runOnUiThread(this::finish);
    }

    private static float luma(S_2 frame) {
        ByteBuffer y = frame.f()[0].Z();
        // Reads bytes by absolute index from frame.f()[0].Z(), sampling roughly 2000 of them; for
        // example 307200 bytes give a step of 153 and 2008 samples.
        int n = y.remaining(), step = Math.max(1, n / 2000);
        long sum = 0; int count = 0;
        // & 0xFF reads each byte unsigned, 0 to 255, which is the scale of the 60 and 225 limits
        // in issue.
        for (int i = 0; i < n; i += step) { sum += (y.get(i) & 0xFF); count++; }
        // An empty buffer gives 0, which issue reports as too dark.
        return count == 0 ? 0 : (float) sum / count;
    }

    // Updates the prompt text and the oval together on the UI thread.
    private void say(String text, boolean good) {
        runOnUiThread(new DeferredTask(0, this, text, good));
    }

    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * These static entry points let FaceListener and CallbackRunner reach the private analyze,
     * onProviderReady and views.
     */
    public static void analyzeFrame(FaceCaptureActivity activity, f0_2 frame) {
        activity.analyze(frame);
    }

    /**
     * Reached from FaceListener.onComplete, whose owner is the frame, so the frame is closed
     * however detection ended.
     */
    public static void closeFrame(S_2 frame, Task task) {
        frame.close();
    }

    public static void bindProvider(FaceCaptureActivity activity, ListenableFuture<?> future) {
        activity.onProviderReady(future);
    }

    /**
     * Touches both views, so it must run on the UI thread.
     */
    public static void showPrompt(FaceCaptureActivity activity, String text, boolean good) {
        activity.prompt.setText(text);
        activity.oval.setGood(good);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the worker thread and closes the detector if it was created.
        exec.shutdown();
        if (detector != null) detector.close();
    }

    /** Darkens everything outside a face-shaped hole, so the user knows the target. */
    public static class Oval extends View {
        private final Paint dim = new Paint();
        private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean good = false;

        public Oval(Context c) {
            super(c);
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            dim.setColor(Color.parseColor("#AA000000"));
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(8 * c.getResources().getDisplayMetrics().density);
        }

        @Override
        public void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            // Example: on a 1080-wide view the oval is 734.4 wide and 954.72 tall, centred in the
            // view.
            float ow = w * .68f, oh = ow * 1.3f; // a tall oval, like a face
            RectF r = new RectF((w - ow) / 2, (h - oh) / 2, (w + ow) / 2, (h + oh) / 2);

            Path hole = new Path();
            // An even-odd fill of a full rectangle plus the oval leaves the oval unpainted, so the
            // camera shows through it.
            hole.setFillType(Path.FillType.EVEN_ODD);
            hole.addRect(0, 0, w, h, Path.Direction.CW);
            hole.addOval(r, Path.Direction.CW);
            canvas.drawPath(hole, dim);

            ring.setColor(good ? Color.parseColor("#4cc38a") : Color.WHITE);
            canvas.drawOval(r, ring);
        }

        public void setGood(boolean v) {
            // say runs for every frame, so the view is redrawn only when the flag changes.
            if (v == good) return;
            good = v;
            invalidate();
        }
    }
}
