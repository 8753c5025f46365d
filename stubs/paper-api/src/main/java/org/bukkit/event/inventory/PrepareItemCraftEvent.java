// Stand-in for the Paper API: the items of a crafting grid change, before the result is shown.
package org.bukkit.event.inventory;

import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;

public class PrepareItemCraftEvent extends InventoryEvent {
    private final CraftingInventory what;

    /**
     * Paper also passes whether it is a repair.
     */
    public PrepareItemCraftEvent(CraftingInventory what, InventoryView view) {
        super(view);
        this.what = what;
    }

    @Override
    public CraftingInventory getInventory() {
        return what;
    }
}
