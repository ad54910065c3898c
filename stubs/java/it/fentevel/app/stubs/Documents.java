/*
 * Stand-in for the document hosts the app cites (the SourceIndex publishers listed in stubs/hosts:
 * medlineplus.gov, www.nhs.uk, www.aifa.gov.it, www.iss.it, pubmed.ncbi.nlm.nih.gov, …): a path
 * ending in .pdf, and AIFA's stampati RCP and FI documents, answer a two-page PDF that PDFBox makes
 * from the request, its first page naming the document asked for; a path with neither a trailing
 * slash nor an extension redirects to the one with the slash; any other path answers an HTML page
 * made from stubs/documents/page.html, titled from the matching official source, PubMed
 * record or the path.
 */
package it.fentevel.app.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONObject;

final class Documents {
    /** Every host in stubs/hosts except the service hosts that have their own stand-ins. */
    static final Set<String> HOSTS = hosts();

    private Documents() {}

    static void handle(HttpExchange exchange, String host, String path) throws Exception {
        if (!exchange.getRequestMethod().equals("GET") && !exchange.getRequestMethod().equals("HEAD")) {
            Stubs.send(exchange, 405, "text/plain; charset=utf-8", "Metodo non consentito");
            return;
        }
        if (path.toLowerCase(Locale.ROOT).endsWith(".pdf")) {
            Stubs.send(exchange, 200, "application/pdf", pdf(titleFrom(path), "https://" + host + path));
            return;
        }
        String kind = Stubs.query(exchange).getOrDefault("ts", "");
        if (host.equals("api.aifa.gov.it") && path.endsWith("/stampati") && (kind.equals("RCP") || kind.equals("FI"))) {
            String[] parts = path.split("/");
            String title = (kind.equals("RCP") ? "Riassunto delle caratteristiche del prodotto" : "Foglio illustrativo")
                    + " · farmaco " + parts[parts.length - 2];
            Stubs.send(exchange, 200, "application/pdf", pdf(title, "https://" + host + path + "?ts=" + kind));
            return;
        }
        // Like many sites, a page path with neither a trailing slash nor an extension moves to the
        // one with the slash.
        if (!path.endsWith("/") && !path.substring(path.lastIndexOf('/')).contains(".")) {
            String query = exchange.getRequestURI().getRawQuery();
            exchange.getResponseHeaders().set("Location", path + "/" + (query == null ? "" : "?" + query));
            Stubs.send(exchange, 301, "text/plain; charset=utf-8", "Pagina spostata");
            return;
        }
        String address = "https://" + host + path, title = null, text = "Contenuto dimostrativo per la consultazione.";
        JSONArray sources = Sources.documents();
        for (int i = 0; i < sources.length(); i++) if ((sources.getJSONObject(i).getString("url") + "/").replaceFirst("//$", "/").equals(address)) {
            title = sources.getJSONObject(i).getString("title");
            text = sources.getJSONObject(i).getString("excerpt");
        }
        if (host.equals("pubmed.ncbi.nlm.nih.gov")) {
            JSONArray records = new JSONArray(Stubs.read("pubmed/records.json"));
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                if (path.equals("/" + record.getString("uid") + "/")) {
                    title = record.getString("title");
                    text = record.optString("abstract");
                }
            }
        }
        if (title == null) title = titleFrom(path);
        String page = Stubs.read("documents/page.html").replace("{{title}}", escape(title)).replace("{{host}}", escape(host))
                .replace("{{path}}", escape(path)).replace("{{text}}", escape(text));
        Stubs.send(exchange, 200, "text/html; charset=utf-8", page);
    }

    /** Two A4 pages of text: the first names the document and its address, the second has its own text. */
    static byte[] pdf(String title, String address) throws IOException {
        String[][] pages = {{title, "Documento richiesto:", address, "Pagina 1 di 2"},
            {title, "Seconda pagina del documento di prova.", "Pagina 2 di 2"}};
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            for (String[] lines : pages) {
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                try (PDPageContentStream text = new PDPageContentStream(document, page)) {
                    text.beginText();
                    text.setFont(font, 11);
                    text.setLeading(20);
                    text.newLineAtOffset(40, 780);
                    for (String line : lines) {
                        text.showText(line);
                        text.newLine();
                    }
                    text.endText();
                }
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    /** "/symptoms/fever-in-adults/" gives "Fever in adults"; an empty path gives the host's home page title. */
    static String titleFrom(String path) {
        String[] parts = path.split("/");
        String last = parts.length == 0 ? "" : parts[parts.length - 1].replaceFirst("\\.[A-Za-z0-9]+$", "").replaceAll("[-_]+", " ").trim();
        if (last.isEmpty()) return "Pagina principale";
        return Character.toUpperCase(last.charAt(0)) + last.substring(1);
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Set<String> hosts() {
        Set<String> hosts = new HashSet<>();
        try {
            for (String line : Stubs.read("hosts").split("\n")) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length >= 2 && !line.startsWith("#")) hosts.addAll(Arrays.asList(fields).subList(1, fields.length));
            }
        } catch (Exception unreadable) {
            // No hosts file: no document hosts.
        }
        hosts.removeAll(Arrays.asList("portal.example", "clinic-hub.example", "clinica.example", "eutils.ncbi.nlm.nih.gov"));
        return hosts;
    }
}
