// Stand-in for the Paper API: what a mob wears and holds, implemented by the stand-in server.
package org.bukkit.inventory;

public interface EntityEquipment {
    void setItemInMainHand(ItemStack item);

    void setItemInMainHandDropChance(float chance);

    void setItemInOffHandDropChance(float chance);

    void setHelmet(ItemStack helmet);

    void setHelmetDropChance(float chance);

    void setChestplate(ItemStack chestplate);

    void setChestplateDropChance(float chance);

    void setLeggings(ItemStack leggings);

    void setLeggingsDropChance(float chance);

    void setBoots(ItemStack boots);

    void setBootsDropChance(float chance);

    void clear();
}
