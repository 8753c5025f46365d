// Stand-in for the Paper API: an entity that explodes.
package org.bukkit.entity;

public interface Explosive extends Entity {
    void setIsIncendiary(boolean isIncendiary);
}
