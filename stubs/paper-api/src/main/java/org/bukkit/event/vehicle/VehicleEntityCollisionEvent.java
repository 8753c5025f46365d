// Stand-in for the Paper API: a vehicle runs into an entity.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;

public class VehicleEntityCollisionEvent extends VehicleEvent implements Cancellable {
    private boolean collisionCancelled;
    private boolean pickupCancelled;
    private boolean cancelled;

    /**
     * Keeps no struck entity, and the two flags have no getters, unlike Paper's event.
     */
    public VehicleEntityCollisionEvent(Vehicle vehicle) {
        super(vehicle);
    }

    public void setCollisionCancelled(boolean collisionCancelled) {
        this.collisionCancelled = collisionCancelled;
    }

    public void setPickupCancelled(boolean pickupCancelled) {
        this.pickupCancelled = pickupCancelled;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
