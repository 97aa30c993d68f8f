// Stand-in for the Paper API: something in a world.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

/** A plain class here; a world finds its entities by asking each where it is and whether it is valid. */
public class Entity {

    private final UUID id = UUID.randomUUID();
    private final PersistentDataContainer data = new PersistentDataContainer();
    private Location location;
    private boolean removed;
    private Component customName;

    public Entity(Location at) {
        this.location = at.clone();
    }

    public UUID getUniqueId() {
        return id;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location.clone();
    }

    /** Moves the entity, into another world too. */
    public boolean teleport(Location to) {
        location = to.clone();
        to.getWorld().addEntity(this);
        return true;
    }

    public void remove() {
        removed = true;
    }

    public boolean isDead() {
        return removed;
    }

    public boolean isValid() {
        return !isDead();
    }

    /** Accepted and ignored: the stand-in saves no entity but a living dragon. */
    public void setPersistent(boolean persistent) {
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public Component customName() {
        return customName;
    }

    public void customName(Component name) {
        this.customName = name;
    }
}
