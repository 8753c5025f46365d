// Stand-in for the Paper API: a block spreads (fire, grass, ...).
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockSpreadEvent extends BlockFormEvent {
    /**
     * No source block is kept, unlike Paper.
     */
    public BlockSpreadEvent(Block block) {
        super(block);
    }
}
