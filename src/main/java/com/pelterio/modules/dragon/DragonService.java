package com.pelterio.modules.dragon;

import com.pelterio.PelteRioPlugin;
import com.pelterio.storage.YamlStore;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.boss.DragonBattle;
import org.bukkit.entity.EnderDragon;

/**
 * Holds the dragon settings, the slayer weapon and the protected regions, and starts respawns.
 */
public final class DragonService {

    /** The outcome of {@link #respawn()}. */
    public enum RespawnResult {
        STARTED, DISABLED, WORLD_NOT_LOADED, NOT_END_WORLD, NO_BATTLE, ALREADY_ALIVE
    }

    private final YamlStore configFile;
    private final DragonSlayerService slayer;
    private final DragonProtection protection;

    private DragonConfig config;

    /**
     * The config stays null until load() runs.
     */
    public DragonService(PelteRioPlugin plugin) {
        this.configFile = new YamlStore(plugin, "dragon.yml");
        this.slayer = new DragonSlayerService(plugin);
        this.protection = new DragonProtection(plugin);
    }

    /** Reads dragon.yml, then the regions (and placed blocks) it governs. */
    public void load() {
        config = DragonConfig.load(configFile);
        protection.load(config.persistPlacedBlocks());
    }

    /** Saves the placed blocks when dragon.yml asks for them to be kept. */
    public void save() {
        if (config != null && config.persistPlacedBlocks()) {
            protection.savePlacedBlocks();
        }
    }

    public DragonConfig config() {
        return config;
    }

    public DragonSlayerService slayer() {
        return slayer;
    }

    public DragonProtection protection() {
        return protection;
    }

    /**
     * Starts the vanilla respawn sequence in the configured End.
     */
    public RespawnResult respawn() {
        if (!config.enabled() || !config.respawnCommandEnabled()) {
            return RespawnResult.DISABLED;
        }
        World world = Bukkit.getWorld(config.worldName());
        if (world == null) {
            return RespawnResult.WORLD_NOT_LOADED;
        }
        if (world.getEnvironment() != World.Environment.THE_END) {
            return RespawnResult.NOT_END_WORLD;
        }
        DragonBattle battle = world.getEnderDragonBattle();
        if (battle == null) {
            return RespawnResult.NO_BATTLE;
        }
        // The battle may still hold a dragon that has died but not yet been cleared.
        EnderDragon current = battle.getEnderDragon();
        if (current != null && !current.isDead()) {
            return RespawnResult.ALREADY_ALIVE;
        }
        battle.initiateRespawn();
        return RespawnResult.STARTED;
    }
}
