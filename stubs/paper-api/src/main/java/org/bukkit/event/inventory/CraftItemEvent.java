// Stand-in for the Paper API: a player takes the result of a crafting grid.
package org.bukkit.event.inventory;

import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class CraftItemEvent extends InventoryClickEvent {
    public CraftItemEvent(InventoryView view, ItemStack currentItem, ItemStack cursor) {
        // No recipe is kept, unlike Paper's getRecipe.
        super(view, currentItem, cursor, -1);
    }

    @Override
    public CraftingInventory getInventory() {
        return (CraftingInventory) getView().getTopInventory();
    }
}
