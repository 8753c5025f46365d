// Stand-in for the Paper API: the potion effect types that the plug-in names. Serialized by key, so a read-back
// type is the same constant.
package org.bukkit.potion;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import org.bukkit.NamespacedKey;

/**
 * Java-serializable here, with readResolve keeping the constants unique; Paper's type is not
 * Java-serializable, and the server has many more types than these twenty, so here getByKey and
 * getByName give null for any other.
 */
public final class PotionEffectType implements Serializable {
    public static final PotionEffectType SPEED = new PotionEffectType("speed");
    public static final PotionEffectType SLOWNESS = new PotionEffectType("slowness");
    public static final PotionEffectType HASTE = new PotionEffectType("haste");
    public static final PotionEffectType MINING_FATIGUE = new PotionEffectType("mining_fatigue");
    public static final PotionEffectType STRENGTH = new PotionEffectType("strength");
    public static final PotionEffectType INSTANT_HEALTH = new PotionEffectType("instant_health");
    public static final PotionEffectType JUMP_BOOST = new PotionEffectType("jump_boost");
    public static final PotionEffectType NAUSEA = new PotionEffectType("nausea");
    public static final PotionEffectType REGENERATION = new PotionEffectType("regeneration");
    public static final PotionEffectType RESISTANCE = new PotionEffectType("resistance");
    public static final PotionEffectType FIRE_RESISTANCE = new PotionEffectType("fire_resistance");
    public static final PotionEffectType BLINDNESS = new PotionEffectType("blindness");
    public static final PotionEffectType NIGHT_VISION = new PotionEffectType("night_vision");
    public static final PotionEffectType WEAKNESS = new PotionEffectType("weakness");
    public static final PotionEffectType WITHER = new PotionEffectType("wither");
    public static final PotionEffectType ABSORPTION = new PotionEffectType("absorption");
    public static final PotionEffectType GLOWING = new PotionEffectType("glowing");
    public static final PotionEffectType LEVITATION = new PotionEffectType("levitation");
    public static final PotionEffectType SLOW_FALLING = new PotionEffectType("slow_falling");
    public static final PotionEffectType DARKNESS = new PotionEffectType("darkness");

    private static final List<PotionEffectType> VALUES = List.of(
            SPEED, SLOWNESS, HASTE, MINING_FATIGUE, STRENGTH, INSTANT_HEALTH, JUMP_BOOST, NAUSEA,
            REGENERATION, RESISTANCE, FIRE_RESISTANCE, BLINDNESS, NIGHT_VISION, WEAKNESS, WITHER, ABSORPTION,
            GLOWING, LEVITATION, SLOW_FALLING, DARKNESS);

    private final NamespacedKey key;

    private PotionEffectType(String key) {
        this.key = NamespacedKey.minecraft(key);
    }

    public NamespacedKey getKey() {
        return key;
    }

    /** The name of the constant, e.g. SLOWNESS. */
    public String getName() {
        return key.getKey().toUpperCase(Locale.ROOT);
    }

    public static PotionEffectType getByKey(NamespacedKey key) {
        for (PotionEffectType type : VALUES) {
            if (type.key.equals(key)) {
                return type;
            }
        }
        return null;
    }

    public static PotionEffectType getByName(String name) {
        for (PotionEffectType type : VALUES) {
            if (type.getName().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }

    private Object readResolve() throws ObjectStreamException {
        PotionEffectType type = getByKey(key);
        if (type == null) {
            throw new InvalidObjectException("Unknown potion effect type " + key);
        }
        return type;
    }

    @Override
    public String toString() {
        return "PotionEffectType[" + key + "]";
    }
}
