// Stand-in for the Paper API: a crafting grid and its result, implemented by the stand-in server.
package org.bukkit.inventory;

public interface CraftingInventory extends Inventory {
    ItemStack[] getMatrix();

    void setMatrix(ItemStack[] contents);

    void setResult(ItemStack newResult);
}
