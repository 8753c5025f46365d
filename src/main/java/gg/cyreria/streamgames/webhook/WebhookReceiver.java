/*
 * Runs an embedded HTTP server that accepts gift webhooks as JSON and turns them into queued game
 * events. serve checks the path and method, reads the raw body as UTF-8, and verifies an
 * HMAC-SHA256 signature over those exact bytes. It then parses the JSON, ignores non-gift events
 * and looks up the coin amount in the configuration. Every outcome, including rejections, is
 * returned as a small JSON reply through json. Only a mapped gift with positive coins reaches the
 * EventQueue.
 */
package gg.cyreria.streamgames.webhook;

import gg.cyreria.lib.gson.Gson;
import gg.cyreria.lib.gson.JsonObject;
import gg.cyreria.lib.gson.JsonParseException;
import gg.cyreria.lib.nanohttpd.NanoHTTPD;
import gg.cyreria.streamgames.StreamGamesPlugin;
import gg.cyreria.streamgames.config.ConfigManager;
import gg.cyreria.streamgames.config.GiftMapping;
import gg.cyreria.streamgames.core.EventQueue;
import gg.cyreria.streamgames.core.GameEvent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class WebhookReceiver extends NanoHTTPD {

    private final StreamGamesPlugin plugin;
    private final ConfigManager configManager;
    private final EventQueue eventQueue;
    private final Gson gson;

    public WebhookReceiver(StreamGamesPlugin plugin, int port, ConfigManager configManager, EventQueue eventQueue) {
        super(port);
        this.plugin = plugin;
        this.configManager = configManager;
        this.eventQueue = eventQueue;
        this.gson = new Gson();
    }

    public void startServer() throws IOException {
        // 5000 is the socket read timeout in milliseconds, and false keeps the server thread
        // non-daemon.
        start(5000, false);
        plugin.getLogger().info("Webhook receiver started on port " + getListeningPort() + ".");
    }

    public void stopServer() {
        stop();
        plugin.getLogger().info("Webhook receiver stopped.");
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        // Any other path gets a 404 before the method is even checked.
        if (uri == null || (!"/".equals(uri) && !"/webhook".equals(uri))) {
            return json(Response.Status.NOT_FOUND, "{\"error\":\"not_found\"}");
        }
        if (Method.POST != session.getMethod()) {
            return json(Response.Status.METHOD_NOT_ALLOWED, "{\"error\":\"method_not_allowed\"}");
        }

        String body;
        try {
            // Read as UTF-8 bytes: parseBody decodes a body without a charset as US-ASCII.
            int length = Integer.parseInt(session.getHeaders().getOrDefault("content-length", "0"));
            // A missing content-length reads zero bytes and gives an empty body. An unparsable
            // length falls into the 400 branch.
            body = new String(session.getInputStream().readNBytes(length), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return json(Response.Status.BAD_REQUEST, "{\"error\":\"invalid_body\"}");
        }

        // The signature is checked before parsing, so a rejected request never reaches Gson.
        if (!isSignatureValid(body, session.getHeaders())) {
            return json(Response.Status.UNAUTHORIZED, "{\"error\":\"invalid_signature\"}");
        }

        JsonObject payload;
        try {
            payload = gson.fromJson(body, JsonObject.class);
        } catch (JsonParseException ex) {
            return json(Response.Status.BAD_REQUEST, "{\"error\":\"invalid_json\"}");
        }
        // Gson yields null rather than throwing for an empty body, so that case gets its own
        // error.
        if (payload == null) {
            return json(Response.Status.BAD_REQUEST, "{\"error\":\"empty_json\"}");
        }

        String eventType = stringOr(payload, "event", "");
        // Events other than gift, compared ignoring case, are acknowledged with 202 but never
        // queued.
        if (!"gift".equalsIgnoreCase(eventType)) {
            return json(Response.Status.ACCEPTED, "{\"status\":\"ignored\"}");
        }

        String user = stringOr(payload, "user", "UnknownUser");
        String giftName = stringOr(payload, "gift_name", "");
        int coins = intOr(payload, "coins", 0);
        // A missing, null or non-numeric coins value becomes 0 through intOr and is rejected here.
        if (coins <= 0) {
            return json(Response.Status.BAD_REQUEST, "{\"error\":\"invalid_coins\"}");
        }

        Optional<GiftMapping> mappingOpt = configManager.getGiftMapping(coins);
        if (mappingOpt.isEmpty()) {
            return json(Response.Status.ACCEPTED, "{\"status\":\"no_mapping\"}");
        }
        GiftMapping mapping = mappingOpt.get();

        GameEvent event = new GameEvent(
                user,
                coins,
                mapping.getAction(),
                System.currentTimeMillis(),
                giftName,
                mapping,
                false,
                false
        );
        eventQueue.enqueue(event);
        return json(Response.Status.OK, "{\"status\":\"queued\"}");
    }

    private Response json(Response.Status status, String body) {
        // Every reply, errors included, allows any origin and disables caching.
        Response response = newFixedLengthResponse(status, "application/json; charset=utf-8", body);
        response.addHeader("Access-Control-Allow-Origin", "*");
        response.addHeader("Cache-Control", "no-cache");
        return response;
    }

    private String stringOr(JsonObject payload, String key, String fallback) {
        return payload.has(key) && !payload.get(key).isJsonNull() ? payload.get(key).getAsString() : fallback;
    }

    private int intOr(JsonObject payload, String key, int fallback) {
        if (!payload.has(key) || payload.get(key).isJsonNull()) {
            return fallback;
        }
        try {
            return payload.get(key).getAsInt();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private boolean isSignatureValid(String body, Map<String, String> headers) {
        String secret = configManager.getWebhookSecret();
        // With no secret configured, every request passes verification.
        if (secret == null || secret.isBlank()) {
            return true;
        }
        // The names are tried in this order, and the first one present wins even if a later one
        // also exists.
        String provided = firstHeader(headers, "x-cyreria-signature", "x-signature", "x-hub-signature-256");
        if (provided == null || provided.isBlank()) {
            return false;
        }
        // A sha256= prefix is stripped whatever its case, so both bare hex and prefixed values are
        // compared.
        String normalized = provided.toLowerCase(Locale.ROOT).startsWith("sha256=")
                ? provided.substring("sha256=".length())
                : provided;
        String expected = hmacSha256Hex(secret, body);
        return constantTimeEquals(expected, normalized);
    }

    private String firstHeader(Map<String, String> headers, String... names) {
        for (String name : names) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Each digest byte becomes two lowercase hex digits, giving 64 characters. Errors are logged
     * and return an empty string.
     */
    private String hmacSha256Hex(String secret, String body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal(body.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to verify webhook HMAC: " + ex.getMessage());
            return "";
        }
    }

    /**
     * Every character pair is XORed into result instead of returning at the first mismatch, so
     * timing does not reveal how many leading characters matched.
     */
    private boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null || a.length() != b.length()) {
            return false;
        }
        int result = 0;
        for (int i = 0; i < a.length(); i++) {
            result |= a.charAt(i) ^ b.charAt(i);
        }
        return result == 0;
    }
}
