/*
 * Runs the app's account sign-in with the project's server and keeps its credentials on the
 * device. authorize starts a login by storing a pending record with a random state and PKCE
 * verifier and returning the authorize URL. complete checks the callback URI against that record
 * and trades its code for a grant. token returns the access token and refreshes it through
 * ProjectChat.request when it is near its end; revoke ends the session. Each record is JSON
 * encrypted with one Android Keystore AES-GCM key and kept in private shared preferences with its
 * IV and an expiry time, and read refuses any record past that time.
 */
package it.fentevel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class MedicalAccount {
  /**
   * Keystore alias of the single key shared by the pending and grant records.
   */
  private static final String ALIAS = "lmg.medical.account.v1";
  private static final long PENDING_WINDOW_MS = 10L * 60L * 1000L;
  private static final SecureRandom RANDOM = new SecureRandom();
  private final SharedPreferences storage;
  private final String packageName;

  MedicalAccount(Context context) {
    packageName = context.getPackageName();
    storage = context.getSharedPreferences("project-account", Context.MODE_PRIVATE);
  }

  private static String randomValue() {
    byte[] value = new byte[32];
    RANDOM.nextBytes(value);
    // 32 random bytes give 43 characters in URL-safe Base64 without padding, which is the length
    // that the state, code and credential checks require.
    return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
  }

  // Returns the keystore AES key, generating it only when asked to.
  private static SecretKey key(boolean create) throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    SecretKey existing = (SecretKey) store.getKey(ALIAS, null);
    if (existing != null || !create) return existing;
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(
        ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build());
    return generator.generateKey();
  }

  /**
   * valid_until is the epoch-millisecond time from which read rejects the record; it is stored
   * unencrypted under name + ".expires".
   */
  private void save(String name, JSONObject value, long valid_until) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key(true));
    // Init without parameters lets the cipher pick the IV, so it is stored beside the ciphertext
    // for read to use.
    byte[] encrypted = cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
    SharedPreferences.Editor editor = storage
        .edit()
        .putString(name, Base64.encodeToString(encrypted, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING))
        .putString(name + ".iv", Base64.encodeToString(
            cipher.getIV(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING))
        .putLong(name + ".expires", valid_until);
    // The grant's binding is also kept unencrypted, so binding() can return it without decrypting.
    if ("grant".equals(name)) editor.putString("grant.binding", value.getString("binding"));
    // commit writes synchronously and returns false on failure, which is turned into an error
    // here.
    if (!editor.commit()) throw new IOException("Sessione non salvata.");
  }

  private JSONObject read(String name) throws Exception {
    String encoded = storage.getString(name, null);
    // A missing record, or one at or past its expiry, fails before decryption; callers treat any
    // exception as no usable record.
    if (encoded == null || System.currentTimeMillis() >= storage.getLong(name + ".expires", 0L)) {
      throw new IOException();
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // Uses a 128-bit GCM tag, so a changed ciphertext or IV makes doFinal throw instead of
    // returning data.
    cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(
        128, Base64.decode(storage.getString(name + ".iv", ""),
            Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)));
    return new JSONObject(new String(cipher.doFinal(Base64.decode(
        encoded, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)), StandardCharsets.UTF_8));
  }

  /**
   * Also drops name + ".binding", which for "grant" is the plain binding that save writes.
   */
  private void forget(String name) {
    storage.edit()
        .remove(name)
        .remove(name + ".iv")
        .remove(name + ".expires")
        .remove(name + ".binding")
        .commit();
  }

  /**
   * Checks only that a grant exists and its refresh window (grant.expires) is still open; it does
   * not decrypt, so token may still fail.
   */
  boolean active() {
    return storage.contains("grant")
        && System.currentTimeMillis() < storage.getLong("grant.expires", 0L);
  }

  String binding() {
    return active() ? storage.getString("grant.binding", "") : "";
  }

  /**
   * Only these two package names get an edition; any other gives null, which blocks provider login
   * and makes callbackUri fail.
   */
  static String edition(String packageName) {
    if ("it.fentevel.app".equals(packageName)) return "stable";
    if ("it.fentevel.app.anteprima".equals(packageName)) return "preview";
    return null;
  }

  boolean supportsProviderLogin() {
    return edition(packageName) != null;
  }

  synchronized Uri authorize(String provider) throws Exception {
    if (!supportsProviderLogin() || (!"google".equals(provider) && !"chatgpt".equals(provider))) {
      throw new IOException();
    }
    // save overwrites any earlier pending record, so only the most recently started login can
    // complete.
    String state = randomValue();
    String verifier = randomValue();
    // PKCE challenge: SHA-256 of the verifier, URL-safe Base64.
    String challenge = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(
        verifier.getBytes(StandardCharsets.US_ASCII)),
        Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    // The pending record lives ten minutes (600,000 ms); a callback after that is reported as
    // expired.
    save("pending", new JSONObject()
        .put("provider", provider)
        .put("state", state)
        .put("verifier", verifier), System.currentTimeMillis() + PENDING_WINDOW_MS);
    return Uri.parse("https://clinica.example/api/ia-medica/progetto/authorize").buildUpon()
        .appendQueryParameter("client", "android")
        .appendQueryParameter("edition", edition(packageName))
        .appendQueryParameter("provider", provider)
        .appendQueryParameter("state", state)
        .appendQueryParameter("challenge", challenge)
        .build();
  }

  /**
   * The scheme must be the package name followed by ".ia", the authority exactly "authorized", and
   * the URI must be hierarchical with no path and no fragment.
   */
  static boolean callbackUri(Uri uri, String callbackPackage) {
    return edition(callbackPackage) != null
        && uri != null
        && !uri.isOpaque()
        && (callbackPackage + ".ia").equals(uri.getScheme())
        && "authorized".equals(uri.getEncodedAuthority())
        && uri.getFragment() == null
        && (uri.getPath() == null || uri.getPath().isEmpty());
  }

  synchronized void complete(Uri uri) throws Exception {
    if (!callbackUri(uri, packageName)) throw new IOException();
    final JSONObject pending;
    try {
      pending = read("pending");
    } catch (Exception ignored) {
      throw new ProjectChat.Failure(HttpURLConnection.HTTP_UNAUTHORIZED,
          "Accesso scaduto. Avvia un nuovo collegamento.");
    }
    String state = uri.getQueryParameter("state");
    // The state must appear exactly once, be 43 URL-safe characters long and equal the pending
    // one; MessageDigest.isEqual compares without stopping at the first differing byte.
    if (uri.getQueryParameters("state").size() != 1 || state == null
        || !state.matches("[A-Za-z0-9_-]{43}")
        || !MessageDigest.isEqual(state.getBytes(StandardCharsets.US_ASCII),
            pending.getString("state").getBytes(StandardCharsets.US_ASCII))) {
      throw new ProjectChat.Failure(HttpURLConnection.HTTP_UNAUTHORIZED,
          "Questa risposta non corrisponde all’accesso avviato.");
    }
    // Dropped once the state matches and before the code is checked, so a provider error also uses
    // up the login; a state mismatch leaves the record for the real callback.
    forget("pending");
    String code = uri.getQueryParameter("code");
    if (uri.getQueryParameter("error") != null
        || uri.getQueryParameters("code").size() != 1
        || code == null
        || !code.matches("[A-Za-z0-9_-]{43}")) {
      throw new ProjectChat.Failure(HttpURLConnection.HTTP_UNAUTHORIZED,
          "Accesso annullato o non completato dal fornitore.");
    }
    JSONObject grant = ProjectChat.request("account-token", new JSONObject()
        .put("code", code)
        .put("verifier", pending.getString("verifier")), null);
    // A null expected subject makes saveGrant create a new random binding for this fresh login.
    saveGrant(grant, null);
  }

  private static String credential(JSONObject value, String name) throws Exception {
    String token = value.getString(name);
    if (!token.matches("[A-Za-z0-9_-]{43}")) throw new IOException();
    return token;
  }

  /**
   * Accepts an access lifetime of 1 to 3,600 seconds, a refresh lifetime of 1 to 7,776,000 seconds
   * (90 days) and a 64-hex consent subject, which on refresh must equal the stored one. The record
   * expires at the refresh horizon, while the access token's end is stored inside it as expiry:
   * with expiresIn 3600 it is now + 3,600,000 ms. A refresh keeps the stored binding.
   */
  private void saveGrant(JSONObject grant, String expectedSubject) throws Exception {
    long expires_in = grant.getLong("expiresIn");
    long refresh_in = grant.getLong("refreshExpiresIn");
    String subject = grant.getString("consentSubject");
    if (expires_in < 1 || expires_in > 3_600 || refresh_in < 1 || refresh_in > 90 * 24 * 3_600
        || !subject.matches("[0-9a-f]{64}")
        || (expectedSubject != null && !subject.equals(expectedSubject))) {
      throw new IOException();
    }
    long now = System.currentTimeMillis();
    save("grant", new JSONObject()
        .put("token", credential(grant, "token"))
        .put("refresh", credential(grant, "refreshToken"))
        .put("subject", subject)
        .put("expiry", now + expires_in * 1_000L)
        .put("consent", "medical-v1")
        .put("binding", expectedSubject == null ? randomValue()
            : storage.getString("grant.binding", "")), now + refresh_in * 1_000L);
  }

  synchronized String token(boolean force) throws Exception {
    final JSONObject stored;
    try {
      stored = read("grant");
    } catch (Exception ignored) {
      // An unreadable or expired grant is removed, so active() turns false and the user must link
      // the account again.
      forget("grant");
      throw new ProjectChat.Failure(HttpURLConnection.HTTP_UNAUTHORIZED,
          "Collega di nuovo il tuo account.");
    }
    // A grant without the current consent marker gets 403 and stays stored.
    if (!"medical-v1".equals(stored.optString("consent"))) {
      throw new ProjectChat.Failure(HttpURLConnection.HTTP_FORBIDDEN,
          "Conferma l’informativa della chat.");
    }
    // The cached token is used while more than 30 seconds remain; force always goes to the server
    // for a refresh.
    if (!force && stored.getLong("expiry") > System.currentTimeMillis() + 30_000L) {
      return stored.getString("token");
    }
    try {
      JSONObject grant = ProjectChat.request("account-refresh",
          new JSONObject().put("refreshToken", stored.getString("refresh")), null);
      saveGrant(grant, stored.getString("subject"));
      return grant.getString("token");
    } catch (ProjectChat.Failure failure) {
      // Only 401 and 403 drop the grant; any other failure leaves it stored.
      if (failure.code == 401 || failure.code == 403) forget("grant");
      throw failure;
    }
  }

  synchronized void revoke() throws Exception {
    // Asks the server to revoke the refresh token; a 401 is ignored, while any other failure
    // propagates and leaves the local records in place.
    if (active()) {
      try {
        ProjectChat.request("account-revoke", null, read("grant").getString("refresh"));
      } catch (ProjectChat.Failure failure) {
        if (failure.code != 401) throw failure;
      }
    }
    forget("grant");
    forget("pending");
  }
}
