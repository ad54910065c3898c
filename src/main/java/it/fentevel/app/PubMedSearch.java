/*
 * Searches PubMed for guidelines and, by default, meta-analyses and systematic reviews that match
 * up to five comma-separated terms. The raw topic is validated before any network call, turned
 * into a PubMed boolean expression, and sent to the E-utilities esearch endpoint for at most five
 * IDs. Those IDs are then passed to esummary, and each summary with a title becomes a Result
 * holding the title, the PubMed article URL and a "·"-joined label line. Every step goes through
 * read, which enforces status, size and interruption checks.
 */
package it.fentevel.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PubMedSearch {
    static final class Result {
        final String title;
        final String url;
        final String summary;

        /**
         * The PMID is used only to build the article URL and is not kept as a field.
         */
        Result(String title, String pmid, String summary) {
            this.title = title;
            this.url = "https://pubmed.ncbi.nlm.nih.gov/" + pmid + "/";
            this.summary = summary;
        }
    }

    /**
     * Without guidelinesOnly, meta-analyses and systematic reviews are accepted too.
     */
    static List<Result> search(String topic) throws IOException {
        return search(topic, false);
    }

    static List<Result> search(String topic, boolean guidelinesOnly) throws IOException {
        // A null topic becomes "" and then fails the length check.
        String query = topic == null ? "" : topic.trim();
        // Only short bibliographic terms: no long numbers, tax codes or other identifiers.
        if (query.length() < 2 || query.length() > 120
                || !query.matches("[\\p{L}\\p{N} ,’'-]+")
                || query.matches(".*\\d{5,}.*")
                || query.matches("(?i).*\\b[a-z]{6}\\d{2}[a-z]\\d{2}[a-z]\\d{3}[a-z]\\b.*")
                || query.split("[ ,]+").length > 12) {
            // Any failed rule rejects the whole query. For example, "asma 12345" fails the
            // five-digit check, a thirteen-word query fails the word count, and a token of six
            // letters, two digits, a letter, two digits, a letter, three digits and a letter fails
            // the identifier pattern.
            throw new IOException("Usa brevi termini bibliografici senza nomi, identificativi o recapiti.");
        }
        // The -1 limit keeps trailing empty pieces, so "asma," yields "asma" and "", and the empty
        // term then fails the length check below.
        String[] concepts = query.split(",", -1);
        if (concepts.length > 5) throw new IOException("Scegli al massimo cinque termini bibliografici.");
        List<String> clauses = new ArrayList<>();
        for (String concept : concepts) {
            String value = concept.trim();
            if (value.length() < 2 || value.length() > 64 || !value.matches(".*\\p{L}.*")) {
                throw new IOException("Controlla i termini bibliografici, separandoli con una virgola.");
            }
            // Each term may match the title/abstract or the MeSH heading.
            clauses.add("(\"" + value + "\"[tiab] OR \"" + value + "\"[mh])");
        }
        // For "asma, steroidi" the expression is ("asma"[tiab] OR "asma"[mh]) AND
        // ("steroidi"[tiab] OR "steroidi"[mh]) AND (publication-type filter) AND
        // hasabstract[filter], minus retracted, preprint and animal-only records.
        String expression = String.join(" AND ", clauses) + " AND ("
                + (guidelinesOnly
                ? "Guideline[pt] OR \"Practice Guideline\"[pt]"
                : "Guideline[pt] OR \"Practice Guideline\"[pt] OR \"Meta-Analysis\"[pt] OR \"Systematic Review\"[pt]")
                + ") AND hasabstract[filter] NOT (\"Retracted Publication\"[pt] OR \"Retraction Notice\"[pt] OR \"Expression of Concern\"[pt] OR Preprint[pt] OR (animals[mh] NOT humans[mh]))";

        String encoded = URLEncoder.encode(expression, "UTF-8");
        try {
            // retmax=5 with relevance sorting; the loop below also stops at five entries.
            JSONObject search = read("esearch.fcgi", "retmax=5&sort=relevance&term=" + encoded);
            JSONArray array = search.getJSONObject("esearchresult").getJSONArray("idlist");
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < Math.min(array.length(), 5); i++) {
                String id = array.optString(i);
                // Only 1 to 10 digit IDs are kept, and duplicates are dropped while the order is
                // preserved.
                if (id.matches("[0-9]{1,10}") && !ids.contains(id)) ids.add(id);
            }
            // With no IDs the summary request is skipped.
            if (ids.isEmpty()) return new ArrayList<>();
            JSONObject metadata = read("esummary.fcgi", "id=" + String.join(",", ids))
                    .getJSONObject("result");
            List<Result> results = new ArrayList<>();
            for (String id : ids) {
                JSONObject item = metadata.optJSONObject(id);
                // A summary is used only if it is keyed by the ID, echoes the same uid and has a
                // non-blank title.
                if (item == null || !id.equals(item.optString("uid"))) continue;
                String title = item.optString("title").trim();
                if (title.isEmpty()) continue;
                List<String> labels = new ArrayList<>();
                // Labels read like "PubMed · PMID 123 · Journal · date", with an empty journal or
                // date left out.
                labels.add("PubMed · PMID " + id);
                if (!item.optString("fulljournalname").isEmpty()) {
                    labels.add(item.optString("fulljournalname"));
                }
                if (!item.optString("pubdate").isEmpty()) {
                    labels.add(item.optString("pubdate"));
                }
                results.add(new Result(title, id, String.join(" · ", labels)));
            }
            return results;
        } catch (JSONException error) {
            // Malformed or unexpected JSON from either endpoint becomes an IOException, so callers
            // handle a single exception type.
            throw new IOException("I risultati di PubMed non sono leggibili.", error);
        }
    }

    private static JSONObject read(String endpoint, String queryString) throws IOException, JSONException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                "https://eutils.ncbi.nlm.nih.gov/entrez/eutils/"
                        + endpoint + "?db=pubmed&retmode=json&tool=ClinicHub&" + queryString)
                .openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(20000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        try {
            // Anything but 200, including redirects, which are not followed, counts as
            // unavailable.
            if (connection.getResponseCode() != 200) {
                throw new IOException("PubMed non è al momento disponibile.");
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192];
                int length;
                while ((length = input.read(chunk)) != -1) {
                    // Checked once per chunk so a cancelled search stops while the body is still
                    // arriving.
                    if (Thread.currentThread().isInterrupted()) throw new IOException("Ricerca annullata.");
                    // The cap is 512,000 bytes; a body of exactly that size is accepted.
                    if (buffer.size() + length > 500 * 1024) {
                        throw new IOException("Risposta di PubMed troppo grande.");
                    }
                    buffer.write(chunk, 0, length);
                }
                return new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }
}
