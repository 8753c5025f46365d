// Stand-in for the Paper API: one firework explosion.
package org.bukkit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class FireworkEffect implements Serializable {
    /**
     * Only two of Bukkit's five shapes are declared; BALL, BURST and CREEPER are absent.
     */
    public enum Type {
        BALL_LARGE,
        STAR
    }

    private final boolean flicker;
    private final boolean trail;
    private final List<Color> colors;
    private final List<Color> fadeColors;
    private final Type type;

    private FireworkEffect(boolean flicker, boolean trail, List<Color> colors, List<Color> fadeColors, Type type) {
        this.flicker = flicker;
        this.trail = trail;
        this.colors = List.copyOf(colors);
        this.fadeColors = List.copyOf(fadeColors);
        this.type = type;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Type getType() {
        return type;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof FireworkEffect other && flicker == other.flicker && trail == other.trail
                && colors.equals(other.colors) && fadeColors.equals(other.fadeColors) && type == other.type;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(flicker, trail, colors, fadeColors, type);
    }

    public static final class Builder {
        private boolean flicker;
        private boolean trail;
        private final List<Color> colors = new ArrayList<>();
        private final List<Color> fadeColors = new ArrayList<>();
        /**
         * This builder starts from BALL_LARGE, whereas Bukkit's starts from BALL, so an effect
         * built without with(...) has a different shape.
         */
        private Type type = Type.BALL_LARGE;

        Builder() {
        }

        public Builder with(Type type) {
            if (type == null) {
                throw new IllegalArgumentException("Cannot have null type");
            }
            this.type = type;
            return this;
        }

        public Builder flicker(boolean flicker) {
            this.flicker = flicker;
            return this;
        }

        public Builder trail(boolean trail) {
            this.trail = trail;
            return this;
        }

        public Builder withColor(Color... colors) {
            this.colors.addAll(List.of(colors));
            return this;
        }

        public Builder withFade(Color... colors) {
            this.fadeColors.addAll(List.of(colors));
            return this;
        }

        public FireworkEffect build() {
            if (colors.isEmpty()) {
                throw new IllegalStateException("Firework effect must have at least one color");
            }
            return new FireworkEffect(flicker, trail, colors, fadeColors, type);
        }
    }
}
