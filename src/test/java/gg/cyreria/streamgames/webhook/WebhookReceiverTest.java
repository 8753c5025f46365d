/*
 * Starts the plug-in in webhook mode and posts signed JSON to its HTTP receiver. Each test checks
 * the status and body it answers and what reaches the overlay state after the server ticks. Config
 * and gift mappings are written before the server starts, and the overlay state singleton is reset
 * first because it outlives each test's server. send and hmac build requests the way a sender
 * would: a UTF-8 body and an HMAC-SHA256 hex signature made with the shared secret.
 */
package gg.cyreria.streamgames.webhook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.cyreria.streamgames.overlay.OverlayState;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

class WebhookReceiverTest {

    /**
     * Must match webhook-secret in the written config, or every signature is refused.
     */
    private static final String SECRET = "test-secret";

    @TempDir
    Path dir;
    private StandInServer server;
    private String base;

    @BeforeEach
    void enable() throws Exception {
        // Binds port 0 on loopback to learn a free port, then closes the socket so the receiver
        // can take it.
        int port;
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        Path dataFolder = Files.createDirectories(dir.resolve("plugins").resolve("TTInteractiveStreamGames"));
        Files.writeString(dataFolder.resolve("config.yml"), "integration:\n  mode: webhook\n  webhook-port: " + port
                + "\n  webhook-secret: " + SECRET + "\noverlay:\n  enabled: false\n");
        // No tier below 5 coins, so a 2-coin gift has no mapping.
        Files.writeString(dataFolder.resolve("gifts.yml"), "mappings:\n  5:\n    action: give-item\n    count: 1\n");
        // A singleton that keeps gifters and events across tests, so it is cleared before each
        // server starts.
        OverlayState.getInstance().reset();
        server = StandInServer.start(dir);
        base = "http://127.0.0.1:" + port;
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void signedGiftIsQueuedAndHandledByFreestyle() throws Exception {
        // JSON senders name no charset; the body is UTF-8 and the user name not ASCII.
        String gift = "{\"event\":\"gift\",\"user\":\"Zoë🌹\",\"gift_name\":\"Rose\",\"coins\":5}";
        // A signature with the sha256= prefix is accepted here; the other test sends bare hex.
        assertEquals("200 {\"status\":\"queued\"}", send("/webhook", gift, "sha256=" + hmac(gift)));
        // Queued gifts are handled on server ticks, so tick before reading the overlay state.
        server.tick(3);

        Map<String, Object> state = OverlayState.getInstance().snapshotState();
        // 5 coins match the 5-coin tier and count as one gift.
        assertEquals(List.of(Map.of("username", "Zoë🌹", "coins", 5, "gifts", 1)), state.get("topGifters"));
        assertTrue(state.get("recentEvents").toString().contains("Freestyle: Zoë🌹 sent 5 coin(s)"), state.toString());
    }

    @Test
    void answersWhatItDoesNotQueue() throws Exception {
        String gift = "{\"event\":\"gift\",\"user\":\"viewer\",\"coins\":5}";
        // An unknown path gets 404 even with a valid signature; both / and /webhook accept gifts.
        assertEquals("404 {\"error\":\"not_found\"}", send("/gifts", gift, hmac(gift)));
        // A null body makes send issue a GET with no signature, which gets 405.
        assertEquals("405 {\"error\":\"method_not_allowed\"}", send("/webhook", null, null));
        // Signed over the body plus a space, so the signature cannot match.
        assertEquals("401 {\"error\":\"invalid_signature\"}", send("/", gift, hmac(gift + " ")));
        // Map.of has no fixed order, so each case must stand alone; the body is the assertion
        // message.
        for (Map.Entry<String, String> answer : Map.of(
                "{\"event\":", "400 {\"error\":\"invalid_json\"}",
                "{\"event\":\"gift\",\"user\":\"viewer\"}", "400 {\"error\":\"invalid_coins\"}",
                "{\"event\":\"follow\",\"user\":\"viewer\"}", "202 {\"status\":\"ignored\"}",
                "{\"event\":\"gift\",\"user\":\"viewer\",\"coins\":2}", "202 {\"status\":\"no_mapping\"}").entrySet()) {
            assertEquals(answer.getValue(), send("/", answer.getKey(), hmac(answer.getKey())), answer.getKey());
        }
        server.tick(3);
        // Nothing refused, ignored or unmapped reached the overlay.
        assertEquals(List.of(), OverlayState.getInstance().snapshotTopGifters(10));
    }

    /** Status and body; a POST of body when it is given, else a GET. */
    private String send(String path, String body, String signature) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        if (body != null) {
            // The Content-Type names no charset; ofString encodes the body as UTF-8.
            request.POST(HttpRequest.BodyPublishers.ofString(body)).header("Content-Type", "application/json")
                    .header("X-Signature", signature);
        }
        // HttpClient is AutoCloseable from Java 21 on.
        try (HttpClient client = HttpClient.newHttpClient()) {
            HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
            return response.statusCode() + " " + response.body();
        }
    }

    /**
     * Lowercase hex of HMAC-SHA256 over the UTF-8 body, keyed with SECRET's UTF-8 bytes.
     */
    private static String hmac(String body) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
    }
}
