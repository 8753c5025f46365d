// Stand-in for the Paper API: a player joins.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    /**
     * Takes no join message, unlike Paper's event, which carries one.
     */
    public PlayerJoinEvent(Player playerJoined) {
        super(playerJoined);
    }
}
