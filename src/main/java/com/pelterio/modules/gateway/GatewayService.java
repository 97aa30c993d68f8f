package com.pelterio.modules.gateway;

import com.pelterio.PelteRioPlugin;
import com.pelterio.storage.YamlStore;
import com.pelterio.util.Text;
import com.pelterio.util.WorldNames;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Central orchestrator for the Gateway feature. It owns the configuration and
 * the store, builds/recognises the keystone, loads or creates the Gateway End
 * world, applies and revokes unlocks, and performs the keystone-gated
 * transport.
 *
 * <p>A player is either unlocked (and may use the keystone) or not. There is
 * no access timer and no scheduled revocation; an unlock ends only when the
 * player is locked again.
 *
 * <p>The transport is a direct {@code player.teleport()} to the configured
 * destination in the Gateway End world, so the plugin decides the arrival
 * point itself.
 */
public final class GatewayService {

    private final PelteRioPlugin plugin;
    private final YamlStore configFile;
    private final GatewayStore store;
    /** Cached identity key used to stamp and recognise the keystone. */
    private final NamespacedKey keystoneKey;

    /** In-memory placement cooldowns (ephemeral; never in the save files). */
    private final Map<UUID, Long> cooldowns = new HashMap<>();

    private GatewayConfig config;

    /**
     * The config stays null until load() runs.
     */
    public GatewayService(PelteRioPlugin plugin) {
        this.plugin = plugin;
        this.configFile = new YamlStore(plugin, "gateway.yml");
        this.store = new GatewayStore(plugin);
        this.keystoneKey = new NamespacedKey(plugin, "gateway_keystone");
    }

    public void load() {
        this.config = GatewayConfig.load(configFile);
        store.load();

        // This is only a warning and loading continues; loadOrCreateWorld later refuses the
        // invalid name.
        if (config.enabled() && !WorldNames.isValid(config.worldName())) {
            plugin.getLogger().warning("gateway.yml: world '" + config.worldName()
                    + "' is not a valid world name.");
        }
    }

    // ---- accessors ----

    public GatewayConfig config() {
        return config;
    }

    public GatewayStore store() {
        return store;
    }

    public boolean isEnabled() {
        // Also covers calls made before load() has set the config.
        return config != null && config.enabled();
    }

    /** True when the given world is the configured Gateway End world. */
    public boolean matchesGatewayWorld(World world) {
        return world != null && config.matchesWorld(world.getName());
    }

    // ---- world lifecycle ----

