/*
 * Stand-in for the official-sources index https://clinica.example/api/ia-medica/fonti: GET on the
 * base path lists the documents in stubs/fonti/sources.json, and GET /<id> answers one
 * document's checked excerpt. Each id is the MD5 hex of the document's URL.
 */
package it.fentevel.app.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class Sources {
    static final String BASE = "/api/ia-medica/fonti";

    private Sources() {}

    static void handle(HttpExchange exchange, String path) throws Exception {
        if (!exchange.getRequestMethod().equals("GET")) {
            Stubs.json(exchange, 405, new JSONObject().put("error", "method_not_allowed"));
            return;
        }
        String rest = path.substring(BASE.length());
        JSONArray documents = documents();
        if (rest.isEmpty() || rest.equals("/")) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < documents.length(); i++) list.put(summary(documents.getJSONObject(i)));
            Stubs.json(exchange, 200, new JSONObject().put("version", 1).put("sources", list));
            return;
        }
        for (int i = 0; i < documents.length(); i++) {
            JSONObject document = documents.getJSONObject(i);
            if (rest.equals("/" + document.getString("id"))) {
                Stubs.json(exchange, 200, new JSONObject().put("version", 1)
                        .put("source", summary(document))
                        .put("excerpt", document.getString("excerpt"))
                        .put("documentLanguage", document.optString("documentLanguage"))
                        .put("checkedAt", document.getString("checkedAt"))
                        .put("retrieval", "live"));
                return;
            }
        }
        Stubs.json(exchange, 404, new JSONObject().put("version", 1).put("error", "not_found"));
    }

    /** The documents of stubs/fonti/sources.json, each given its id. */
    static JSONArray documents() throws Exception {
        JSONArray documents = new JSONArray(Stubs.read("fonti/sources.json"));
        for (int i = 0; i < documents.length(); i++) {
            JSONObject document = documents.getJSONObject(i);
            byte[] digest = MessageDigest.getInstance("MD5").digest(document.getString("url").getBytes(StandardCharsets.UTF_8));
            StringBuilder id = new StringBuilder();
            for (byte b : digest) id.append(String.format("%02x", b & 0xff));
            document.put("id", id.toString());
        }
        return documents;
    }

    static JSONObject summary(JSONObject document) throws Exception {
        return new JSONObject().put("id", document.getString("id")).put("url", document.getString("url"))
                .put("title", document.getString("title")).put("scope", document.optString("scope"));
    }

    /** Counts the words of text (three letters or more) found in the document's title or scope. */
    static int score(JSONObject document, String text) {
        String haystack = fold(document.optString("title") + " " + document.optString("scope"));
        int score = 0;
        for (String word : fold(text).split("[^\\p{L}\\p{N}]+")) {
            if (word.length() >= 3 && haystack.contains(word)) score++;
        }
        return score;
    }

    static String fold(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
    }
}
