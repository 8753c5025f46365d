// Stand-in for the Paper API: a block forms by world conditions (snow, ice, ...).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockFormEvent extends BlockEvent implements Cancellable {
    private boolean cancelled;

    /**
     * Paper's form event also carries the new state; none here.
     */
    public BlockFormEvent(Block block) {
        super(block);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
