/*
 * Builds a post catalog from a JSON array of posts and keeps it on the device, then fetches,
 * checks and stores each post's slide images. parse turns bytes into sorted Catalog objects. local
 * reads them from the file written by refresh, or from a gzip asset bundled with the app. refresh
 * downloads the list and replaces that file only after it parses. Each post gets its own slide
 * folder under files/slide, named from its id hash and edition. save fills that folder through
 * slide and writes a "complete" marker last, which available then checks.
 */
package it.fentevel.app;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One published post, built once from its JSON object and immutable apart from the contents of the
 * media and refs lists.
 */
final class Catalog {
    static final String ORIGIN = "https://portal.example";
    /**
     * TOPICS and NAMES are parallel arrays: the category code at index i has the display name at
     * the same index i.
     */
    static final String[] TOPICS = {"medicina", "dermatologia", "prevenzione", "cardiologia", "neurologia", "muscoli", "respiratorio", "digerente", "farmaci"};
    static final String[] NAMES = {"Medicina generale", "Dermatologia", "Prevenzione", "Cuore e circolazione", "Neurologia", "Muscoli e articolazioni", "Apparato respiratorio", "Apparato digerente", "Farmaci e curiosità"};

    final String id;
    final String title;
    final String slug;
    final String instagram;
    final String category;
    final String topic;
    final String caption;
    final String description;
    final String date;
    final long created;
    final List<Media> media = new ArrayList<Media>();
    final List<JSONObject> refs = new ArrayList<JSONObject>();
    final String search;
    final String note;
    /**
     * Hex SHA-256 of the post's content; also the name of the innermost slide folder, so a changed
     * post gets a fresh folder.
     */
    final String edition;
    /**
     * True only when evidence matching this exact edition says "nonMedical".
     */
    final boolean nonClinical;

    /**
     * One slide entry: kind is compared against "image" and "video", and path is resolved later by
     * mediaURL.
     */
    static final class Media {
        final String kind;
        final String path;
        Media(String k, String p) { kind = k; path = p; }
    }

