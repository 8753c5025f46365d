// Stand-in for the Paper API: the base of all events. The stand-in server dispatches events by reflection over
// @EventHandler methods, so there is no handler-list machinery here.
package org.bukkit.event;

public abstract class Event {
    /** How an event treats an action: denied, left to the default, or allowed. */
    public enum Result {
        DENY,
        DEFAULT,
        ALLOW
    }

    /**
     * Unlike Paper's Event, no asynchronous flag is kept here.
     */
    protected Event() {
    }
}
