/*
 * Adds the biometric-enrollment invalidation option to a key spec builder where the level allows
 * it, then returns the same builder.
 */
package keys;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;

/** Options that every device key gets, whatever the API level. */
public final class KeyGenSpecHelper {
    private KeyGenSpecHelper() {}

    /**
     * Makes a change in the enrolled biometrics invalidate the key (API 24+), so that signing with
     * it fails with KeyPermanentlyInvalidatedException until the key is made again.
     */
    public static KeyGenParameterSpec.Builder configureBuilder(KeyGenParameterSpec.Builder builder) {
        // The setter exists only from API 24; below that the builder comes back unchanged and the
        // key is not tied to enrollment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setInvalidatedByBiometricEnrollment(true);
        }
        return builder;
    }
}
