// Stand-in for the Paper API: the enchantments that the plug-in names. Serialized by key, so a read-back
// enchantment is the same constant.
package org.bukkit.enchantments;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.List;
import org.bukkit.NamespacedKey;

/**
 * Serializable only in this stub, with six constants; Bukkit's enchantments are registry entries
 * and not Serializable.
 */
public final class Enchantment implements Serializable {
    public static final Enchantment PROTECTION = new Enchantment("protection", 4);
    public static final Enchantment FEATHER_FALLING = new Enchantment("feather_falling", 4);
    public static final Enchantment SHARPNESS = new Enchantment("sharpness", 5);
    public static final Enchantment EFFICIENCY = new Enchantment("efficiency", 5);
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking", 3);
    public static final Enchantment INFINITY = new Enchantment("infinity", 1);

    private static final List<Enchantment> VALUES =
            List.of(PROTECTION, FEATHER_FALLING, SHARPNESS, EFFICIENCY, UNBREAKING, INFINITY);

    private final NamespacedKey key;
    private final int maxLevel;

    private Enchantment(String key, int maxLevel) {
        this.key = NamespacedKey.minecraft(key);
        this.maxLevel = maxLevel;
    }

    public NamespacedKey getKey() {
        return key;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    private Object readResolve() throws ObjectStreamException {
        for (Enchantment enchantment : VALUES) {
            if (enchantment.key.equals(key)) {
                return enchantment;
            }
        }
        throw new InvalidObjectException("Unknown enchantment " + key);
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + "]";
    }
}
