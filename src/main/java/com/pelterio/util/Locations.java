package com.pelterio.util;

import org.bukkit.Location;
import org.bukkit.World;

/** Location helpers. */
public final class Locations {

    private Locations() {
    }

    /** A spot to stand at the location's x and z, on top of the highest block, keeping the view. */
    public static Location safeSpot(World world, Location at) {
        if (world == null || at == null) {
            return null;
        }
        int x = at.getBlockX();
        int z = at.getBlockZ();
        // Centred on the block, one above the highest solid block, so the player is not stuck in it.
        return new Location(world, x + 0.5, world.getHighestBlockYAt(x, z) + 1, z + 0.5, at.getYaw(), at.getPitch());
    }
}
