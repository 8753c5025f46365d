// Stand-in for the Paper API: a player leaves.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    /**
     * Takes no quit message, unlike Paper's event, which carries one.
     */
    public PlayerQuitEvent(Player who) {
        super(who);
    }
}
