// Stand-in for the Paper API: a slime.
package org.bukkit.entity;

public interface Slime extends Mob {
    void setSize(int size);
}
