package com.pelterio.modules.dragon;

import com.pelterio.storage.YamlStore;
import com.pelterio.util.Cuboid;
import com.pelterio.util.WorldNames;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/**
 * The protected regions and the blocks players placed in them, kept in two YAML files:
 *
 * <ul>
 *   <li>{@code data/dragon-regions.yml} — the regions, keyed by id, rewritten on every change.</li>
 *   <li>{@code data/dragon-placed-blocks.yml} — positions of player-placed blocks inside regions,
 *       written when the module saves and only with {@code persist-player-placed-blocks}.</li>
 * </ul>
 */
public final class DragonProtection {

    /** The outcome of {@link #addRegion(String, Cuboid)}. */
    public enum AddResult {
        ADDED, INVALID_ID, ALREADY_EXISTS
    }

    /** Ids double as YAML keys, so dots and spaces, which would split or break a key, are kept out. */
    private static final Pattern VALID_ID = Pattern.compile("[A-Za-z0-9_-]+");

    private final YamlStore regionFile;
    private final YamlStore placedFile;

    /** Keyed by the lower-cased id, so ids differing only in case name the same region. */
    private final Map<String, ProtectedRegion> regions = new LinkedHashMap<>();
    /** Player-placed positions, each as {@link #positionKey(Location)}. */
    private final Set<String> placed = new LinkedHashSet<>();

    public DragonProtection(Plugin plugin) {
        this.regionFile = new YamlStore(plugin, "data/dragon-regions.yml");
        this.placedFile = new YamlStore(plugin, "data/dragon-placed-blocks.yml");
    }

    /**
     * Re-reads the regions, and the placed blocks when they are persisted. Without persistence the
     * placed blocks live only in memory, so they are kept as they are.
     */
    public void load(boolean persistPlacedBlocks) {
        regionFile.reload();
        regions.clear();
        ConfigurationSection root = regionFile.config().getConfigurationSection("regions");
        if (root != null) {
            for (String id : root.getKeys(false)) {
                ConfigurationSection entry = root.getConfigurationSection(id);
                // Entries without a world are dropped; missing coordinates read as 0.
                if (entry == null || entry.getString("world") == null) {
                    continue;
                }
                regions.put(id.toLowerCase(Locale.ROOT), new ProtectedRegion(id, new Cuboid(entry.getString("world"),
                        entry.getInt("min-x"), entry.getInt("min-y"), entry.getInt("min-z"),
                        entry.getInt("max-x"), entry.getInt("max-y"), entry.getInt("max-z"))));
            }
        }
        if (persistPlacedBlocks) {
            placedFile.reload();
            placed.clear();
            placed.addAll(placedFile.config().getStringList("placed"));
        }
    }

    /** Writes the placed blocks; called only when they are persisted. */
    public void savePlacedBlocks() {
        placedFile.config().set("placed", new ArrayList<>(placed));
        placedFile.save();
    }

    public AddResult addRegion(String id, Cuboid area) {
        if (id == null || !VALID_ID.matcher(id).matches()) {
            return AddResult.INVALID_ID;
        }
        if (regions.putIfAbsent(id.toLowerCase(Locale.ROOT), new ProtectedRegion(id, area)) != null) {
            return AddResult.ALREADY_EXISTS;
        }
        saveRegions();
        return AddResult.ADDED;
    }

    /** @return false when no region has this id */
    public boolean removeRegion(String id) {
        if (id == null || regions.remove(id.toLowerCase(Locale.ROOT)) == null) {
            return false;
        }
        saveRegions();
        return true;
    }

    /** The regions in the order they were added. */
    public List<ProtectedRegion> regions() {
        return List.copyOf(regions.values());
    }

    public int regionCount() {
        return regions.size();
    }

    /** Whether any region contains the block at this location. */
    public boolean isProtected(Location location) {
        return regions.values().stream().anyMatch(region -> region.area().contains(location));
    }

    public void markPlaced(Location location) {
        placed.add(positionKey(location));
    }

    /** @return whether a player placed the block at this location */
    public boolean isPlaced(Location location) {
        return placed.contains(positionKey(location));
    }

    public void forgetPlaced(Location location) {
        placed.remove(positionKey(location));
    }

    /** For example {@code world_the_end 3 64 -7}; the world part is case-folded as world names are. */
    private static String positionKey(Location location) {
        return WorldNames.key(location.getWorld().getName()) + " "
                + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ();
    }

    private void saveRegions() {
        // Cleared first so removed regions do not linger in the file.
        regionFile.config().set("regions", null);
        for (ProtectedRegion region : regions.values()) {
            String root = "regions." + region.id();
            Cuboid area = region.area();
            regionFile.config().set(root + ".world", area.world());
            regionFile.config().set(root + ".min-x", area.minX());
            regionFile.config().set(root + ".min-y", area.minY());
            regionFile.config().set(root + ".min-z", area.minZ());
            regionFile.config().set(root + ".max-x", area.maxX());
            regionFile.config().set(root + ".max-y", area.maxY());
            regionFile.config().set(root + ".max-z", area.maxZ());
        }
        regionFile.save();
    }
}
