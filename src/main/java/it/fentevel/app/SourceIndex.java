/*
 * Maps https links to the names of known publishers and ranks catalog references against a query.
 * A static table built by add links exact lowercase hosts to publisher names; publisherFor rejects
 * links that are not plain https links to one of those hosts. search walks the clinical catalogs,
 * keeps only references with a recognised publisher and a nonzero MedicalTopic.relevance score,
 * keeps the best-scoring entry for each URL, and returns them sorted from highest to lowest score.
 */
package it.fentevel.app;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class SourceIndex {
    private static final Map<String, String> publishers = new HashMap<>();
    /**
     * Matches url, redirect, redirect_uri, target or returnto as a parameter name at the start of
     * the query or after '&', in any case; "myurl=" does not match.
     */
    private static final Pattern redirectKey = Pattern.compile("(?i)(^|&)(url|redirect|redirect_uri|target|returnto)=");

    /**
     * A host added twice keeps the last publisher.
     */
    private static void add(String publisher, String... hosts) {
        for (String host : hosts) publishers.put(host, publisher);
    }

    static final class Entry {
        final JSONObject reference;
        final String article;
        final String publisher;
        final boolean literature;
        Entry(JSONObject reference, String article, String publisher) {
            this.reference = reference;
            this.article = article;
            this.publisher = publisher;
            // Set only for PubMed, PubMed Central and Europe PMC.
            literature = publisher.equals("PubMed") || publisher.equals("PubMed Central") || publisher.equals("Europe PMC");
        }
    }

    static {
        add("AIFA", "www.aifa.gov.it", "medicinali.aifa.gov.it", "api.aifa.gov.it");
        add("EMA", "www.ema.europa.eu");
        add("ISS", "www.iss.it", "www.epicentro.iss.it", "www.issalute.it");
        add("ISS / SNLG", "snlg.iss.it");
        add("Ministero della Salute", "www.salute.gov.it");
        add("NICE", "www.nice.org.uk");
        add("NHS", "www.nhs.uk");
        add("MedlinePlus", "medlineplus.gov");
        add("NIH / NIDDK", "www.niddk.nih.gov");
        add("FDA", "www.fda.gov", "www.accessdata.fda.gov");
        add("PubMed", "pubmed.ncbi.nlm.nih.gov");
        add("PubMed Central", "pmc.ncbi.nlm.nih.gov");
        add("Europe PMC", "europepmc.org");
    }

    private SourceIndex() {}

    // Only plain https links to known hosts, without credentials, ports or redirect parameters.
    static String publisherFor(String rawUrl) {
        try {
            URI uri = URI.create(rawUrl);
            if (!"https".equals(uri.getScheme()) || uri.getRawUserInfo() != null || uri.getPort() != -1
                    || uri.getHost() == null || uri.getPath() == null || uri.getPath().length() < 2) return null;
            if (uri.getQuery() != null && redirectKey.matcher(uri.getQuery()).find()) return null;
            return publishers.get(uri.getHost().toLowerCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static List<Entry> search(List<Catalog> catalogs, String query) {
        Map<String, Entry> unique = new LinkedHashMap<>();
        Map<String, Integer> bestScores = new HashMap<>();
        for (Catalog catalog : catalogs) {
            if (catalog.nonClinical) continue;
            for (JSONObject reference : catalog.refs) {
                String url = reference.optString("url");
                String publisher = publisherFor(url);
                if (publisher == null) continue;
                int score = MedicalTopic.relevance(
                        query,
                        reference.optString("title") + " " + publisher,
                        reference.optString("scope") + " " + catalog.title + " " + catalog.topic);
                // A URL is replaced only by a strictly higher score, so on a tie the first catalog
                // wins.
                if (score == 0 || score <= bestScores.getOrDefault(url, -1)) continue;
                bestScores.put(url, score);
                // Replacing an existing key keeps its original insertion position, so the order
                // before sorting follows each URL's first appearance.
                unique.put(url, new Entry(reference, catalog.title, publisher));
            }
        }
        List<Entry> results = new ArrayList<>(unique.values());
        // The sort is stable, so equal scores keep that first-appearance order.
        results.sort((first, second) -> Integer.compare(
                bestScores.get(second.reference.optString("url")),
                bestScores.get(first.reference.optString("url"))));
        return results;
    }
}
