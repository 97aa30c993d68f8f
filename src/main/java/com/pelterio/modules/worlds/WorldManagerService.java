package com.pelterio.modules.worlds;

import com.pelterio.PelteRioPlugin;
import com.pelterio.safety.PathVerdict;
import com.pelterio.safety.WorldPathSafety;
import com.pelterio.util.Environments;
import com.pelterio.util.Locations;
import com.pelterio.util.WorldNames;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.WorldType;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * World lifecycle logic: load/unload, generate, import, and the safety rules around deleting
 * world folders.
 */
public final class WorldManagerService {
    private final PelteRioPlugin plugin;
    private final WorldRegistry registry;

    public WorldManagerService(PelteRioPlugin plugin) {
        this.plugin = plugin;
        this.registry = new WorldRegistry(plugin);
    }

    public WorldRegistry registry() {
        return registry;
    }

    // ------------------------------------------------------------------
    // Loading
    // ------------------------------------------------------------------

    /**
     * Reads the registry and loads every world marked {@code auto-load}.
     *
     * <p>When the registry is empty, it first tries to import the world list from Multiverse.
     */
    public void loadAll() {
        // Read before load(), which isFreshInstall requires to be asked first, so the first start
        // is still detected after an import has written the file.
        boolean freshInstall = registry.isFreshInstall();
        registry.load();

        // An empty registry gets a chance to be rebuilt from Multiverse's own record.
        // Nothing is generated and nothing is deleted.
        if (registry.isEmpty()) {
            // This runs on every loadAll, including reloads, while the registry is empty. Once an
            // import has been saved, it no longer fires.
            importFromMultiverseOnce();
        }

        // When the import above already saved, this writes the same contents again.
        if (freshInstall) {
            // Write the file on first start, even when it stays empty.
            registry.save();
        }

        int loaded = 0;
        int skipped = 0;
        // Worlds with auto-load off count as neither loaded nor skipped. skipped counts every null
        // from ensureLoaded, whose refusals log their reason first.
        for (ManagedWorld world : registry.all()) {
            if (!world.autoLoad()) {
                continue;
            }
            if (ensureLoaded(world) != null) {
                loaded++;
            } else {
                skipped++;
            }
        }
        plugin.getLogger().info("World registry: " + registry.all().size() + " world(s) registered, "
                + loaded + " loaded" + (skipped > 0 ? ", " + skipped + " skipped (see warnings above)" : "") + ".");
    }

    /**
     * Copies Multiverse-Core's world list into {@code worlds.yml}. Called only while the registry
     * is empty; once anything is imported and saved, later starts no longer reach this.
     *
     * <p>Nothing is generated and nothing under Multiverse's files is modified.
     */
    private void importFromMultiverseOnce() {
        // This is the parent of this plugin's data folder. Without a parent there is nothing to
        // import from.
        File pluginsFolder = plugin.getDataFolder().getParentFile();
        if (pluginsFolder == null) {
            return;
        }
        List<ManagedWorld> imported = MultiverseImport.read(pluginsFolder, plugin.getLogger());
        if (imported.isEmpty()) {
            return;
        }
        // put drops invalid names, and a later entry with the same key replaces an earlier one.
        imported.forEach(registry::put);
        registry.save();
        plugin.getLogger().info("Imported " + imported.size()
                + " world(s) from Multiverse-Core/worlds.yml into worlds.yml"
                + " (environment, generator, seed, pvp, difficulty). Nothing was generated or"
                + " deleted. Review worlds.yml, then Multiverse can be removed.");
    }

