package com.pelterio.modules.worlds;

import org.bukkit.Difficulty;
import org.bukkit.World;
import org.bukkit.WorldType;

/**
 * One world the plugin registers, creates and keeps loaded.
 *
 * <p>{@code generator} is either empty (Bukkit's default generator) or a generator
 * spec in {@code plugin-name:generator-id} form. A null generator is stored as an
 * empty string.
 *
 * <p>{@code pvp}, {@code difficulty} and {@code spawn} are optional and may be null.
 */
public record ManagedWorld(
        String name,
        World.Environment environment,
        WorldType worldType,
        Long seed,
        String generator,
        boolean autoLoad,
        boolean createIfMissing,
        boolean resettable,
        Boolean pvp,
        Difficulty difficulty,
        SpawnPoint spawn) {

    /**
     * Normalises on every construction, copies included: name and generator are trimmed and null
     * becomes "", and a null environment or world type becomes NORMAL. These four accessors
     * therefore never return null. Seed, pvp, difficulty and spawn pass through unchanged, so null
     * means "not specified".
     */
    public ManagedWorld {
        name = name == null ? "" : name.trim();
        environment = environment == null ? World.Environment.NORMAL : environment;
        worldType = worldType == null ? WorldType.NORMAL : worldType;
        generator = generator == null ? "" : generator.trim();
    }

    /**
     * A registry entry for an existing world: default generator, auto-load on,
     * auto-create off and not resettable.
     */
    public static ManagedWorld imported(String name, World.Environment environment) {
        // Null seed, pvp, difficulty and spawn leave those settings to whatever the world already
        // has.
        return new ManagedWorld(name, environment, WorldType.NORMAL, null, "", true, false, false, null, null, null);
    }

    /**
     * A generator of only whitespace is trimmed to "" and counts as none.
     */
    public boolean hasGenerator() {
        return generator != null && !generator.isBlank();
    }

    /**
     * The plugin half of a {@code plugin-name:generator-id} spec, or the whole spec
     * when it has no separator.
     */
    public String generatorPluginName() {
        if (!hasGenerator()) {
            return "";
        }
        // The separator must come after at least one character. "gen:flat" gives "gen", while
        // ":flat" has no plugin part and returns the whole ":flat".
        int separator = generator.indexOf(':');
        return (separator > 0 ? generator.substring(0, separator) : generator).trim();
    }

    /**
     * Each with-method copies every other field and goes back through the normalising constructor.
     */
    public ManagedWorld withSpawn(SpawnPoint newSpawn) {
        return new ManagedWorld(name, environment, worldType, seed, generator, autoLoad,
                createIfMissing, resettable, pvp, difficulty, newSpawn);
    }

    public ManagedWorld withAutoLoad(boolean newAutoLoad) {
        return new ManagedWorld(name, environment, worldType, seed, generator, newAutoLoad,
                createIfMissing, resettable, pvp, difficulty, spawn);
    }

    /** A copy of this entry with the given seed. */
    public ManagedWorld withSeed(Long newSeed) {
        return new ManagedWorld(name, environment, worldType, newSeed, generator, autoLoad,
                createIfMissing, resettable, pvp, difficulty, spawn);
    }

    /** Plain-data spawn coordinates. */
    public record SpawnPoint(double x, double y, double z, float yaw, float pitch) {
    }
}
