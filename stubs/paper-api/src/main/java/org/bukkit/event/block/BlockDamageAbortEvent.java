// Stand-in for the Paper API: a player stops mining a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class BlockDamageAbortEvent extends BlockEvent {
    private final Player player;

    /**
     * Paper also passes the item in hand.
     */
    public BlockDamageAbortEvent(Player player, Block block) {
        super(block);
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
