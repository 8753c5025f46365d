// Stand-in for the Paper API: a scheduled task, implemented by the stand-in server.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
