// Stand-in for the vendor's licence server: a plain HTTP endpoint on 127.0.0.1 that answers every
// request with {"ok":false}, so each key the plug-in sends is refused and no DLC pack unlocks.
// Point the plug-in at it with license-allow-custom-endpoint: true and license-verify-url.
package standin.license;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenseServer implements AutoCloseable {
    private static final byte[] REFUSAL = "{\"ok\":false}".getBytes(StandardCharsets.UTF_8);

    private final HttpServer server;

    private LicenseServer(HttpServer server) {
        this.server = server;
    }

    /** Answers on 127.0.0.1:port (0 picks a free port). */
    public static LicenseServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                exchange.getRequestBody().readAllBytes();
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, REFUSAL.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(REFUSAL);
                }
            }
        });
        server.start();
        return new LicenseServer(server);
    }

    /** The URL for license-verify-url. */
    public String verifyUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/license/verify";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Usage: LicenseServer <port>. Runs until the process is stopped. */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: LicenseServer <port>");
            System.exit(1);
        }
        LicenseServer server = start(Integer.parseInt(args[0]));
        System.out.println("Refusing every licence key at " + server.verifyUrl());
    }
}
