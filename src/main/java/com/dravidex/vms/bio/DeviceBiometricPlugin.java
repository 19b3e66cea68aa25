/*
 * Exposes an AndroidKeyStore EC signing key and strong biometric prompts to the web layer as a
 * Capacitor plugin. createKey, hasKey and deleteKey manage one key pair per alias, isAvailable
 * reports whether strong biometrics can be used, and authenticate and sign show a BiometricPrompt
 * from the UI thread. sign initializes a Signature with the private key before prompting, passes
 * it through the prompt as a CryptoObject, and signs the payload only after the prompt succeeds.
 * The static entry points let the runnables and listeners reach the private prompt methods and
 * settle the call.
 */
package com.dravidex.vms.bio;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;

import tasks.SignRunnable;

import keys.KeyGenSpecHelper;

import platform.KeyGenCompat;

import executors.MainExecutorProvider;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt.AuthenticationCallback;
import androidx.biometric.BiometricPrompt.AuthenticationResult;
import androidx.biometric.BiometricPrompt.CryptoObject;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import hardware.StrongBoxCompat;

import support.BiometricStatus;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.concurrent.Executor;

@CapacitorPlugin(name = "DeviceBiometric")
public class DeviceBiometricPlugin extends Plugin {

  private static final String KS = "AndroidKeyStore";
  /**
   * Every method reads the alias from its own call and falls back to "mvo-stepup", so calls that
   * omit it all act on the same key.
   */
  private static String alias(PluginCall c) { return c.getString("alias", "mvo-stepup"); }

  /**
   * Creates an EC P-256 signing key pair in AndroidKeyStore (StrongBox when available)
   * that requires user authentication, and resolves with its public key.
   */
  @PluginMethod
  public void createKey(PluginCall call) {
    final String alias = alias(call);
    try {
      KeyPair kp;
      boolean strongBox;
      // Any failure with StrongBox, including its absence before API 28, falls back to an ordinary
      // keystore key. strongBox in the result records which attempt succeeded.
      try {
        kp = generate(alias, true);
        strongBox = true;
      } catch (Exception e) {
        kp = generate(alias, false);
        strongBox = false;
      }
      // KeyInfo is read through the keystore's KeyFactory to report whether the private key lives
      // in secure hardware, which can be true even when the StrongBox attempt failed.
      KeyInfo info = KeyFactory
          .getInstance(kp.getPrivate().getAlgorithm(), KS)
          .getKeySpec(kp.getPrivate(), KeyInfo.class);
      JSObject ret = new JSObject();
      // getEncoded gives the X.509 SubjectPublicKeyInfo form of the public key, which is sent as
      // base64 without line breaks.
      ret.put("publicKey", Base64.encodeToString(kp.getPublic().getEncoded(), Base64.NO_WRAP));
      ret.put("strongBox", strongBox);
      ret.put("hardwareBacked", info.isInsideSecureHardware());
      ret.put("kind", "android_keystore");
      call.resolve(ret);
    } catch (Exception e) {
      // A failure of the second attempt or of the KeyInfo lookup ends here with code KEY_ERROR.
      call.reject("Could not create the key: " + e.getMessage(), "KEY_ERROR");
    }
  }

