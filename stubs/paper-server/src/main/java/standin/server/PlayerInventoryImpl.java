// Stand-in for the Paper server: a player's inventory. Slots 0-35 are storage (0-8 the hot bar), 36-39 armour
// (boots, leggings, chestplate, helmet) and 40 the off hand.
package standin.server;

import java.util.Arrays;
import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * No client picks the held slot here: it starts at 0 and moves only through setHeldItemSlot, where
 * on the real server the player's scrolling changes it too.
 */
final class PlayerInventoryImpl extends InventoryImpl implements PlayerInventory {
    private static final int BOOTS = 36;
    private static final int OFF_HAND = 40;

    private final PlayerImpl holder;
    private int heldSlot;

    PlayerInventoryImpl(PlayerImpl holder) {
        super(41, null);
        this.holder = holder;
    }

    @Override
    int storageSize() {
        return 36;
    }

    @Override
    public Location getLocation() {
        return holder.getLocation();
    }

    @Override
    public synchronized ItemStack[] getArmorContents() {
        return Arrays.copyOfRange(slots, BOOTS, OFF_HAND);
    }

    @Override
    public synchronized void setArmorContents(ItemStack[] items) {
        for (int i = 0; i < 4; i++) {
            slots[BOOTS + i] = items != null && i < items.length ? orNull(items[i]) : null;
        }
    }

    @Override
    public synchronized ItemStack[] getExtraContents() {
        return new ItemStack[] {slots[OFF_HAND]};
    }

    @Override
    public synchronized void setExtraContents(ItemStack[] items) {
        slots[OFF_HAND] = items != null && items.length > 0 ? orNull(items[0]) : null;
    }

    @Override
    public ItemStack getHelmet() {
        return getItem(BOOTS + 3);
    }

    @Override
    public void setHelmet(ItemStack helmet) {
        setItem(BOOTS + 3, helmet);
    }

    @Override
    public ItemStack getChestplate() {
        return getItem(BOOTS + 2);
    }

    @Override
    public void setChestplate(ItemStack chestplate) {
        setItem(BOOTS + 2, chestplate);
    }

    @Override
    public ItemStack getLeggings() {
        return getItem(BOOTS + 1);
    }

    @Override
    public void setLeggings(ItemStack leggings) {
        setItem(BOOTS + 1, leggings);
    }

    @Override
    public ItemStack getBoots() {
        return getItem(BOOTS);
    }

    @Override
    public void setBoots(ItemStack boots) {
        setItem(BOOTS, boots);
    }

    /** The held item; an empty hand holds air. */
    @Override
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldSlot);
        return item != null ? item : new ItemStack(org.bukkit.Material.AIR);
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        ItemStack item = getItem(OFF_HAND);
        return item != null ? item : new ItemStack(org.bukkit.Material.AIR);
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }

    @Override
    public int getHeldItemSlot() {
        return heldSlot;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        heldSlot = slot;
    }
}
