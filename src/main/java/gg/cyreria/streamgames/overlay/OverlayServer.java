/*
 * Runs a small HTTP server that feeds a browser overlay. It serves a static page at /overlay, a
 * JSON snapshot of OverlayState at /overlay/state, a top-gifter HTML fragment at /overlay/toplist
 * and a server-sent event stream at /overlay/events. Each stream connection gets an SseClient with
 * a bounded message queue. broadcastEvent and the heartbeat fill that queue, and a flush task
 * drains it into a pipe every 2 ticks. The HTTP thread reads the other end of the pipe as the
 * chunked response body. startServer must run before any events flow, and stopServer cancels both
 * timers and closes every client.
 */
package gg.cyreria.streamgames.overlay;

import gg.cyreria.lib.gson.Gson;
import gg.cyreria.lib.gson.GsonBuilder;
import gg.cyreria.lib.nanohttpd.NanoHTTPD;
import gg.cyreria.streamgames.StreamGamesPlugin;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.scheduler.BukkitTask;

public class OverlayServer extends NanoHTTPD {

    /**
     * Supplies the logger and the Bukkit scheduler that runs both timers.
     */
    private final StreamGamesPlugin plugin;
    /**
     * Shared singleton, read fresh on every state request and every new stream.
     */
    private final OverlayState overlayState;
    private final Gson gson;
    /**
     * The broadcast and flush loops iterate a snapshot of this list, so disconnectClient can
     * remove entries mid-loop, and request threads can add clients while a loop is running.
     */
    private final List<SseClient> sseClients = new CopyOnWriteArrayList<>();
    /**
     * Set by startServer. stopServer sets it back to null, so a second stop skips the cancel.
     */
    private BukkitTask heartbeatTask;
    private BukkitTask flushTask;
    /**
     * Caps the unsent messages per client. With 100 already queued, the next enqueue fails and the
     * client is dropped.
     */
    private static final int SSE_MAX_PENDING_MESSAGES = 100;

    public OverlayServer(StreamGamesPlugin plugin, int port) {
        super(port);
        this.plugin = plugin;
        this.overlayState = OverlayState.getInstance();
        // Without HTML escaping, characters such as <, > and & appear literally in the JSON.
        // JSON.parse on the page reads both forms the same way.
        this.gson = new GsonBuilder().disableHtmlEscaping().create();
    }

    public void startServer() throws IOException {
        // NanoHTTPD start(timeout, daemon): a 5000 ms socket read timeout, with the listener
        // thread not marked as a daemon.
        start(5000, false);
        startFlushTask();
        startHeartbeat();
        // getListeningPort reports the bound socket's port, so a requested port of 0 logs the port
        // the system actually picked.
        plugin.getLogger().info("Overlay server started on port " + getListeningPort() + ".");
    }

    public void stopServer() {
        if (heartbeatTask != null) {
            heartbeatTask.cancel();
            heartbeatTask = null;
        }
        if (flushTask != null) {
            flushTask.cancel();
            flushTask = null;
        }
        // Closing a client closes its pipe, which ends that client's chunked response.
        for (SseClient client : sseClients) {
            client.close();
        }
        sseClients.clear();
        // The HTTP listener is stopped only after the streams have been ended.
        stop();
        plugin.getLogger().info("Overlay server stopped.");
    }

    public void broadcastEvent(String eventType, Object payload) {
        String json = gson.toJson(payload);
        // An SSE frame is an event line, a data line and a blank line that ends the event. Gson's
        // compact output escapes newlines inside strings, so one data line is enough. For example,
        // broadcastEvent("gift", Map.of("coins", 5)) sends "event: gift\ndata: {"coins":5}\n\n".
        String chunk = "event: " + eventType + "\ndata: " + json + "\n\n";
        broadcastRaw(chunk);
    }

    // An SSE comment line sent periodically keeps idle connections open.
    private void startHeartbeat() {
        // Both the delay and the period are 300 ticks, about 15 seconds at 20 ticks per second.
        // The task runs off the main server thread.
        heartbeatTask = plugin.getServer().getScheduler().runTaskTimerAsynchronously(
            plugin,
            () -> broadcastRaw(": ping\n\n"),
            300L, 300L
        );
    }

