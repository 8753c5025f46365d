// Stand-in for the Paper API: an inventory that a player has open, implemented by the stand-in server.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();

    HumanEntity getPlayer();
}
