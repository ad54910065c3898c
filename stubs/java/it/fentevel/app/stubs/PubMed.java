/*
 * Stand-in for the PubMed E-utilities https://eutils.ncbi.nlm.nih.gov/entrez/eutils/: esearch.fcgi
 * reads the boolean term the app builds ("x"[tiab] OR "x"[mh] clauses, a publication-type filter,
 * hasabstract[filter] and a NOT group) and filters stubs/pubmed/records.json with it;
 * esummary.fcgi answers the summaries of the given ids. Both answer JSON (retmode=json).
 */
package it.fentevel.app.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class PubMed {
    private static final Pattern CONCEPT = Pattern.compile("\"([^\"]+)\"\\[tiab\\]");
    private static final Pattern TYPE = Pattern.compile("(?:\"([^\"]+)\"|([A-Za-z-]+))\\[pt\\]");

    private PubMed() {}

    static void handle(HttpExchange exchange, String path) throws Exception {
        Map<String, String> query = Stubs.query(exchange);
        // Anything but db=pubmed with retmode=json gets a 400 here, while the real E-utilities
        // also serve other databases and answer XML by default.
        if (!"pubmed".equals(query.get("db")) || !"json".equals(query.get("retmode"))) {
            Stubs.send(exchange, 400, "text/plain; charset=utf-8", "db=pubmed and retmode=json are required");
            return;
        }
        JSONArray records = new JSONArray(Stubs.read("pubmed/records.json"));
        if (path.endsWith("/esearch.fcgi")) {
            String term = query.getOrDefault("term", "");
            int retmax = Integer.parseInt(query.getOrDefault("retmax", "20"));
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < records.length(); i++) if (matches(records.getJSONObject(i), term)) ids.add(records.getJSONObject(i).getString("uid"));
            // Ids keep the file's order and retstart is always 0, so any paging or sort the
            // request asks for is ignored.
            Stubs.json(exchange, 200, new JSONObject().put("header", new JSONObject().put("type", "esearch").put("version", "0.3"))
                    .put("esearchresult", new JSONObject().put("count", String.valueOf(ids.size())).put("retmax", String.valueOf(Math.min(retmax, ids.size())))
                            .put("retstart", "0").put("idlist", new JSONArray(ids.subList(0, Math.min(retmax, ids.size()))))));
        } else if (path.endsWith("/esummary.fcgi")) {
            JSONObject result = new JSONObject();
            JSONArray uids = new JSONArray();
            for (String id : query.getOrDefault("id", "").split(",")) {
                if (id.isEmpty()) continue;
                uids.put(id);
                JSONObject item = new JSONObject().put("uid", id).put("error", "cannot get document summary");
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.getJSONObject(i);
                    if (record.getString("uid").equals(id)) item = new JSONObject().put("uid", id).put("title", record.getString("title"))
                            .put("fulljournalname", record.optString("fulljournalname")).put("pubdate", record.optString("pubdate"))
                            .put("pubtype", record.getJSONArray("pubtype"));
                }
                result.put(id, item);
            }
            Stubs.json(exchange, 200, new JSONObject().put("header", new JSONObject().put("type", "esummary").put("version", "0.3"))
                    .put("result", result.put("uids", uids)));
        } else {
            Stubs.send(exchange, 404, "text/plain; charset=utf-8", "Unknown E-utility");
        }
    }

    /** Every concept must appear in title, abstract or MeSH; publication types are checked against both groups. */
    static boolean matches(JSONObject record, String term) throws Exception {
        int not = term.lastIndexOf(" NOT (");
        String wanted = not < 0 ? term : term.substring(0, not), excluded = not < 0 ? "" : term.substring(not);
        String text = (record.getString("title") + " " + record.optString("abstract")).toLowerCase(Locale.ROOT);
        Set<String> mesh = lower(record.optJSONArray("mesh")), types = lower(record.optJSONArray("pubtype"));
        // Each quoted [tiab] phrase must be a substring of title or abstract or equal a MeSH
        // heading; [mh] clauses are not parsed and headings are not exploded to narrower ones, as
        // PubMed does.
        for (Matcher concept = CONCEPT.matcher(wanted); concept.find();) {
            String value = concept.group(1).toLowerCase(Locale.ROOT);
            if (!text.contains(value) && !mesh.contains(value)) return false;
        }
        Set<String> allowed = types(wanted);
        if (!allowed.isEmpty() && allowed.stream().noneMatch(types::contains)) return false;
        if (types(excluded).stream().anyMatch(types::contains)) return false;
        if (excluded.contains("animals[mh] NOT humans[mh]") && mesh.contains("animals") && !mesh.contains("humans")) return false;
        return !wanted.contains("hasabstract[filter]") || !record.optString("abstract").trim().isEmpty();
    }

    private static Set<String> types(String part) {
        Set<String> names = new HashSet<>();
        for (Matcher type = TYPE.matcher(part); type.find();) names.add((type.group(1) != null ? type.group(1) : type.group(2)).toLowerCase(Locale.ROOT));
        return names;
    }

    private static Set<String> lower(JSONArray values) {
        Set<String> out = new HashSet<>();
        if (values != null) for (int i = 0; i < values.length(); i++) out.add(values.optString(i).toLowerCase(Locale.ROOT));
        return out;
    }
}
