/*
 * Looks up institutional sources for a medical query and fetches a checked excerpt of one of them.
 * search pulls the whole source list through get, turns each entry into a Document, keeps those
 * that MedicalTopic.relevance scores above zero and returns the best five. preview then asks for
 * one Document by id and turns the reply into display text. Both calls go through get, which
 * accepts only a 200 JSON reply whose version is 1.
 */
package it.fentevel.app;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class InstitutionalSearch {
  private static final String BASE = "https://clinica.example/api/ia-medica/fonti";

  static final class Document {
    final String id;
    final String url;
    final String title;
    final String publisher;
    final String scope;

    /**
     * Throws on any entry that lacks id, url or title, whose id is not 32 lowercase hex
     * characters, whose title is blank, or whose url gets no publisher from SourceIndex; search
     * skips such entries, while preview fails.
     */
    Document(JSONObject source) throws Exception {
      id = source.getString("id");
      url = source.getString("url");
      title = source.getString("title");
      publisher = SourceIndex.publisherFor(url);
      scope = source.optString("scope");
      if (!id.matches("[0-9a-f]{32}") || publisher == null || title.trim().isEmpty()) {
        throw new IOException();
      }
    }
  }

  static List<Document> search(String query) throws Exception {
    JSONArray sources = get("").getJSONArray("sources");
    List<Document> results = new ArrayList<>();
    // A list longer than 8,000 entries fails the whole search instead of being cut short.
    if (sources.length() > 8_000) throw new IOException();
    for (int i = 0; i < sources.length(); i++) {
      final Document document;
      try {
        document = new Document(sources.getJSONObject(i));
      } catch (Exception ignored) {
        continue;
      }
      if (MedicalTopic.relevance(query, document.title, document.scope) > 0) {
        results.add(document);
      }
    }
    // Sorts by descending score, recomputing relevance on each compare; for the query "febbre" a
    // title "Fever in adults" (100) ranks before a title "Fever" (80).
    results.sort((first, second) -> Integer.compare(
        MedicalTopic.relevance(query, second.title, second.scope),
        MedicalTopic.relevance(query, first.title, first.scope)));
    // Returns a view of at most five results; fewer matches return them all, and none gives an
    // empty list.
    return results.subList(0, Math.min(5, results.size()));
  }

  static String preview(Document document) throws Exception {
    JSONObject value = get("/" + document.id);
    Document verified = new Document(value.getJSONObject("source"));
    // The reply must describe the same source, with the same id and url, or the preview fails.
    if (!document.id.equals(verified.id) || !document.url.equals(verified.url)) {
      throw new IOException();
    }
    String excerpt = value.getString("excerpt").trim();
    if (excerpt.isEmpty() || excerpt.length() > 3_000) throw new IOException();
    String language = value.optString("documentLanguage");
    String checkedAt = value.getString("checkedAt");
    // Only the first 10 characters, the date part, are shown in the text.
    if (!checkedAt.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T.*")) throw new IOException();
    boolean snapshot = "verified_snapshot".equals(value.optString("retrieval"));
    return "«" + excerpt + "»\n" + verified.publisher
        + (language.isEmpty() ? "" : " · " + language)
        + " · Fonte verificata il " + checkedAt.substring(0, 10)
        + (snapshot ? "\nUltima copia verificata. Aggiornamento in diretta non disponibile." : "");
  }

  private static JSONObject get(String path) throws Exception {
    HttpsURLConnection connection = (HttpsURLConnection) new URL(BASE + path).openConnection();
    // Redirects are not followed, so any 3xx reply fails the 200 check below.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(10_000);
    connection.setReadTimeout(18_000);
    connection.setUseCaches(false);
    connection.setRequestProperty("Accept", "application/json");
    try {
      if (connection.getResponseCode() != 200
          || !String.valueOf(connection.getContentType()).toLowerCase(Locale.ROOT)
              .contains("application/json")) {
        throw new IOException();
      }
      try (InputStream stream = connection.getInputStream()) {
        JSONObject value = new JSONObject(new String(
            Catalog.read(stream, 2_000_000), StandardCharsets.UTF_8));
        if (value.getInt("version") != 1) throw new IOException();
        return value;
      }
    } finally {
      connection.disconnect();
    }
  }
}
