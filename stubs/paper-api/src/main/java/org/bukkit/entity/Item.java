// Stand-in for the Paper API: a dropped item.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();

    void setPickupDelay(int delay);

    void setUnlimitedLifetime(boolean unlimited);
}
