// Stand-in for the Paper API: boss bar colours.
package org.bukkit.boss;

public enum BarColor {
    BLUE,
    GREEN,
    PURPLE,
    RED,
    YELLOW
}
