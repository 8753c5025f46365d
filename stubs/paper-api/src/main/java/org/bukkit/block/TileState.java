// Stand-in for the Paper API: the state of a block that holds extra data.
package org.bukkit.block;

public interface TileState extends BlockState {
}
