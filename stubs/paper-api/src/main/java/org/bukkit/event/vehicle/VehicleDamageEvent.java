// Stand-in for the Paper API: a vehicle takes damage.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;

public class VehicleDamageEvent extends VehicleEvent implements Cancellable {
    private boolean cancelled;

    /**
     * Keeps no attacker or damage amount, unlike Paper's event.
     */
    public VehicleDamageEvent(Vehicle vehicle) {
        super(vehicle);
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