    /**
     * Loads the Gateway End world, creating it as an END environment when it
     * is not loaded yet. Returns null when the configured name is invalid or
     * the world could not be created.
     */
    public World loadOrCreateWorld() {
        World world = Bukkit.getWorld(config.worldName());
        if (world != null) {
            return world;
        }
        // An invalid name is never passed to createWorld; an already loaded world is returned
        // before this check.
        if (!WorldNames.isValid(config.worldName())) {
            return null;
        }
        try {
            world = Bukkit.createWorld(new WorldCreator(config.worldName())
                    .environment(World.Environment.THE_END));
            if (world != null) {
                plugin.getLogger().info("Loaded the permanent Gateway End world '"
                        + config.worldName() + "'.");
            }
            return world;
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Could not load the Gateway End world '"
                    + config.worldName() + "': " + e.getMessage());
            return null;
        }
    }

    // ---- unlock logic ----

    /**
     * Whether the player may reach/use the gateway. Bypass always grants; when
     * unlocks are not required everyone may; {@code permission} mode reads the
     * unlock permission; otherwise the player's unlock record decides.
     */
    public boolean isUnlocked(Player player) {
        if (player == null) {
            return false;
        }
        if (hasBypass(player)) {
            return true;
        }
        if (!config.requireUnlock()) {
            return true;
        }
        // In permission mode, lacking the permission is not a denial; the stored unlock record is
        // still consulted below.
        if ("permission".equals(config.unlockMode())
                && player.hasPermission(config.unlockPermission())) {
            return true;
        }
        return store.isUnlocked(player.getUniqueId());
    }

    public boolean hasBypass(Player player) {
        return player != null && player.hasPermission(config.bypassPermission());
    }

    /** Marks a player unlocked. Returns false when already unlocked. */
    public boolean unlock(UUID playerId) {
        return store.unlock(playerId);
    }

    /** Removes the unlock. Returns false when the player was not unlocked. */
    public boolean lock(UUID playerId) {
        return store.lock(playerId);
    }

    // ---- keystone ----

    /** Builds a keystone stack carrying the plugin-owned identity tag. */
    public ItemStack buildKeystone(Player viewer, int amount) {
        // A zero or negative amount still yields one item.
        ItemStack item = new ItemStack(config.keystoneMaterial(), Math.max(1, amount));
        ItemMeta meta = item.getItemMeta();
        // Without meta the stack carries no identity tag, so isKeystone rejects it.
        if (meta == null) {
            return item;
        }
        meta.displayName(Text.itemText(plugin.messages().text(viewer, "gateway.keystone-name")));
        List<Component> lore = plugin.messages().lines(viewer, "gateway.keystone-lore").stream()
                .map(Text::itemText)
                .toList();
        if (!lore.isEmpty()) {
            meta.lore(lore);
        }
        // Identity tag last so display customisation can never strip validation.
        meta.getPersistentDataContainer()
                .set(keystoneKey, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * True when the stack is a real keystone: the configured material with the
     * plugin-owned hidden tag. We never validate by display name.
     */
    public boolean isKeystone(ItemStack item) {
        // The material is checked as well, so a tagged item of another material is rejected once
        // the configured material changes.
        if (item == null || item.getType() != config.keystoneMaterial() || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        Byte tag = meta.getPersistentDataContainer().get(keystoneKey, PersistentDataType.BYTE);
        return tag != null && tag == 1;
    }

    // ---- anchor portal ----

    /**
     * Validates that the player may leave a permanent anchor at this location.
     * Returns a localized denial reason, or null when the placement is allowed.
     */
    public String placementDenial(Player player, Location anchor) {
        // This is checked first, so a disabled portal is reported even when the player or location
        // is missing.
        if (!config.enabled() || !config.portalEnabled()) {
            return plugin.messages().text(player, "gateway.portal-disabled");
        }
        if (player == null || anchor == null || anchor.getWorld() == null) {
            return plugin.messages().text(player, "gateway.portal-denied-location");
        }
        if (!isUnlocked(player)) {
            return plugin.messages().text(player, "gateway.locked");
        }
        // Bypass skips the source-world, portal-limit and cooldown checks. The unlock check above
        // already passes for bypass holders.
        if (!hasBypass(player) && !config.isAllowedSourceWorld(anchor.getWorld().getName())) {
            return plugin.messages().text(player, "gateway.portal-denied-world");
        }
        if (store.portalAt(anchor) != null) {
            return plugin.messages().text(player, "gateway.portal-anchor-occupied");
        }
        // A limit of zero or below means there is no per-player cap.
        if (config.maxPortalsPerPlayer() > 0 && !hasBypass(player)
                && store.portalsOf(player.getUniqueId()).size() >= config.maxPortalsPerPlayer()) {
            return plugin.messages().text(player, "gateway.portal-limit",
                    Map.of("max", Integer.toString(config.maxPortalsPerPlayer())));
        }
        long now = System.currentTimeMillis();
        long until = cooldowns.getOrDefault(player.getUniqueId(), 0L);
        if (until > now && !hasBypass(player)) {
            // Rounds the remaining time up to whole seconds: 1500 ms left gives (1500 + 999) /
            // 1000 = 2, and 1 ms left still shows 1.
            long left = Math.max(1, (until - now + 999) / 1000);
            return plugin.messages().text(player, "gateway.cooldown", Map.of("seconds", Long.toString(left)));
        }
        return null;
    }

    /** Records the permanent anchor and arms the post-placement cooldown. */
    public GatewayPortal recordPortal(Player owner, Location anchor) {
        // The placementDenial checks are not re-run here; only missing owner or location data is
        // refused.
        if (owner == null || anchor == null || anchor.getWorld() == null) {
            return null;
        }
        GatewayPortal portal = new GatewayPortal(
                UUID.randomUUID().toString(),
                owner.getUniqueId(),
                owner.getName() == null ? "" : owner.getName(),
                anchor.getWorld().getName(),
                anchor.getBlockX(),
                anchor.getBlockY(),
                anchor.getBlockZ(),
                Instant.now().getEpochSecond());
        store.addPortal(portal);
        // The long literal keeps the multiplication out of int range: 30 seconds arms a deadline
        // 30000 ms ahead. Cooldowns live only in memory, so a restart clears them.
        cooldowns.put(owner.getUniqueId(),
                System.currentTimeMillis() + (config.cooldownSeconds() * 1000L));
        return portal;
    }

    /** The registered anchor at this location, or null. */
    public GatewayPortal portalAt(Location location) {
        return store.portalAt(location);
    }

    /** Removes the registered anchor recorded at this location. */
    public boolean removePortalByAnchor(Location anchor) {
        GatewayPortal portal = store.portalAt(anchor);
        // Only the first portal found at the anchor is removed.
        return portal != null && store.removePortal(portal.id());
    }

    /** The block the anchor is solidified into. */
    public Material portalBlockMaterial() {
        return Material.END_GATEWAY;
    }

    // ---- transport ----

    /**
     * Teleports the player to the configured destination in the Gateway End
     * world. Returns true on success. The keystone is not consumed and the
     * unlock is not revoked. Depending on the configuration, a floor is laid
     * and the headroom is cleared before arrival.
     */
    public boolean teleport(Player player) {
        if (player == null) {
            return false;
        }
        if (!isUnlocked(player)) {
            plugin.messages().send(player, "gateway.locked", Map.of());
            return false;
        }
        World world = Bukkit.getWorld(config.worldName());
        if (world == null) {
            world = loadOrCreateWorld();
        }
        if (world == null) {
            plugin.messages().send(player, "gateway.world-unavailable", Map.of());
            return false;
        }

        Location destination = new Location(world,
                config.destX(), config.destY(), config.destZ(),
                config.destYaw(), config.destPitch());
        // Runs before the teleport so the platform and cleared space exist when the player lands.
        ensureSafeArrival(destination);

        plugin.messages().send(player, "gateway.teleporting", Map.of());

        // Direct, plugin-owned move.
        player.teleport(destination);
        return true;
    }

    /**
     * Lays a footing and clears headroom at the destination, as enabled in the
     * configuration.
     */
    private void ensureSafeArrival(Location location) {
        if (location == null || location.getWorld() == null) {
            return;
        }
        World world = location.getWorld();

        // Floor: a 3x3 platform one block below the landing spot.
        if (config.createArrivalPlatform()) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    Block floor = world.getBlockAt(
                            location.getBlockX() + dx, location.getBlockY() - 1, location.getBlockZ() + dz);
                    // Only air or non-solid blocks are replaced; an existing solid floor is left
                    // as it is.
                    if (floor.getType().isAir() || !floor.getType().isSolid()) {
                        // Physics is off so neighbouring blocks do not update in response to the
                        // placement.
                        floor.setType(config.platformMaterial(), false);
                    }
                }
            }
        }

        // Headroom: clear the two block spaces the player stands in.
        if (config.clearHeadroom()) {
            for (int dy = 0; dy < 2; dy++) {
                Block space = world.getBlockAt(
                        location.getBlockX(), location.getBlockY() + dy, location.getBlockZ());
                // Passable blocks are kept because the player can stand in them anyway. dy 0 and 1
                // cover the feet and head spaces.
                if (!space.getType().isAir() && !space.isPassable()) {
                    space.setType(Material.AIR, false);
                }
            }
        }
    }

    public void announceUnlock(Player player) {
        if (player != null && config.announceOnUnlock()) {
            plugin.messages().send(player, "gateway.unlocked", Map.of());
        }
    }

    /**
     * Resolves an operator-supplied player name or UUID to an id. A UUID is
     * used as-is; a name resolves to the online player, otherwise to Bukkit's
     * offline player for that name. Returns null for null or blank input.
     */
    public UUID resolveTargetId(String input) {
        if (input == null || input.isBlank()) {
            return null;
        }
        // A UUID string parses as-is; everything else is treated as a name.
        try {
            // Trimmed so surrounding spaces in typed input do not break parsing.
            return UUID.fromString(input.trim());
        } catch (IllegalArgumentException ignored) {
        }
        Player online = Bukkit.getPlayerExact(input.trim());
        if (online != null) {
            return online.getUniqueId();
        }
        // Bukkit returns an offline player for any name here, so an unknown name still yields an
        // id instead of null.
        return Bukkit.getOfflinePlayer(input.trim()).getUniqueId();
    }
}
