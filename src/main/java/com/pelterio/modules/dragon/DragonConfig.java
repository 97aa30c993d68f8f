package com.pelterio.modules.dragon;

import com.pelterio.reward.RewardBundle;
import com.pelterio.storage.YamlStore;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Dragon module settings.
 */
public final class DragonConfig {

    private final boolean enabled;
    private final String worldName;

    private final boolean rewardsEnabled;
    private final boolean broadcast;
    private final RewardBundle slayerReward;
    private final RewardBundle firstKillReward;

    private final boolean respawnCommandEnabled;

    private final String displayName;
    private final double maxHealth;

    private final boolean protectionEnabled;
    private final boolean persistPlacedBlocks;
    private final boolean protectFromDragon;
    private final String protectionBypassPermission;

    /**
     * All fields are final. A reload builds a new instance instead of changing this one.
     */
    private DragonConfig(boolean enabled,
                         String worldName,
                         boolean rewardsEnabled,
                         boolean broadcast,
                         RewardBundle slayerReward,
                         RewardBundle firstKillReward,
                         boolean respawnCommandEnabled,
                         String displayName,
                         double maxHealth,
                         boolean protectionEnabled,
                         boolean persistPlacedBlocks,
                         boolean protectFromDragon,
                         String protectionBypassPermission) {
        this.enabled = enabled;
        this.worldName = worldName;
        this.rewardsEnabled = rewardsEnabled;
        this.broadcast = broadcast;
        this.slayerReward = slayerReward;
        this.firstKillReward = firstKillReward;
        this.respawnCommandEnabled = respawnCommandEnabled;
        this.displayName = displayName;
        this.maxHealth = maxHealth;
        this.protectionEnabled = protectionEnabled;
        this.persistPlacedBlocks = persistPlacedBlocks;
        this.protectFromDragon = protectFromDragon;
        this.protectionBypassPermission = protectionBypassPermission;
    }

    /**
     * Load from the module store.
     *
     * @param store the module's store
     * @return parsed settings; every field has a default
     */
    public static DragonConfig load(YamlStore store) {
        // Rereads the file first, so every load reflects the current file content.
        store.reload();
        ConfigurationSection root = store.config();

        boolean enabled = root.getBoolean("enabled", true);
        // Trimmed so stray spaces in the config do not stop matchesWorld from matching.
        String worldName = root.getString("world", "world_the_end").trim();

        // A missing section is created empty, so every read below falls back to its default
        // instead of failing on null.
        ConfigurationSection rewards = section(root, "rewards");
        boolean rewardsEnabled = rewards.getBoolean("enabled", true);
        boolean broadcast = rewards.getBoolean("broadcast", true);
        RewardBundle slayer = RewardBundle.parse(rewards.getConfigurationSection("slayer"));
        RewardBundle firstKill = RewardBundle.parse(rewards.getConfigurationSection("first-kill"));

        ConfigurationSection respawn = section(root, "respawn");
        boolean respawnCommand = respawn.getBoolean("command-enabled", true);
        String displayName = respawn.getString("display-name", "").trim();
        // The default of 0.0 leaves vanilla health, since only values above zero are applied.
        double maxHealth = respawn.getDouble("max-health", 0.0);

        ConfigurationSection protection = section(root, "protection");
        boolean protectionEnabled = protection.getBoolean("enabled", true);
        boolean persist = protection.getBoolean("persist-player-placed-blocks", true);
        boolean protectFromDragon = protection.getBoolean("protect-from-dragon", true);
        // A blank or missing value falls back to pelterio.dragon.bypass.
        String bypass = blankToDefault(protection.getString("bypass-permission", ""),
                "pelterio.dragon.bypass");

        return new DragonConfig(enabled, worldName, rewardsEnabled, broadcast, slayer, firstKill,
                respawnCommand, displayName, maxHealth, protectionEnabled, persist, protectFromDragon, bypass);
    }

    /**
     * @return whether the module is active
     */
    public boolean enabled() {
        return enabled;
    }

    /**
     * @return the dimension this module is scoped to
     */
    public String worldName() {
        return worldName;
    }

    /**
     * @param name a world name
     * @return whether it is the scoped dimension
     */
    public boolean matchesWorld(String name) {
        // Case-insensitive, and a null name never matches.
        return name != null && name.equalsIgnoreCase(worldName);
    }

    /**
     * @return whether dragon rewards are granted at all
     */
    public boolean rewardsEnabled() {
        return rewardsEnabled;
    }

    /**
     * @return whether a kill is broadcast to the server
     */
    public boolean broadcast() {
        return broadcast;
    }

    /**
     * @return reward for every player who damaged the slain dragon
     */
    public RewardBundle slayerReward() {
        return slayerReward;
    }

    /**
     * @return extra reward for contributors when the dragon had not been killed before
     */
    public RewardBundle firstKillReward() {
        return firstKillReward;
    }

    /**
     * @return whether the respawn command is available
     */
    public boolean respawnCommandEnabled() {
        return respawnCommandEnabled;
    }

    /**
     * @return custom name for the dragon; empty to keep the vanilla one
     */
    public String displayName() {
        return displayName;
    }

    /**
     * @return max health to set on the dragon; {@code <= 0} keeps the vanilla value
     */
    public double maxHealth() {
        return maxHealth;
    }

    /**
     * @return whether dragon-area protection is active
     */
    public boolean protectionEnabled() {
        return protectionEnabled;
    }

    /**
     * @return whether player-placed blocks are persisted
     */
    public boolean persistPlacedBlocks() {
        return persistPlacedBlocks;
    }

    /**
     * @return whether protection also applies against the dragon
     */
    public boolean protectFromDragon() {
        return protectFromDragon;
    }

    /**
     * @return the permission that lets holders bypass dragon-area protection
     */
    public String protectionBypassPermission() {
        return protectionBypassPermission;
    }

    private static ConfigurationSection section(ConfigurationSection parent, String name) {
        ConfigurationSection found = parent.getConfigurationSection(name);
        // createSection adds the empty section to the in-memory config. Nothing here writes it
        // back to disk.
        return found != null ? found : parent.createSection(name);
    }

    private static String blankToDefault(String value, String fallback) {
        // Non-blank values come back trimmed; the fallback is returned as given.
        return value == null || value.isBlank() ? fallback : value.trim();
    }
}
