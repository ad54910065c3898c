/*
 * Stand-in for the project's medical chat service https://clinic-hub.example/api/ia-medica/progetto/
 * (status, activate, chat, revoke, account-token, account-refresh, account-revoke) and for its
 * sign-in page https://clinica.example/api/ia-medica/progetto/authorize. Invitation codes come from
 * stubs/chat/invite-codes.txt and work once; every token is random and checked on later calls
 * (Authorization: Bearer); account-token checks the sign-in code and the PKCE verifier (S256)
 * against the challenge given to authorize. Chat replies are built from the message and history,
 * citing the documents of stubs/fonti/sources.json that match them.
 */
package it.fentevel.app.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProjectHub {
    static final String PREFIX = "/api/ia-medica/progetto/";
    private static final String CONSENT = "medical-v1";
    private static final long SESSION_SECONDS = 24L * 3600L, ACCESS_SECONDS = 3600L, REFRESH_SECONDS = 30L * 24L * 3600L;
    private static final Set<String> usedCodes = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /** Invitation session token → expiry (ms). */
    private static final Map<String, Long> sessions = new ConcurrentHashMap<>();
    /** Sign-in code → {challenge, provider, expires}. */
    private static final Map<String, JSONObject> signIns = new ConcurrentHashMap<>();
    /** Account access token → {subject, refresh, expires}; refresh token → {subject, expires}. */
    private static final Map<String, JSONObject> access = new ConcurrentHashMap<>(), refresh = new ConcurrentHashMap<>();

    private ProjectHub() {}

    /** The sign-in page: sends the browser straight back to the app with the state and a fresh code. */
    static void authorize(HttpExchange exchange) throws Exception {
        Map<String, String> query = Stubs.query(exchange);
        String edition = query.getOrDefault("edition", ""), provider = query.getOrDefault("provider", "");
        String state = query.getOrDefault("state", ""), challenge = query.getOrDefault("challenge", "");
        if (!exchange.getRequestMethod().equals("GET") || !"android".equals(query.get("client"))
                || !edition.matches("stable|preview") || !provider.matches("google|chatgpt")
                || !state.matches("[A-Za-z0-9_-]{43}") || !challenge.matches("[A-Za-z0-9_-]{43}")) {
            Stubs.send(exchange, 400, "text/html; charset=utf-8", "<html><body><p>Richiesta di accesso non valida.</p></body></html>");
            return;
        }
        // A code is issued at once for any well-formed request, with no sign-in at the chosen
        // provider, unlike a real sign-in page, which first has the user sign in there.
        String code = Stubs.token();
        signIns.put(code, new JSONObject().put("challenge", challenge).put("provider", provider)
                .put("expires", System.currentTimeMillis() + 600_000L));
        String scheme = edition.equals("stable") ? "it.fentevel.app.ia" : "it.fentevel.app.anteprima.ia";
        exchange.getResponseHeaders().set("Location", scheme + "://authorized?state=" + state + "&code=" + code);
        Stubs.send(exchange, 302, "text/html; charset=utf-8", "<html><body><p>Accesso completato, ritorno all’app…</p></body></html>");
    }

    static void handle(HttpExchange exchange, String path) throws Exception {
        String action = path.substring(PREFIX.length()), method = exchange.getRequestMethod();
        String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        bearer = bearer.startsWith("Bearer ") ? bearer.substring(7).trim() : "";
        boolean session = valid(sessions.get(bearer));
        boolean account = access.containsKey(bearer) && valid(access.get(bearer).getLong("expires"));
        if (action.equals("status") && method.equals("GET")) {
            Stubs.json(exchange, 200, new JSONObject().put("version", 1).put("configured", true).put("loginRequired", false)
                    .put("activationRequired", true).put("accountLoginEnabled", true).put("publicAccountAccess", true)
                    .put("providers", new JSONObject().put("google", true).put("chatgpt", true))
                    .put("authenticated", session || account).put("accountAuthenticated", account));
            return;
        }
        if (!method.equals("POST")) {
            error(exchange, 405, "method_not_allowed");
            return;
        }
        byte[] raw = Stubs.body(exchange, 64 * 1024);
        JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
        boolean consent = CONSENT.equals(exchange.getRequestHeaders().getFirst("X-LMG-Consent"));
        switch (action) {
            case "activate": {
                String code = body.optString("code").trim();
                if (!consent) { error(exchange, 400, "consent_required"); return; }
                if (!invitations().contains(code) || !usedCodes.add(code)) { error(exchange, 403, "invalid_code"); return; }
                String token = Stubs.token();
                sessions.put(token, System.currentTimeMillis() + SESSION_SECONDS * 1000L);
                Stubs.json(exchange, 200, new JSONObject().put("accessToken", token).put("expiresIn", SESSION_SECONDS));
                return;
            }
            case "chat": {
                if (!session && !account) { error(exchange, 401, "unauthorized"); return; }
                if (!consent) { error(exchange, 400, "consent_required"); return; }
                String message = body.optString("message").trim();
                JSONArray history = body.optJSONArray("history");
                if (message.isEmpty() || message.length() > 4000 || history == null || history.length() > 4) {
                    error(exchange, 422, "invalid_request");
                    return;
                }
                Stubs.json(exchange, 200, reply(message, history));
                return;
            }
            case "revoke": {
                if (sessions.remove(bearer) == null) { error(exchange, 401, "unauthorized"); return; }
                Stubs.send(exchange, 204, null, new byte[0]);
                return;
            }
            case "account-token": {
                JSONObject signIn = signIns.remove(body.optString("code"));
                String verifier = body.optString("verifier");
                if (signIn == null || !valid(signIn.getLong("expires")) || !verifier.matches("[A-Za-z0-9._~-]{43,128}")
                        || !challenge(verifier).equals(signIn.getString("challenge"))) {
                    error(exchange, 401, "invalid_grant");
                    return;
                }
                // The subject hashes the provider with a fresh random token, so no provider
                // identity enters it and two sign-ins by the same person get different subjects,
                // unlike a real account sign-in.
                Stubs.json(exchange, 200, grant(sha256hex(signIn.getString("provider") + ":" + Stubs.token())));
                return;
            }
            case "account-refresh": {
                JSONObject old = refresh.remove(body.optString("refreshToken"));
                if (old == null || !valid(old.getLong("expires"))) { error(exchange, 401, "invalid_grant"); return; }
                forgetAccess(body.optString("refreshToken"));
                Stubs.json(exchange, 200, grant(old.getString("subject")));
                return;
            }
            case "account-revoke": {
                if (refresh.remove(bearer) == null) { error(exchange, 401, "unauthorized"); return; }
                forgetAccess(bearer);
                Stubs.send(exchange, 204, null, new byte[0]);
                return;
            }
            default:
                error(exchange, 404, "not_found");
        }
    }

    /** Answers from the documents matching the message, or, for a follow-up, the earlier questions. */
    private static JSONObject reply(String message, JSONArray history) throws Exception {
        JSONArray documents = Sources.documents();
        String context = message;
        List<JSONObject> cited = pick(documents, message);
        for (int i = history.length() - 1; i >= 0 && cited.isEmpty(); i--) {
            context = history.getJSONObject(i).optString("question");
            cited = pick(documents, context);
        }
        StringBuilder text = new StringBuilder("Hai chiesto: «" + message + "».");
        if (history.length() > 0) {
            text.append(" Tengo conto di ").append(history.length()).append(history.length() == 1 ? " scambio precedente" : " scambi precedenti")
                    .append(context.equals(message) ? "." : ", in particolare di «" + context + "».");
        }
        JSONArray sources = new JSONArray();
        for (JSONObject document : cited) {
            text.append(" Secondo «").append(document.getString("title")).append("»: ").append(document.getString("excerpt"));
            sources.put(new JSONObject().put("title", document.getString("title")).put("url", document.getString("url")));
        }
        if (cited.isEmpty()) text.append(" Non ho trovato fonti ufficiali su questo argomento: prova a indicare un sintomo o un farmaco.");
        text.append(" Queste informazioni non sostituiscono il parere del medico.");
        return new JSONObject().put("text", text.toString()).put("engine", "stand-in")
                .put("sourceStatus", cited.isEmpty() ? "conversational" : "verified").put("sources", sources);
    }

    /** Up to two documents with the best word scores for text, best first. */
    private static List<JSONObject> pick(JSONArray documents, String text) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < documents.length(); i++) if (Sources.score(documents.getJSONObject(i), text) > 0) found.add(documents.getJSONObject(i));
        found.sort((a, b) -> Sources.score(b, text) - Sources.score(a, text));
        return found.subList(0, Math.min(2, found.size()));
    }

    private static JSONObject grant(String subject) throws Exception {
        String token = Stubs.token(), renewal = Stubs.token();
        long now = System.currentTimeMillis();
        access.put(token, new JSONObject().put("subject", subject).put("refresh", renewal).put("expires", now + ACCESS_SECONDS * 1000L));
        refresh.put(renewal, new JSONObject().put("subject", subject).put("expires", now + REFRESH_SECONDS * 1000L));
        return new JSONObject().put("token", token).put("refreshToken", renewal).put("expiresIn", ACCESS_SECONDS)
                .put("refreshExpiresIn", REFRESH_SECONDS).put("consentSubject", subject);
    }

    private static void forgetAccess(String renewal) {
        access.values().removeIf(value -> renewal.equals(value.optString("refresh")));
    }

    private static List<String> invitations() throws Exception {
        List<String> codes = new ArrayList<>();
        for (String line : Stubs.read("chat/invite-codes.txt").split("\n")) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) codes.add(line.trim());
        }
        return codes;
    }

    private static boolean valid(Long expires) {
        return expires != null && expires > System.currentTimeMillis();
    }

    /** PKCE S256: URL-safe Base64, without padding, of the SHA-256 of the verifier. */
    static String challenge(String verifier) throws Exception {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
    }

    private static String sha256hex(String value) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    private static void error(HttpExchange exchange, int status, String code) throws Exception {
        Stubs.json(exchange, status, new JSONObject().put("error", code));
    }
}
