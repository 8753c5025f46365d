/*
 * Holds the overlay's in-memory view of the game: the game name, status, game data, mode guide,
 * queue size, per-user gift totals and the ten newest gift or system events. Every method that
 * reads or changes these fields holds the one lock. Setter calls and the HTTP server's snapshots
 * therefore never see a half-applied update. Snapshots build new maps and lists ready for Gson,
 * rather than handing out the live fields.
 */
package gg.cyreria.streamgames.overlay;

import gg.cyreria.streamgames.core.GameEvent;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class OverlayState {

    private static final int RECENT_EVENT_LIMIT = 10;
    private static final OverlayState INSTANCE = new OverlayState();
    /**
     * Formats event times as hours, minutes and seconds in the server's default time zone.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());

    /**
     * Keyed by username exactly as it arrives from events. computeIfAbsent on this map throws for
     * a null username.
     */
    private final Map<String, GifterStats> gifterTotals = new ConcurrentHashMap<>();
    private final Deque<OverlayEvent> recentEvents = new ArrayDeque<>();
    private final Object lock = new Object();

    private String game = "none";
    private String status = "idle";
    private Map<String, Object> gameData = new LinkedHashMap<>();
    private Map<String, Object> guide = new LinkedHashMap<>();
    private int queueSize = 0;
    /**
     * The default of 200 stands until updateQueue is called, and reset restores it.
     */
    private int queueMaxSize = 200;

    private OverlayState() {
    }

    public static OverlayState getInstance() {
        return INSTANCE;
    }

    public void reset() {
        synchronized (lock) {
            this.game = "none";
            this.status = "idle";
            this.gameData = new LinkedHashMap<>();
            this.guide = new LinkedHashMap<>();
            this.queueSize = 0;
            this.queueMaxSize = 200;
            // The same map instance is cleared in place rather than replaced.
            this.gifterTotals.clear();
            this.recentEvents.clear();
        }
    }

    public void updateGameState(String game, String status, Map<String, Object> data) {
        synchronized (lock) {
            this.game = game;
            this.status = status;
            // Copies the caller's map so that later changes to it do not alter the stored state.
            // The copy is shallow, so nested values are shared.
            this.gameData = data == null ? new LinkedHashMap<>() : new LinkedHashMap<>(data);
        }
    }

    public void updateQueue(int size, int maxSize) {
        synchronized (lock) {
            this.queueSize = size;
            this.queueMaxSize = maxSize;
        }
    }

    public void updateGuide(Map<String, Object> guide) {
        synchronized (lock) {
            this.guide = guide == null ? new LinkedHashMap<>() : new LinkedHashMap<>(guide);
        }
    }

    public void recordGift(GameEvent event, String actionText) {
        synchronized (lock) {
            GifterStats stats = gifterTotals.computeIfAbsent(event.getUsername(), ignored -> new GifterStats(event.getUsername()));
            // Coins and the gift count accumulate per user across all recorded gifts until reset.
            stats.coins += event.getCoins();
            stats.gifts++;

            // toMap reads the event timestamp as epoch milliseconds.
            OverlayEvent overlayEvent = OverlayEvent.gift(event.getUsername(), actionText, event.getCoins(), event.getTimestamp());
            pushRecentEvent(overlayEvent);
        }
    }

    public void recordSystem(String actionText) {
        synchronized (lock) {
            // System entries take the current wall-clock time in milliseconds.
            pushRecentEvent(OverlayEvent.system(actionText, System.currentTimeMillis()));
        }
    }

    public Map<String, Object> snapshotState() {
        synchronized (lock) {
            Map<String, Object> state = new LinkedHashMap<>();
            state.put("game", game);
            state.put("status", status);
            state.put("data", new LinkedHashMap<>(gameData));
            state.put("guide", new LinkedHashMap<>(guide));
            // Nested snapshot calls take the same lock again, which works because synchronized
            // blocks are reentrant.
            state.put("topGifters", snapshotTopGifters(10));
            state.put("recentEvents", snapshotRecentEvents());

            Map<String, Object> queue = new LinkedHashMap<>();
            queue.put("size", queueSize);
            queue.put("maxSize", queueMaxSize);
            state.put("queue", queue);
            return state;
        }
    }

    public List<Map<String, Object>> snapshotTopGifters(int limit) {
        synchronized (lock) {
            return gifterTotals.values().stream()
                .sorted(Comparator.comparingInt((GifterStats stats) -> stats.coins).reversed())
                .limit(Math.max(1, limit))
                .map(stats -> {
                    Map<String, Object> row = new HashMap<>();
                    row.put("username", stats.username);
                    row.put("coins", stats.coins);
                    row.put("gifts", stats.gifts);
                    return row;
                })
                .toList();
        }
    }

    public List<Map<String, Object>> snapshotRecentEvents() {
        synchronized (lock) {
            List<Map<String, Object>> items = new ArrayList<>();
            // Events are listed newest first, the order pushRecentEvent keeps.
            for (OverlayEvent event : recentEvents) {
                items.add(event.toMap());
            }
            return items;
        }
    }

    // Newest first; the oldest entries are dropped past the limit.
    private void pushRecentEvent(OverlayEvent event) {
        recentEvents.addFirst(event);
        // Adding an eleventh entry drops the oldest one, leaving exactly 10.
        while (recentEvents.size() > RECENT_EVENT_LIMIT) {
            recentEvents.pollLast();
        }
    }

    /**
     * Mutable counters, changed only under OverlayState's lock.
     */
    private static final class GifterStats {
        private final String username;
        private int coins;
        private int gifts;

        private GifterStats(String username) {
            this.username = username;
            this.coins = 0;
            this.gifts = 0;
        }
    }

    private static final class OverlayEvent {
        private final String type;
        private final String user;
        private final String action;
        private final int coins;
        private final long timestamp;

        private OverlayEvent(String type, String user, String action, int coins, long timestamp) {
            this.type = type;
            this.user = user;
            this.action = action;
            this.coins = coins;
            this.timestamp = timestamp;
        }

        private static OverlayEvent gift(String user, String action, int coins, long timestamp) {
            return new OverlayEvent("gift", user, action, coins, timestamp);
        }

        private static OverlayEvent system(String action, long timestamp) {
            // System events have no user, so they carry an empty user name and 0 coins.
            return new OverlayEvent("system", "", action, 0, timestamp);
        }

        private Map<String, Object> toMap() {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("type", type);
            data.put("time", TIME_FORMAT.format(Instant.ofEpochMilli(timestamp)));
            data.put("user", user);
            data.put("action", action);
            data.put("coins", coins);
            // Integer division turns milliseconds into whole seconds, for example 90500 becomes
            // 90.
            data.put("timestamp", timestamp / 1000L);
            return data;
        }
    }
}
