// Stand-in for the Paper API: one body part of a dragon; hits on it count for the dragon.
package org.bukkit.entity;

public class ComplexEntityPart extends Entity {

    private final Entity parent;
    private final String part;

    public ComplexEntityPart(Entity parent, String part) {
        super(parent.getLocation());
        this.parent = parent;
        this.part = part;
    }

    public Entity getParent() {
        return parent;
    }

    @Override
    public org.bukkit.Location getLocation() {
        return parent.getLocation();
    }

    @Override
    public org.bukkit.World getWorld() {
        return parent.getWorld();
    }

    @Override
    public boolean isValid() {
        return parent.isValid();
    }

    @Override
    public String toString() {
        return part;
    }
}
