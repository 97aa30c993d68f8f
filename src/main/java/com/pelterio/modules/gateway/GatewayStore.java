/*
 * Keeps gateway unlocks and player-built portals in memory and mirrors each collection to its own
 * YAML file. load() reloads both files and replaces the in-memory contents, so it must run before
 * any query. Every successful change rewrites the whole matching file at once. Unlocks are a set
 * of player ids; portals are keyed by id in insertion order, and location lookups scan every
 * portal, comparing anchor keys. Malformed entries found while loading are skipped without any
 * warning.
 */
package com.pelterio.modules.gateway;

import com.pelterio.storage.YamlStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/**
 * Persisted gateway state, kept in two separate YAML files:
 *
 * <ul>
 *   <li>{@code data/gateway-unlocks.yml} — the set of players unlocked to use the
 *       keystone gateway. An unlock has no timer and no expiry.</li>
 *   <li>{@code data/gateway-portals.yml} — the portals players have built,
 *       keyed by id.</li>
 * </ul>
 */
public final class GatewayStore {

    private final YamlStore unlockFile;
    private final YamlStore portalFile;

    /** Players currently unlocked to use the gateway keystone. */
    private final Set<UUID> unlocked = new LinkedHashSet<>();
    /**
     * Insertion order keeps the saved file listing portals in the order they were loaded or added.
     */
    private final Map<String, GatewayPortal> portalsById = new LinkedHashMap<>();

    public GatewayStore(Plugin plugin) {
        this.unlockFile = new YamlStore(plugin, "data/gateway-unlocks.yml");
        this.portalFile = new YamlStore(plugin, "data/gateway-portals.yml");
    }

    public void load() {
        loadUnlocks();
        loadPortals();
    }

    // ---- unlocks ----

    public boolean isUnlocked(UUID playerId) {
        return playerId != null && unlocked.contains(playerId);
    }

    /** Marks a player unlocked. Returns false when already unlocked. Saves on change. */
    public boolean unlock(UUID playerId) {
        // Set.add returns false for a duplicate, so unlocking an already unlocked player writes
        // nothing.
        if (playerId == null || !unlocked.add(playerId)) {
            return false;
        }
        saveUnlocks();
        return true;
    }

    /** Removes the unlock. Returns false when the player was not unlocked. */
    public boolean lock(UUID playerId) {
        if (playerId == null || !unlocked.remove(playerId)) {
            return false;
        }
        saveUnlocks();
        return true;
    }

    public int unlockCount() {
        return unlocked.size();
    }

    private void loadUnlocks() {
        unlockFile.reload();
        // Cleared first so a reload forgets players removed from the file. Strings that do not
        // parse as UUIDs are dropped here and disappear from the file on the next save.
        unlocked.clear();
        for (String raw : unlockFile.config().getStringList("unlocked")) {
            try {
                unlocked.add(UUID.fromString(raw.trim()));
            } catch (RuntimeException ignored) {
            }
        }
    }

    private void saveUnlocks() {
        // The whole set is written as a string list, replacing the previous list.
        unlockFile.config().set("unlocked", unlocked.stream().map(UUID::toString).toList());
        unlockFile.save();
    }

    // ---- portals ----

    /** The portal whose anchor block is at this location, or null when unregistered. */
    public GatewayPortal portalAt(Location location) {
        String key = GatewayPortal.key(location);
        // A location with no key matches nothing. Otherwise this is a linear scan returning the
        // first portal in insertion order whose anchor key matches.
        if (key == null) {
            return null;
        }
        return portalsById.values().stream()
                .filter(p -> p.anchorKey().equals(key))
                .findFirst()
                .orElse(null);
    }

    public List<GatewayPortal> portalsOf(UUID owner) {
        // A linear scan over all portals. Stream.toList returns an unmodifiable list.
        return portalsById.values().stream().filter(p -> p.owner().equals(owner)).toList();
    }

    public int portalCount() {
        return portalsById.size();
    }

    public List<GatewayPortal> allPortals() {
        // Returns a copy, so callers cannot change the map through the result.
        return new ArrayList<>(portalsById.values());
    }

    public void addPortal(GatewayPortal portal) {
        // An existing portal with the same id is replaced, then the full file is rewritten.
        portalsById.put(portal.id(), portal);
        savePortals();
    }

    public boolean removePortal(String id) {
        if (portalsById.remove(id) == null) {
            return false;
        }
        savePortals();
        return true;
    }

    private void loadPortals() {
        portalFile.reload();
        portalsById.clear();
        ConfigurationSection root = portalFile.config().getConfigurationSection("portals");
        if (root == null) {
            return;
        }
        for (String id : root.getKeys(false)) {
            ConfigurationSection entry = root.getConfigurationSection(id);
            if (entry == null) {
                continue;
            }
            String world = entry.getString("world");
            String ownerRaw = entry.getString("owner");
            // Entries without a world or owner, or whose owner is not a UUID, are skipped. Missing
            // coordinates read as 0 through getInt, and a missing created-at reads as 0.
            if (world == null || ownerRaw == null) {
                continue;
            }
            UUID owner;
            try {
                owner = UUID.fromString(ownerRaw.trim());
            } catch (RuntimeException ignored) {
                continue;
            }
            portalsById.put(id, new GatewayPortal(
                    id, owner, entry.getString("owner-name", ""), world,
                    entry.getInt("x"), entry.getInt("y"), entry.getInt("z"),
                    entry.getLong("created-at")));
        }
    }

    private void savePortals() {
        // The section is cleared first so portals removed from the map are also dropped from the
        // file instead of lingering under their old ids.
        portalFile.config().set("portals", null);
        for (GatewayPortal p : portalsById.values()) {
            String root = "portals." + p.id();
            portalFile.config().set(root + ".owner", p.owner().toString());
            portalFile.config().set(root + ".owner-name", p.ownerName());
            portalFile.config().set(root + ".world", p.sourceWorld());
            portalFile.config().set(root + ".x", p.x());
            portalFile.config().set(root + ".y", p.y());
            portalFile.config().set(root + ".z", p.z());
            portalFile.config().set(root + ".created-at", p.createdAt());
        }
        portalFile.save();
    }
}
