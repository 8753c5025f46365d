// Stand-in for the Paper API: an entity sets another on fire.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityCombustByEntityEvent extends EntityCombustEvent {
    /**
     * No combuster is kept, unlike Paper.
     */
    public EntityCombustByEntityEvent(Entity combustee) {
        super(combustee);
    }
}
