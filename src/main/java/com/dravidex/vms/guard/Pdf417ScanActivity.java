/*
 * Shows a full-screen camera preview and stops at the first barcode whose raw bytes it reads.
 * onCreate builds the layout in code and requests the camera provider. When that future completes
 * on the main thread, bind attaches a preview and an image analysis use case, and the analysis
 * runs on a single-thread executor. Each analyzed frame goes through analyze, which tries ZXing on
 * some frames and otherwise hands the frame to ML Kit. ML Kit results come back on the main thread
 * through ActivityScanListener and handleMlkitResults. Both decode paths end in finishWith, where
 * the shared done flag lets only the first hit set the result and finish.
 */
package com.dravidex.vms.guard;

import androidx.appcompat.app.AppCompatActivity;

import H1.a_2;

import K.b_2;

import L.e_2;

import M.m_2;

import T1.h_2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.media.Image;
import android.os.Bundle;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.mlkit.vision.barcode.internal.zzh;

import androidx.core.content.ContextCompat;

import i1.W_2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import k1.L3;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;

import x.D_2;
import x.S_2;
import x.X_2;
import x.b0_2;
import x.f0_2;
import x.k_2;

import z.M_2;
import z.P_2;
import z.Q_2;
import z.Y;
import z.d0_2;
import z.t_2;

/**
 * Full-screen PDF417 scanner. Frames of the CameraX preview are decoded with
 * ZXing (every third frame) and ML Kit. The raw payload bytes and the engine
 * name are returned to {@link Pdf417ScannerPlugin} as the activity result.
 * Torch and tap-to-focus are included.
 */
public class Pdf417ScanActivity extends AppCompatActivity {

    /**
     * Analysis runs on this one thread, so frames are handled one at a time and the frame counter
     * is touched only here. onDestroy shuts it down.
     */
    private final ExecutorService exec = Executors.newSingleThreadExecutor();
    /**
     * Set once, in finishWith, by compareAndSet; analyze reads it to drop frames that arrive after
     * a barcode was found.
     */
    private final AtomicBoolean done = new AtomicBoolean(false);
    private a_2 mlkit;
    private k_2 camera;
    private M.k_2 preview;
    /**
     * Flipped on every Torch tap, even while it cannot be sent to the camera, so it is the wanted
     * state rather than the confirmed one.
     */
    private boolean torch = false;
    /**
     * Counts frames that reach the decode step; ZXing runs when the count is a multiple of three,
     * so on frames 3, 6, 9 and so on.
     */
    private int frame = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        // Created before the layout is shown; bind later connects its surface provider to the
        // preview use case.
        preview = new M.k_2(this);
        root.addView(preview, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Landscape finder frame around the card.
        View frameView = new View(this);
        GradientDrawable border = new GradientDrawable();
        border.setStroke(dp(3), Color.parseColor("#4cc38a"));
        border.setCornerRadius(dp(10));
        frameView.setBackground(border);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, dp(150), Gravity.CENTER);
        // With MATCH_PARENT width, these 20dp margins on each side set the box width, while its
        // height stays fixed at 150dp.
        flp.leftMargin = flp.rightMargin = dp(20);
        root.addView(frameView, flp);

