// Stand-in for the Paper API: the base types of potions.
package org.bukkit.potion;

/**
 * Only three of the server's potion types exist here.
 */
public enum PotionType {
    WATER,
    HEALING,
    STRONG_HEALING
}
