// Stand-in for the Paper API: a creeper.
package org.bukkit.entity;

public interface Creeper extends Monster {
    void setPowered(boolean value);
}
