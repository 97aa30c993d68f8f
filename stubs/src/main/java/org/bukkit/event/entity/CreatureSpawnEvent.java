// Stand-in for the Paper API: a creature (here: a dragon) is spawning; cancelling removes it.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class CreatureSpawnEvent extends EntityEvent implements Cancellable {

    public CreatureSpawnEvent(Entity entity) {
        super(entity);
    }
}
