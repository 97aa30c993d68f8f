/*
 * Reads the gateway YAML into an immutable snapshot. Load reloads the store, then reads each value
 * with a fallback and normalises or clamps it into a private Builder. The constructor then copies
 * that builder field by field. Sections absent from the file are created in memory so every lookup
 * still yields its default. Names are trimmed or lowercased so callers can compare them directly,
 * and each load produces a new instance rather than changing an existing one.
 */
package com.pelterio.modules.gateway;

import com.pelterio.storage.YamlStore;
import com.pelterio.util.Items;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Parsed view of the gateway configuration.
 */
public final class GatewayConfig {
    private final boolean enabled;
    private final String worldName;
    private final boolean createOnStartup;

    private final boolean requireUnlock;
    private final String unlockMode;
    private final String unlockPermission;
    private final String bypassPermission;
    private final boolean announceOnUnlock;

    private final boolean portalEnabled;
    private final Material keystoneMaterial;
    private final int maxPortalsPerPlayer;
    private final long cooldownSeconds;
    private final Set<String> allowedSourceWorlds;

    private final double destX;
    private final double destY;
    private final double destZ;
    private final float destYaw;
    private final float destPitch;

    private final boolean createArrivalPlatform;
    private final Material platformMaterial;
    private final boolean clearHeadroom;

    /**
     * Copies every builder field; the builder is private, so load is the only way to obtain an
     * instance.
     */
    private GatewayConfig(Builder builder) {
        this.enabled = builder.enabled;
        this.worldName = builder.worldName;
        this.createOnStartup = builder.createOnStartup;
        this.requireUnlock = builder.requireUnlock;
        this.unlockMode = builder.unlockMode;
        this.unlockPermission = builder.unlockPermission;
        this.bypassPermission = builder.bypassPermission;
        this.announceOnUnlock = builder.announceOnUnlock;
        this.portalEnabled = builder.portalEnabled;
        this.keystoneMaterial = builder.keystoneMaterial;
        this.maxPortalsPerPlayer = builder.maxPortalsPerPlayer;
        this.cooldownSeconds = builder.cooldownSeconds;
        this.allowedSourceWorlds = builder.allowedSourceWorlds;
        this.destX = builder.destX;
        this.destY = builder.destY;
        this.destZ = builder.destZ;
        this.destYaw = builder.destYaw;
        this.destPitch = builder.destPitch;
        this.createArrivalPlatform = builder.createArrivalPlatform;
        this.platformMaterial = builder.platformMaterial;
        this.clearHeadroom = builder.clearHeadroom;
    }

    public static GatewayConfig load(YamlStore store) {
        // Reloading first makes each call reflect the file as it is now rather than a cached copy.
        store.reload();
        var root = store.config();
        Builder b = new Builder();

        b.enabled = root.getBoolean("enabled", false);
        // Trimmed so stray spaces around the name do not break the case-insensitive match in
        // matchesWorld.
        b.worldName = root.getString("world", "world_the_end_gateway").trim();
        b.createOnStartup = root.getBoolean("create-on-startup", true);

        var unlock = section(root, "unlock");
        b.requireUnlock = unlock.getBoolean("require-unlock", true);
        // Normalised so "Permission " and "permission" select the same mode.
        b.unlockMode = unlock.getString("mode", "permission").trim().toLowerCase(Locale.ROOT);
        // A missing or blank value falls back to the default node, and a given one is trimmed.
        b.unlockPermission = blankToDefault(unlock.getString("permission", ""), "pelterio.gateway.unlocked");
        b.bypassPermission = blankToDefault(unlock.getString("bypass-permission", ""), "pelterio.gateway.bypass");
        b.announceOnUnlock = unlock.getBoolean("announce-on-unlock", true);

        var portal = section(root, "portal");
        b.portalEnabled = portal.getBoolean("enabled", true);
        // ECHO_SHARD is both the default name read here and the value handed to Items.material
        // alongside it.
        b.keystoneMaterial = Items.material(portal.getString("keystone-material", "ECHO_SHARD"), Material.ECHO_SHARD);
        // Negative values are clamped to zero: -2 becomes 0, while 3 stays 3.
        b.maxPortalsPerPlayer = Math.max(0, portal.getInt("max-portals-per-player", 1));
        // Same clamp for the cooldown: -5 becomes 0 seconds.
        b.cooldownSeconds = Math.max(0L, portal.getLong("cooldown-seconds", 10L));
        b.allowedSourceWorlds = parseWorlds(portal.getStringList("allowed-source-worlds"));

        // Nested under portal, so the key path is portal.destination.x and so on.
        var destination = section(portal, "destination");
        b.destX = destination.getDouble("x", 0.5D);
        b.destY = destination.getDouble("y", 80.0D);
        b.destZ = destination.getDouble("z", 0.5D);
        // Read as doubles and narrowed to float, the type Bukkit locations use for rotation.
        b.destYaw = (float) destination.getDouble("yaw", 0.0D);
        b.destPitch = (float) destination.getDouble("pitch", 0.0D);

        var safety = section(root, "safety");
        b.createArrivalPlatform = safety.getBoolean("create-arrival-platform", true);
        b.platformMaterial = blockMaterial(safety.getString("platform-material", "OBSIDIAN"));
        b.clearHeadroom = safety.getBoolean("clear-headroom", true);
        return new GatewayConfig(b);
    }

