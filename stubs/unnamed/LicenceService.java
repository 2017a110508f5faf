// Stand-in for the licence and update service that R.string.url_service names, served over https on this machine.
package unnamed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LicenceService {
    // The port of R.string.url_service.
    public static final int DEFAULT_PORT = 8443;

    // A build is held as <name>-<version>.apk, e.g. timelog-1.2.apk.
    private static final Pattern BUILD = Pattern.compile(".*-(\\d+(?:\\.\\d+)*)\\.apk");

    private final HttpsServer server;
    private final File builds;

    private LicenceService(HttpsServer server, File builds) {
        this.server = server;
        this.builds = builds;
    }

    /**
     * Serves on localhost at the given port from the builds in the given
     * folder. The key pair is the one the build makes (service.p12), which is also the store the
     * JVM is told to trust (javax.net.ssl.trustStore).
     */
    public static LicenceService start(int port, File builds) throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        LicenceService service = new LicenceService(server, builds);
        server.createContext("/", service::handle);
        server.start();
        return service;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            String action = form.getOrDefault("action", "");
            File build = newestBuild();
            switch (action) {
                // No key is valid here: every activation and deactivation is refused.
                case "activation", "deactivation" -> reply(exchange, "invalid");
                // The app compares the version itself; with no build held, version 0 is older
                // than any installed one.
                case "check", "autocheck" -> reply(exchange, build == null
                        ? action + "\n0\n0\n0"
                        : action + "\n" + versionOf(build) + "\n" + build.length() + "\n" + build.lastModified() / 1000);
                case "update" -> {
                    if (build == null) {
                        exchange.sendResponseHeaders(404, -1);
                    } else {
                        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                        exchange.sendResponseHeaders(200, build.length());
                        try (OutputStream out = exchange.getResponseBody()) {
                            Files.copy(build.toPath(), out);
                        }
                    }
                }
                default -> exchange.sendResponseHeaders(400, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private File newestBuild() {
        File[] files = builds == null ? null : builds.listFiles();
        File newest = null;
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && versionOf(file) != null
                        && (newest == null || compareVersions(versionOf(file), versionOf(newest)) > 0)) {
                    newest = file;
                }
            }
        }
        return newest;
    }

    private static String versionOf(File file) {
        Matcher matcher = BUILD.matcher(file.getName());
        return matcher.matches() ? matcher.group(1) : null;
    }

    // Part by part as numbers, missing parts as 0, as the app compares them.
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int diff = Integer.compare(i < pa.length ? Integer.parseInt(pa[i]) : 0, i < pb.length ? Integer.parseInt(pb[i]) : 0);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }
}
