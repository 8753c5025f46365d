// Stand-in for the Paper API: block data with a fluid or fill level.
package org.bukkit.block.data;

public interface Levelled extends BlockData {
    void setLevel(int level);
}