  private KeyPair generate(String alias, boolean strongBox) throws InvalidAlgorithmParameterException,
      NoSuchAlgorithmException, NoSuchProviderException {
    // The key can only sign, uses P-256 with SHA-256, and needs user authentication for every use,
    // which is why sign has to unlock it through a prompt with a CryptoObject.
    KeyGenParameterSpec.Builder b = KeyGenSpecHelper.configureBuilder(new KeyGenParameterSpec.Builder(
        alias, KeyProperties.PURPOSE_SIGN)
        .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
        .setDigests(KeyProperties.DIGEST_SHA256)
        .setUserAuthenticationRequired(true));
    // Version-specific builder options are applied through separate helpers.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      KeyGenCompat.applyApi30Options(b);
    }
    // Asking for StrongBox below API 28 throws, so that createKey retries without it.
    if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) StrongBoxCompat.requireStrongBox(b);
    else if (strongBox) throw new IllegalStateException("no strongbox");
    KeyPairGenerator g = KeyPairGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_EC, KS);
    g.initialize(b.build());
    return g.generateKeyPair();
  }

  /** Reports whether a key with this alias exists in AndroidKeyStore. */
  @PluginMethod
  public void hasKey(PluginCall call) {
    try {
      KeyStore ks = KeyStore.getInstance(KS);
      // AndroidKeyStore must be loaded, with a null parameter, before any alias lookup.
      ks.load(null);
      JSObject ret = new JSObject();
      ret.put("exists", ks.containsAlias(alias(call)));
      call.resolve(ret);
    } catch (Exception e) {
      call.reject("Keystore error", e);
    }
  }

  @PluginMethod
  public void deleteKey(PluginCall call) {
    try {
      KeyStore ks = KeyStore.getInstance(KS);
      ks.load(null);
      ks.deleteEntry(alias(call));
      call.resolve();
    } catch (Exception e) {
      call.reject("Keystore error", e);
    }
  }

  /** Whether strong biometric authentication is available. */
  @PluginMethod
  public void isAvailable(PluginCall call) {
    Context ctx = getContext();
    int can = BiometricManager.from(ctx).canAuthenticate(BIOMETRIC_STRONG);
    JSObject ret = new JSObject();
    ret.put("available", can == BiometricManager.BIOMETRIC_SUCCESS);
    // Only three status codes get their own reason, and every other status is reported as
    // "unavailable".
    ret.put("reason", can == BiometricManager.BIOMETRIC_SUCCESS ? "ok"
        : can == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ? "none_enrolled"
        : can == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE ? "no_hardware" : "unavailable");
    ret.put("platform", "android");
    call.resolve(ret);
  }

  /** Shows the biometric prompt and resolves with ok on success. */
  @PluginMethod
  public void authenticate(PluginCall call) {
    // The prompt is built and shown on the main thread, so the call is handed to a runnable posted
    // there.
    getActivity().runOnUiThread(new CallbackRunner(this, 0, call));
  }
  /**
   * No CryptoObject is passed here, so a successful result carries no Signature.
   */
  private void authenticatePrompt(PluginCall call) { prompt(call, null, new FaceListener(call)); }

  /**
   * Signs the UTF-8 bytes of `payload` with the device key. The Signature is initialized first,
   * then a biometric prompt unlocks it before signing. Resolves with a base64 DER signature (format "der").
   */
  @PluginMethod
  public void sign(PluginCall call) {
    final String payload = call.getString("payload");
    // Checked before touching the keystore, so a missing payload never opens a prompt.
    if (payload == null) { call.reject("payload is required"); return; }

    Signature sig;
    try {
      KeyStore ks = KeyStore.getInstance(KS);
      ks.load(null);
      // A missing alias yields null rather than an exception, so it is checked right away.
      PrivateKey priv = (PrivateKey) ks.getKey(alias(call), null);
      if (priv == null) { call.reject("No key on this phone. Turn on fingerprint unlock again.", "NO_KEY"); return; }
      sig = Signature.getInstance("SHA256withECDSA");
      // initSign has to succeed before prompting, because the prompt unlocks this initialized
      // Signature. initSign is also where a key invalidated by a change in enrolled biometrics
      // shows up.
      sig.initSign(priv);
    } catch (KeyPermanentlyInvalidatedException e) {
      call.reject("The fingerprints or face on this phone changed. Turn on fingerprint unlock again.", "KEY_INVALIDATED");
      return;
    } catch (Exception e) {
      call.reject("Keystore error: " + e.getMessage(), "KEY_ERROR");
      return;
    }

    // The initialized Signature and the payload are carried to the UI thread, where the prompt is
    // shown.
    getActivity().runOnUiThread(new SignRunnable(this, call, sig, payload, 4));
  }

  private void signPrompt(PluginCall call, Signature sig, String payload) {
    // Wrapping sig in a CryptoObject ties the authentication to it, and the success result hands
    // that authorized Signature back.
    prompt(call, new CryptoObject(sig), new PromptListener(call, payload));
  }

  private void prompt(PluginCall call, CryptoObject crypto, final Ok ok) {
    FragmentActivity act = getActivity();
    Executor exec = MainExecutorProvider.mainExecutor(act);
    // Only success and error are handled. A rejected attempt goes to onAuthenticationFailed, which
    // is not overridden, so the call stays pending while the prompt stays open.
    AuthenticationCallback callback = new AuthenticationCallback() {
      @Override public void onAuthenticationSucceeded(AuthenticationResult r) { ok.on(r); }
      @Override public void onAuthenticationError(int code, CharSequence msg) {
        // Map the prompt's error code to the reason code passed back to the caller.
        String reason;
        if (code == BiometricPrompt.ERROR_USER_CANCELED || code == BiometricPrompt.ERROR_CANCELED) {
          reason = "CANCELLED";
        } else if (code == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
          reason = "USE_PIN"; // explicitly choosing the app PIN instead of biometrics
        } else if (code == BiometricPrompt.ERROR_LOCKOUT || code == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
          reason = "LOCKOUT";
        } else {
          reason = "ERROR";
        }
        call.reject(msg.toString(), reason);
      }
    };
    // This and the checks below throw IllegalArgumentException out of prompt instead of rejecting
    // the call. They mirror the rules that PromptInfo.Builder and BiometricPrompt enforce.
    if (exec == null) {
      throw new IllegalArgumentException("Executor must not be null.");
    }
    BiometricPrompt bp = new BiometricPrompt(act, exec, callback);
    String title = call.getString("title", "Confirm it is you");
    String subtitle = call.getString("subtitle", "Your fingerprint stays on this phone");
    String negative = call.getString("negative", "Use app PIN");
    if (TextUtils.isEmpty(title)) {
      throw new IllegalArgumentException("Title must be set and non-empty.");
    }
    // Non-empty negative text is valid only when device credential is not allowed, and the reverse
    // also holds. With the default "Use app PIN", credentialAllowed must be false.
    boolean credentialAllowed = BiometricStatus.isDeviceCredentialAllowed(BIOMETRIC_STRONG);
    if (TextUtils.isEmpty(negative) && !credentialAllowed) {
      throw new IllegalArgumentException("Negative text must be set and non-empty.");
    }
    if (!TextUtils.isEmpty(negative) && credentialAllowed) {
      throw new IllegalArgumentException("Negative text must not be set if device credential authentication is allowed.");
    }
    BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder().setTitle(title).setSubtitle(subtitle)
        .setNegativeButtonText(negative).setAllowedAuthenticators(BIOMETRIC_STRONG).setConfirmationRequired(false).build();
    if (crypto != null) {
      // Before API 30 a CryptoObject cannot be combined with device credential, so that
      // combination is refused before authenticate is called.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && credentialAllowed) {
        throw new IllegalArgumentException("Crypto-based authentication is not supported for device credential prior to API 30.");
      }
      bp.authenticate(info, crypto);
    } else {
      bp.authenticate(info);
    }
  }

  /**
   * Success handler for prompt. FaceListener and PromptListener are passed in as this type.
   */
  public interface Ok { void on(AuthenticationResult result); }

  // Entry points used by the prompt listeners and UI-thread runnables.
  public static void completeSign(String payload, PluginCall call, AuthenticationResult r) {
    // Finishes sign after the prompt. The result must carry the CryptoObject created in
    // signPrompt.
    signWithAuthResult(payload, call, r);
  }

  public static void completeAuthenticate(PluginCall call, AuthenticationResult r) {
    resolveAuthentication(call, r);
  }

  /**
   * Lets a runnable outside this class start the private signPrompt with the Signature that sign
   * initialized.
   */
  public static void startSignPrompt(DeviceBiometricPlugin plugin, PluginCall call, Signature sig, String payload) {
    plugin.signPrompt(call, sig, payload);
  }

  public static void startAuthenticatePrompt(DeviceBiometricPlugin plugin, PluginCall call) {
    plugin.authenticatePrompt(call);
  }

  /**
   * The result is not inspected, and success returns only ok: true.
   */
  private static void resolveAuthentication(PluginCall call, AuthenticationResult r) {
    JSObject ret = new JSObject(); ret.put("ok", true); call.resolve(ret);
  }

  private static void signWithAuthResult(String payload, PluginCall call, AuthenticationResult r) {
    try {
      // The Signature comes back from the result rather than from a field. A result without a
      // CryptoObject throws here and is reported as SIGN_ERROR.
      Signature sig = r.getCryptoObject().getSignature();
      sig.update(payload.getBytes(StandardCharsets.UTF_8));
      // SHA256withECDSA produces the ASN.1 DER encoding of the two signature integers, hence
      // format "der".
      byte[] der = sig.sign();
      JSObject ret = new JSObject();
      ret.put("signature", Base64.encodeToString(der, Base64.NO_WRAP));
      ret.put("format", "der");
      call.resolve(ret);
    } catch (Exception e) {
      call.reject("Signing failed", "SIGN_ERROR");
    }
  }
}
