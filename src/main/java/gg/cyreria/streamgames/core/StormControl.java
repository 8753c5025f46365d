/*
 * Caps how many TNT, mob and other game-event effects fire within a sliding 60-second window. Each
 * event is put into a bucket from its mapping. Each bucket's deque holds one timestamp per unit of
 * weight, and entries older than a minute are pruned. When adding the event's weight would exceed
 * that bucket's maximum, the configured overflow action decides the result. Accepted events record
 * their timestamps, rejected ones record nothing, and all public methods are synchronized.
 */
package gg.cyreria.streamgames.core;

import gg.cyreria.streamgames.config.ConfigManager;
import gg.cyreria.streamgames.config.GiftMapping;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

public class StormControl {

    public enum Decision {
        ALLOW,
        QUEUE,
        DROP,
        DOWNGRADE
    }

    /**
     * NONE marks events that are not counted at all.
     */
    private enum Bucket {
        TNT,
        MOBS,
        EFFECTS,
        NONE
    }

    private final Deque<Long> tntTimestamps = new ArrayDeque<>();
    private final Deque<Long> mobTimestamps = new ArrayDeque<>();
    private final Deque<Long> effectTimestamps = new ArrayDeque<>();

    private int maxTntPerMinute;
    private int maxMobsPerMinute;
    private int maxEffectsPerMinute;
    private String overflowAction;

    public StormControl(ConfigManager configManager) {
        reload(configManager);
    }

    public synchronized void reload(ConfigManager configManager) {
        // A maximum of 0 rejects every event in that bucket, since each weight is at least 1.
        this.maxTntPerMinute = Math.max(0, configManager.getMaxTntPerMinute());
        this.maxMobsPerMinute = Math.max(0, configManager.getMaxMobsPerMinute());
        this.maxEffectsPerMinute = Math.max(0, configManager.getMaxEffectsPerMinute());
        // Lower-cased so that "DROP" and "drop" select the same action.
        this.overflowAction = configManager.getOverflowAction().toLowerCase(Locale.ROOT);
    }

    public synchronized Decision evaluate(GameEvent event) {
        if (event.isBypassLimits()) {
            return Decision.ALLOW;
        }

        Bucket bucket = classify(event);
        if (bucket == Bucket.NONE) {
            return Decision.ALLOW;
        }

        long now = System.currentTimeMillis();
        // All three buckets are pruned on each evaluation, not only the target one.
        prune(tntTimestamps, now);
        prune(mobTimestamps, now);
        prune(effectTimestamps, now);

        int amount = getWeight(event);
        Deque<Long> target = getDeque(bucket);
        int max = getMax(bucket);

        // With a maximum of 30 and 28 recorded, a weight of 5 gives 33 > 30 and overflows, while a
        // weight of 2 reaches exactly 30 and is allowed. A single event whose weight is above the
        // maximum always overflows.
        if (target.size() + amount > max) {
            return overflowDecision();
        }

        for (int i = 0; i < amount; i++) {
            target.addLast(now);
        }

        return Decision.ALLOW;
    }

    private Bucket classify(GameEvent event) {
        GiftMapping mapping = event.getMapping();
        if (mapping == null) {
            return Bucket.NONE;
        }

        String action = safe(mapping.getAction());
        // The action text is compared in lower case.
        if ("spawn-mob".equals(action)) {
            return Bucket.MOBS;
        }
        if ("game-event".equals(action)) {
            String type = safe(mapping.getEvent());
            // Any event name containing "tnt" counts against the TNT limit; other game events go
            // to the effects bucket.
            if (type.contains("tnt")) {
                return Bucket.TNT;
            }
            return Bucket.EFFECTS;
        }
        return Bucket.NONE;
    }

    private int getWeight(GameEvent event) {
        GiftMapping mapping = event.getMapping();
        if (mapping == null) {
            return 1;
        }
        // A count of 0 or less still weighs 1.
        return Math.max(1, mapping.getCount());
    }

    private Deque<Long> getDeque(Bucket bucket) {
        return switch (bucket) {
            case TNT -> tntTimestamps;
            case MOBS -> mobTimestamps;
            case EFFECTS -> effectTimestamps;
            // evaluate returns before reaching this for NONE; the case is here because an enum
            // switch expression must cover every constant.
            case NONE -> effectTimestamps;
        };
    }

    private int getMax(Bucket bucket) {
        return switch (bucket) {
            case TNT -> maxTntPerMinute;
            case MOBS -> maxMobsPerMinute;
            case EFFECTS -> maxEffectsPerMinute;
            case NONE -> Integer.MAX_VALUE;
        };
    }

    private Decision overflowDecision() {
        return switch (overflowAction) {
            case "drop" -> Decision.DROP;
            case "downgrade" -> Decision.DOWNGRADE;
            case "queue" -> Decision.QUEUE;
            // Unknown overflow actions fall back to QUEUE.
            default -> Decision.QUEUE;
        };
    }

    private void prune(Deque<Long> timestamps, long now) {
        long oldest = now - 60_000L;
        // Strict comparison, so a timestamp exactly 60000 ms old still counts.
        while (!timestamps.isEmpty() && timestamps.peekFirst() < oldest) {
            timestamps.pollFirst();
        }
    }

    /**
     * Maps null to "" so classification can compare without null checks.
     */
    private String safe(String value) {
        if (value == null) {
            return "";
        }
        return value.toLowerCase(Locale.ROOT);
    }
}
