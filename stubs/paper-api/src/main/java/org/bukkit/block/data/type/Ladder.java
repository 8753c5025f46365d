// Stand-in for the Paper API: block data of a ladder.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Waterlogged;

public interface Ladder extends Directional, Waterlogged {
}
