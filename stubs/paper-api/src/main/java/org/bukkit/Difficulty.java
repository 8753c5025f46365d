// Stand-in for the Paper API: world difficulty.
package org.bukkit;

/**
 * HARD is absent here, unlike Bukkit's four difficulties.
 */
public enum Difficulty {
    PEACEFUL,
    EASY,
    NORMAL
}
