// Stand-in for the Paper API: a living entity spawns.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

public class CreatureSpawnEvent extends EntitySpawnEvent {
    private final SpawnReason spawnReason;

    public CreatureSpawnEvent(LivingEntity spawnee, SpawnReason spawnReason) {
        super(spawnee);
        this.spawnReason = spawnReason;
    }

    public SpawnReason getSpawnReason() {
        return spawnReason;
    }

    public enum SpawnReason {
        /**
         * Paper lists many more spawn reasons; only CUSTOM exists here.
         */
        CUSTOM
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }
}
