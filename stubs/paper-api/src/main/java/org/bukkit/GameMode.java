// Stand-in for the Paper API: a player's game mode.
package org.bukkit;

/**
 * ADVENTURE is absent, so SPECTATOR's ordinal differs from Bukkit's.
 */
public enum GameMode {
    CREATIVE,
    SURVIVAL,
    SPECTATOR
}
