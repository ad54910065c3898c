/*
 * Sends questions to the project's remote medical chat API and manages the two ways a device is
 * authorized to use it: the linked MedicalAccount, or an invitation session obtained by activate
 * from a one-time code. activate encrypts the returned access token with an AES-GCM key kept in
 * the Android keystore and stores it in private shared preferences, where token() later decrypts
 * it. respond picks the account path when the account is active, otherwise the invitation path,
 * and each path checks the server's status response before sending the chat request. Every remote
 * call goes through request, which turns non-2xx statuses into Failure exceptions carrying the
 * status and a user-facing message.
 */
package it.fentevel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProjectChat {
    static final String BASE = "https://clinic-hub.example/api/ia-medica/progetto/";
    private static final String CONSENT = "medical-v1";
    /**
     * Keystore alias read back by token(); if it changed, stored sessions could no longer be
     * decrypted and token() would wipe them.
     */
    private static final String KEY = "lmg.medical.installation.v1";
    private static ProjectChat instance;
    final MedicalAccount account;
    private final SharedPreferences preferences;

    /**
     * One instance per process, built on the application context so no activity is retained;
     * synchronized so concurrent first calls cannot create two instances with separate preference
     * handles.
     */
    static synchronized ProjectChat get(Context context) {
        if (instance == null) {
            instance = new ProjectChat(context.getApplicationContext());
        }
        return instance;
    }

    private ProjectChat(Context context) {
        account = new MedicalAccount(context);
        preferences = context.getSharedPreferences("project-medical-session", Context.MODE_PRIVATE);
    }

    boolean paired() {
        return account.active() || invited();
    }

    /**
     * Returns the account's binding when the account is active, "invito" when only an invitation
     * session is valid, and an empty string otherwise.
     */
    String binding() {
        if (account.active()) {
            return account.binding();
        }
        return invited() ? "invito" : "";
    }

    /**
     * All three must hold: a stored ciphertext, a consent tag equal to the current CONSENT, and an
     * expiry still in the future. A missing expiry reads as 0 and fails, and changing CONSENT
     * invalidates every stored session at once.
     */
    boolean invited() {
        return preferences.contains("session")
                && CONSENT.equals(preferences.getString("consent", ""))
                && preferences.getLong("expires", 0) > System.currentTimeMillis();
    }

    static JSONObject capabilities() throws Exception {
        return request("status", null, null);
    }

    /**
     * Synchronized with token() and clear() so the stored IV, ciphertext and expiry are never read
     * while half written.
     */
    synchronized void activate(String code) throws Exception {
        JSONObject result = request("activate", new JSONObject().put("code", code), null);
        String accessToken = result.getString("accessToken");
        long expiresIn = result.getLong("expiresIn");
        // The token must be 24 to 4096 characters from letters, digits, '.', '_', '~' and '-', and
        // expiresIn must be between 1 and 7,776,000 seconds (90 days); otherwise nothing is
        // stored.
        if (!accessToken.matches("[A-Za-z0-9._~-]{24,4096}") || expiresIn <= 0 || expiresIn > 90L * 24L * 60L * 60L) {
            throw new IOException("Sessione non valida.");
        }
        // The session token is stored encrypted with an AES key held in the Android keystore.
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        SecretKey secret = (SecretKey) store.getKey(KEY, null);
        // The key is generated only on the first activation; later activations reuse it under the
        // same alias.
        if (secret == null) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(
                    KEY,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            secret = generator.generateKey();
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the cipher generates one; it is saved beside the ciphertext
        // because GCM decryption needs the same IV.
        cipher.init(Cipher.ENCRYPT_MODE, secret);
        byte[] encrypted = cipher.doFinal(accessToken.getBytes(StandardCharsets.UTF_8));
        // commit() writes synchronously and returns false on failure, which is reported instead of
        // silently losing the session. With expiresIn = 3600 the stored expiry is now + 3,600,000
        // ms.
        if (!preferences.edit()
                .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .putString("session", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .putString("consent", CONSENT)
                .putLong("expires", System.currentTimeMillis() + expiresIn * 1000L)
                .commit()) {
            throw new IOException("Sessione non salvata.");
        }
    }

    private synchronized String token() throws Failure {
        try {
            // An expired or missing invitation follows the same path as a decryption failure
            // below.
            if (!invited()) throw new IOException();
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag matches the GCM default used when encrypting; altered ciphertext or
            // IV makes doFinal throw.
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    store.getKey(KEY, null),
                    new GCMParameterSpec(128, Base64.decode(preferences.getString("iv", ""), Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(preferences.getString("session", ""), Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception error) {
            // Any failure (no key, bad Base64, tag mismatch) wipes the stored session and reports
            // 401, so callers treat it like an expired session.
            clear();
            throw new Failure(401, "Sessione scaduta. Attiva di nuovo questo dispositivo.");
        }
    }

    JSONObject respond(String question, JSONArray history) throws Exception {
        if (account.active()) {
            // The invitation token is sent as a preview token only when an invitation is also
            // valid; token() can itself throw 401 after clearing.
            String preview = invited() ? token() : null;
            try {
                return sendAccount(account.token(false), preview, question, history);
            } catch (Failure failure) {
                // A 401 gets exactly one retry, with account.token(true); a second failure is
                // thrown to the caller.
                if (failure.code == 401) return sendAccount(account.token(true), preview, question, history);
                throw failure;
            }
        }
        String sessionToken = token();
        try {
            return sendAuthorized(sessionToken, question, history);
        } catch (Failure failure) {
            // Only a 401 discards the stored invitation; other failures keep it for another
            // attempt.
            if (failure.code == 401) clear();
            throw failure;
        }
    }

    /**
     * The service must report configured = true and loginRequired explicitly false; a missing
     * loginRequired counts as true and yields 503.
     */
    private static void ready(JSONObject state) throws Failure {
        if (!state.optBoolean("configured") || state.optBoolean("loginRequired", true)) {
            throw new Failure(503, "La chat del progetto non è attualmente disponibile.");
        }
    }

    static JSONObject sendAccount(
            String accountToken,
            String previewToken,
            String question,
            JSONArray history) throws Exception {
        // The checks run in order: service ready, account login enabled (503), account
        // authenticated (401, which lets respond retry with a new account token), chat authorized
        // (403). The chat request goes out only after all of them pass.
        JSONObject state = request("status", null, accountToken, previewToken);
        ready(state);
        if (!state.optBoolean("accountLoginEnabled")) {
            throw new Failure(503, "L’accesso tramite account non è attivo.");
        }
        if (!state.optBoolean("accountAuthenticated")) {
            throw new Failure(401, "Sessione account scaduta.");
        }
        if (!state.optBoolean("authenticated")) {
            boolean accountOnly = state.optBoolean("publicAccountAccess");
            throw new Failure(
                    403,
                    accountOnly
                            ? "Il tuo account non è autorizzato per questa chat."
                            : "Per questa anteprima serve anche il codice monouso. Apri i metodi di accesso.");
        }
        return request(
                "chat",
                new JSONObject().put("message", question).put("history", history),
                accountToken,
                previewToken);
    }

    static JSONObject sendAuthorized(String sessionToken, String question, JSONArray history) throws Exception {
        JSONObject state = request("status", null, sessionToken);
        ready(state);
        // Both authenticated and activationRequired must be true; any other state is reported as
        // 401, which makes respond clear the invitation.
        if (!state.optBoolean("authenticated") || !state.optBoolean("activationRequired")) {
            throw new Failure(401, "Invito scaduto. Attiva di nuovo questo dispositivo.");
        }
        return request("chat", new JSONObject().put("message", question).put("history", history), sessionToken);
    }

    /**
     * The account path delegates entirely to the account. Without an active account, token()
     * throws 401 when there is no valid invitation; that 401 is swallowed, so the local session is
     * still cleared.
     */
    void revoke() throws Exception {
        if (account.active()) {
            account.revoke();
            return;
        }
        try {
            request("revoke", new JSONObject(), token());
        } catch (Failure error) {
            if (error.code != 401) throw error;
        }
        clear();
    }

    /**
     * Removes every key in the preferences file, including the IV; apply() writes asynchronously.
     */
    private synchronized void clear() {
        preferences.edit().clear().apply();
    }

    static JSONObject request(String action, JSONObject body, String credential) throws Exception {
        return request(action, body, credential, null);
    }

    private static JSONObject request(
            String action,
            JSONObject body,
            String credential,
            String previewToken) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + action).openConnection();
        // Redirects are not followed: a 3xx response lands in the non-2xx branch as a generic
        // Failure.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(12000);
        // Chat replies get a 65 s read timeout; every other action gets 16 s.
        connection.setReadTimeout(action.equals("chat") ? 65000 : 16000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("X-LMG-Client", "android");
        if (credential != null) {
            connection.setRequestProperty("Authorization", "Bearer " + credential);
        }
        if (previewToken != null) {
            connection.setRequestProperty("X-LMG-Preview-Token", previewToken);
        }
        // Only chat and activate carry the consent tag header.
        if (action.equals("chat") || action.equals("activate")) {
            connection.setRequestProperty("X-LMG-Consent", CONSENT);
        }
        try {
            // account-revoke always posts an empty body and ignores body; any other action with a
            // null body is sent as a GET.
            if (action.equals("account-revoke")) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(0);
                connection.getOutputStream().close();
            } else if (body != null) {
                byte[] content = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(content.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(content);
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                // The 401/403 message depends on the action: activate means a bad or used code,
                // "account-" actions ask to relink the account, and anything else is a generic
                // refusal.
                if (status == 401 || status == 403) {
                    String message = !action.equals("activate")
                            ? action.startsWith("account-")
                            ? "La sessione non è più valida. Ripeti il collegamento al tuo account."
                            : "Il server non ha autorizzato la richiesta."
                            : "Codice non valido o già utilizzato.";
                    throw new Failure(status, message);
                }
                if (status == 429) {
                    throw new Failure(status, "Quota di utilizzo raggiunta. Riprova dopo il rinnovo della quota.");
                }
                if (status == 422 || status == 400) {
                    throw new Failure(status, "Richiesta non accettata. Controlla il testo inserito.");
                }
                throw new Failure(status, "La chat del progetto non è disponibile. Puoi usare le fonti locali o riprovare.");
            }
            // Revocations succeed on any 2xx without reading the body or checking its type.
            if (action.equals("revoke") || action.equals("account-revoke")) return new JSONObject();
            // A missing content type becomes the string "null" and is rejected.
            if (!String.valueOf(connection.getContentType()).toLowerCase(Locale.ROOT).contains("application/json")) {
                throw new IOException();
            }
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                // The cap is 98,304 bytes and is checked before each write, so a body of exactly
                // that size is accepted and one more byte fails.
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Reject oversized responses.
                    if (output.size() + read > 96 * 1024) throw new IOException();
                    output.write(buffer, 0, read);
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Carries an HTTP status alongside the message; the code also raises it with its own 401, 403
     * and 503 codes for states found in status responses.
     */
    static final class Failure extends IOException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
