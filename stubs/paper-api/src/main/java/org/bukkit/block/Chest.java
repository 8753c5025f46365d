// Stand-in for the Paper API: the state of a chest block.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public interface Chest extends TileState {
    Inventory getBlockInventory();
}
