// Stand-in for the Paper API: a block event that may drop experience.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockExpEvent extends BlockEvent {
    private int exp;

    public BlockExpEvent(Block block, int exp) {
        super(block);
        this.exp = exp;
    }

    /**
     * Paper also offers getExpToDrop; this stub has no getter.
     */
    public void setExpToDrop(int exp) {
        this.exp = exp;
    }
}
