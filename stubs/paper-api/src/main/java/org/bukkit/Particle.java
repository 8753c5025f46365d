// Stand-in for the Paper API: the particles that the plug-in spawns.
package org.bukkit;

/**
 * Only the particles listed are declared; Bukkit's enum has many more, so ordinals differ.
 */
public enum Particle {
    ASH,
    BLOCK,
    BUBBLE_POP,
    CLOUD,
    CRIT,
    DRAGON_BREATH,
    DUST,
    ELECTRIC_SPARK,
    ENCHANT,
    ENCHANTED_HIT,
    END_ROD,
    EXPLOSION,
    EXPLOSION_EMITTER,
    FIREWORK,
    FLAME,
    GLOW,
    HAPPY_VILLAGER,
    HEART,
    LAVA,
    NOTE,
    POOF,
    PORTAL,
    REVERSE_PORTAL,
    SCULK_SOUL,
    SMOKE,
    SNOWFLAKE,
    SOUL_FIRE_FLAME,
    SPLASH,
    SWEEP_ATTACK,
    TOTEM_OF_UNDYING;

    /** The data for {@link #DUST}: a colour and a size. */
    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            if (color == null) {
                throw new IllegalArgumentException("color");
            }
            this.color = color;
            this.size = size;
        }

        public Color getColor() {
            return color;
        }

        public float getSize() {
            return size;
        }
    }
}
