package com.pelterio.modules.gateway;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.Location;

/**
 * A portal a player built with a keystone, anchored at one block of its source world.
 */
public record GatewayPortal(
        String id,
        UUID owner,
        String ownerName,
        String sourceWorld,
        int x,
        int y,
        int z,
        long createdAt) {

    /** The anchor block in the same form as {@link #key(Location)}, so lookups can compare them. */
    public String anchorKey() {
        return key(sourceWorld, x, y, z);
    }

    /** The key of the block at this location, or null without a location or world. */
    public static String key(Location location) {
        if (location == null || location.getWorld() == null) {
            return null;
        }
        return key(location.getWorld().getName(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    private static String key(String world, int x, int y, int z) {
        // World names compare without regard to case.
        return world.toLowerCase(Locale.ROOT) + ":" + x + ":" + y + ":" + z;
    }
}
