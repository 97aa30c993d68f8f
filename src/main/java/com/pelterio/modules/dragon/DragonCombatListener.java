/*
 * Styles, tracks and rewards Ender Dragon fights in the one world named by the dragon config. The
 * config is fetched fresh on each spawn, damage and death event, and a missing config or a world
 * mismatch makes the handler return early. Damage events add the attacking player's UUID to a
 * shared, insertion-ordered contributor set. Death events drain that set, grant rewards to each
 * contributor and optionally broadcast their names. The set is not keyed by dragon, so any dragon
 * death in a passing world clears it, whether or not rewards are then granted.
 */
package com.pelterio.modules.dragon;

import com.pelterio.PelteRioPlugin;
import com.pelterio.util.Text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.boss.DragonBattle;
import org.bukkit.entity.ComplexEntityPart;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;

/**
 * Tracks who damages the Ender Dragon and rewards them on death.
 *
 * <p>Rewards are granted to every player who damaged the dragon, and only while rewards are
 * enabled in config — see {@link DragonConfig#rewardsEnabled()}.
 */
public final class DragonCombatListener implements Listener {

    private final PelteRioPlugin plugin;
    private final DragonSlayerService slayer;
    /**
     * Insertion order is kept so broadcast names appear in order of each player's first hit; the
     * synchronized wrapper guards each single call, and duplicate hits by one player collapse to
     * one entry.
     */
    private final Set<UUID> contributors = Collections.synchronizedSet(new LinkedHashSet<>());

    /**
     * @param plugin the owning plugin
     * @param slayer the slayer weapon service, used to recognise the slayer weapon
     */
    public DragonCombatListener(PelteRioPlugin plugin, DragonSlayerService slayer) {
        this.plugin = plugin;
        this.slayer = slayer;
    }

    private DragonConfig config() {
        // Looked up on every call instead of stored in a field; yields null when no DragonService
        // is registered, and each handler treats null as a reason to do nothing.
        return plugin.services().get(DragonService.class).map(DragonService::config).orElse(null);
    }

    // ---- spawn styling -------------------------------------------------------------------

    /**
     * Apply the configured name and health when the dragon spawns.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent event) {
        if (!(event.getEntity() instanceof EnderDragon dragon)) {
            return;
        }
        DragonConfig config = config();
        // World names are compared ignoring case, so "World_The_End" matches a configured
        // "world_the_end".
        if (config == null || !config.enabled() || !config.matchesWorld(dragon.getWorld().getName())) {
            return;
        }
        // Styled on the next tick.
        Bukkit.getScheduler().runTask(plugin, () -> applyStyle(dragon, config));
    }

    /**
     * Runs one tick after the spawn event, so the dragon may already be gone; the validity check
     * skips it then.
     */
    private void applyStyle(EnderDragon dragon, DragonConfig config) {
        if (!dragon.isValid()) {
            return;
        }
        if (!config.displayName().isBlank()) {
            dragon.customName(Text.component(config.displayName()));
        }
        // A value of zero or below keeps the vanilla health. The base maximum is raised before
        // setHealth because setHealth rejects a value above the current maximum; for example,
        // 500.0 on a dragon capped at 200.0 works only in this order.
        if (config.maxHealth() > 0.0) {
            AttributeInstance health = dragon.getAttribute(Attribute.MAX_HEALTH);
            if (health != null) {
                health.setBaseValue(config.maxHealth());
                dragon.setHealth(config.maxHealth());
            }
        }
    }

    // ---- contribution --------------------------------------------------------------------

