// Stand-in for the Paper API: the hand (or armour slot) an action uses.
package org.bukkit.inventory;

public enum EquipmentSlot {
    /**
     * Only HAND here, while Paper also lists OFF_HAND and the armour slots.
     */
    HAND
}
