/*
 * Stand-in for every remote host the app talks to: one HTTPS server on port 443 (host names point
 * here through -Djdk.net.hosts.file, and the certificate comes from -Dstubs.keystore) that hands
 * each request to the stand-in for its Host header. start() is idempotent; stop() frees the port.
 * Run standalone with: java -cp <test classpath> it.fentevel.app.stubs.Stubs
 */
package it.fentevel.app.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Stubs {
    /** Folder holding the stand-ins' data files (stubs/), found from the working directory. */
    static final Path DATA = locate();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static HttpsServer server;
    private static ExecutorService pool;

    private Stubs() {}

    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("stubs.keystore.password", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream input = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs/server.p12"))) {
            keys.load(input, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(factory.getKeyManagers(), null, null);
        warmUp(context);
        HttpsServer created = HttpsServer.create(new InetSocketAddress(Integer.getInteger("stubs.port", 443)), 50);
        created.setHttpsConfigurator(new HttpsConfigurator(context));
        created.createContext("/", Stubs::dispatch);
        pool = Executors.newCachedThreadPool(run -> {
            Thread thread = new Thread(run, "stubs");
            thread.setDaemon(true);
            return thread;
        });
        created.setExecutor(pool);
        created.start();
        server = created;
    }

    /**
     * Robolectric puts Conscrypt first among the security providers, and the JDK's TLS classes then
     * fail their one-time setup (Conscrypt refuses some EC curves). That setup is run here once with
     * Conscrypt taken out for a moment, then Conscrypt goes back to its place.
     */
    private static void warmUp(SSLContext context) {
        Provider[] providers = Security.getProviders();
        int position = 0;
        for (int i = 0; i < providers.length; i++) if (providers[i].getName().equals("Conscrypt")) position = i + 1;
        if (position > 0) Security.removeProvider("Conscrypt");
        try {
            context.createSSLEngine();
        } finally {
            if (position > 0) Security.insertProviderAt(providers[position - 1], position);
        }
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        server = null;
    }

    public static void main(String[] args) throws Exception {
        KeyStoreProvider.install();
        start();
        System.out.println("Stand-in servers listening on port " + Integer.getInteger("stubs.port", 443));
        Thread.currentThread().join();
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"))
                    .toLowerCase(Locale.ROOT).replaceFirst(":[0-9]+$", "");
            String path = exchange.getRequestURI().getPath();
            if (host.equals("portal.example")) Portal.handle(exchange, path);
            else if (host.equals("clinica.example") && path.startsWith("/api/ia-medica/fonti")) Sources.handle(exchange, path);
            else if (host.equals("clinica.example") && path.equals("/api/ia-medica/progetto/authorize")) ProjectHub.authorize(exchange);
            else if (host.equals("clinic-hub.example") && path.startsWith(ProjectHub.PREFIX)) ProjectHub.handle(exchange, path);
            else if (host.equals("eutils.ncbi.nlm.nih.gov") && path.startsWith("/entrez/eutils/")) PubMed.handle(exchange, path);
            else if (Documents.HOSTS.contains(host)) Documents.handle(exchange, host, path);
            else send(exchange, 404, "text/plain; charset=utf-8", "Host sconosciuto: " + host);
        } catch (Exception error) {
            send(exchange, 500, "text/plain; charset=utf-8", "Errore del server sostitutivo: " + error);
        } finally {
            exchange.close();
        }
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        boolean empty = body.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    static void json(HttpExchange exchange, int status, Object value) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", value.toString());
    }

    static byte[] body(HttpExchange exchange, int limit) throws IOException {
        try (InputStream input = exchange.getRequestBody(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1;) {
                if (output.size() + count > limit) throw new IOException("Corpo troppo grande");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /** Decoded query parameters; a repeated name keeps its first value. */
    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            values.putIfAbsent(name, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    static String read(String relative) throws IOException {
        return new String(Files.readAllBytes(DATA.resolve(relative)), StandardCharsets.UTF_8);
    }

    /** 32 random bytes as 43 URL-safe Base64 characters without padding. */
    static String token() {
        byte[] value = new byte[32];
        RANDOM.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    private static Path locate() {
        Path here = Paths.get("").toAbsolutePath();
        for (Path dir = here; dir != null; dir = dir.getParent()) {
            if (Files.isDirectory(dir.resolve("stubs/java"))) return dir.resolve("stubs");
        }
        return here.resolve("stubs");
    }
}
