/*
 * Returns ContextCompat's main-thread executor, which falls back to a main-looper Handler below
 * API 28.
 */
package executors;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.util.concurrent.Executor;

/** The executor that runs tasks on the context's main thread. */
public final class MainExecutorProvider {
    private MainExecutorProvider() {}

    public static Executor mainExecutor(Context ctx) {
        return ContextCompat.getMainExecutor(ctx);
    }
}