    public boolean enabled() { return enabled; }
    public String worldName() { return worldName; }
    /**
     * Case-insensitive and null-tolerant, so "World_The_End_Gateway" matches the default name and
     * null never matches.
     */
    public boolean matchesWorld(String name) { return name != null && name.equalsIgnoreCase(worldName); }
    public boolean createOnStartup() { return createOnStartup; }

    public boolean requireUnlock() { return requireUnlock; }
    public String unlockMode() { return unlockMode; }
    /** Permission granting access. */
    public String unlockPermission() { return unlockPermission; }
    public String bypassPermission() { return bypassPermission; }
    public boolean announceOnUnlock() { return announceOnUnlock; }

    public boolean portalEnabled() { return portalEnabled; }
    public Material keystoneMaterial() { return keystoneMaterial; }
    public int maxPortalsPerPlayer() { return maxPortalsPerPlayer; }
    public long cooldownSeconds() { return cooldownSeconds; }
    public Set<String> allowedSourceWorlds() { return allowedSourceWorlds; }

    public boolean isAllowedSourceWorld(String name) {
        // The set holds lowercased names, so the input is lowercased too; "WORLD" passes with the
        // default set.
        return name != null && allowedSourceWorlds.contains(name.toLowerCase(Locale.ROOT));
    }

    public double destX() { return destX; }
    public double destY() { return destY; }
    public double destZ() { return destZ; }
    public float destYaw() { return destYaw; }
    public float destPitch() { return destPitch; }

    public boolean createArrivalPlatform() { return createArrivalPlatform; }
    public Material platformMaterial() { return platformMaterial; }
    public boolean clearHeadroom() { return clearHeadroom; }

    private static ConfigurationSection section(ConfigurationSection parent, String name) {
        // createSection attaches an empty section to the in-memory config when none exists;
        // nothing is written to the file here.
        ConfigurationSection found = parent.getConfigurationSection(name);
        return found != null ? found : parent.createSection(name);
    }

    /**
     * Null or blank entries are skipped and the rest trimmed and lowercased, so "World" and "world
     * " collapse into one entry. An empty result falls back to "world", so at least one source
     * world is always allowed.
     */
    private static Set<String> parseWorlds(List<String> raw) {
        Set<String> worlds = new LinkedHashSet<>();
        for (String value : raw) {
            if (value != null && !value.isBlank()) {
                worlds.add(value.trim().toLowerCase(Locale.ROOT));
            }
        }
        if (worlds.isEmpty()) {
            worlds.add("world");
        }
        // Set.copyOf returns an unmodifiable set, so callers of allowedSourceWorlds cannot change
        // it; its iteration order is unspecified.
        return Set.copyOf(worlds);
    }

    private static Material blockMaterial(String name) {
        // Whatever Items.material returns, a material that is not a block type, such as DIAMOND,
        // is replaced by OBSIDIAN, so the platform always gets a block type.
        Material material = Items.material(name, Material.OBSIDIAN);
        return material.isBlock() ? material : Material.OBSIDIAN;
    }

    private static String blankToDefault(String value, String fallback) {
        // For example " pelterio.x " yields "pelterio.x", while "" or "   " yields the fallback.
        return value != null && !value.isBlank() ? value.trim() : fallback;
    }

    /**
     * Mutable holder filled by load; its initial values match the fallbacks used in load, and load
     * assigns every field.
     */
    private static final class Builder {
        boolean enabled = false;
        String worldName = "world_the_end_gateway";
        boolean createOnStartup = true;
        boolean requireUnlock = true;
        String unlockMode = "permission";
        String unlockPermission = "pelterio.gateway.unlocked";
        String bypassPermission = "pelterio.gateway.bypass";
        boolean announceOnUnlock = true;
        boolean portalEnabled = true;
        Material keystoneMaterial = Material.ECHO_SHARD;
        int maxPortalsPerPlayer = 1;
        long cooldownSeconds = 10L;
        Set<String> allowedSourceWorlds = Set.of("world");
        double destX = 0.5D;
        double destY = 80.0D;
        double destZ = 0.5D;
        float destYaw = 0.0F;
        float destPitch = 0.0F;
        boolean createArrivalPlatform = true;
        Material platformMaterial = Material.OBSIDIAN;
        boolean clearHeadroom = true;
    }
}
