// Stand-in for Android's hardware key store (the "AndroidKeyStore" JCA provider): keys live in this
// process's memory by alias, EC pairs come from the JDK's own EC generator, and KeyInfo reports a
// device whose keys sit in a trusted environment but which has no StrongBox.
package keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {
    private static final Map<String, KeyPair> PAIRS = new ConcurrentHashMap<>();
    private static final Map<String, KeyGenParameterSpec> SPECS = new ConcurrentHashMap<>();

    private AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Stand-in for Android's hardware key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
        put("KeyFactory.EC", Factory.class.getName());
    }

    /**
     * Installs the provider with an empty key store. The platform adds it last, so it never stands
     * in front of the JDK's own EC classes for callers that name no provider.
     */
    public static void install() {
        // Each install empties the store, whereas keys in Android's key store outlast the process.
        PAIRS.clear();
        SPECS.clear();
        Security.removeProvider("AndroidKeyStore");
        Security.insertProviderAt(new AndroidKeyStoreProvider(), Security.getProviders().length + 1);
    }

    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream in, char[] password) {}
        @Override public boolean engineContainsAlias(String alias) { return PAIRS.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { PAIRS.remove(alias); SPECS.remove(alias); }
        @Override public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = PAIRS.get(alias);
            // Returns the JDK's private key, whose encoded form can be read; private keys from
            // Android's key store give no encoded form.
            return pair == null ? null : pair.getPrivate();
        }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(PAIRS.keySet()); }
        @Override public int engineSize() { return PAIRS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return PAIRS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        /**
         * No certificate is kept, so the public key cannot be read back by alias; Android's key
         * store holds a certificate for each generated pair.
         */
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { throw unsupported(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw unsupported(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw unsupported(); }
        @Override public void engineStore(OutputStream out, char[] password) { throw unsupported(); }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(int keySize, SecureRandom random) { throw unsupported(); }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override public KeyPair generateKeyPair() {
            if (spec == null) throw new IllegalStateException("Not initialized");
            if (spec.isStrongBoxBacked()) throw new StrongBoxUnavailableException("No StrongBox on this device");
            AlgorithmParameterSpec curve = spec.getAlgorithmParameterSpec();
            try {
                KeyPairGenerator jdk = KeyPairGenerator.getInstance("EC");
                // The spec's key size is ignored, so without a curve P-256 is always used; Android
                // picks the curve from that key size.
                jdk.initialize(curve != null ? curve : new ECGenParameterSpec("secp256r1"));
                KeyPair pair = jdk.generateKeyPair();
                PAIRS.put(spec.getKeystoreAlias(), pair);
                SPECS.put(spec.getKeystoreAlias(), spec);
                return pair;
            } catch (Exception e) {
                throw new java.security.ProviderException("EC key generation failed", e);
            }
        }
    }

    public static final class Factory extends KeyFactorySpi {
        @Override protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> type)
                throws InvalidKeySpecException {
            if (!KeyInfo.class.equals(type)) throw new InvalidKeySpecException("Only KeyInfo is given");
            for (Map.Entry<String, KeyPair> e : PAIRS.entrySet()) {
                if (e.getValue().getPrivate() != key) continue;
                KeyGenParameterSpec s = SPECS.get(e.getKey());
                String[] none = new String[0];
                // The key size is reported as 256 whatever the curve, where Android reports the
                // real size.
                return type.cast(new KeyInfo(e.getKey(), true, KeyProperties.ORIGIN_GENERATED, 256,
                        s.getKeyValidityStart(), s.getKeyValidityForOriginationEnd(),
                        s.getKeyValidityForConsumptionEnd(), s.getPurposes(), none, none,
                        s.isDigestsSpecified() ? s.getDigests() : none, none,
                        s.isUserAuthenticationRequired(), s.getUserAuthenticationValidityDurationSeconds(),
                        s.getUserAuthenticationType(), s.isUserAuthenticationRequired(),
                        s.isUserAuthenticationValidWhileOnBody(), s.isUnlockedDeviceRequired(),
                        s.isUserPresenceRequired(), s.isInvalidatedByBiometricEnrollment(),
                        s.isUserConfirmationRequired(), KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT,
                        KeyProperties.UNRESTRICTED_USAGE_COUNT));
            }
            throw new InvalidKeySpecException("Not a key of this key store");
        }

        @Override protected PublicKey engineGeneratePublic(KeySpec spec) { throw unsupported(); }
        @Override protected PrivateKey engineGeneratePrivate(KeySpec spec) { throw unsupported(); }
        @Override protected Key engineTranslateKey(Key key) { throw unsupported(); }
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("Not used by the app");
    }
}
