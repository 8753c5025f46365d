// Stand-in for the Paper API: an entity in a world, implemented by the stand-in server.
package org.bukkit.entity;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Nameable;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.metadata.Metadatable;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Unlike Paper's Entity, this interface does not extend PersistentDataHolder, so its entities
 * offer no persistent data container.
 */
public interface Entity extends Metadatable, CommandSender, Nameable {
    UUID getUniqueId();

    EntityType getType();

    World getWorld();

    Location getLocation();

    boolean teleport(Location location);

    Vector getVelocity();

    void setVelocity(Vector velocity);

    BoundingBox getBoundingBox();

    BlockFace getFacing();

    boolean isOnGround();

    boolean isValid();

    boolean isDead();

    void remove();

    int getTicksLived();

    float getFallDistance();

    void setFallDistance(float distance);

    int getFireTicks();

    void setFireTicks(int ticks);

    void setVisualFire(boolean fire);

    int getFreezeTicks();

    void setFreezeTicks(int ticks);

    boolean isInvulnerable();

    void setInvulnerable(boolean flag);

    void setGlowing(boolean flag);

    void setGravity(boolean gravity);

    void setSilent(boolean flag);

    void setPersistent(boolean persistent);

    void setCustomNameVisible(boolean flag);

    Set<String> getScoreboardTags();

    boolean addScoreboardTag(String tag);

    List<Entity> getPassengers();

    boolean addPassenger(Entity passenger);

    boolean eject();

    boolean leaveVehicle();

    EntityDamageEvent getLastDamageCause();
}
