// Stand-in for the Paper API: block data that can be powered.
package org.bukkit.block.data;

public interface Powerable extends BlockData {
    void setPowered(boolean powered);
}