    /**
     * Loads a registered world, importing or generating it as needed.
     *
     * <ul>
     *   <li>folder exists → loaded from disk with its original terrain intact;
     *   <li>folder missing + {@code create-if-missing: true} → generated;
     *   <li>folder missing + {@code create-if-missing: false} → refused.
     * </ul>
     *
     * @return the loaded world, or {@code null} if it could not be loaded safely
     */
    public World ensureLoaded(ManagedWorld world) {
        if (world == null || world.name().isBlank()) {
            return null;
        }
        // Already loaded — just apply any configured settings and hand it back.
        World existing = Bukkit.getWorld(world.name());
        if (existing != null) {
            applySettings(existing, world);
            return existing;
        }
        // The name becomes a folder path under the world container, so an invalid one is refused.
        if (!WorldNames.isValid(world.name())) {
            plugin.getLogger().warning("Refusing to load '" + world.name()
                    + "': not a valid world name.");
            return null;
        }
        // This one check decides the refusal below, whether the seed is applied, and the
        // "Generated" log line.
        boolean folderExists = worldDataExists(world.name());
        if (!folderExists && !world.createIfMissing()) {
            plugin.getLogger().warning("World '" + world.name() + "' has no data on disk and"
                    + " create-if-missing is false — not loading. Set create-if-missing: true in"
                    + " worlds.yml to generate it, or restore the folder from a backup.");
            return null;
        }
        // Without its generator plugin a custom world would get vanilla chunks written into it.
        if (world.hasGenerator() && !isGeneratorAvailable(world)) {
            plugin.getLogger().warning("World '" + world.name() + "' needs the generator '"
                    + world.generator() + "' but plugin '" + world.generatorPluginName()
                    + "' is not installed or not enabled — not loading. Loading anyway would write"
                    + " vanilla chunks into a custom world.");
            return null;
        }

        WorldCreator creator = new WorldCreator(world.name())
                .environment(world.environment())
                .type(world.worldType());
        // A seed only matters when the world is generated, not when it is loaded from disk.
        if (!folderExists && world.seed() != null) {
            creator.seed(world.seed());
        }
        if (world.hasGenerator()) {
            creator.generator(world.generator());
        }

        // createWorld loads the folder when it exists and generates the world otherwise.
        try {
            World loaded = Bukkit.createWorld(creator);
            if (loaded == null) {
                plugin.getLogger().warning("The server returned no world for '" + world.name() + "'.");
                return null;
            }
            applySettings(loaded, world);
            if (!folderExists) {
                plugin.getLogger().info("Generated new world '" + world.name()
                        + "' (" + world.environment() + ", seed " + loaded.getSeed() + ").");
            }
            return loaded;
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Failed to load world '" + world.name() + "': " + e.getMessage());
            return null;
        }
    }

    /** Loads a world by name if it is registered. */
    public World ensureLoaded(String name) {
        ManagedWorld definition = registry.get(name);
        return definition == null ? null : ensureLoaded(definition);
    }

    /**
     * A null difficulty or pvp leaves the world's current setting. Difficulty and pvp are set only
     * when they differ. A configured spawn is applied on every call.
     */
    private void applySettings(World world, ManagedWorld definition) {
        if (definition.difficulty() != null && world.getDifficulty() != definition.difficulty()) {
            world.setDifficulty(definition.difficulty());
        }
        if (definition.pvp() != null && world.getPVP() != definition.pvp()) {
            world.setPVP(definition.pvp());
        }
        ManagedWorld.SpawnPoint spawn = definition.spawn();
        if (spawn != null) {
            world.setSpawnLocation(new Location(world, spawn.x(), spawn.y(), spawn.z(), spawn.yaw(), spawn.pitch()));
        }
    }

    /** Whether the plugin named by the world's generator is installed and enabled. */
    private boolean isGeneratorAvailable(ManagedWorld world) {
        Plugin generatingPlugin = Bukkit.getPluginManager().getPlugin(world.generatorPluginName());
        return generatingPlugin != null && generatingPlugin.isEnabled();
    }

    // ------------------------------------------------------------------
    // Creating & forgetting
    // ------------------------------------------------------------------

