// Stand-in for the Paper API: the terrain type a world is generated with.
package org.bukkit;

public enum WorldType {
    NORMAL, FLAT, LARGE_BIOMES, AMPLIFIED
}
