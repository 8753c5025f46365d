/*
 * Holds a bounded FIFO of GameEvent that is drained once per server tick. Each tick it takes up to
 * eventsPerTick events. Events whose not-before time is still ahead go back to the tail, and the
 * rest pass through RateLimiter and then StormControl before the eventProcessor consumer receives
 * them. enqueue may run on any thread, because the deque is guarded by lock and the counters are
 * atomic. start() must be called before anything drains, and stopAndDrain() cancels the task and
 * discards whatever is pending.
 */
package gg.cyreria.streamgames.core;

import gg.cyreria.streamgames.StreamGamesPlugin;
import gg.cyreria.streamgames.config.ConfigManager;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class EventQueue {

    private final StreamGamesPlugin plugin;
    private final ConfigManager configManager;
    private final RateLimiter rateLimiter;
    private final StormControl stormControl;
    private final Consumer<GameEvent> eventProcessor;

    /**
     * The not-before delay given to an event when StormControl answers QUEUE.
     */
    private static final long STORM_QUEUE_DELAY_MS = 250L;

    private final Object lock = new Object();
    private final Deque<GameEvent> queue = new ArrayDeque<>();
    private final AtomicLong droppedCount = new AtomicLong(0);
    private final AtomicLong rateLimitedCount = new AtomicLong(0);

    /**
     * Null while not running; start and stopAndDrain check and assign it without locking.
     */
    private BukkitTask processingTask;

    private int maxSize;
    private int eventsPerTick;

    public EventQueue(
            StreamGamesPlugin plugin,
            ConfigManager configManager,
            RateLimiter rateLimiter,
            StormControl stormControl,
            Consumer<GameEvent> eventProcessor
    ) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.rateLimiter = rateLimiter;
        this.stormControl = stormControl;
        this.eventProcessor = eventProcessor;
        // Also reloads the rate limiter and storm control from the same config.
        reloadSettings();
    }

    public void start() {
        // A second start is a no-op, so two timers never drain the same queue.
        if (processingTask != null) {
            return;
        }
        processingTask = new BukkitRunnable() {
            @Override
            public void run() {
                processTick();
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    public int stopAndDrain() {
        if (processingTask != null) {
            processingTask.cancel();
            processingTask = null;
        }
        // Returns how many pending events were discarded.
        return clear();
    }

    public void reloadSettings() {
        // Clamped to at least 1, so a configured 0 or negative value still lets one event in and
        // one out per tick.
        this.maxSize = Math.max(1, configManager.getQueueMaxSize());
        this.eventsPerTick = Math.max(1, configManager.getEventsPerTick());
        rateLimiter.reload(configManager);
        stormControl.reload(configManager);
    }

    public void enqueue(GameEvent event) {
        if (!offer(event)) {
            onQueueFullDrop(event);
        }
    }

    private void processTick() {
        // The loop is bounded by eventsPerTick rather than by queue size. If the only queued event
        // is deferred, it is polled and re-added each iteration, e.g. 10 times when eventsPerTick
        // is 10.
        for (int i = 0; i < eventsPerTick; i++) {
            GameEvent event = poll();
            if (event == null) {
                return;
            }

            long now = System.currentTimeMillis();
            // Checked before rate limiting so that a deferred event does not use up cooldown slots
            // while it waits.
            if (event.getNotBeforeEpochMs() > now) {
                requeueWithoutDelay(event);
                continue;
            }

            // Rate-limited events are discarded, not retried.
            if (!rateLimiter.allow(event)) {
                rateLimitedCount.incrementAndGet();
                continue;
            }

            StormControl.Decision decision = stormControl.evaluate(event);
            if (decision == StormControl.Decision.QUEUE) {
                // Because the not-before check comes first, storm control does not see this event
                // again until 250 ms have passed.
                requeueWithDelay(event, STORM_QUEUE_DELAY_MS);
                continue;
            }
            if (decision == StormControl.Decision.DROP) {
                droppedCount.incrementAndGet();
                continue;
            }
            // A downgraded event is still dispatched, only flagged, so the processor decides what
            // a suppressed event does.
            if (decision == StormControl.Decision.DOWNGRADE) {
                event.setDowngraded(true);
                event.setGameplaySuppressed(true);
            }

            dispatch(event);
        }
    }

    /**
     * Catching here means one failing event only logs its message and does not end the tick loop.
     */
    private void dispatch(GameEvent event) {
        try {
            eventProcessor.accept(event);
        } catch (Exception ex) {
            plugin.getLogger().warning("Event processor failure: " + ex.getMessage());
        }
    }

    private GameEvent poll() {
        synchronized (lock) {
            return queue.pollFirst();
        }
    }

    public int size() {
        synchronized (lock) {
            return queue.size();
        }
    }

    public int getMaxSize() {
        return maxSize;
    }

    public long getDroppedCount() {
        return droppedCount.get();
    }

    public long getRateLimitedCount() {
        return rateLimitedCount.get();
    }

    public int clear() {
        synchronized (lock) {
            int count = queue.size();
            queue.clear();
            return count;
        }
    }

    private boolean offer(GameEvent event) {
        synchronized (lock) {
            // After a reload lowers maxSize below the current size, every offer fails until
            // draining brings the size under the limit.
            if (queue.size() >= maxSize) {
                return false;
            }
            queue.addLast(event);
            return true;
        }
    }

    private void onQueueFullDrop(GameEvent event) {
        // droppedCount also counts storm DROP decisions, so this warning fires on every 100th drop
        // of either kind.
        long drops = droppedCount.incrementAndGet();
        if (drops % 100 == 0) {
            plugin.getLogger().warning("Event queue full — dropped gift from " + event.getUsername());
        }
    }

    /**
     * Re-adds at the tail, so the deferred event loses its place behind newer events.
     */
    private void requeueWithoutDelay(GameEvent event) {
        if (!offer(event)) {
            onQueueFullDrop(event);
        }
    }

    private void requeueWithDelay(GameEvent event, long delayMs) {
        event.incrementRequeueCount();
        // The delay is at least 1 ms, so a zero delay still defers the event.
        event.setNotBeforeEpochMs(System.currentTimeMillis() + Math.max(1L, delayMs));
        if (!offer(event)) {
            onQueueFullDrop(event);
        }
    }
}