    private void startFlushTask() {
        // Runs every 2 ticks, about 100 ms. It runs asynchronously because a write into a full
        // pipe blocks until the reader drains it.
        flushTask = plugin.getServer().getScheduler().runTaskTimerAsynchronously(
            plugin,
            this::flushPendingMessages,
            2L, 2L
        );
    }

    /**
     * Enqueue fails only when a client already holds 100 unsent messages, so that client is
     * dropped instead of growing its queue without bound.
     */
    private void broadcastRaw(String payload) {
        for (SseClient client : sseClients) {
            if (!client.enqueue(payload)) {
                disconnectClient(client);
            }
        }
    }

    /**
     * A client whose write throws, for example because its pipe was closed, is removed. The loop
     * then continues with the other clients.
     */
    private void flushPendingMessages() {
        for (SseClient client : sseClients) {
            try {
                client.flushPending();
            } catch (IOException ex) {
                disconnectClient(client);
            }
        }
    }

    private void disconnectClient(SseClient client) {
        // The client is removed before it is closed, so no later broadcast queues into a closed
        // client.
        sseClients.remove(client);
        client.close();
    }

    @Override
    public Response serve(IHTTPSession session) {
        // Routes match the whole URI exactly, so "/overlay/" with a trailing slash falls through
        // to the 404.
        String uri = session.getUri();
        if ("/overlay".equals(uri)) {
            return htmlResponse(renderOverlayHtml());
        }
        if ("/overlay/state".equals(uri)) {
            return jsonResponse(overlayState.snapshotState());
        }
        if ("/overlay/toplist".equals(uri)) {
            return htmlResponse(renderTopListFragment());
        }
        if ("/overlay/events".equals(uri)) {
            return sseResponse();
        }
        if ("/".equals(uri)) {
            // The body is empty; the browser follows the Location header to the overlay page.
            Response redirect = newFixedLengthResponse(Response.Status.REDIRECT, "text/plain", "");
            redirect.addHeader("Location", "/overlay");
            return redirect;
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found");
    }

    // NanoHTTPD gzips text/* for browsers, and a gzipped event stream stays in the deflater's buffer.
    @Override
    protected boolean useGzipWhenAccepted(Response response) {
        return super.useGzipWhenAccepted(response) && !"text/event-stream".equals(response.getMimeType());
    }

    private Response htmlResponse(String html) {
        // A fixed-length response sends its Content-Length up front, which suits these complete,
        // one-shot bodies.
        Response response = newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", html);
        // Lets pages served from any other origin fetch these endpoints. no-cache makes each poll
        // revalidate instead of reusing a stale copy.
        response.addHeader("Access-Control-Allow-Origin", "*");
        response.addHeader("Cache-Control", "no-cache");
        return response;
    }

    private Response jsonResponse(Object payload) {
        // The JSON body gets the same cross-origin and caching headers as the HTML responses.
        Response response = newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", gson.toJson(payload));
        response.addHeader("Access-Control-Allow-Origin", "*");
        response.addHeader("Cache-Control", "no-cache");
        return response;
    }

    private Response sseResponse() {
        try {
            SseClient client = new SseClient();
            // The client is added before its first messages are queued. A broadcast on another
            // thread can therefore land in the queue ahead of them.
            sseClients.add(client);
            // A full snapshot goes out first, so a newly connected page has state without waiting
            // for the next broadcast.
            String initialState = "event: state\ndata: " + gson.toJson(overlayState.snapshotState()) + "\n\n";
            // The retry field sets the browser's reconnect delay to 2000 ms and carries no event
            // data. On a fresh queue these enqueues fail only if concurrent broadcasts already
            // filled all 100 slots.
            if (!client.enqueue("retry: 2000\n") || !client.enqueue(initialState)) {
                disconnectClient(client);
                return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, "text/plain", "SSE client is too slow");
            }
            // The HTTP thread reads the body from the pipe and blocks until the flush task writes.
            // The response ends once the pipe's output side is closed.
            Response response = newChunkedResponse(Response.Status.OK, "text/event-stream", client.inputStream);
            response.addHeader("Access-Control-Allow-Origin", "*");
            response.addHeader("Cache-Control", "no-cache");
            response.addHeader("Connection", "keep-alive");
            return response;
        } catch (IOException ex) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Could not open SSE stream");
        }
    }

    private String renderTopListFragment() {
        // At most the 10 highest coin totals, already sorted in descending order by OverlayState.
        List<Map<String, Object>> top = overlayState.snapshotTopGifters(10);
        StringBuilder out = new StringBuilder();
        out.append("<div class=\"wgm-toplist\">");
        out.append("<h2>Top Gifters</h2>");
        out.append("<ol>");
        if (top.isEmpty()) {
            // With no gifts recorded, one placeholder row keeps the list from rendering empty.
            out.append("<li><span class=\"name\">No gifts yet</span><span class=\"coins\">0</span></li>");
        } else {
            for (Map<String, Object> row : top) {
                out.append("<li>");
                // Usernames come from gift events, so they are escaped. String.valueOf turns a
                // missing value into the text "null" rather than passing null to escapeHtml.
                out.append("<span class=\"name\">").append(escapeHtml(String.valueOf(row.get("username")))).append("</span>");
                // Coins come from an int counter, so they are appended without escaping.
                out.append("<span class=\"coins\">").append(row.get("coins")).append(" coins</span>");
                out.append("</li>");
            }
        }
        out.append("</ol>");
        out.append("</div>");
        return out.toString();
    }

    private String renderOverlayHtml() {
        // The page stays hidden until the first state arrives. It loads /overlay/state once, then
        // polls it every 1500 ms, skipping a tick while a request is still pending. It also
        // listens on /overlay/events: a "state" event's data is the state itself, while "gift",
        // "game" and "system" events carry it in a "state" field. Only guide.modeName and
        // guide.entries are shown. The doubled backslashes survive the Java text block as single
        // CSS escapes.
        return """
            <!DOCTYPE html>
            <html lang="en">
            <head>
              <meta charset="utf-8">
              <meta name="viewport" content="width=device-width, initial-scale=1">
              <title>TT Interactive Overlay</title>
              <style>
                :root {
                  --panel-bg: rgba(20, 13, 8, 0.82);
                  --panel-line: rgba(255, 202, 126, 0.24);
                  --panel-line-soft: rgba(255, 255, 255, 0.08);
                  --text: #fff7eb;
                  --muted: #d5c6a9;
                  --badge-text: #241204;
                }
                * { box-sizing: border-box; }
                html, body {
                  margin: 0;
                  width: 100%;
                  height: 100%;
                  background: transparent;
                  overflow: hidden;
                }
                body {
                  color: var(--text);
                  font-family: "Trebuchet MS", "Segoe UI", sans-serif;
                  pointer-events: none;
                }
                .overlay {
                  position: fixed;
                  top: 18px;
                  left: 18px;
                  width: min(360px, calc(100vw - 36px));
                }
                .panel {
                  position: relative;
                  overflow: hidden;
                  padding: 14px 14px 12px;
                  border: 1px solid var(--panel-line);
                  border-radius: 18px;
                  background:
                    linear-gradient(180deg, rgba(255, 189, 92, 0.10), transparent 28%),
                    radial-gradient(circle at top right, rgba(255, 178, 74, 0.16), transparent 42%),
                    linear-gradient(180deg, rgba(10, 7, 4, 0.86), rgba(20, 13, 8, 0.82));
                  backdrop-filter: blur(10px);
                  box-shadow: 0 16px 38px rgba(0, 0, 0, 0.34);
                }
                .panel::before {
                  content: "";
                  position: absolute;
                  inset: 0;
                  background:
                    linear-gradient(135deg, rgba(255,255,255,0.10), transparent 18%),
                    repeating-linear-gradient(
                      135deg,
                      rgba(255, 221, 162, 0.08) 0,
                      rgba(255, 221, 162, 0.08) 2px,
                      transparent 2px,
                      transparent 12px
                    );
                  opacity: 0.18;
                  pointer-events: none;
                }
                .panel.hidden { display: none; }
                .header,
                .tier-list {
                  position: relative;
                  z-index: 1;
                }
                .header {
                  display: grid;
                  gap: 4px;
                  margin-bottom: 12px;
                }
                .eyebrow {
                  display: inline-flex;
                  align-items: center;
                  gap: 8px;
                  color: #ffd28d;
                  font-size: 11px;
                  font-weight: 700;
                  letter-spacing: 0.14em;
                  text-transform: uppercase;
                }
                .eyebrow::before {
                  content: "\\1FA99";
                  font-size: 13px;
                  line-height: 1;
                }
                .title {
                  margin: 0;
                  font-size: 24px;
                  line-height: 1.04;
                }
                .subtitle {
                  margin: 0;
                  color: var(--muted);
                  font-size: 13px;
                  line-height: 1.35;
                }
                .tier-list {
                  display: grid;
                  gap: 8px;
                }
                .tier-row {
                  display: grid;
                  grid-template-columns: auto 1fr;
                  gap: 10px;
                  align-items: start;
                  padding: 9px 10px;
                  border: 1px solid var(--panel-line-soft);
                  border-radius: 12px;
                  background: rgba(10, 7, 4, 0.42);
                }
                .coin-pill {
                  display: inline-flex;
                  align-items: center;
                  gap: 6px;
                  min-width: 78px;
                  padding: 6px 10px;
                  border-radius: 999px;
                  background: linear-gradient(135deg, #ffdf83, #d98c38);
                  color: var(--badge-text);
                  font-size: 13px;
                  font-weight: 700;
                  box-shadow: inset 0 1px 0 rgba(255,255,255,0.35);
                }
                .coin-pill::before {
                  content: "\\1FA99";
                  font-size: 12px;
                  line-height: 1;
                }
                .rule {
                  font-size: 13px;
                  line-height: 1.35;
                  color: var(--text);
                }
                @media (max-width: 520px) {
                  .overlay {
                    top: 12px;
                    left: 12px;
                    width: calc(100vw - 24px);
                  }
                  .panel {
                    padding: 12px;
                  }
                  .title {
                    font-size: 21px;
                  }
                  .coin-pill {
                    min-width: 72px;
                  }
                }
              </style>
            </head>
            <body>
              <div class="overlay">
                <section class="panel hidden" id="panel">
                  <div class="header">
                    <div class="eyebrow">Viewer Gifts</div>
                    <h1 class="title" id="modeName">Freestyle</h1>
                    <p class="subtitle" id="modeSubtitle">Gift thresholds while no mode is running.</p>
                  </div>
                  <div class="tier-list" id="tierList"></div>
                </section>
              </div>
              <script>
                const panel = document.getElementById("panel");
                const modeName = document.getElementById("modeName");
                const modeSubtitle = document.getElementById("modeSubtitle");
                const tierList = document.getElementById("tierList");

                function renderTiers(entries) {
                  tierList.innerHTML = "";
                  (entries || []).forEach((entry) => {
                    const row = document.createElement("div");
                    row.className = "tier-row";

                    const coinPill = document.createElement("div");
                    coinPill.className = "coin-pill";
                    const coins = entry && entry.coins != null ? Number(entry.coins) : 0;
                    coinPill.textContent = `${coins}+`;

                    const rule = document.createElement("div");
                    rule.className = "rule";
                    rule.textContent = entry && entry.label ? String(entry.label) : "";

                    row.appendChild(coinPill);
                    row.appendChild(rule);
                    tierList.appendChild(row);
                  });
                }

                function applyState(state) {
                  if (!state) {
                    return;
                  }

                  const guide = state.guide || {};
                  const name = guide.modeName ? String(guide.modeName) : "Freestyle";
                  panel.classList.remove("hidden");
                  modeName.textContent = name;
                  modeSubtitle.textContent = name === "Freestyle"
                    ? "Gift thresholds while no mode is running."
                    : "Gift thresholds for the current mode.";
                  renderTiers(Array.isArray(guide.entries) ? guide.entries : []);
                }

                fetch("/overlay/state").then((r) => r.json()).then(applyState).catch(() => {});

                let pollInFlight = false;
                setInterval(() => {
                  if (pollInFlight) {
                    return;
                  }
                  pollInFlight = true;
                  fetch("/overlay/state")
                    .then((r) => r.json())
                    .then(applyState)
                    .catch(() => {})
                    .finally(() => {
                      pollInFlight = false;
                    });
                }, 1500);

                const source = new EventSource("/overlay/events");
                source.addEventListener("state", (e) => {
                  try { applyState(JSON.parse(e.data)); } catch (_) {}
                });
                source.addEventListener("gift", (e) => {
                  try { const payload = JSON.parse(e.data); if (payload && payload.state) applyState(payload.state); } catch (_) {}
                });
                source.addEventListener("game", (e) => {
                  try { const payload = JSON.parse(e.data); if (payload && payload.state) applyState(payload.state); } catch (_) {}
                });
                source.addEventListener("system", (e) => {
                  try { const payload = JSON.parse(e.data); if (payload && payload.state) applyState(payload.state); } catch (_) {}
                });
              </script>
            </body>
            </html>
            """;
    }

    /**
     * The ampersand must be replaced first, or the entities added later would be escaped again.
     * For example, "<" becomes "&lt;" rather than "&amp;lt;".
     */
    private String escapeHtml(String value) {
        return value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;");
    }

    // Per-client message queue; the flush task writes queued messages into the pipe read by the response.
    private static final class SseClient {
        /**
         * The pipe buffers 16 KB. A write blocks once that much is unread by the HTTP thread.
         */
        private final PipedInputStream inputStream;
        private final PipedOutputStream outputStream;
        /**
         * The queue and its counter together keep the limit check to one atomic step, without
         * walking the queue to count it.
         */
        private final ConcurrentLinkedQueue<String> pendingMessages = new ConcurrentLinkedQueue<>();
        private final AtomicInteger pendingCount = new AtomicInteger(0);
        /**
         * True while a flush is draining this client, so overlapping flush runs skip it rather
         * than block behind a stuck write.
         */
        private final AtomicBoolean flushing = new AtomicBoolean(false);

        /**
         * Connecting the output to the input forms the pipe that the chunked response reads.
         */
        private SseClient() throws IOException {
            this.inputStream = new PipedInputStream(16 * 1024);
            this.outputStream = new PipedOutputStream(inputStream);
        }

        private boolean enqueue(String payload) {
            // The slot is reserved before the check, so concurrent callers cannot both slip past
            // the limit. For example, with 100 queued, next is 101, so the count drops back to 100
            // and false is returned.
            int next = pendingCount.incrementAndGet();
            if (next > SSE_MAX_PENDING_MESSAGES) {
                pendingCount.decrementAndGet();
                return false;
            }
            pendingMessages.add(payload);
            return true;
        }

        private void flushPending() throws IOException {
            // A write blocks while the client reads nothing. Later flushes then skip this client,
            // so the others still get their events, and its queue fills until it is dropped.
            if (!flushing.compareAndSet(false, true)) {
                return;
            }
            try {
                String payload;
                // Polling runs until the queue is empty, so messages queued during this pass are
                // sent in the same pass.
                while ((payload = pendingMessages.poll()) != null) {
                    // The slot is released before the write, so a write that blocks does not count
                    // against the limit.
                    pendingCount.decrementAndGet();
                    send(payload.getBytes(StandardCharsets.UTF_8));
                }
            } finally {
                // The flag is cleared even when send throws, so a later pass can run again.
                flushing.set(false);
            }
        }

        /**
         * Synchronized so that writes reach the pipe one at a time; flush wakes the reading HTTP
         * thread.
         */
        private synchronized void send(byte[] payload) throws IOException {
            outputStream.write(payload);
            outputStream.flush();
        }

        /**
         * The output side is closed first so the reader sees end of stream. Each close has its own
         * try, so a failure on the first still closes the second.
         */
        private void close() {
            try {
                outputStream.close();
            } catch (IOException ignored) {
            }
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
        }
    }
}
