// Stand-in for the vendor's download server: serves version.json and the files it names from one
// folder over HTTPS on 127.0.0.1, with a self-signed certificate made at start-up for the
// plug-in's fixed download hosts and localhost. Its public certificate is written to a trust store.
package standin.download;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.UUID;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class DownloadServer implements AutoCloseable {
    /** Password of the written trust store (it holds only the public certificate). */
    public static final String TRUST_STORE_PASSWORD = "changeit";
    private static final String NAMES = "dns:downloads.example,dns:dl.vendor.example,dns:localhost,ip:127.0.0.1";
    /** One key pair per JVM, so one trust store covers every server the JVM starts. */
    private static SSLContext context;
    private static Path trustStore;

    private final HttpsServer server;

    private DownloadServer(HttpsServer server) {
        this.server = server;
    }

    /** Serves folder on 127.0.0.1:port (0 picks a free port). */
    public static DownloadServer start(Path folder, int port) throws Exception {
        Path root = folder.toAbsolutePath().normalize();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context()));
        server.createContext("/", exchange -> {
            try (exchange) {
                Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
                if (!exchange.getRequestMethod().equals("GET") || !file.startsWith(root) || !Files.isRegularFile(file)) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type",
                        file.toString().endsWith(".json") ? "application/json" : "application/octet-stream");
                exchange.sendResponseHeaders(200, Files.size(file));
                try (InputStream in = Files.newInputStream(file); OutputStream out = exchange.getResponseBody()) {
                    in.transferTo(out);
                }
            }
        });
        server.start();
        return new DownloadServer(server);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The PKCS12 trust store for -Djavax.net.ssl.trustStore (password TRUST_STORE_PASSWORD). */
    public static synchronized Path trustStore() throws Exception {
        context();
        return trustStore;
    }

    /**
     * Makes this JVM's default SSL context trust the server, as -Djavax.net.ssl.trustStore=trustStore() does at
     * start-up. For tests: the default context may already exist before a test could set that property.
     */
    public static void trustInThisJvm() throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(trustStore())) {
            trust.load(in, TRUST_STORE_PASSWORD.toCharArray());
        }
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trustManagers.getTrustManagers(), null);
        SSLContext.setDefault(ssl);
    }

    /**
     * Makes the key pair with the JDK's keytool in a temporary folder, loads it, deletes the
     * private key file and writes the certificate alone to truststore.p12 beside it.
     */
    private static synchronized SSLContext context() throws Exception {
        if (context != null) return context;
        Path dir = Files.createTempDirectory("download-server-");
        Path keys = dir.resolve("server.p12");
        char[] password = UUID.randomUUID().toString().toCharArray();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "30",
                "-dname", "CN=downloads.example", "-ext", "SAN=" + NAMES, "-storetype", "PKCS12",
                "-keystore", keys.toString(), "-storepass", new String(password)).redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes());
        if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + output);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) {
            keyStore.load(in, password);
        }
        Files.delete(keys);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("download-server", keyStore.getCertificate("server"));
        trustStore = dir.resolve("truststore.p12");
        dir.toFile().deleteOnExit();
        trustStore.toFile().deleteOnExit();
        try (OutputStream out = Files.newOutputStream(trustStore)) {
            trust.store(out, TRUST_STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        context = ssl;
        return ssl;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Usage: DownloadServer <folder> <port>. Runs until the process is stopped. */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: DownloadServer <folder> <port>");
            System.exit(1);
        }
        DownloadServer server = start(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + Path.of(args[0]).toAbsolutePath() + " on https://127.0.0.1:" + server.port() + "/");
        System.out.println("Client JVM settings: -Djavax.net.ssl.trustStore=" + trustStore()
                + " -Djavax.net.ssl.trustStorePassword=" + TRUST_STORE_PASSWORD);
    }
}
