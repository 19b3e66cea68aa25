/*
 * Sets the API 30 authentication parameters on a key spec builder; it has no level check, so it
 * must only be reached on API 30 or later.
 */
package platform;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

/** Key generation options that exist from API 30. */
public final class KeyGenCompat {
    private KeyGenCompat() {}

    /** Every use of the key needs a fresh strong-biometric authentication (timeout 0). */
    public static void applyApi30Options(KeyGenParameterSpec.Builder builder) {
        // Only AUTH_BIOMETRIC_STRONG is passed, so the screen lock cannot unlock the key.
        builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
    }
}
