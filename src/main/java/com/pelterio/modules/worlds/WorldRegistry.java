package com.pelterio.modules.worlds;

import com.pelterio.storage.YamlStore;
import com.pelterio.util.Environments;
import com.pelterio.util.WorldNames;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Difficulty;
import org.bukkit.World;
import org.bukkit.WorldType;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/**
 * Reads and writes {@code worlds.yml} — the list of worlds PelteRio manages.
 */
public final class WorldRegistry {
    private final YamlStore store;
    private final Logger logger;
    /**
     * Keyed by WorldNames.key(name), so lookups ignore the spelling differences that key folds.
     * Insertion order drives all(), names() and the save order.
     */
    private final Map<String, ManagedWorld> worlds = new LinkedHashMap<>();

    public WorldRegistry(Plugin plugin) {
        this.store = new YamlStore(plugin, "worlds.yml");
        this.logger = plugin.getLogger();
    }

    /**
     * Whether {@code worlds.yml} does not exist yet. Must be asked before {@link #load()}.
     */
    public boolean isFreshInstall() {
        return !store.exists();
    }

    /** Re-reads {@code worlds.yml} from disk. */
    public synchronized void load() {
        // The file replaces the in-memory map entirely, so put() calls not yet saved are lost.
        store.reload();
        worlds.clear();
        ConfigurationSection root = store.config().getConfigurationSection("worlds");
        if (root == null) {
            return;
        }
        // Only direct children are read. Two entries with the same key leave the later one.
        for (String key : root.getKeys(false)) {
            ManagedWorld world = parse(key, root.getConfigurationSection(key));
            if (world != null) {
                worlds.put(WorldNames.key(world.name()), world);
            }
        }
    }

    private ManagedWorld parse(String name, ConfigurationSection section) {
        if (name == null || name.isBlank() || section == null) {
            return null;
        }
        // The world name becomes a folder path, so a bad one here is rejected outright.
        if (!WorldNames.isValid(name)) {
            logger.warning("worlds.yml: '" + name + "' is not a valid world name — entry ignored.");
            return null;
        }

        // An unknown environment drops the whole entry rather than loading the world as the wrong
        // dimension. A missing one means NORMAL.
        String rawEnvironment = section.getString("environment", "NORMAL");
        World.Environment environment = Environments.parseStrict(rawEnvironment);
        if (environment == null) {
            logger.warning("worlds.yml: world '" + name + "' has an unknown environment '" + rawEnvironment
                    + "' — entry ignored. Use NORMAL, NETHER or THE_END.");
            return null;
        }

        String rawType = section.getString("type", "NORMAL");
        WorldType worldType = Environments.parseTypeStrict(rawType);
        if (worldType == null) {
            logger.warning("worlds.yml: world '" + name + "' has an unknown type '" + rawType
                    + "' — entry ignored. Use NORMAL, FLAT, AMPLIFIED or LARGE_BIOMES.");
            return null;
        }

        // isSet keeps an absent seed null, so the server picks one, instead of turning it into 0.
        Long seed = section.isSet("seed") ? section.getLong("seed") : null;
        String generator = section.getString("generator", "");
        // Defaults: auto-load on, create-if-missing off, so a listed world with no folder is not
        // generated unless opted in.
        boolean autoLoad = section.getBoolean("auto-load", true);
        boolean createIfMissing = section.getBoolean("create-if-missing", false);
        // Off by default: a world can only be reset once an operator opts in.
        boolean resettable = section.getBoolean("resettable", false);

        // A null pvp means the world's own setting is left alone.
        Boolean pvp = section.isSet("pvp") ? section.getBoolean("pvp") : null;
        Difficulty difficulty = parseDifficulty(name, section.getString("difficulty", ""));

        ManagedWorld.SpawnPoint spawn = null;
        ConfigurationSection spawnSection = section.getConfigurationSection("spawn");
        // A spawn is read only when x is set. Other missing coordinates become 0.
        if (spawnSection != null && spawnSection.isSet("x")) {
            spawn = new ManagedWorld.SpawnPoint(
                    spawnSection.getDouble("x"),
                    spawnSection.getDouble("y"),
                    spawnSection.getDouble("z"),
                    (float) spawnSection.getDouble("yaw", 0),
                    (float) spawnSection.getDouble("pitch", 0));
        }

        return new ManagedWorld(name, environment, worldType, seed, generator,
                autoLoad, createIfMissing, resettable, pvp, difficulty, spawn);
    }

