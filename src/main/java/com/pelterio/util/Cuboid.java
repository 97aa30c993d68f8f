package com.pelterio.util;

import org.bukkit.Location;

/**
 * A box of whole blocks in one world, corners included. The world is kept by name, so a cuboid
 * outlives the world being unloaded or reset.
 */
public record Cuboid(String world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

    /**
     * The box spanned by two corners, in either order.
     *
     * @return the cuboid, or null when the corners are in different worlds
     */
    public static Cuboid between(Location one, Location two) {
        if (one.getWorld() == null || two.getWorld() == null
                || !WorldNames.equal(one.getWorld().getName(), two.getWorld().getName())) {
            return null;
        }
        return new Cuboid(one.getWorld().getName(),
                Math.min(one.getBlockX(), two.getBlockX()),
                Math.min(one.getBlockY(), two.getBlockY()),
                Math.min(one.getBlockZ(), two.getBlockZ()),
                Math.max(one.getBlockX(), two.getBlockX()),
                Math.max(one.getBlockY(), two.getBlockY()),
                Math.max(one.getBlockZ(), two.getBlockZ()));
    }

    /** Whether the block at the location lies inside the box. */
    public boolean contains(Location location) {
        if (location == null || location.getWorld() == null
                || !WorldNames.equal(world, location.getWorld().getName())) {
            return false;
        }
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    /** For example {@code world_the_end 0,60,0 -> 10,70,10}. */
    public String describe() {
        return world + " " + minX + "," + minY + "," + minZ + " -> " + maxX + "," + maxY + "," + maxZ;
    }
}