    /**
     * Generates a brand-new world and records it in {@code worlds.yml}, so it survives restarts.
     */
    public synchronized World create(String name, World.Environment environment,
                                     WorldType type, Long seed, String generator) {
        // The name is refused if it is invalid, already registered (compared by key) or already
        // loaded.
        if (!WorldNames.isValid(name) || registry.contains(name) || Bukkit.getWorld(name) != null) {
            return null;
        }
        // Flags: auto-load true, create-if-missing true so ensureLoaded may generate, resettable
        // false until an operator opts in.
        ManagedWorld definition = new ManagedWorld(name, environment, type, seed,
                generator == null ? "" : generator, true, true, false, null, null, null);
        // worlds.yml is written only after the world exists, so a failed generation leaves the
        // registry unchanged.
        World world = ensureLoaded(definition);
        if (world == null) {
            return null;
        }
        // Re-capture the seed the server generated for us, so a random seed is still documented.
        registry.put(definition.withSeed(world.getSeed()));
        registry.save();
        return world;
    }

    /**
     * Registers a world that already exists on disk or is already loaded.
     * Refuses if there is neither a loaded world nor a folder to import.
     */
    public synchronized World importExisting(String name, World.Environment environment) {
        if (!WorldNames.isValid(name) || registry.contains(name)) {
            return null;
        }
        // With neither a loaded world nor a folder this returns early, so importing never asks for
        // generation and leaves the registry untouched.
        if (Bukkit.getWorld(name) == null && !worldDataExists(name)) {
            return null;
        }
        ManagedWorld definition = ManagedWorld.imported(name, environment);
        World world = ensureLoaded(definition);
        if (world == null) {
            return null;
        }
        registry.put(definition);
        registry.save();
        return world;
    }

    // ------------------------------------------------------------------
    // Unloading
    // ------------------------------------------------------------------

    /** Unloads a world, evacuating players first and saving its data. */
    public boolean unload(String name) {
        return unload(name, true, true);
    }

    /**
     * Unloads a world.
     *
     * @param save whether to save the world before unloading.
     * @param persistUnload whether to clear its {@code auto-load} in {@code worlds.yml} so a
     *     restart leaves it unloaded.
     */
    public boolean unload(String name, boolean save, boolean persistUnload) {
        // A null name returns false without a lookup.
        World world = name == null ? null : Bukkit.getWorld(name);
        if (world == null) {
            return false;
        }
        if (isPrimaryWorld(world)) {
            plugin.getLogger().warning("Refusing to unload '" + world.getName()
                    + "': it is the server's primary world.");
            return false;
        }
        // Players are moved out first, because the server does not unload a world that still has
        // players in it. With no primary spawn nobody is moved.
        evacuate(world, primarySpawn());
        boolean unloaded = Bukkit.unloadWorld(world, save);
        // Success requires both a true return and the world being gone from lookup. Only then is
        // auto-load cleared.
        if (unloaded && Bukkit.getWorld(name) == null) {
            if (persistUnload) {
                setAutoLoad(name, false);
            }
            return true;
        }
        plugin.getLogger().warning("Could not unload world '" + name + "'.");
        return false;
    }

    /**
     * Teleports every player in a world to the given location. Does nothing when either the
     * world or the target is {@code null}.
     *
     * @return how many players were moved
     */
    public int evacuate(World world, Location to) {
        if (world == null || to == null) {
            return 0;
        }
        int moved = 0;
        // Iterates over a copy, so the loop does not depend on the world's player list while
        // players leave it.
        for (Player player : new ArrayList<>(world.getPlayers())) {
            // Each teleport gets its own Location. The result is ignored, so the count is
            // teleports attempted.
            player.teleport(to.clone());
            moved++;
        }
        return moved;
    }

    /** Toggles whether a managed world is loaded automatically on startup. */
    public synchronized void setAutoLoad(String name, boolean autoLoad) {
        ManagedWorld world = registry.get(name);
        // An unknown name or an unchanged flag returns without writing the file.
        if (world == null || world.autoLoad() == autoLoad) {
            return;
        }
        registry.put(world.withAutoLoad(autoLoad));
        registry.save();
    }

