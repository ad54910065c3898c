/*
 * Stand-in for the post portal https://portal.example: GET /api/posts answers the bundled
 * catalogue (src/main/assets/catalogo-iniziale.dat, read and gunzipped on each request) plus the
 * post in stubs/portal/extra-post.json, which is always dated newest; GET /api/media/<file> and
 * /assets/<file> serve PNG files from stubs/portal/media.
 */
package it.fentevel.app.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class Portal {
    private Portal() {}

    static void handle(HttpExchange exchange, String path) throws Exception {
        boolean read = exchange.getRequestMethod().equals("GET") || exchange.getRequestMethod().equals("HEAD");
        if (read && path.equals("/api/posts")) {
            Stubs.json(exchange, 200, posts());
            return;
        }
        String name = path.startsWith("/api/media/") ? path.substring(11) : path.startsWith("/assets/") ? path.substring(8) : null;
        if (read && name != null && name.matches("[A-Za-z0-9._-]+\\.png") && !name.startsWith(".")) {
            Path file = Stubs.DATA.resolve("portal/media").resolve(name);
            if (Files.isRegularFile(file)) {
                Stubs.send(exchange, 200, "image/png", Files.readAllBytes(file));
                return;
            }
        }
        Stubs.send(exchange, read ? 404 : 405, "text/plain; charset=utf-8", "Risorsa non trovata");
    }

    private static JSONArray posts() throws Exception {
        JSONArray posts = new JSONArray();
        Path bundled = Stubs.DATA.getParent().resolve("src/main/assets/catalogo-iniziale.dat");
        String newest = "";
        if (Files.isRegularFile(bundled)) {
            try (InputStream input = new GZIPInputStream(Files.newInputStream(bundled))) {
                posts = new JSONArray(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            }
            for (int i = 0; i < posts.length(); i++) {
                String date = posts.getJSONObject(i).optString("publishedAt");
                if (date.compareTo(newest) > 0) newest = date;
            }
        }
        JSONObject extra = new JSONObject(Stubs.read("portal/extra-post.json"));
        // The extra post must sort first: if the catalogue holds a later date, it takes the time now.
        if (extra.optString("publishedAt").compareTo(newest) <= 0) extra.put("publishedAt", Instant.now().toString());
        posts.put(extra);
        return posts;
    }
}
