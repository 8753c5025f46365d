// Stand-in for the Paper API: the dye colours.
package org.bukkit;

/**
 * Only twelve of the sixteen dyes are declared. GRAY, LIGHT_GRAY, PURPLE and BROWN are absent, so
 * ordinals differ from Bukkit's.
 */
public enum DyeColor {
    WHITE,
    ORANGE,
    MAGENTA,
    LIGHT_BLUE,
    YELLOW,
    LIME,
    PINK,
    CYAN,
    BLUE,
    GREEN,
    RED,
    BLACK
}
