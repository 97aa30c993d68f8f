/*
 * Handles the dragon admin command by dispatching on its first argument to the respawn, slayer,
 * corner, region, status and reload actions. Each action requires the pelterio.dragon permission.
 * Region creation is a two-step flow: pos1 and pos2 store per-player corners in memory, and
 * "region add" combines them into a Cuboid for the protection service. Service results are mapped
 * to message keys, and invalid input throws a CommandException carrying a message key.
 */
package com.pelterio.modules.dragon;

import com.pelterio.PelteRioPlugin;
import com.pelterio.command.AbstractCommand;
import com.pelterio.command.CommandException;
import com.pelterio.util.Cuboid;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Dragon admin command — respawn, slayer weapon, region tools and status.
 */
public final class DragonCommand extends AbstractCommand {

    /** Permission controlling the dragon command. */
    public static final String PERMISSION = "pelterio.dragon";

    /**
     * Returned as-is when completing the first argument, so it should list the same names as the
     * switch in run.
     */
    private static final List<String> SUBCOMMANDS =
            List.of("respawn", "slayer", "pos1", "pos2", "region", "status", "reload");

    private final DragonService dragon;
    /**
     * Kept only in memory and keyed by player UUID; a later pos call overwrites its corner, and
     * the corners stay set after a region is added, so they can be reused.
     */
    private final Map<UUID, Location> corner1 = new HashMap<>();
    private final Map<UUID, Location> corner2 = new HashMap<>();

    /**
     * @param plugin owning plugin
     * @param dragon the dragon service
     */
    public DragonCommand(PelteRioPlugin plugin, DragonService dragon) {
        super(plugin);
        this.dragon = dragon;
    }

