/*
 * Carries one gift through the queue. It holds fixed source data (user, coin amount, action, gift
 * name, resolved mapping, and test and bypass flags) and also mutable state that EventQueue writes
 * as the event passes the timing, rate and storm checks. The mutable fields have no
 * synchronization of their own.
 */
package gg.cyreria.streamgames.core;

import gg.cyreria.streamgames.config.GiftMapping;

public class GameEvent {

    private final String username;
    private final int coins;
    private final String action;
    private final long timestamp;
    private final String giftName;
    /**
     * May be null; StormControl then puts the event in no bucket and allows it.
     */
    private final GiftMapping mapping;
    private final boolean testEvent;
    /**
     * When true, both RateLimiter and StormControl let the event through without recording it.
     */
    private final boolean bypassLimits;
    /**
     * Epoch milliseconds; 0 means the event may be processed immediately, and EventQueue sets a
     * future time when storm control asks for a delay.
     */
    private long notBeforeEpochMs;
    /**
     * Raised once per storm-delayed requeue; EventQueue does not limit retries by it.
     */
    private int requeueCount;
    private boolean downgraded;
    /**
     * Set together with downgraded when storm control answers DOWNGRADE.
     */
    private boolean gameplaySuppressed;

    public GameEvent(String username, int coins, String action, long timestamp,
                     String giftName, GiftMapping mapping, boolean testEvent, boolean bypassLimits) {
        this.username = username;
        this.coins = coins;
        this.action = action;
        this.timestamp = timestamp;
        this.giftName = giftName;
        this.mapping = mapping;
        this.testEvent = testEvent;
        this.bypassLimits = bypassLimits;
        this.notBeforeEpochMs = 0L;
        this.requeueCount = 0;
        this.downgraded = false;
        this.gameplaySuppressed = false;
    }

    public String getUsername() {
        return username;
    }

    public int getCoins() {
        return coins;
    }

    public String getAction() {
        return action;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getGiftName() {
        return giftName;
    }

    public GiftMapping getMapping() {
        return mapping;
    }

    public boolean isTestEvent() {
        return testEvent;
    }

    public boolean isBypassLimits() {
        return bypassLimits;
    }

    public long getNotBeforeEpochMs() {
        return notBeforeEpochMs;
    }

    public void setNotBeforeEpochMs(long notBeforeEpochMs) {
        this.notBeforeEpochMs = notBeforeEpochMs;
    }

    public int getRequeueCount() {
        return requeueCount;
    }

    public void incrementRequeueCount() {
        this.requeueCount++;
    }

    public boolean isDowngraded() {
        return downgraded;
    }

    public void setDowngraded(boolean downgraded) {
        this.downgraded = downgraded;
    }

    public boolean isGameplaySuppressed() {
        return gameplaySuppressed;
    }

    public void setGameplaySuppressed(boolean gameplaySuppressed) {
        this.gameplaySuppressed = gameplaySuppressed;
    }
}
