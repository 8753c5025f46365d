// Stand-in for the Paper API: a mob's pathfinder, implemented by the stand-in server.
package com.destroystokyo.paper.entity;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;

public interface Pathfinder {
    boolean moveTo(Location location, double speed);

    boolean moveTo(LivingEntity target, double speed);
}
