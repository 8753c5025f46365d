// Stand-in for the Paper API: block data of a lantern.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Waterlogged;

public interface Lantern extends Waterlogged {
    void setHanging(boolean hanging);
}
