// Stand-in for the Paper API: only unregisterAll is kept. It hands the listener to the stand-in server, which
// sets the handler when it starts.
package org.bukkit.event;

import java.util.function.Consumer;

public final class HandlerList {
    private static Consumer<Listener> unregisterHandler;

    private HandlerList() {
    }

    /** Set by the stand-in server: removes every handler of a listener. */
    public static void setUnregisterHandler(Consumer<Listener> handler) {
        unregisterHandler = handler;
    }

    public static void unregisterAll(Listener listener) {
        // Throws when no server has set a handler; Paper's unregisterAll never throws this.
        if (unregisterHandler == null) {
            throw new IllegalStateException("No server has set the unregister handler");
        }
        unregisterHandler.accept(listener);
    }
}
