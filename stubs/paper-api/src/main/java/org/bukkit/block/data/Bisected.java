// Stand-in for the Paper API: block data of a two-block-tall block.
package org.bukkit.block.data;

public interface Bisected extends BlockData {
    enum Half {
        TOP,
        BOTTOM
    }

    void setHalf(Half half);
}
