/*
 * Runs the plugin with its overlay HTTP server on a free loopback port and exercises it from a
 * real HTTP client. The tests cover the page, the JSON state, the toplist and redirects, the
 * server-sent event stream, and a client that stops reading. enable resets the shared OverlayState
 * before starting the server, and every request goes through base. openEventStream and nextEvent
 * turn the streamed bytes into whole events, ticking the server between polls.
 */
package gg.cyreria.streamgames.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import gg.cyreria.lib.gson.JsonObject;
import gg.cyreria.lib.gson.JsonParser;
import gg.cyreria.streamgames.StreamGamesPlugin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

class OverlayServerTest {

    @TempDir
    Path dir;
    private StandInServer server;
    private String base;
    /**
     * The default HttpClient never follows redirects, which lets the redirect check see the 301
     * itself.
     */
    private final HttpClient client = HttpClient.newHttpClient();

    @BeforeEach
    void enable() throws Exception {
        int port;
        // Binding port 0 on loopback and closing it yields a port that was free a moment ago; the
        // overlay is configured to listen on it.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        Path dataFolder = Files.createDirectories(dir.resolve("plugins").resolve("TTInteractiveStreamGames"));
        Files.writeString(dataFolder.resolve("config.yml"), "overlay:\n  enabled: true\n  port: " + port + "\n");
        // OverlayState is a single shared instance, so it is reset before each start to keep gifts
        // and events from earlier tests out of its state.
        OverlayState.getInstance().reset();
        server = StandInServer.start(dir);
        base = "http://127.0.0.1:" + port;
    }

    @AfterEach
    void stop() {
        server.stop();
        client.close();
    }

    @Test
    void servesPageStateToplistAndRedirect() throws Exception {
        server.dispatch(server.console(), "tti gift 5 routeViewer");
        // Three ticks pass after the gift before the overlay is read.
        server.tick(3);

        HttpResponse<String> page = get("/overlay");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("new EventSource(\"/overlay/events\")"), page.body());

        JsonObject state = JsonParser.parseString(get("/overlay/state").body()).getAsJsonObject();
        assertEquals("none", state.get("game").getAsString());
        assertEquals("Freestyle", state.getAsJsonObject("guide").get("modeName").getAsString());
        assertEquals("routeViewer", state.getAsJsonArray("topGifters").get(0).getAsJsonObject().get("username").getAsString());
        // The gift is expected at index 1 of recentEvents, not at index 0.
        assertEquals("gift", state.getAsJsonArray("recentEvents").get(1).getAsJsonObject().get("type").getAsString());
        assertEquals(200, state.getAsJsonObject("queue").get("maxSize").getAsInt());

        assertTrue(get("/overlay/toplist").body().contains("<span class=\"name\">routeViewer</span><span class=\"coins\">5 coins</span>"));
        HttpResponse<String> root = get("/");
        // The bare root redirects permanently to /overlay, while the trailing-slash path is
        // answered with 404.
        assertEquals(301, root.statusCode());
        assertEquals("/overlay", root.headers().firstValue("Location").orElse(""));
        assertEquals(404, get("/overlay/").statusCode());
    }

    @Test
    void eventStreamSendsStateThenGameChangeAndGift() throws Exception {
        BlockingQueue<String> events = openEventStream();
        String first = nextEvent(events, "");
        // The first event on connect carries a 2000 ms retry and the full state, with no game
        // running.
        assertTrue(first.startsWith("retry: 2000\nevent: state\ndata: {\"game\":\"none\""), first);
        // A joined player starts freight, so the stream must carry a state naming freight and then
        // a gift naming the viewer.
        server.dispatch(server.join("Miner"), "tti start freight");
        nextEvent(events, "\"game\":\"freight\"");
        server.dispatch(server.console(), "tti gift 5 streamViewer");
        nextEvent(events, "\"user\":\"streamViewer\"");
    }

    @Test
    void aClientThatStopsReadingIsDroppedAndTheOthersKeepTheirEvents() throws Exception {
        try (Socket stalled = new Socket()) {
            // Connected first and never read while events go out, so its socket and then its pipe fill up.
            stalled.setReceiveBufferSize(1024);
            stalled.connect(new InetSocketAddress("127.0.0.1", URI.create(base).getPort()));
            stalled.getOutputStream().write("GET /overlay/events HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            server.tick(2);
            BlockingQueue<String> events = openEventStream();
            nextEvent(events, "");
            // overlayServer is a private field of the plugin, so reflection is used to broadcast
            // on it directly.
            Field field = StreamGamesPlugin.class.getDeclaredField("overlayServer");
            field.setAccessible(true);
            OverlayServer overlay = (OverlayServer) field.get(server.plugin());
            // 24 x 128 KiB = 3 MiB of padding, far beyond the stalled socket's buffer; the reading
            // client must still receive the padded marker afterwards.
            for (int i = 0; i < 24; i++) {
                overlay.broadcastEvent("system", Map.of("pad", "x".repeat(128 * 1024)));
            }
            overlay.broadcastEvent("system", Map.of("text", "padded"));
            nextEvent(events, "padded");
            // 110 more events, two ticks apart; the reading client must get the last one, event
            // 109.
            for (int i = 0; i < 110; i++) {
                overlay.broadcastEvent("system", Map.of("text", "event " + i));
                server.tick(2);
            }
            nextEvent(events, "event 109");
            // Its queue is full by now: the server drops it, and closes the connection after its 5 s socket timeout.
            stalled.setSoTimeout(15_000);
            // transferTo returns only at end of stream, so the test passes only if the server
            // closes the stalled connection; a read idle for 15 s throws and fails it.
            stalled.getInputStream().transferTo(OutputStream.nullOutputStream());
        }
    }

    private BlockingQueue<String> openEventStream() throws Exception {
        // Browsers accept gzip; the stream must still arrive event by event.
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/overlay/events")).header("Accept-Encoding", "gzip").build();
        InputStream body = client.send(request, HttpResponse.BodyHandlers.ofInputStream()).body();
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // A daemon thread splits the body on blank lines into events, each kept line ending in a
        // newline; end of stream or any read error just ends the thread.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(body, StandardCharsets.UTF_8))) {
                StringBuilder event = new StringBuilder();
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.isEmpty()) {
                        events.add(event.toString());
                        event.setLength(0);
                    } else {
                        event.append(line).append('\n');
                    }
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        return events;
    }

    /** Ticks the server until the stream brings an event containing text. */
    private String nextEvent(BlockingQueue<String> events, String text) throws InterruptedException {
        // Up to 1000 rounds of one tick plus a drain of the queue with 10 ms waits; events without
        // text are discarded, so a later call never sees them.
        for (int i = 0; i < 1000; i++) {
            server.tick(1);
            for (String event; (event = events.poll(10, TimeUnit.MILLISECONDS)) != null; ) {
                if (event.contains(text)) {
                    return event;
                }
            }
        }
        // fail always throws; the return only satisfies the String return type.
        return fail("No event with " + text);
    }

    private HttpResponse<String> get(String path) throws Exception {
        // A plain GET with the body read as a string and redirects left unfollowed.
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
