// Stand-in for the Paper API: an ARGB colour.
package org.bukkit;

public final class Color implements java.io.Serializable {
    public static final Color WHITE = fromRGB(0xFFFFFF);
    public static final Color AQUA = fromRGB(0x00FFFF);
    public static final Color BLUE = fromRGB(0x0000FF);
    public static final Color FUCHSIA = fromRGB(0xFF00FF);
    public static final Color LIME = fromRGB(0x00FF00);
    public static final Color MAROON = fromRGB(0x800000);
    public static final Color ORANGE = fromRGB(0xFFA500);
    public static final Color RED = fromRGB(0xFF0000);
    public static final Color YELLOW = fromRGB(0xFFFF00);

    private final int argb;

    private Color(int argb) {
        this.argb = argb;
    }

    public static Color fromRGB(int rgb) {
        // Bits above the low 24 are silently masked off here, whereas Bukkit's fromRGB throws
        // IllegalArgumentException for them.
        return new Color(0xFF000000 | (rgb & 0xFFFFFF));
    }

    public static Color fromARGB(int alpha, int red, int green, int blue) {
        checkComponent(alpha, "Alpha");
        checkComponent(red, "Red");
        checkComponent(green, "Green");
        checkComponent(blue, "Blue");
        return new Color(alpha << 24 | red << 16 | green << 8 | blue);
    }

    private static void checkComponent(int value, String name) {
        if (value < 0 || value > 255) {
            throw new IllegalArgumentException(name + " is not between 0-255: " + value);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Color other && other.argb == argb;
    }

    @Override
    public int hashCode() {
        return argb;
    }

    @Override
    public String toString() {
        return "Color:[argb0x" + Integer.toHexString(argb).toUpperCase() + "]";
    }
}
