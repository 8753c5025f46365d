// Stand-in for the Paper API: an arrow-like projectile.
package org.bukkit.entity;

public interface AbstractArrow extends Projectile {
    enum PickupStatus {
        DISALLOWED
    }

    void setPickupStatus(PickupStatus status);
}