        TextView hint = new TextView(this);
        String msg = getIntent().getStringExtra("hint");
        hint.setText(msg
            + "\nCard out of any sleeve, flat, good light. Tap to focus.");
        hint.setTextColor(Color.WHITE);
        hint.setTextSize(16f);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(dp(16), dp(48), dp(16), dp(16));
        hint.setBackgroundColor(Color.parseColor("#99000000"));
        root.addView(hint, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        LinearLayout bottom = new LinearLayout(this);
        bottom.setGravity(Gravity.CENTER);
        bottom.setPadding(dp(16), dp(16), dp(16), dp(40));
        bottom.setBackgroundColor(Color.parseColor("#99000000"));

        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setContentDescription("Cancel scanning");
        // Id 0 selects cancel; the torch button passes 1, which falls to the default branch.
        cancel.setOnClickListener(new ButtonClickListener(this, 0));
        Button torchBtn = new Button(this);
        torchBtn.setText("Torch");
        torchBtn.setContentDescription("Toggle the torch");
        torchBtn.setOnClickListener(new ButtonClickListener(this, 1));
        bottom.addView(cancel);
        bottom.addView(torchBtn);
        root.addView(bottom, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        setContentView(root);

        // Acts only on ACTION_UP and only once bind has set camera. It returns true for every
        // event, so the preview consumes all touches.
        preview.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP && camera != null) {
                t_2 control = camera.i();
                x.Y factory = preview.getMeteringPointFactory();
                // Map the touch through the preview transform into a metering point.
                m_2 previewFactory = (m_2) factory;
                float[] coords = {event.getX(), event.getY()};
                PointF mapped;
                // The factory's matrix d is read under the factory's own lock. When no matrix is
                // set yet, the fixed point m_2.e is used instead of the touch position.
                synchronized (previewFactory) {
                    Matrix matrix = previewFactory.d;
                    if (matrix == null) {
                        mapped = m_2.e;
                    } else {
                        matrix.mapPoints(coords);
                        mapped = new PointF(coords[0], coords[1]);
                    }
                }
                // The mapped x and y plus the factory's value a fill the point, which is wrapped
                // twice in h_2 and passed to the camera's control.
                X_2 point = new X_2();
                point.a = mapped.x;
                point.b = mapped.y;
                point.c = factory.a;
                control.j(new h_2(new h_2(point)));
                v.performClick();
            }
            return true;
        });

        // A missing extra counts as false, which keeps the scanner on the PDF417-only setting.
        boolean all = getIntent().getBooleanExtra("all", false);
        // 0 = all formats, 2048 = PDF417 only.
        int fmt = all ? 0 : 2048;
        mlkit = W_2.a(new H1.b_2(fmt));

        ListenableFuture<androidx.camera.lifecycle.d_2> provider = androidx.camera.lifecycle.d_2.f(this);
        // The listener runs on the main executor, so bind, and the write to camera, happen on the
        // main thread.
        provider.addListener(() -> bindCameraProvider(provider), ContextCompat.getMainExecutor(this));
    }

    private void bindCameraProvider(ListenableFuture future) {
        try {
            // Any failure to get the provider, thrown by get or by bind, ends the activity with
            // RESULT_CANCELED, which the plugin reports as cancelled.
            bind((androidx.camera.lifecycle.d_2) future.get());
        } catch (Exception e) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    private void cancelScan(View v) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void toggleTorch(View v) {
        torch = !torch;
        // The torch call is made only when a camera is bound and camera.a().i() is true; otherwise
        // only the flag changes.
        if (camera != null && camera.a().i()) camera.i().k(torch);
    }

    /**
     * These static forwarders let the listener classes reach the activity's private methods.
     */
    public static void forwardAnalyze(Pdf417ScanActivity activity, f0_2 frame) {
        activity.analyze(frame);
    }

    public static void forwardCancelClick(Pdf417ScanActivity activity, View view) {
        activity.cancelScan(view);
    }

    public static void forwardTorchClick(Pdf417ScanActivity activity, View view) {
        activity.toggleTorch(view);
    }

    public static void forwardMlkitResults(Pdf417ScanActivity activity, List<J1.a_2> results) {
        activity.handleMlkitResults(results);
    }

    private void bind(androidx.camera.lifecycle.d_2 provider) {
        // One selector holds the 1920x1080 strategy and is set on both the preview and the
        // analysis config.
        K.c_2 strategy = new K.c_2(new Size(1920, 1080));
        b_2 selector = new b_2(K.a_2.a, strategy, null);
        e_2 previewBuilder = new e_2(4);
        previewBuilder.b.i(Q_2.u, selector);
        b0_2 previewUc = previewBuilder.d();
        previewUc.C(preview.getSurfaceProvider());

        Y config = new e_2(3).b;
        config.i(Q_2.u, selector);
        config.i(M_2.I_3, 0);
        M_2 analysisConfig = new M_2(d0_2.c(config));
        P_2.e(analysisConfig);
        D_2 analysis = new D_2(analysisConfig);
        // Each frame goes to ActivityScanListener.b, which forwards it to analyze on exec.
        analysis.D(exec, new ActivityScanListener(this));

        // provider.g() runs before c binds the preview and analysis use cases to this activity.
        provider.g();
        // Kept so the touch and torch handlers can reach the camera; both check it for null first.
        camera = provider.c(this, x.p_2.c, previewUc, analysis);
    }

    private void finishWith(byte[] bytes, String engine) {
        // Only the first caller passes. For example, if ZXing hits on frame 6 on the analysis
        // thread while ML Kit is still working on frame 5, the later ML Kit result returns here
        // and is ignored.
        if (!done.compareAndSet(false, true)) return;
        // finishWith can be called from the analysis thread, so the result is set and the activity
        // finished on the UI thread.
        runOnUiThread(() -> {
            Intent data = new Intent();
            data.putExtra("bytes", bytes);
            data.putExtra("engine", engine);
            setResult(Activity.RESULT_OK, data);
            finish();
        });
    }

    private void handleMlkitResults(List<J1.a_2> results) {
        // The first barcode with non-empty raw bytes wins. An empty list does nothing, and its
        // frame is still closed by the complete listener.
        for (J1.a_2 bc : results) {
            byte[] rawBytes = bc.a();
            if (rawBytes != null && rawBytes.length > 0) {
                finishWith(rawBytes, "mlkit");
                break;
            }
        }
    }

    /**
     * Closes the frame whatever the task's outcome; it is called for success and failure alike.
     */
    private static void closeFrame(S_2 imageProxy, Task task) {
      imageProxy.close();
    }

    private void analyze(S_2 imageProxy) {
        Image media = imageProxy.h();
        // A frame without an image, or one that arrives after a hit, is closed at once and not
        // decoded.
        if (media == null || done.get()) {
            imageProxy.close();
            return;
        }

        // ZXing is tried on every third frame before the frame goes to ML Kit.
        if (++frame % 3 == 0) {
            byte[] zx = null;
            try {
                // Exceptions and Errors from ZXing are swallowed, so a bad frame still goes on to
                // ML Kit.
                zx = zxing(imageProxy);
            } catch (Exception | Error ignored) {
                // fall through to ML Kit
            }
            if (zx != null) {
                // ML Kit never receives this frame, so it is closed here before the result is
                // posted.
                imageProxy.close();
                finishWith(zx, "zxing");
                return;
            }
        }

        // The ML Kit input is built from the frame's image and the value from imageProxy.g().c().
        M1.a_2 image = M1.a_2.a(media, imageProxy.g().c());
        zzh scanner = (zzh) mlkit;
        Task processing = scanner.i(image);
        A0.k_2 continuation = new A0.k_2(scanner, image.d, image.e);
        // The continuation and the success listener both run on the main thread, so
        // handleMlkitResults, and any call it makes to finishWith, runs there.
        Executor executor = TaskExecutors.MAIN_THREAD;
        Task task = processing.continueWith(executor, continuation);
        task.addOnSuccessListener(executor, new ActivityScanListener(this));
        // The frame is released once ML Kit is done with it.
        task.addOnCompleteListener((Task completed) -> closeFrame(imageProxy, completed));
    }

    private static byte[] zxing(S_2 imageProxy) {
        // Only the first plane is read, and PlanarYUVLuminanceSource uses luminance alone. The
        // array covers rowStride times height bytes: with width 1080, rowStride 1088 and height
        // 1920, that is 2,088,960 bytes, and only the first 1080 of each row are decoded.
        L3 plane = imageProxy.f()[0];
        ByteBuffer buffer = plane.Z();
        int width = imageProxy.c();
        int height = imageProxy.d();
        int rowStride = plane.b0();
        byte[] bytes = new byte[rowStride * height];
        ((Buffer) buffer).rewind();
        buffer.get(bytes, 0, Math.min(bytes.length, buffer.remaining()));
        LuminanceSource source = new PlanarYUVLuminanceSource(bytes, rowStride, height, 0, 0, width, height, false);
        // analyze treats a null return as no barcode on this frame.
        return Pdf417Decode.zxing(source);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // New analysis tasks are refused once the executor is shut down; the ML Kit client is
        // closed only if onCreate created it.
        exec.shutdown();
        if (mlkit != null) mlkit.close();
    }

    private int dp(int value) {
        // Rounds to the nearest pixel; for example, 3dp at density 2.75 is 8.25, which becomes 8.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
