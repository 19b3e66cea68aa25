/*
 * Registers a broadcast receiver through whichever Context overload the API level has. The API 33
 * form also passes a null permission and a null handler; the API 26 form passes only the flags.
 * Callers choose the method after their own level check, and both return whatever registerReceiver
 * returns.
 */
package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Receiver registration by API level, kept apart so that the newer Context methods are only
 * reached on the levels that have them. The flags are passed as given.
 */
public final class ReceiverCompat {

    /** API 33 and later: the full form with no permission, the main thread and the flags. */
    public static Intent registerReceiverApi33(Context ctx, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return ctx.registerReceiver(receiver, filter, null, null, flags);
    }

    /** API 26 to 32: the form taking flags. */
    public static Intent registerReceiverApi26(Context ctx, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return ctx.registerReceiver(receiver, filter, flags);
    }
}
