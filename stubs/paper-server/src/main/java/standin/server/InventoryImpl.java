// Stand-in for the Paper server: an inventory of slots (a chest's, or a crafting grid); empty slots hold null.
package standin.server;

import java.util.Arrays;
import java.util.HashMap;
import org.bukkit.Location;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * A slot array where addItem first tops up similar stacks below their maximum and then fills empty
 * slots, returning what did not fit by argument index. setContents and setStorageContents empty
 * every slot past the given array.
 */
class InventoryImpl implements Inventory {
    final ItemStack[] slots;
    private final Location location;

    InventoryImpl(int size, Location location) {
        this.slots = new ItemStack[size];
        this.location = location;
    }

    /** The slots that addItem and firstEmpty use. */
    int storageSize() {
        return slots.length;
    }

    static ItemStack orNull(ItemStack item) {
        return item == null || item.getType().isAir() ? null : item;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public synchronized ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public synchronized void setItem(int index, ItemStack item) {
        // The stack itself is stored, so later changes to the caller's stack change this slot,
        // whereas Paper stores a copy.
        slots[index] = orNull(item);
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int left = item.getAmount();
            int max = item.getMaxStackSize();
            for (int s = 0; s < storageSize() && left > 0; s++) {
                ItemStack slot = slots[s];
                if (slot != null && slot.isSimilar(item) && slot.getAmount() < max) {
                    int moved = Math.min(left, max - slot.getAmount());
                    slot.setAmount(slot.getAmount() + moved);
                    left -= moved;
                }
            }
            for (int s = 0; s < storageSize() && left > 0; s++) {
                if (slots[s] == null) {
                    ItemStack stack = item.clone();
                    stack.setAmount(Math.min(left, max));
                    slots[s] = stack;
                    left -= stack.getAmount();
                }
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public synchronized ItemStack[] getContents() {
        return Arrays.copyOf(slots, slots.length);
    }

    @Override
    public synchronized void setContents(ItemStack[] items) {
        if (items.length > slots.length) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected "
                    + slots.length + " or less");
        }
        for (int i = 0; i < slots.length; i++) {
            slots[i] = i < items.length ? orNull(items[i]) : null;
        }
    }

    @Override
    public synchronized ItemStack[] getStorageContents() {
        return Arrays.copyOf(slots, storageSize());
    }

    @Override
    public synchronized void setStorageContents(ItemStack[] items) {
        if (items.length > storageSize()) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected "
                    + storageSize() + " or less");
        }
        for (int i = 0; i < storageSize(); i++) {
            slots[i] = i < items.length ? orNull(items[i]) : null;
        }
    }

    @Override
    public synchronized int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) {
            if (slots[i] == null) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public synchronized void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public Location getLocation() {
        return location == null ? null : location.clone();
    }

    /** A player's 2x2 crafting grid: slot 0 is the result, 1 to 4 the matrix. */
    static final class Crafting extends InventoryImpl implements CraftingInventory {
        Crafting() {
            super(5, null);
        }

        @Override
        public synchronized ItemStack[] getMatrix() {
            return Arrays.copyOfRange(slots, 1, slots.length);
        }

        @Override
        public synchronized void setMatrix(ItemStack[] contents) {
            for (int i = 1; i < slots.length; i++) {
                slots[i] = i - 1 < contents.length ? orNull(contents[i - 1]) : null;
            }
        }

        @Override
        public synchronized void setResult(ItemStack newResult) {
            slots[0] = orNull(newResult);
        }
    }
}
