// Stand-in for the Paper API: not in the real API; the in-memory item metas that ItemStack hands out.
// forMaterial picks the kind: potions get a PotionMeta, enchanted books an EnchantmentStorageMeta; every
// meta is also a Damageable, as in the game.
package org.bukkit.inventory.meta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Objects;
import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.SimplePersistentDataContainer;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;

public class SimpleItemMeta implements Damageable, Serializable {
    private String displayName;
    private LinkedHashMap<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private int damage;
    private SimplePersistentDataContainer container = new SimplePersistentDataContainer();

    /** A new, empty meta of the kind that items of the material carry; null for air, which has none. */
    public static ItemMeta forMaterial(Material material) {
        if (material.isAir()) {
            return null;
        }
        // Only potions and splash potions get Potion here, and nothing gets Firework, while in
        // Paper lingering potions and tipped arrows carry a PotionMeta and firework rockets a
        // FireworkMeta, so casting their metas to those types fails here.
        return switch (material) {
            case POTION, SPLASH_POTION -> new Potion();
            case ENCHANTED_BOOK -> new EnchantmentStorage();
            default -> new SimpleItemMeta();
        };
    }

    /** True when the meta holds nothing, so that an item with it equals an item without meta. */
    public boolean isEmpty() {
        return displayName == null && enchants.isEmpty() && damage == 0 && container.isEmpty();
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name;
    }

    @Override
    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    @Override
    public int getEnchantLevel(Enchantment ench) {
        return enchants.getOrDefault(ench, 0);
    }

    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        return addTo(enchants, ench, level, ignoreLevelRestriction);
    }

    static boolean addTo(LinkedHashMap<Enchantment, Integer> map, Enchantment ench, int level, boolean ignoreLimit) {
        if (!ignoreLimit && (level < 1 || level > ench.getMaxLevel())) {
            return false;
        }
        Integer old = map.put(ench, level);
        return old == null || old != level;
    }

    @Override
    public void setDamage(int damage) {
        this.damage = damage;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return container;
    }

    @Override
    public SimpleItemMeta clone() {
        try {
            SimpleItemMeta clone = (SimpleItemMeta) super.clone();
            clone.enchants = new LinkedHashMap<>(enchants);
            clone.container = new SimplePersistentDataContainer(container);
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SimpleItemMeta other && other.getClass() == getClass()
                && Objects.equals(displayName, other.displayName) && enchants.equals(other.enchants)
                && damage == other.damage && container.equals(other.container);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, enchants, damage, container);
    }

    /** The meta of a potion: its base type and extra effects. */
    public static class Potion extends SimpleItemMeta implements PotionMeta {
        private PotionType basePotionType;
        private ArrayList<PotionEffect> customEffects = new ArrayList<>();

        @Override
        public boolean isEmpty() {
            return super.isEmpty() && basePotionType == null && customEffects.isEmpty();
        }

        @Override
        public PotionType getBasePotionType() {
            return basePotionType;
        }

        @Override
        public void setBasePotionType(PotionType type) {
            this.basePotionType = type;
        }

        /** Adds the effect; one of the same type is replaced only with overwrite. True when the meta changed. */
        @Override
        public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
            for (int i = 0; i < customEffects.size(); i++) {
                if (customEffects.get(i).getType().equals(effect.getType())) {
                    if (!overwrite || customEffects.get(i).equals(effect)) {
                        return false;
                    }
                    customEffects.set(i, effect);
                    return true;
                }
            }
            return customEffects.add(effect);
        }

        @Override
        public Potion clone() {
            Potion clone = (Potion) super.clone();
            clone.customEffects = new ArrayList<>(customEffects);
            return clone;
        }

        @Override
        public boolean equals(Object obj) {
            return super.equals(obj) && obj instanceof Potion other && basePotionType == other.basePotionType
                    && customEffects.equals(other.customEffects);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), basePotionType, customEffects);
        }
    }

    /** The meta of an enchanted book: the enchantments it stores. */
    public static class EnchantmentStorage extends SimpleItemMeta implements EnchantmentStorageMeta {
        private LinkedHashMap<Enchantment, Integer> storedEnchants = new LinkedHashMap<>();

        @Override
        public boolean isEmpty() {
            return super.isEmpty() && storedEnchants.isEmpty();
        }

        @Override
        public boolean addStoredEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
            return addTo(storedEnchants, ench, level, ignoreLevelRestriction);
        }

        @Override
        public EnchantmentStorage clone() {
            EnchantmentStorage clone = (EnchantmentStorage) super.clone();
            clone.storedEnchants = new LinkedHashMap<>(storedEnchants);
            return clone;
        }

        @Override
        public boolean equals(Object obj) {
            return super.equals(obj) && obj instanceof EnchantmentStorage other
                    && storedEnchants.equals(other.storedEnchants);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), storedEnchants);
        }
    }

    /** The meta of a firework rocket: its explosions and flight power (0 to 255). */
    public static class Firework extends SimpleItemMeta implements FireworkMeta {
        private ArrayList<FireworkEffect> effects = new ArrayList<>();
        private int power;

        @Override
        public boolean isEmpty() {
            return super.isEmpty() && effects.isEmpty() && power == 0;
        }

        @Override
        public void addEffect(FireworkEffect effect) {
            effects.add(Objects.requireNonNull(effect, "effect"));
        }

        @Override
        public void setPower(int power) {
            if (power < 0 || power > 255) {
                throw new IllegalArgumentException("Power must be between 0 and 255: " + power);
            }
            this.power = power;
        }

        @Override
        public Firework clone() {
            Firework clone = (Firework) super.clone();
            clone.effects = new ArrayList<>(effects);
            return clone;
        }

        @Override
        public boolean equals(Object obj) {
            return super.equals(obj) && obj instanceof Firework other && effects.equals(other.effects)
                    && power == other.power;
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), effects, power);
        }
    }
}
