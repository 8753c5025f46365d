// Stand-in for the Paper API: the order in which handlers run, lowest first; MONITOR runs last and only watches.
package org.bukkit.event;

public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
