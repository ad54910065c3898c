/*
 * Downloads an HTTPS document into a per-address cache file and shows it either as PDF pages
 * rendered to bitmaps or as plain text taken from HTML, keeping only links that pass the host
 * checks. open validates the address and starts the screen, and onCreate builds the layout and
 * calls load. On the worker thread, load refreshes the cache through download and trim, checks the
 * file's first bytes for a PDF header, and hands results back through post. All background work
 * shares one single-thread executor, so the renderer is created, used for each page and closed in
 * submission order. The volatile closed flag and post discard late results once the screen is
 * destroyed.
 */
package it.fentevel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/** Opens selected source documents inside the app without browser chrome. */
public final class ClinicalDocumentActivity extends ClinicalScreen {
    /**
     * Hard cap on a single download, checked against the declared Content-Length and again against
     * the bytes actually read.
     */
    private static final long MAX_BYTES = 32L * 1024L * 1024L;
    /**
     * Size the cache directory may still hold after trim runs: 96 MiB is 100,663,296 bytes.
     */
    private static final long CACHE_BYTES = 96L * 1024L * 1024L;
    /**
     * A cached copy younger than this (3,600,000 ms) is shown without any network request.
     */
    private static final long HOUR = 60L * 60L * 1000L;
    /**
     * Hosts that mayFollow accepts for redirects and in-page links even when they differ from the
     * document's host and SourceIndex has no publisher for them.
     */
    private static final Set<String> EXTRA_HOSTS = new HashSet<>(Arrays.asList(
            "www.jacc.org", "www.cdc.gov", "ngsp.org", "www.ngsp.org",
            "www.escardio.org", "www.accessdata.fda.gov", "www.aasld.org",
            "jamanetwork.com", "www.nhlbi.nih.gov",
            "pubs.rsna.org", "www.who.int", "www.ncbi.nlm.nih.gov",
            "www.kidney.org", "ec.europa.eu"));
    /**
     * Case-insensitive and dot-matches-newline, with a lazy body and \1 requiring the matching
     * closing tag; "<script>a</script>" becomes a single space in load.
     */
    private static final Pattern NON_TEXT = Pattern.compile(
            "(?is)<(script|style|head|nav|footer|svg|noscript)\\b[^>]*>.*?</\\1\\s*>");

    /**
     * A single thread means downloads, renderer creation, page rendering and renderer closing
     * never overlap, which is why renderer is used without locks.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private String address;
    private String label;
    private TextView status;
    private FrameLayout content;
    private PdfRenderer renderer;
    private int page;
    private int pages;
    /**
     * Generation counter bumped by every showPdf call, so a finished render can tell whether it is
     * still the one on screen.
     */
    private int sequence;
    /**
     * Written on the UI thread in onDestroy and read by the worker's copy loop and by post, hence
     * volatile.
     */
    private volatile boolean closed;

    /**
     * Refuses any address validURL rejects and shows a toast; the "document" and "title" extras
     * are what onCreate reads back.
     */
    public static void open(Activity caller, String label, String address) {
        if (validURL(address) == null) {
            Toast.makeText(caller, "Documento HTTPS non disponibile.", Toast.LENGTH_SHORT).show();
            return;
        }
        caller.startActivity(new Intent(caller, ClinicalDocumentActivity.class)
                .putExtra("document", address).putExtra("title", label));
    }