    /** Removes a world from the registry. Does not touch its files. */
    public synchronized boolean forget(String name) {
        if (!registry.remove(name)) {
            return false;
        }
        registry.save();
        return true;
    }

    /**
     * Records the player's current location as this world's spawn, both in the registry and as
     * the world's own spawn location.
     */
    public synchronized boolean setSpawn(Player player) {
        if (player == null) {
            return false;
        }
        // Only registered worlds. In an unmanaged world nothing changes and false is returned.
        ManagedWorld world = registry.get(player.getWorld().getName());
        if (world == null) {
            return false;
        }
        Location at = player.getLocation();
        registry.put(world.withSpawn(new ManagedWorld.SpawnPoint(
                at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch())));
        player.getWorld().setSpawnLocation(at);
        registry.save();
        return true;
    }

    /**
     * Where players should go when they enter this world: the configured spawn if there is one,
     * otherwise a safe spot at the world's own spawn point.
     */
    public Location spawnLocation(String name) {
        World world = name == null ? null : Bukkit.getWorld(name);
        if (world == null) {
            return null;
        }
        ManagedWorld definition = registry.get(name);
        // A configured spawn is returned exactly as stored. Only the fallback goes through
        // safeSpot.
        if (definition != null && definition.spawn() != null) {
            ManagedWorld.SpawnPoint spawn = definition.spawn();
            return new Location(world, spawn.x(), spawn.y(), spawn.z(), spawn.yaw(), spawn.pitch());
        }
        return Locations.safeSpot(world, world.getSpawnLocation());
    }

    /** A safe spot at the main world's spawn, or {@code null} if no world is loaded. */
    public Location primarySpawn() {
        List<World> worlds = Bukkit.getWorlds();
        if (worlds.isEmpty()) {
            return null;
        }
        // Index 0 of getWorlds() is the server's primary world.
        World main = worlds.get(0);
        return Locations.safeSpot(main, main.getSpawnLocation());
    }

    /** Whether this is the server's primary (first loaded) world, which is never unloaded here. */
    public boolean isPrimaryWorld(World world) {
        List<World> worlds = Bukkit.getWorlds();
        return world != null && !worlds.isEmpty() && world.equals(worlds.get(0));
    }

    /** The name of the server's primary world, or {@code "world"} if none is loaded. */
    public String primaryWorldName() {
        List<World> worlds = Bukkit.getWorlds();
        // The fallback also feeds protectedWorldNames, so derived names are still protected when
        // no world is loaded.
        return worlds.isEmpty() ? "world" : worlds.get(0).getName();
    }

    /** Whether the world is registered and flagged {@code resettable}. */
    public boolean isResettable(String name) {
        ManagedWorld world = registry.get(name);
        return world != null && world.resettable();
    }

    /** Every world folder reset/delete must never touch, in lower case. */
    public Set<String> protectedWorldNames() {
        // The vanilla worlds derived from the primary world's name, plus the primary world itself.
        Set<String> names = new LinkedHashSet<>(
                WorldPathSafety.derivedVanillaWorlds(primaryWorldName()));
        // This only adds the primary world, lower-cased with Locale.ROOT to match the removal in
        // deletionProtectedNames.
        for (World loaded : Bukkit.getWorlds()) {
            if (isPrimaryWorld(loaded)) {
                names.add(loaded.getName().toLowerCase(Locale.ROOT));
            }
        }
        // Immutable copy; deletionProtectedNames copies it again before removing anything.
        return Set.copyOf(names);
    }

