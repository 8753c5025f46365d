/*
 * Applies three independent cooldowns against wall-clock milliseconds: global, per coin amount and
 * per lower-cased username. An event passes only when none of them is still inside its window.
 * Only a passing event updates all three last-seen times, so a rejected event never extends a
 * window. Its public methods are synchronized, and a cooldown of 0 disables that check.
 */
package gg.cyreria.streamgames.core;

import gg.cyreria.streamgames.config.ConfigManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class RateLimiter {

    /**
     * Keyed by coin amount, so different gifts with the same coin value share one cooldown.
     */
    private final Map<Integer, Long> giftLastSeenMs = new HashMap<>();
    private final Map<String, Long> userLastSeenMs = new HashMap<>();

    private int globalCooldownMs;
    private int perGiftCooldownMs;
    private int perUserCooldownMs;
    private long globalLastSeenMs;
    private long lastCleanupMs;

    public RateLimiter(ConfigManager configManager) {
        reload(configManager);
        this.globalLastSeenMs = 0L;
        this.lastCleanupMs = 0L;
    }

    public synchronized void reload(ConfigManager configManager) {
        this.globalCooldownMs = Math.max(0, configManager.getGlobalCooldownMs());
        this.perGiftCooldownMs = Math.max(0, configManager.getPerGiftCooldownMs());
        this.perUserCooldownMs = Math.max(0, configManager.getPerUserCooldownMs());
    }

    public synchronized boolean allow(GameEvent event) {
        if (event.isBypassLimits()) {
            return true;
        }

        long now = System.currentTimeMillis();
        // Runs before the checks; it prunes at most once a minute.
        cleanup(now);

        if (isWithinWindow(globalLastSeenMs, globalCooldownMs, now)) {
            return false;
        }

        Long giftLast = giftLastSeenMs.get(event.getCoins());
        if (giftLast != null && isWithinWindow(giftLast, perGiftCooldownMs, now)) {
            return false;
        }

        String userKey = event.getUsername().toLowerCase(Locale.ROOT);
        Long userLast = userLastSeenMs.get(userKey);
        if (userLast != null && isWithinWindow(userLast, perUserCooldownMs, now)) {
            return false;
        }

        // Recorded only after all checks pass.
        globalLastSeenMs = now;
        giftLastSeenMs.put(event.getCoins(), now);
        userLastSeenMs.put(userKey, now);
        return true;
    }

    private boolean isWithinWindow(long previousMs, int cooldownMs, long nowMs) {
        // With a cooldown of 1000 and a previous time of 5000, now 5999 gives 999 < 1000 and is
        // blocked, while now 6000 passes.
        return cooldownMs > 0 && (nowMs - previousMs) < cooldownMs;
    }

    private void cleanup(long nowMs) {
        // lastCleanupMs starts at 0, so the first allow call cleans up and the next cleanup waits
        // 60 seconds.
        if (nowMs - lastCleanupMs < 60_000L) {
            return;
        }
        removeExpired(giftLastSeenMs, nowMs, perGiftCooldownMs);
        removeExpired(userLastSeenMs, nowMs, perUserCooldownMs);
        lastCleanupMs = nowMs;
    }

    private <K> void removeExpired(Map<K, Long> map, long nowMs, int cooldownMs) {
        // Entries for a disabled cooldown can never block anything, so they are dropped all at
        // once.
        if (cooldownMs <= 0) {
            map.clear();
            return;
        }
        Iterator<Map.Entry<K, Long>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<K, Long> entry = iterator.next();
            // Entries are kept for up to twice the cooldown: with a cooldown of 2000, an entry
            // 4000 ms old stays and one 4001 ms old is removed.
            if (nowMs - entry.getValue() > cooldownMs * 2L) {
                iterator.remove();
            }
        }
    }
}
