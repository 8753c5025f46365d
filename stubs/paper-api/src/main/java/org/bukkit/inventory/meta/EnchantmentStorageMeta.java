// Stand-in for the Paper API: the meta of an enchanted book, which stores enchantments.
package org.bukkit.inventory.meta;

import org.bukkit.enchantments.Enchantment;

public interface EnchantmentStorageMeta extends ItemMeta {
    boolean addStoredEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);

    EnchantmentStorageMeta clone();
}
