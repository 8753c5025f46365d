// Stand-in for the Paper API: an entity takes damage.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private final DamageCause cause;
    /**
     * Damage is final here and has no setter, unlike Paper's setDamage.
     */
    private final double damage;
    private boolean cancelled;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
        this.damage = damage;
    }

    public DamageCause getCause() {
        return cause;
    }

    public enum DamageCause {
        /**
         * Paper has more damage causes than these.
         */
        BLOCK_EXPLOSION,
        CRAMMING,
        DROWNING,
        ENTITY_ATTACK,
        ENTITY_EXPLOSION,
        ENTITY_SWEEP_ATTACK,
        FALL,
        FIRE,
        FIRE_TICK,
        FLY_INTO_WALL,
        HOT_FLOOR,
        KILL,
        LAVA,
        MAGIC,
        POISON,
        PROJECTILE,
        STARVATION,
        SUFFOCATION,
        VOID,
        WITHER
    }

    /** The damage after armour and effects; this stand-in applies no reductions. */
    public double getFinalDamage() {
        return damage;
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
