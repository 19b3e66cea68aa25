/*
 * Turns on StrongBox backing for a key spec builder; it has no level check of its own, so callers
 * must already be on API 28 or later.
 */
package hardware;

import android.security.keystore.KeyGenParameterSpec;

/** StrongBox key options, which exist from API 28. */
public final class StrongBoxCompat {
    private StrongBoxCompat() {}

    /** Asks for the key in StrongBox; generation then fails on a device without one. */
    public static void requireStrongBox(KeyGenParameterSpec.Builder builder) {
        builder.setIsStrongBoxBacked(true);
    }
}
