// Stand-in for the Paper API: an enderman.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

public interface Enderman extends Monster {
    void setCarriedBlock(BlockData blockData);
}
