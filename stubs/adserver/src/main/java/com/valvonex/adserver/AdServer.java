/*
 * Stand-in for the SDK's ad and config service, which can't be had here. It speaks https on
 * loopback with a self-signed certificate made at start by keytool, and answers from the files of
 * the folder it is given, nothing built in:
 *   POST /vrts/config.vap   the folder's config.json (404 when there is none)
 *   POST /vrts/request.vap  zone-<zid>.json for the posted zid, or {"adList":[]} when there is none
 *   GET  /any/path          the named file of the folder, or an empty body
 * Every request's path and form parameters are printed.
 */
package com.valvonex.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdServer {

    /** One request as the server saw it. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;

        Request(String method, String path, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.params = params;
        }

        @Override
        public String toString() {
            return method + " " + path + (params.isEmpty() ? "" : " " + params);
        }
    }

    private final File folder;
    private final HttpsServer server;
    private final File trustStore;
    private final String password = UUID.randomUUID().toString();
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final PrintStream out;

    /**
     * Starts the server on the given loopback port (0 picks a free one) answering from folder.
     */
    public AdServer(File folder, int port, PrintStream out) throws Exception {
        this.folder = folder.getCanonicalFile();
        this.out = out;
        File certDir = Files.createTempDirectory("adserver-cert").toFile();
        File keyStore = new File(certDir, "server.p12");
        File cert = new File(certDir, "server.crt");
        trustStore = new File(certDir, "trust.p12");
        keytool("-genkeypair", "-alias", "adserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", password);
        keytool("-exportcert", "-rfc", "-alias", "adserver", "-keystore", keyStore.getPath(),
                "-storepass", password, "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", "adserver", "-file", cert.getPath(),
                "-storetype", "PKCS12", "-keystore", trustStore.getPath(), "-storepass", password);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** A PKCS12 trust store holding this server's certificate, for javax.net.ssl.trustStore. */
    public File getTrustStore() {
        return trustStore;
    }

    public String getTrustStorePassword() {
        return password;
    }

    /** Every request seen so far, oldest first. */
    public List<Request> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = new TreeMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            if ("POST".equals(exchange.getRequestMethod())) {
                parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            }
            Request request = new Request(exchange.getRequestMethod(), path, params);
            requests.add(request);
            out.println("[server] " + request);

            byte[] body;
            int status = 200;
            String contentType = "application/json; charset=utf-8";
            if (path.equals("/vrts/config.vap")) {
                File file = new File(folder, "config.json");
                body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
                status = file.isFile() ? 200 : 404;
            } else if (path.equals("/vrts/request.vap")) {
                File file = new File(folder, "zone-" + params.get("zid") + ".json");
                body = file.isFile() ? Files.readAllBytes(file.toPath())
                        : "{\"adList\":[]}".getBytes(StandardCharsets.UTF_8);
            } else {
                File file = new File(folder, path).getCanonicalFile();
                boolean inFolder = file.getPath().startsWith(folder.getPath() + File.separator);
                body = inFolder && file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
                String type = inFolder && file.isFile() ? Files.probeContentType(file.toPath()) : null;
                contentType = type != null ? type : "text/plain";
            }
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        Collections.addAll(command, args);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    /** Runs the server alone: AdServer FOLDER [PORT]. */
    public static void main(String[] args) throws Exception {
        AdServer adServer = new AdServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8443, System.out);
        System.out.println("[server] https://localhost:" + adServer.getPort() + "/ serving " + args[0]
                + "; trust store " + adServer.getTrustStore() + " password " + adServer.getTrustStorePassword());
    }
}
