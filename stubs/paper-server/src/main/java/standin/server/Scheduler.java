// Stand-in for the Paper server: the scheduler. Tasks run by server ticks: main-thread tasks on the thread that
// ticks (20 ticks a second from the console, or whenever a test calls tick), asynchronous ones on pool threads.
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * The main thread is whichever thread built the scheduler, and isPrimaryThread reports the same,
 * rather than a dedicated server thread.
 */
final class Scheduler implements BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger threads = new AtomicInteger();
    private final PriorityQueue<Task> queue = new PriorityQueue<>(
            Comparator.comparingLong((Task t) -> t.next).thenComparingInt(t -> t.id));
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-async-" + threads.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private final Thread mainThread = Thread.currentThread();
    private long currentTick;

    boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    synchronized long currentTick() {
        return currentTick;
    }

    /** One server tick: every task due by now runs, main-thread ones here and in order. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            while (!queue.isEmpty() && queue.peek().next <= currentTick) {
                due.add(queue.poll());
            }
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            if (task.async) {
                async.execute(() -> task.execute());
            } else {
                task.execute();
            }
            synchronized (this) {
                if (task.period > 0 && !task.cancelled) {
                    task.next = currentTick + task.period;
                    queue.add(task);
                }
            }
        }
    }

    private synchronized Task schedule(Plugin plugin, Runnable runnable, long delay, long period, boolean async) {
        // A disabled plug-in gets IllegalStateException here; the real scheduler throws
        // IllegalPluginAccessException, and IllegalArgumentException for a null plug-in.
        if (plugin == null || !plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(ids.incrementAndGet(), plugin, runnable, async);
        task.next = currentTick + Math.max(1, delay);
        task.period = period <= 0 ? 0 : period;
        queue.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0, false);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0, false);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period), false);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        if (plugin == null || !plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task t = new Task(ids.incrementAndGet(), plugin, task, true);
        // The task starts at once on a pool thread without waiting for a tick; the real scheduler
        // hands it to its pool at the next tick.
        async.execute(t::execute);
        return t;
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period), true);
    }

    synchronized void cancelTasks(Plugin plugin) {
        queue.stream().filter(t -> t.plugin == plugin).forEach(t -> t.cancelled = true);
        queue.removeIf(t -> t.plugin == plugin);
    }

    void shutdown() {
        async.shutdown();
        try {
            async.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    final class Task implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Runnable runnable;
        final boolean async;
        volatile boolean cancelled;
        long next;
        long period;

        Task(int id, Plugin plugin, Runnable runnable, boolean async) {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.async = async;
        }

        void execute() {
            try {
                runnable.run();
            } catch (Throwable t) {
                plugin.getLogger().log(Level.WARNING,
                        "Task #" + id + " for " + plugin.getName() + " generated an exception", t);
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (Scheduler.this) {
                queue.remove(this);
            }
        }
    }
}
