// Stand-in for the Paper API: the extra data of an item (name, enchantments, plug-in data).
package org.bukkit.inventory.meta;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends Cloneable, PersistentDataHolder {
    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    boolean hasEnchants();

    int getEnchantLevel(Enchantment ench);

    /** Adds the enchantment; beyond its maximum level only with ignoreLevelRestriction. True when the meta changed. */
    boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);

    ItemMeta clone();
}
