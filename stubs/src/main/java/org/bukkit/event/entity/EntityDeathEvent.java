// Stand-in for the Paper API: an entity died.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDeathEvent extends EntityEvent {

    public EntityDeathEvent(Entity entity) {
        super(entity);
    }
}
