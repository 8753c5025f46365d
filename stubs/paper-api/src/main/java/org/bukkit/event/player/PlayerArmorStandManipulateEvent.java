// Stand-in for the Paper API: a player takes or puts an item on an armour stand.
package org.bukkit.event.player;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerArmorStandManipulateEvent extends PlayerInteractEntityEvent {
    /**
     * No player item, stand item or slot, unlike Paper.
     */
    public PlayerArmorStandManipulateEvent(Player who, ArmorStand clickedEntity, EquipmentSlot hand) {
        super(who, clickedEntity, hand);
    }

    @Override
    public ArmorStand getRightClicked() {
        return (ArmorStand) super.getRightClicked();
    }
}