    @Override
    protected void run(CommandSender sender, String[] args) throws CommandException {
        // Checked before anything else, so senders without the permission do not even see the
        // usage text.
        requirePermission(sender, PERMISSION);
        if (args.length == 0) {
            plugin.messages().sendList(sender, "dragon.usage", Map.of());
            return;
        }
        // Lower-casing with Locale.ROOT makes "RESPAWN" match regardless of the server's default
        // locale.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "respawn" -> respawn(sender);
            case "slayer" -> slayer(sender);
            case "pos1" -> setCorner(sender, corner1, "1");
            case "pos2" -> setCorner(sender, corner2, "2");
            case "region" -> region(sender, args);
            case "status" -> status(sender);
            case "reload" -> {
                // Reloads the whole plugin, not just the dragon module.
                plugin.reloadEverything();
                plugin.messages().send(sender, "dragon.reloaded", Map.of());
            }
            default -> plugin.messages().sendList(sender, "dragon.usage", Map.of());
        }
    }

    private void respawn(CommandSender sender) {
        DragonService.RespawnResult result = dragon.respawn();
        // This switch covers every RespawnResult constant; a new constant must be given a key here
        // or the switch stops compiling.
        String key = switch (result) {
            case STARTED -> "dragon.respawn-started";
            case DISABLED -> "dragon.respawn-disabled";
            case WORLD_NOT_LOADED -> "dragon.respawn-world-not-loaded";
            case NOT_END_WORLD -> "dragon.respawn-not-end";
            case NO_BATTLE -> "dragon.respawn-no-battle";
            case ALREADY_ALIVE -> "dragon.respawn-already-alive";
        };
        // The world placeholder is always filled from config, whatever the result.
        plugin.messages().send(sender, key, Map.of("world", dragon.config().worldName()));
    }

    private void slayer(CommandSender sender) throws CommandException {
        Player player = requirePlayer(sender);
        boolean tagged = dragon.slayer().enchantHeldSword(player);
        // A false result selects the message that asks the player to hold a sword.
        plugin.messages().send(sender, tagged ? "dragon.slayer-given" : "dragon.slayer-need-sword", Map.of());
    }

    private void setCorner(CommandSender sender, Map<UUID, Location> corners, String label) throws CommandException {
        Player player = requirePlayer(sender);
        // Snaps to block coordinates; for example, a player at 10.7, 64.2, -3.5 stores 10, 64, -4.
        Location block = player.getLocation().getBlock().getLocation();
        corners.put(player.getUniqueId(), block);
        plugin.messages().send(sender, "dragon.corner-set",
                Map.of("corner", label, "location", block.getWorld().getName()
                        + " " + block.getBlockX() + "," + block.getBlockY() + "," + block.getBlockZ()));
    }

    private void region(CommandSender sender, String[] args) throws CommandException {
        if (args.length < 2) {
            throw new CommandException("dragon.usage-region");
        }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "add" -> regionAdd(sender, args);
            case "remove" -> regionRemove(sender, args);
            case "list" -> regionList(sender);
            default -> throw new CommandException("dragon.usage-region");
        }
    }

    private void regionAdd(CommandSender sender, String[] args) throws CommandException {
        // The player check comes before the id check, so the console gets the player-required
        // error even without an id.
        Player player = requirePlayer(sender);
        if (args.length < 3) {
            throw new CommandException("dragon.usage-region");
        }
        Location one = corner1.get(player.getUniqueId());
        Location two = corner2.get(player.getUniqueId());
        if (one == null || two == null) {
            throw new CommandException("dragon.region-need-corners");
        }
        Cuboid area = Cuboid.between(one, two);
        // A null cuboid is reported as the two corners lying in different worlds.
        if (area == null) {
            throw new CommandException("dragon.region-different-worlds");
        }
        // Id validation and duplicate detection are left to the protection service; its result
        // picks the message.
        String key = switch (dragon.protection().addRegion(args[2], area)) {
            case ADDED -> "dragon.region-added";
            case INVALID_ID -> "dragon.region-invalid-id";
            case ALREADY_EXISTS -> "dragon.region-exists";
        };
        // The area is described even when the region was rejected.
        plugin.messages().send(sender, key, Map.of("id", args[2], "area", area.describe()));
    }

    /**
     * Does not require a player, so regions can be removed from the console.
     */
    private void regionRemove(CommandSender sender, String[] args) throws CommandException {
        if (args.length < 3) {
            throw new CommandException("dragon.usage-region");
        }
        boolean removed = dragon.protection().removeRegion(args[2]);
        plugin.messages().send(sender, removed ? "dragon.region-removed" : "dragon.region-not-found",
                Map.of("id", args[2]));
    }

    private void regionList(CommandSender sender) {
        List<ProtectedRegion> regions = dragon.protection().regions();
        plugin.messages().send(sender, "dragon.region-list-header", Map.of("count", Integer.toString(regions.size())));
        for (ProtectedRegion region : regions) {
            plugin.messages().send(sender, "dragon.region-list-line",
                    Map.of("id", region.id(), "area", region.area().describe()));
        }
    }

    private void status(CommandSender sender) {
        DragonConfig config = dragon.config();
        // Each flag is rendered as a localized yes/no text, and the region count comes from the
        // protection service rather than the config.
        plugin.messages().sendList(sender, "dragon.status", Map.of(
                "world", config.worldName(),
                "enabled", yesNo(sender, config.enabled()),
                "rewards", yesNo(sender, config.rewardsEnabled()),
                "protection", yesNo(sender, config.protectionEnabled()),
                "regions", Integer.toString(dragon.protection().regionCount())));
    }

    /**
     * A yes/no text in the sender's language.
     */
    private String yesNo(CommandSender sender, boolean value) {
        return plugin.messages().text(sender, value ? "common.yes" : "common.no");
    }

    @Override
    protected List<String> complete(CommandSender sender, String[] args) {
        // Senders without the permission get no suggestions at all.
        if (!sender.hasPermission(PERMISSION)) {
            return List.of();
        }
        if (args.length == 1) {
            return SUBCOMMANDS;
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("region")) {
            return List.of("add", "remove", "list");
        }
        // Existing region ids are suggested only after "region remove", because "add" expects a
        // new id.
        if (args.length == 3 && args[0].equalsIgnoreCase("region") && args[1].equalsIgnoreCase("remove")) {
            return dragon.protection().regions().stream().map(ProtectedRegion::id).toList();
        }
        return List.of();
    }
}