    /**
     * Decides whether a world's folder may be deleted, and if not, why.
     *
     * @param requireResettableFlag whether the world must be flagged resettable first
     */
    public PathVerdict checkDeletable(String worldName, boolean requireResettableFlag) {
        // Order of checks: resettable flag, then still loaded, then the path checks on the
        // container.
        if (requireResettableFlag && !isResettable(worldName)) {
            return PathVerdict.refused(PathVerdict.Reason.NOT_RESETTABLE, String.valueOf(worldName));
        }
        // A loaded world must be unloaded by the caller first.
        if (Bukkit.getWorld(worldName) != null) {
            return PathVerdict.refused(PathVerdict.Reason.STILL_LOADED, String.valueOf(worldName));
        }
        return WorldPathSafety.check(worldContainer(), worldName, deletionProtectedNames(worldName));
    }

    /**
     * What may not be deleted, given which world is being deleted.
     *
     * <p>Everything protected, except the world being reset itself when it is flagged
     * {@code resettable: true} — so its own name does not block its deletion. The primary world
     * is never removed from the set, whatever its flag.
     */
    private Set<String> deletionProtectedNames(String worldBeingReset) {
        Set<String> names = new LinkedHashSet<>(protectedWorldNames());
        // Removal happens only for a resettable world that is not the primary world. The primary
        // world's name always stays in the set.
        if (worldBeingReset != null
                && isResettable(worldBeingReset)
                // Compared case-insensitively, as world names are.
                && !WorldNames.equal(worldBeingReset, primaryWorldName())) {
            names.remove(worldBeingReset.toLowerCase(Locale.ROOT));
        }
        return names;
    }

    /**
     * Like {@link #checkDeletable(String, boolean)} with the resettable flag required, but without
     * refusing a world that is still loaded.
     */
    public PathVerdict inspectDeletable(String worldName) {
        // No loaded check, so the verdict says whether the folder would be deletable once
        // unloaded.
        if (!isResettable(worldName)) {
            return PathVerdict.refused(PathVerdict.Reason.NOT_RESETTABLE, String.valueOf(worldName));
        }
        return WorldPathSafety.check(worldContainer(), worldName, deletionProtectedNames(worldName));
    }

    /** The folder the server stores world saves under. */
    public Path worldContainer() {
        return Bukkit.getWorldContainer().toPath();
    }

    /**
     * The directory that contains the world container, or the container itself when it has no
     * parent.
     */
    public Path serverRoot() {
        Path container = worldContainer();
        // getParent is null for a root or a single-element relative path. For a container of "."
        // this returns "." itself.
        Path parent = container.getParent();
        return parent == null ? container : parent;
    }

    /** Whether a validly named folder exists in the world container that looks like a saved world. */
    public boolean worldDataExists(String name) {
        // Validated before resolve, because the name becomes a path under the container.
        if (!WorldNames.isValid(name)) {
            return false;
        }
        Path folder = worldContainer().resolve(name);
        return WorldPathSafety.looksLikeWorldFolder(folder);
    }

    // ------------------------------------------------------------------
    // Discovery
    // ------------------------------------------------------------------

    /**
     * World folders with a {@code level.dat} that are neither loaded nor registered — the
     * candidates for importing.
     */
    public List<String> importCandidates() {
        List<String> candidates = new ArrayList<>();
        // listFiles returns null on an I/O error or a non-directory; the result is then an empty
        // list.
        File[] folders = Bukkit.getWorldContainer().listFiles(File::isDirectory);
        if (folders == null) {
            return candidates;
        }
        for (File folder : folders) {
            String name = folder.getName();
            // Only folders with a level.dat file count, and names that are invalid, loaded or
            // registered are left out.
            if (WorldNames.isValid(name) && Bukkit.getWorld(name) == null && !registry.contains(name)
                    && new File(folder, "level.dat").isFile()) {
                candidates.add(name);
            }
        }
        return candidates;
    }

    /** A sensible environment guess for an imported world, based on its name. */
    public World.Environment guessEnvironment(String name) {
        return Environments.guessFromName(name);
    }
}