    /**
     * Record who damaged the dragon, and let the slayer weapon finish it.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        // Hits often land on one of the dragon's body parts, so a part is mapped to its parent
        // dragon.
        EnderDragon target = resolveDragon(event.getEntity());
        if (target == null) {
            return;
        }
        DragonConfig config = config();
        if (config == null || !config.enabled() || !config.matchesWorld(target.getWorld().getName())) {
            return;
        }
        // A projectile counts for the player who shot it; other damagers, such as mobs, are
        // ignored.
        Player attacker = resolvePlayer(event.getDamager());
        if (attacker == null) {
            return;
        }
        // Recorded before the slayer check, so a slayer-weapon kill still earns its wielder the
        // reward.
        contributors.add(attacker.getUniqueId());
        if (slayer.isSlayerWeapon(attacker.getInventory().getItemInMainHand())) {
            // Damage is raised to at least the current health plus 50, for example 170.0 for a
            // dragon at 120.0 and 51.0 for one at 0.4, because the health is floored at 1.0. The
            // check reads the attacker's main hand, even when the hit came from a projectile.
            event.setDamage(Math.max(event.getDamage(), Math.max(1.0, target.getHealth()) + 50.0));
            // Lethal: the slayer weapon kills the dragon outright.
            target.setHealth(0.0);
        }
    }

    // ---- death ---------------------------------------------------------------------------

    /**
     * On death, grant every contributor the slayer reward, plus the first-kill reward when
     * the dragon had not been killed before. Does nothing when rewards are off.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(EntityDeathEvent event) {
        if (!(event.getEntity() instanceof EnderDragon dragon)) {
            return;
        }
        DragonConfig config = config();
        if (config == null || !config.enabled() || !config.rewardsEnabled()
                || !config.matchesWorld(dragon.getWorld().getName())) {
            // Cleared on these early exits too, so hits on this dragon are not credited to the
            // next one.
            contributors.clear();
            return;
        }

        // Copied and then cleared, so the shared set is empty before any reward code runs.
        Set<UUID> rewarded = new LinkedHashSet<>(contributors);
        contributors.clear();
        if (rewarded.isEmpty()) {
            return;
        }

        DragonBattle battle = dragon.getWorld().getEnderDragonBattle();
        // A world without a DragonBattle is treated as a first kill.
        boolean firstKill = battle == null || !battle.hasBeenPreviouslyKilled();

        List<String> names = new ArrayList<>();
        for (UUID id : rewarded) {
            names.add(resolveName(id));
            Player online = Bukkit.getPlayer(id);
            // Online contributors receive the full bundle; offline ones only get its commands, run
            // against their resolved name.
            if (online != null) {
                config.slayerReward().grant(online, Map.of());
                if (firstKill) {
                    config.firstKillReward().grant(online, Map.of());
                }
            } else {
                // Offline contributor: fall back to command-only rewards.
                config.slayerReward().runCommandsFor(resolveName(id), Map.of());
                if (firstKill) {
                    config.firstKillReward().runCommandsFor(resolveName(id), Map.of());
                }
            }
        }

        if (config.broadcast()) {
            String key = firstKill ? "dragon.first-kill-broadcast" : "dragon.slain-broadcast";
            // The players placeholder holds the summarized list, not the full set.
            plugin.messages().broadcast(key, Map.of("players", summarize(names)));
        }
    }

    /**
     * With seven names, the result is the first five joined by commas and then " +2".
     */
    private static String summarize(List<String> names) {
        if (names.size() <= 5) {
            return String.join(", ", names);
        }
        return String.join(", ", names.subList(0, 5)) + " +" + (names.size() - 5);
    }

    private static String resolveName(UUID id) {
        Player online = Bukkit.getPlayer(id);
        if (online != null) {
            return online.getName();
        }
        OfflinePlayer offline = Bukkit.getOfflinePlayer(id);
        // When no name is known, the first eight characters of the UUID string are used.
        return offline.getName() == null ? id.toString().substring(0, 8) : offline.getName();
    }

    private static EnderDragon resolveDragon(Entity entity) {
        if (entity instanceof EnderDragon dragon) {
            return dragon;
        }
        if (entity instanceof ComplexEntityPart part && part.getParent() instanceof EnderDragon dragon) {
            return dragon;
        }
        return null;
    }

    private static Player resolvePlayer(Entity damager) {
        if (damager instanceof Player player) {
            return player;
        }
        if (damager instanceof Projectile projectile
                && projectile.getShooter() instanceof Player player) {
            return player;
        }
        return null;
    }
}
