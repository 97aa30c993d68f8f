package com.pelterio.util;

import java.util.Locale;

import org.bukkit.World;
import org.bukkit.WorldType;

/** Reading world environments and types from config files and commands. */
public final class Environments {

    private Environments() {
    }

    /** NORMAL, NETHER or THE_END with their usual aliases, ignoring case; null when unknown. */
    public static World.Environment parseStrict(String value) {
        if (value == null) {
            return null;
        }
        return switch (value.trim().toLowerCase(Locale.ROOT).replace('-', '_')) {
            case "normal", "overworld", "world" -> World.Environment.NORMAL;
            case "nether", "the_nether", "hell" -> World.Environment.NETHER;
            case "the_end", "end", "theend" -> World.Environment.THE_END;
            default -> null;
        };
    }

    /** NORMAL, FLAT, AMPLIFIED or LARGE_BIOMES, ignoring case; null when unknown. */
    public static WorldType parseTypeStrict(String value) {
        if (value == null) {
            return null;
        }
        return switch (value.trim().toLowerCase(Locale.ROOT).replace('-', '_')) {
            case "normal", "default" -> WorldType.NORMAL;
            case "flat" -> WorldType.FLAT;
            case "amplified" -> WorldType.AMPLIFIED;
            case "large_biomes", "largebiomes" -> WorldType.LARGE_BIOMES;
            default -> null;
        };
    }

    /** Follows the vanilla folder names: a {@code _nether} or {@code _the_end} suffix. */
    public static World.Environment guessFromName(String name) {
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (lower.endsWith("_nether")) {
            return World.Environment.NETHER;
        }
        if (lower.endsWith("_the_end") || lower.endsWith("_end")) {
            return World.Environment.THE_END;
        }
        return World.Environment.NORMAL;
    }
}
