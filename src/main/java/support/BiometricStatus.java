/*
 * Tests a single bit of an androidx authenticators mask.
 */
package support;

import androidx.biometric.BiometricManager;

/** Reads the allowed-authenticators bit field that the biometric prompt is given. */
public final class BiometricStatus {
    private BiometricStatus() {}

    /** Whether the screen lock (PIN, pattern or password) is among the allowed authenticators. */
    public static boolean isDeviceCredentialAllowed(int authenticators) {
        int credential = BiometricManager.Authenticators.DEVICE_CREDENTIAL;
        // Any mask containing DEVICE_CREDENTIAL gives true, for example BIOMETRIC_STRONG |
        // DEVICE_CREDENTIAL; BIOMETRIC_STRONG alone, or 0, gives false.
        return (authenticators & credential) != 0;
    }
}