    private static URI validURL(String candidate) {
        try {
            URI uri = URI.create(candidate);
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null
                    || uri.getRawUserInfo() != null || uri.getPort() != -1
                    || !host.matches("(?i)[a-z0-9-]+(?:\\.[a-z0-9-]+)*\\.[a-z]{2,}")
                    || host.endsWith(".local") || host.endsWith(".localhost")
                    || host.endsWith(".internal")) return null;
            return uri;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static boolean mayFollow(URI source, URI target) {
        if (target == null) return false;
        String host = target.getHost().toLowerCase(Locale.ROOT);
        String original = source.getHost().toLowerCase(Locale.ROOT);
        return host.equals(original)
                || host.equals("www." + original)
                || original.equals("www." + host)
                || SourceIndex.publisherFor(target.toString()) != null
                || EXTRA_HOSTS.contains(host);
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        label = getIntent().getStringExtra("title");
        address = getIntent().getStringExtra("document");
        // A blank or missing title falls back to a generic heading.
        String title = label == null || label.trim().isEmpty()
                ? "Documento" : label;
        frame(title, false);
        status = text("", 14, false);
        body.addView(status);
        content = new FrameLayout(this);
        // The layout is built before validation so the error message has a place to appear;
        // content takes all remaining height (full width, height 0, weight 1).
        body.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        if (validURL(address) == null) {
            status.setText("Indirizzo del documento non valido.");
            return;
        }
        // Restores the zero-based page after recreation; load clamps it once the page count is
        // known.
        page = saved == null ? 0 : saved.getInt("page");
        load();
    }

    @Override protected void onSaveInstanceState(Bundle saved) {
        super.onSaveInstanceState(saved);
        saved.putInt("page", page);
    }

    /**
     * Hex SHA-256 of the address gives 64 lowercase characters, each byte formatted through & 0xff
     * (byte -1 becomes "ff"). These are exactly the names trim's pattern matches, so ".part" temp
     * files are never counted or deleted by trim.
     */
    private static String key(String value) throws NoSuchAlgorithmException {
        StringBuilder out = new StringBuilder();
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
        for (byte item : digest) {
            out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return out.toString();
    }

    private void load() {
        status.setText("Apertura di " + URI.create(address).getHost() + "…");
        content.removeAllViews();
        worker.execute(() -> {
            try {
                File dir = new File(getCacheDir(), "clinical-documents");
                // mkdirs also returns false if the directory appeared meanwhile, so isDirectory is
                // checked before failing.
                if (!dir.exists() && !dir.mkdirs() && !dir.isDirectory()) {
                    throw new IOException();
                }
                URI source = URI.create(address);
                File file = new File(dir, key(address));
                File served = new File(dir, key(address) + ".url");
                boolean stale = !file.isFile()
                        || System.currentTimeMillis() - file.lastModified() > HOUR;
                boolean retained = false;
                // A failed refresh falls back to an existing older copy and marks it retained; it
                // rethrows only when no copy exists. source becomes the address that finally served
                // the file, saved beside it for a cached or retained copy, and is used for the
                // caption and for resolving links.
                if (stale) {
                    try {
                        source = download(source, dir, file);
                        Files.write(served.toPath(), source.toString().getBytes(StandardCharsets.UTF_8));
                    } catch (IOException failed) {
                        if (!file.isFile()) throw failed;
                        retained = true;
                    }
                }
                if ((!stale || retained) && served.isFile()) {
                    source = URI.create(new String(Files.readAllBytes(served.toPath()), StandardCharsets.UTF_8));
                }
                // The type comes from the first five bytes rather than a stored content type,
                // because the cache keeps only the body.
                boolean pdf;
                try (InputStream input = new FileInputStream(file)) {
                    byte[] header = new byte[5];
                    pdf = input.read(header) == 5
                            && "%PDF-".equals(new String(header, StandardCharsets.US_ASCII));
                }
                // The date shown is the file's modification time, which is when the copy was last
                // downloaded.
                String caption = source.getHost() + " · Copia del "
                        + DateFormat.getDateTimeInstance(DateFormat.SHORT,
                        DateFormat.SHORT).format(new Date(file.lastModified()))
                        + (retained ? " · Aggiornamento non disponibile" : "");
                if (pdf) {
                    ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
                            file, ParcelFileDescriptor.MODE_READ_ONLY);
                    // The descriptor is closed here only when the constructor fails; otherwise the
                    // renderer keeps it.
                    try {
                        renderer = new PdfRenderer(descriptor);
                    } catch (Exception fatal) {
                        descriptor.close();
                        throw fatal;
                    }
                    int total = renderer.getPageCount();
                    // A PDF with no pages goes to the retry message like any other failure.
                    if (total == 0) throw new IOException();
                    post(() -> {
                        pages = total;
                        // Clamps a restored page to the range: a saved 12 with 10 pages becomes 9.
                        page = Math.max(0, Math.min(page, total - 1));
                        status.setText(caption);
                        showPdf();
                    });
                } else {
                    // HTML is read fully into memory as UTF-8, so the same 5 MiB limit download
                    // applies is enforced again here.
                    if (file.length() > 5L * 1024L * 1024L) throw new IOException();
                    String html = new String(Files.readAllBytes(
                            file.toPath()), StandardCharsets.UTF_8);
                    String clean = NON_TEXT.matcher(html).replaceAll(" ");
                    URI document = source;
                    post(() -> showHtml(caption, clean, document));
                }
            } catch (Exception failed) {
                post(() -> {
                    status.setText("Documento non disponibile. Controlla la rete o riprova più tardi.");
                    content.removeAllViews();
                    content.addView(button("Riprova", this::load));
                });
            }
        });
    }

    /**
     * Follows redirects by hand so every hop is revalidated and compared against the first
     * address. The loop makes at most five requests: a chain of four redirects succeeds on the
     * fifth request, while a fifth redirect ends the loop and throws. Returns the address that
     * served the file.
     */
    private URI download(URI first, File directory, File target) throws IOException {
        URI current = first;
        for (int redirects = 0; redirects < 5; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) current.toURL().openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(18000);
            connection.setRequestProperty("Accept", "application/pdf,text/html,application/xhtml+xml");
            try {
                int code = connection.getResponseCode();
                if (code >= 300 && code < 400) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException();
                    // An invalid hop leaves current null, which mayFollow rejects.
                    current = validURL(current.resolve(location).toString());
                    if (!mayFollow(first, current)) throw new IOException();
                    continue;
                }
                // An unknown length (-1) passes here and is enforced while streaming.
                if (code != 200 || connection.getContentLengthLong() > MAX_BYTES) {
                    throw new IOException();
                }
                // The temp file sits in the cache directory, so the move stays within one file
                // system. Its name never matches trim's 64-hex pattern.
                File part = File.createTempFile("document-", ".part", directory);
                try {
                    try (InputStream input = new BufferedInputStream(connection.getInputStream());
                         OutputStream output = new FileOutputStream(part)) {
                        byte[] buffer = new byte[16384];
                        long total = 0;
                        for (int count; (count = input.read(buffer)) != -1;) {
                            total += count;
                            // Stops a download in progress when the screen is destroyed, and stops
                            // any body that exceeds the cap.
                            if (closed || total > MAX_BYTES) throw new IOException();
                            output.write(buffer, 0, count);
                        }
                    }
                    // A missing content type becomes "null", which contains no "html", so a
                    // non-PDF body without a type is rejected.
                    String type = String.valueOf(connection.getContentType()).toLowerCase(Locale.ROOT);
                    try (InputStream check = new FileInputStream(part)) {
                        byte[] header = new byte[5];
                        boolean pdf = check.read(header) == 5
                                && "%PDF-".equals(new String(header, StandardCharsets.US_ASCII));
                        // A PDF signature is accepted whatever the declared type; anything else
                        // needs an HTML type and at most 5 MiB.
                        if (!pdf && (!type.contains("html") || part.length() > 5L * 1024L * 1024L)) {
                            throw new IOException();
                        }
                    }
                    // The cache entry is replaced only after a complete, checked body, so a good
                    // older copy survives a failed download.
                    Files.move(part.toPath(), target.toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                    trim(directory, target);
                    return current;
                } finally {
                    // Removes a partial file on failure; after a successful move there is nothing
                    // left to delete.
                    part.delete();
                }
            } finally {
                // Runs on every path, including the redirect continue.
                connection.disconnect();
            }
        }
        throw new IOException("Troppi reindirizzamenti");
    }