    /**
     * Throws if id, title or slug is missing, or if a media entry lacks kind or url.
     */
    Catalog(JSONObject o) throws Exception {
        id = o.getString("id");
        title = o.getString("title");
        slug = o.getString("slug");
        instagram = instagramURL(o.optString("url"));
        category = o.optString("category");
        // An unknown or empty category gives index -1, so the topic falls back to the first name.
        int index = Arrays.asList(TOPICS).indexOf(category);
        topic = index < 0 ? NAMES[0] : NAMES[index];
        caption = o.optString("caption");
        description = o.optString("description");
        date = o.optString("publishedAt");
        created = o.optLong("created");
        note = o.optString("editorialNote", "");
        // Lowercase, accent-free text that matches() searches; it includes the display topic, so
        // topic names are searchable too.
        search = normalize(title + " " + this.topic + " " + caption + " " + description + " " + o.optString("searchText") + " " + o.optString("tags"));
        JSONArray array = o.optJSONArray("media");
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                media.add(new Media(item.getString("kind"), item.getString("url")));
            }
        } else {
            // Older layout: a flat images list plus an optional single video.
            JSONArray images = o.optJSONArray("images");
            if (images != null) {
                for (int i = 0; i < images.length(); i++) {
                    media.add(new Media("image", images.getString(i)));
                }
            }
            // The isNull check rules out an explicit JSON null in "video", not only an empty
            // string.
            String video = o.optString("video", "");
            if (!video.isEmpty() && !o.isNull("video")) {
                // Without a videoIndex the images are dropped and the video becomes the only media
                // item.
                if (o.isNull("videoIndex")) media.clear();
                // Clamps the index into 0..size. For example, with 3 images a videoIndex of 5
                // appends the video and -2 puts it first.
                int position = Math.max(0, Math.min(o.optInt("videoIndex"), media.size()));
                media.add(position, new Media("video", video));
            }
        }
        // Length-prefixed digest of the content, identifying this edition of the post
        List<String> parts = new ArrayList<String>(Arrays.asList(title, description, caption, o.optString("searchText")));
        for (Media item : media) {
            parts.add(item.kind);
            parts.add(item.path);
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (String part : parts) {
            byte[] bytes = part.getBytes(StandardCharsets.UTF_8);
            // Each part goes into the digest as "<byte length>:" and then its bytes. So ("ab","c")
            // hashes "2:ab1:c" and ("a","bc") hashes "1:a2:bc", and different splits can't
            // collide.
            digest.update((bytes.length + ":").getBytes(StandardCharsets.US_ASCII));
            digest.update(bytes);
        }
        edition = hex(digest.digest());
        JSONObject evidence = o.optJSONObject("evidence");
        // Evidence counts only if it names this post, carries the same revision and carries this
        // edition's digest. The defaults -1 and -2 differ, so a revision missing on both sides
        // still fails. Any mismatch leaves refs empty and nonClinical false.
        boolean structuredEvidence = evidence != null && id.equals(evidence.optString("postID")) && o.optInt("revision", -1) == evidence.optInt("revision", -2) && edition.equals(evidence.optString("contentDigest"));
        nonClinical = structuredEvidence && "nonMedical".equals(evidence.optString("classification"));
        JSONArray source = structuredEvidence ? evidence.optJSONArray("references") : null;
        Set<String> unique = new HashSet<String>();
        // Invalid references are skipped, and only the first reference for each URL is kept.
        if (source != null) for (int i = 0; i < source.length(); i++) {
            JSONObject reference = source.optJSONObject(i);
            if (reference != null && validReference(reference)) {
                String url = reference.optString("url");
                if (unique.add(url)) refs.add(reference);
            }
        }
    }

    /**
     * Needs all five fields non-blank and a URL with the lowercase scheme https. The URL must have
     * no user info and either the default port or 443. Its host must contain a dot and at least
     * one letter, so a bare IPv4 address fails, and must not end in .local or .localhost. Its path
     * must be longer than "/". Any parse error yields false.
     */
    static boolean validReference(JSONObject reference) {
        for (String field : new String[]{"title", "scope", "publisher", "language", "url"}) {
            if (reference.optString(field).trim().isEmpty()) return false;
        }
        try {
            URI linkURI = new URI(reference.getString("url"));
            String host = linkURI.getHost();
            return "https".equals(linkURI.getScheme()) && linkURI.getUserInfo() == null && (linkURI.getPort() == -1 || linkURI.getPort() == 443) && host != null && host.contains(".") && host.matches(".*[A-Za-z].*") && !host.endsWith(".local") && !host.endsWith(".localhost") && linkURI.getPath() != null && linkURI.getPath().length() > 1;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Every whitespace-separated term must appear somewhere in search, so terms are ANDed. An
     * empty query splits to one empty term and therefore matches every post.
     */
    boolean matches(String query) {
        for (String term : normalize(query).split("\\s+")) if (!search.contains(term)) return false;
        return true;
    }

    /**
     * Decomposes letters, strips combining marks and lowercases them, so "Perché" becomes
     * "perche".
     */
    static String normalize(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ITALIAN);
    }

    /**
     * Lowercase hex, two characters per byte. A byte of -91 masks to 165, which gives 'a' from
     * 165>>>4=10 and '5' from 165&15.
     */
    static String hex(byte[] bytes) {
        char[] symbols = "0123456789abcdef".toCharArray();
        char[] value = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 255;
            value[i * 2] = symbols[b >>> 4];
            value[i * 2 + 1] = symbols[b & 15];
        }
        return new String(value);
    }

    static String hash(String value) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    static String instagramURL(String value) {
        try {
            URI uri = URI.create(value);
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 443) || (!"www.instagram.com".equalsIgnoreCase(host) && !"instagram.com".equalsIgnoreCase(host)) || uri.getPath() == null || !uri.getPath().matches("/(p|reel|tv)/[A-Za-z0-9_-]+/?")) return "";
            // Rebuilt on the www host from the path alone, so a query or fragment such as ?igsh=x
            // is dropped.
            return "https://www.instagram.com" + uri.getPath();
        } catch (IllegalArgumentException error) { return ""; }
    }

    /**
     * Returns null when the post has no image, for example when it is video-only.
     */
    String coverPath() {
        for (Media item : media) {
            if ("image".equals(item.kind)) return item.path;
        }
        return null;
    }

    /**
     * Relative paths are resolved against ORIGIN, and normalize removes dot segments. The result
     * must stay on that host over https and sit under /api/media/ or /assets/; anything else,
     * absolute links to other hosts included, throws IOException.
     */
    static String mediaURL(String path) throws IOException {
        try {
            URI base = URI.create(ORIGIN + "/");
            URI value = base.resolve(path).normalize();
            String scheme = value.getScheme();
            String host = value.getHost();
            String mediaPath = value.getPath();
            int port = value.getPort();
            if (!"https".equals(scheme) || !"portal.example".equalsIgnoreCase(host) || value.getUserInfo() != null || (port != -1 && port != 443) || mediaPath == null || (!mediaPath.startsWith("/api/media/") && !mediaPath.startsWith("/assets/")) || mediaPath.contains("/../")) throw new IOException("Indirizzo media non valido");
            return value.toString();
        } catch (IllegalArgumentException error) { throw new IOException(error); }
    }

    /**
     * Always closes the given stream. The size check runs before each write, so a body of exactly
     * limit bytes passes and one byte more throws.
     */
    static byte[] read(InputStream input, int limit) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[32768];
            int count;
            while ((count = source.read(buffer)) != -1) {
                if (output.size() + count > limit) throw new IOException("File troppo grande");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * Returns the body of a 200 response only. Redirects are not followed, so a 3xx also fails.
     * Image requests also need an image/ content type and get a 30 MiB cap, against 25 MiB for
     * JSON.
     */
    static byte[] fetch(String address, boolean image) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", image ? "image/*" : "application/json");
            connection.setRequestProperty("User-Agent", "FenteVel-Android/1.1.0");
            if (connection.getResponseCode() != 200) throw new IOException("Risposta del server " + connection.getResponseCode());
            if (image && !Objects.toString(connection.getContentType(), "").startsWith("image/")) throw new IOException("Formato immagine non valido");
            return read(connection.getInputStream(), image ? 30 * 1024 * 1024 : 25 * 1024 * 1024);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Any bad entry or constructor failure fails the whole parse.
     */
    static List<Catalog> parse(byte[] data) throws Exception {
        JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
        List<Catalog> posts = new ArrayList<Catalog>();
        Set<String> ids = new HashSet<String>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject object = array.getJSONObject(index);
            // Only objects with status "published" are kept, and the first published object wins
            // for each id. Because of the short-circuit, an unpublished earlier copy does not
            // block a later published one.
            if ("published".equals(object.optString("status")) && ids.add(object.getString("id"))) posts.add(new Catalog(object));
        }
        // Newest first: the publishedAt strings are compared as text, ties are broken by created,
        // and the whole order is reversed.
        posts.sort(Comparator.comparing((Catalog value) -> value.date).thenComparingLong(value -> value.created).reversed());
        return posts;
    }

    /**
     * Uses the downloaded file unless it is older than the app's last install or update. If it is
     * older, unreadable or unparsable, the list falls back to the bundled gzip asset; an error
     * there propagates.
     */
    static List<Catalog> local(Context context) throws Exception {
        try {
            File cache = new File(context.getFilesDir(), "catalogo.json");
            long bundled = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
            if (cache.lastModified() < bundled) throw new FileNotFoundException("Nuova edizione inclusa");
            return parse(new AtomicFile(cache).readFully());
        } catch (Exception cacheError) {
            try (InputStream input = new GZIPInputStream(context.getAssets().open("catalogo-iniziale.dat"))) {
                return parse(read(input, 25 * 1024 * 1024));
            }
        }
    }

    /**
     * The response is parsed and checked to be non-empty before anything is written, so a bad
     * download never replaces the cached file.
     */
    static List<Catalog> refresh(Context context) throws Exception {
        byte[] data = fetch(ORIGIN + "/api/posts", false);
        List<Catalog> posts = parse(data);
        if (posts.isEmpty()) throw new IOException("Catalogo senza contenuti pubblicati");
        // Serializes writers in this process. AtomicFile lets a reader see either the old file or
        // the new one, never a partial write.
        synchronized (Catalog.class) {
            AtomicFile cache = new AtomicFile(new File(context.getFilesDir(), "catalogo.json"));
            FileOutputStream stream = cache.startWrite();
            try {
                stream.write(data);
                cache.finishWrite(stream);
            } catch (Exception writeError) {
                cache.failWrite(stream);
                throw writeError;
            }
        }
        return posts;
    }

    File folder(Context context) {
        return new File(new File(context.getFilesDir(), "slide"), hash(id) + "/" + edition);
    }

    /**
     * The marker exists only after save stored every image of this edition.
     */
    boolean available(Context context) {
        return new File(folder(context), "complete").isFile();
    }

    /**
     * Tries the downloaded copy first, then a bundled asset named from the path hash, and the
     * network only when that asset is missing.
     */
    byte[] slide(Context context, String path) throws IOException {
        String name = hash(path);
        File cached = new File(folder(context), name);
        if (cached.isFile()) return Files.readAllBytes(cached.toPath());
        try (InputStream bundled = context.getAssets().open("slide-" + name + ".jpg")) {
            return read(bundled, 30 * 1024 * 1024);
        } catch (FileNotFoundException absence) {
            return fetch(mediaURL(path), true);
        }
    }

    /**
     * Files already present are skipped, so a failed run can be resumed. Any exception leaves the
     * folder without the "complete" marker.
     */
    void save(Context context) throws IOException {
        File destination = folder(context);
        if (!destination.isDirectory() && !destination.mkdirs()) throw new IOException("Spazio non disponibile");
        for (Media item : media) if (item.kind.equals("image")) {
            File slide = new File(destination, hash(item.path));
            if (slide.isFile()) {
                continue;
            }
            byte[] data = slide(context, item.path);
            if (data.length == 0) throw new IOException("Slide vuota");
            // The data is written under a temporary name and then moved, so a partial slide never
            // has its final name. After a successful move the delete in finally finds nothing to
            // remove.
            File temporary = File.createTempFile("download", ".part", destination);
            try {
                Files.write(temporary.toPath(), data);
                Files.move(temporary.toPath(), slide.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                temporary.delete();
            }
        }
        new File(destination, "complete").createNewFile();
    }

    /**
     * Deletes depth-first. listFiles returns null for a plain file, which ends the recursion.
     */
    static void remove(File target) {
        File[] children = target.listFiles();
        if (children != null) for (File child : children) remove(child);
        target.delete();
    }
}
