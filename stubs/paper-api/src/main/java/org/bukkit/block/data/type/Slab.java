// Stand-in for the Paper API: block data of a slab.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Waterlogged;

public interface Slab extends Waterlogged {
    /**
     * Only TOP is declared; Bukkit also has BOTTOM and DOUBLE.
     */
    enum Type {
        TOP
    }

    void setType(Type type);
}