    /**
     * Deletes the least recently modified cache files until the total fits CACHE_BYTES, always
     * sparing keep. With 10, 20 and 70 MiB files, oldest first and the 70 kept, deleting 10 MiB
     * leaves 90 MiB and stops. A failed delete subtracts nothing, so the loop moves on to the next
     * file.
     */
    private static void trim(File directory, File keep) {
        File[] files = directory.listFiles(item ->
                item.getName().matches("[0-9a-f]{64}"));
        if (files == null) return;
        long used = 0;
        for (File file : files) used += file.length();
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File file : files) {
            if (used <= CACHE_BYTES) break;
            if (file.equals(keep)) continue;
            long deleted = file.length();
            if (file.delete()) used -= deleted;
        }
    }

    /**
     * Each URLSpan is removed and replaced with a ClickableSpan only when its link, resolved
     * against source, passes validURL and mayFollow. A tap opens the link in a new instance of
     * this screen, titled with the link text. Relative hrefs resolve against the address that
     * served the page, and resolve errors are caught below.
     */
    private void showHtml(String caption, String html, URI source) {
        status.setText(caption + " · Testo della pagina originale");
        content.removeAllViews();
        SpannableStringBuilder spanned = new SpannableStringBuilder(
                Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT));
        for (URLSpan existing : spanned.getSpans(0, spanned.length(), URLSpan.class)) {
            int start = spanned.getSpanStart(existing);
            int end = spanned.getSpanEnd(existing);
            spanned.removeSpan(existing);
            try {
                URI target = validURL(source.resolve(existing.getURL()).toString());
                if (mayFollow(source, target)) {
                    String readable = spanned.subSequence(start, end).toString();
                    spanned.setSpan(new ClickableSpan() {
                        @Override public void onClick(View widget) {
                            open(ClinicalDocumentActivity.this, readable, target.toString());
                        }
                    }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } catch (RuntimeException ignored) {
                // Invalid links remain ordinary text instead of
                // opening anything unexpected.
            }
        }
        ScrollView scroll = new ScrollView(this);
        TextView textView = text("", 17, false);
        textView.setTextColor(ink);
        // The emptiness check uses plain text, but the spanned text is displayed so the clickable
        // spans keep working.
        textView.setText(spanned.toString().trim().isEmpty()
                ? "Il sito non fornisce testo consultabile per questo documento."
                : spanned);
        textView.setTextIsSelectable(true);
        // Without a movement method, ClickableSpan would never receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        scroll.addView(textView);
        content.addView(scroll);
    }

    /**
     * Rebuilds the navigation on the UI thread and renders on the worker. token and requested are
     * captured now, because page and sequence may change before the render finishes. A superseded
     * bitmap, for example after quick taps on next, is recycled instead of shown.
     */
    private void showPdf() {
        int token = ++sequence;
        int requested = page;
        content.removeAllViews();
        LinearLayout viewer = column();
        content.addView(viewer);
        LinearLayout navigation = new LinearLayout(this);
        viewer.addView(navigation);
        // The bounds are kept by the enabled states set just below: previous works only when page
        // > 0, and next only before the last page.
        Button previous = button("‹", () -> { page--; showPdf(); });
        Button next = button("›", () -> { page++; showPdf(); });
        previous.setContentDescription("Pagina precedente");
        next.setContentDescription("Pagina successiva");
        previous.setEnabled(page > 0);
        next.setEnabled(page + 1 < pages);
        navigation.addView(previous);
        Button pageButton = button(page + 1 + " / " + pages, this::choosePage);
        pageButton.setContentDescription("Vai a pagina. " + (page + 1) + " di " + pages);
        navigation.addView(pageButton,
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        navigation.addView(next);
        // Twice the screen width, clamped to 800–1800 pixels: a 1080 px screen gives 2160, so
        // 1800.
        int target = Math.min(1800, Math.max(800,
                getResources().getDisplayMetrics().widthPixels * 2));
        worker.execute(() -> {
            // try-with-resources closes the page before the next task can open another page.
            try (PdfRenderer.Page page = renderer.openPage(requested)) {
                // The smaller factor fits both the target width and a 2400 px height. A 612×792
                // page at target 1800 uses 1800/612 ≈ 2.94 (not 2400/792 ≈ 3.03), giving a
                // 1800×2329 bitmap.
                double scale = Math.min((double) target / page.getWidth(),
                        2400D / page.getHeight());
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int)
                                (page.getWidth() * scale)),
                        Math.max(1, (int) (page.getHeight() * scale)),
                        Bitmap.Config.ARGB_8888);
                // Filled white first so areas the page leaves unpainted appear white instead of
                // transparent.
                bitmap.eraseColor(android.graphics.Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                post(() -> {
                    if (token != sequence) {
                        bitmap.recycle();
                        return;
                    }
                    ZoomImage image = new ZoomImage(this, bitmap);
                    image.setContentDescription("Documento, pagina " + (requested + 1)
                            + " di " + pages + ". Doppio tocco per ingrandire.");
                    viewer.addView(image,
                            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
                });
            } catch (Exception failed) {
                // The error is shown only if this render is still the current one.
                post(() -> {
                    if (token == sequence) viewer.addView(text(
                            "Questa pagina non è leggibile.", 16, false));
                });
            }
        });
    }

    /**
     * Empty, non-numeric, too-long or out-of-range input shows a toast and leaves page unchanged.
     */
    private void choosePage() {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        input.setHint("Da 1 a " + pages);
        new AlertDialog.Builder(this).setTitle("Vai alla pagina").setView(input)
                .setNegativeButton("Annulla", null)
                .setPositiveButton("Apri", (dialog, choice) -> {
                    try {
                        int selected = Integer.parseInt(input.getText().toString());
                        if (selected < 1 || selected > pages) throw new NumberFormatException();
                        page = selected - 1;
                        showPdf();
                    } catch (NumberFormatException invalid) {
                        Toast.makeText(this, "Inserisci un numero da 1 a " + pages,
                                Toast.LENGTH_SHORT).show();
                    }
                }).show();
    }

    /**
     * Every worker result reaches the UI through here, and it is dropped once the screen is
     * closing or destroyed.
     */
    private void post(Runnable work) {
        runOnUiThread(() -> {
            if (!closed && !isFinishing() && !isDestroyed()) work.run();
        });
    }

    /**
     * closed is set first so a running download aborts and pending posts are dropped. The close is
     * queued behind any pending render on the same thread, and shutdown lets queued tasks finish
     * while accepting no new ones.
     */
    @Override protected void onDestroy() {
        closed = true;
        worker.execute(() -> {
            if (renderer != null) renderer.close();
        });
        worker.shutdown();
        super.onDestroy();
    }
}
