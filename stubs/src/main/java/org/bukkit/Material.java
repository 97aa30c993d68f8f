// Stand-in for the Paper API: the block and item types PelteRio and its default files name.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(Kind.BLOCK, 64),
    STONE(Kind.SOLID, 64),
    DIRT(Kind.SOLID, 64),
    GRASS_BLOCK(Kind.SOLID, 64),
    BEDROCK(Kind.SOLID, 64),
    NETHERRACK(Kind.SOLID, 64),
    END_STONE(Kind.SOLID, 64),
    OBSIDIAN(Kind.SOLID, 64),
    END_GATEWAY(Kind.BLOCK, 64),
    SHORT_GRASS(Kind.BLOCK, 64),
    TALL_GRASS(Kind.BLOCK, 64),
    ECHO_SHARD(Kind.ITEM, 64),
    DIAMOND(Kind.ITEM, 64),
    ARROW(Kind.ITEM, 64),
    ELYTRA(Kind.ITEM, 1),
    DIAMOND_SWORD(Kind.ITEM, 1);

    /** All the stand-in needs to know of a type: item only, block, or solid block. */
    private enum Kind {
        ITEM, BLOCK, SOLID
    }

    private final Kind kind;
    private final int maxStackSize;

    Material(Kind kind, int maxStackSize) {
        this.kind = kind;
        this.maxStackSize = maxStackSize;
    }

    public boolean isBlock() {
        return kind != Kind.ITEM;
    }

    public boolean isSolid() {
        return kind == Kind.SOLID;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    /** Finds a type by name, ignoring case and a {@code minecraft:} prefix; null if unknown. */
    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        String key = name.trim().toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        key = key.replace(' ', '_');
        for (Material material : values()) {
            if (material.name().equals(key)) {
                return material;
            }
        }
        return null;
    }
}