    /** Null is valid here — it means "do not touch, use the server default". */
    private Difficulty parseDifficulty(String worldName, String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            // Trimmed and upper-cased, so " hard " becomes HARD. An unknown value keeps the entry,
            // unlike environment or type.
            return Difficulty.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            logger.warning("worlds.yml: world '" + worldName + "' has an unknown difficulty '"
                    + value + "' — the server default is used instead.");
            return null;
        }
    }

    /** Writes the registry back to {@code worlds.yml} and saves it. */
    public synchronized void save() {
        // The whole section is cleared first, so removed worlds also disappear from the file.
        store.config().set("worlds", null);
        for (ManagedWorld world : worlds.values()) {
            // The section key is the world's stored name, not the map key.
            String root = "worlds." + world.name();
            store.config().set(root + ".environment", world.environment().name());
            store.config().set(root + ".type", world.worldType().name());
            if (world.seed() != null) {
                store.config().set(root + ".seed", world.seed());
            }
            if (world.hasGenerator()) {
                store.config().set(root + ".generator", world.generator());
            }
            store.config().set(root + ".auto-load", world.autoLoad());
            store.config().set(root + ".create-if-missing", world.createIfMissing());
            store.config().set(root + ".resettable", world.resettable());
            if (world.pvp() != null) {
                store.config().set(root + ".pvp", world.pvp());
            }
            if (world.difficulty() != null) {
                store.config().set(root + ".difficulty", world.difficulty().name());
            }
            ManagedWorld.SpawnPoint spawn = world.spawn();
            if (spawn != null) {
                store.config().set(root + ".spawn.x", spawn.x());
                store.config().set(root + ".spawn.y", spawn.y());
                store.config().set(root + ".spawn.z", spawn.z());
                store.config().set(root + ".spawn.yaw", spawn.yaw());
                store.config().set(root + ".spawn.pitch", spawn.pitch());
            }
        }
        store.save();
    }

    /** All managed worlds, in registration order. */
    public synchronized List<ManagedWorld> all() {
        // A copy, so callers can iterate while the registry changes.
        return List.copyOf(worlds.values());
    }

    /** The managed world with this name, or {@code null}. */
    public synchronized ManagedWorld get(String name) {
        return name == null ? null : worlds.get(WorldNames.key(name));
    }

    /** Whether the registry manages a world with this name. */
    public synchronized boolean contains(String name) {
        return name != null && worlds.containsKey(WorldNames.key(name));
    }

    /** Names of all managed worlds, in registration order. */
    public synchronized List<String> names() {
        return worlds.values().stream().map(ManagedWorld::name).toList();
    }

    /** Adds or replaces a managed world. Call {@link #save()} afterwards to persist. */
    public synchronized void put(ManagedWorld world) {
        // Null or invalid names are dropped without a warning.
        if (world != null && WorldNames.isValid(world.name())) {
            worlds.put(WorldNames.key(world.name()), world);
        }
    }

    /** Removes a managed world from the registry. Returns whether it existed. */
    public synchronized boolean remove(String name) {
        return name != null && worlds.remove(WorldNames.key(name)) != null;
    }

    /** True when nothing is registered. */
    public synchronized boolean isEmpty() {
        return worlds.isEmpty();
    }

    /** The store backing {@code worlds.yml}. */
    public YamlStore store() {
        return store;
    }
}
