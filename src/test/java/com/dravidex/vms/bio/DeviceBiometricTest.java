/*
 * Exercises the DeviceBiometric plugin end to end in Robolectric, sending calls through a new
 * BridgeHarness for each test and reading the JSON replies. Calls that show a prompt go through
 * prompted: it posts without waiting, lets the test end the current ShadowBiometricPrompt session,
 * then awaits the reply. CryptoPrompt replaces authenticate so that a successful prompt hands back
 * the CryptoObject that was passed in. The sign test needs that object to produce a signature it
 * can verify.
 */
package com.dravidex.vms.bio;

import static org.junit.Assert.*;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.biometrics.BiometricPrompt.AuthenticationCallback;
import android.hardware.biometrics.BiometricPrompt.AuthenticationResult;
import android.hardware.biometrics.BiometricPrompt.CryptoObject;
import android.os.CancellationSignal;
import com.dravidex.vms.guard.BridgeHarness;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.concurrent.Executor;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceBiometricTest.CryptoPrompt.class)
public class DeviceBiometricTest {
  /** Robolectric's prompt succeeds without the crypto object; the system hands back the one it was given. */
  @Implements(BiometricPrompt.class)
  public static class CryptoPrompt extends ShadowBiometricPrompt {
    @Implementation
    protected void authenticate(CryptoObject crypto, CancellationSignal cancel, Executor exec, AuthenticationCallback cb) {
      // Wraps the plugin's callback; onAuthenticationHelp and onAuthenticationFailed are not
      // overridden here, so those events are not forwarded.
      super.authenticate(crypto, cancel, exec, new AuthenticationCallback() {
        @Override public void onAuthenticationSucceeded(AuthenticationResult r) {
          // Rebuilt with the crypto object given to authenticate and the authentication type the
          // shadow reported.
          cb.onAuthenticationSucceeded(new AuthenticationResult(crypto, r.getAuthenticationType()));
        }
        @Override public void onAuthenticationError(int code, CharSequence msg) { cb.onAuthenticationError(code, msg); }
      });
    }
  }

  /**
   * Replaced in start before every test, so each test gets a new harness.
   */
  private BridgeHarness h;

  @Before public void start() {
    h = BridgeHarness.start();
  }

  private JSONObject call(String method, JSONObject options) {
    return h.call("DeviceBiometric", method, options);
  }

  private JSONObject data(String method, JSONObject options) throws Exception {
    // getJSONObject throws when the reply has no data, so this helper is used only where the call
    // should succeed.
    return call(method, options).getJSONObject("data");
  }

  /** Posts the call, lets `answer` end the system prompt it shows and returns the reply. */
  private JSONObject prompted(String method, JSONObject options, Runnable answer) {
    String id = h.post("DeviceBiometric", method, options);
    // The answer must wait until the plugin has shown its prompt, or there is no current session
    // for it to end.
    h.waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
    answer.run();
    return h.await(id);
  }

  private static JSONObject error(JSONObject reply) throws Exception {
    // Checked first, so a success reply fails on this assertion rather than on a missing error
    // key.
    assertFalse(reply.getBoolean("success"));
    return reply.getJSONObject("error");
  }

  @Test public void createdKeyIsReportedAndDeleted() throws Exception {
    JSONObject key = data("createKey", new JSONObject());
    // 91 bytes is the X.509 form of an uncompressed P-256 point: the 65-byte point (0x04, then
    // 32-byte x and y) inside 26 bytes of header and algorithm identifiers.
    assertEquals(91, Base64.getDecoder().decode(key.getString("publicKey")).length); // P-256 X.509
    assertFalse(key.getBoolean("strongBox"));
    assertTrue(key.getBoolean("hardwareBacked"));
    assertEquals("android_keystore", key.getString("kind"));
    // createKey was called with no alias, yet hasKey finds "mvo-stepup", so that is the default
    // alias; another alias reports false.
    JSONObject mine = new JSONObject().put("alias", "mvo-stepup");
    assertTrue(data("hasKey", mine).getBoolean("exists"));
    assertFalse(data("hasKey", new JSONObject().put("alias", "other")).getBoolean("exists"));
    // deleteKey with no options removes that same default key.
    assertTrue(call("deleteKey", new JSONObject()).getBoolean("success"));
    assertFalse(data("hasKey", mine).getBoolean("exists"));
  }

  @Test public void availabilityFollowsTheDevice() throws Exception {
    ShadowBiometricManager bm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
    bm.setCanAuthenticate(true);
    // With canAuthenticate true and BIOMETRIC_STRONG as the type, the plugin reports available
    // with reason "ok".
    bm.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    JSONObject ok = data("isAvailable", new JSONObject());
    assertTrue(ok.getBoolean("available"));
    assertEquals("ok", ok.getString("reason"));
    // Robolectric's manager answers any other authenticator type as the status itself.
    bm.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
    assertEquals("none_enrolled", data("isAvailable", new JSONObject()).getString("reason"));
    bm.setCanAuthenticate(false);
    // With both turned off, the reply is not available, with reason "no_hardware".
    bm.setAuthenticatorType(0);
    JSONObject none = data("isAvailable", new JSONObject());
    assertFalse(none.getBoolean("available"));
    assertEquals("no_hardware", none.getString("reason"));
  }

  @Test public void authenticateResolvesOrRejectsAsThePromptEnds() throws Exception {
    // Each prompted call shows its own prompt: success resolves with ok true, a user cancel
    // rejects with code CANCELLED and a lockout with LOCKOUT.
    JSONObject ok = prompted("authenticate", new JSONObject(), ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully);
    assertTrue(ok.getJSONObject("data").getBoolean("ok"));
    assertEquals("CANCELLED", error(prompted("authenticate", new JSONObject(), () -> ShadowBiometricPrompt
        .authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "no"))).getString("code"));
    assertEquals("LOCKOUT", error(prompted("authenticate", new JSONObject(), () -> ShadowBiometricPrompt
        .authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked"))).getString("code"));
  }

  @Test public void signNeedsPayloadAndKeyAndVerifiesWithThePublicKey() throws Exception {
    // A missing payload is rejected by message; with a payload but no key created yet, the code is
    // NO_KEY.
    assertEquals("payload is required", error(call("sign", new JSONObject())).getString("message"));
    assertEquals("NO_KEY", error(call("sign", new JSONObject().put("payload", "x"))).getString("code"));
    String publicKey = data("createKey", new JSONObject()).getString("publicKey");
    // The non-ASCII characters make the check depend on UTF-8: the verifier hashes
    // payload.getBytes(UTF_8), so the signature verifies only if the plugin signed those same
    // bytes.
    String payload = "visit 42 · Café";
    JSONObject signed = prompted("sign", new JSONObject().put("payload", payload),
        ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully).getJSONObject("data");
    // "der" is an ASN.1 DER ECDSA signature, the form Java's SHA256withECDSA verify takes
    // directly.
    assertEquals("der", signed.getString("format"));
    Signature v = Signature.getInstance("SHA256withECDSA");
    v.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
    v.update(payload.getBytes(StandardCharsets.UTF_8));
    assertTrue(v.verify(Base64.getDecoder().decode(signed.getString("signature"))));
  }
}
