/*
 * Handles the gateway admin command: it checks the permission, dispatches on the first argument,
 * delegates each action to the shared GatewayService, and replies through the plugin's message
 * keys. Give resolves its target to an online Player, while unlock and lock resolve a UUID through
 * the service. Both report an unknown name as a CommandException. Tab completion applies the same
 * permission and the same subcommand names.
 */
package com.pelterio.modules.gateway;

import com.pelterio.PelteRioPlugin;
import com.pelterio.command.AbstractCommand;
import com.pelterio.command.CommandException;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Admin tooling for the Gateway End: keystones, unlocks, teleport, status and reload.
 */
public final class GatewayCommand extends AbstractCommand {

    public static final String PERMISSION = "pelterio.gateway";

    /**
     * Offered as first-argument completions; run matches the same names after lowercasing.
     */
    private static final List<String> SUBCOMMANDS = List.of("give", "unlock", "lock", "tp", "status", "reload");

    private final GatewayService gateway;

    public GatewayCommand(PelteRioPlugin plugin, GatewayService gateway) {
        super(plugin);
        this.gateway = gateway;
    }

    @Override
    protected void run(CommandSender sender, String[] args) throws CommandException {
        // Checked before anything else, so a sender without it gets no usage text either.
        requirePermission(sender, PERMISSION);
        if (args.length == 0) {
            plugin.messages().sendList(sender, "gateway.usage", Map.of());
            return;
        }
        // Lowercased with Locale.ROOT so "GIVE" or "Give" dispatch the same way whatever the
        // server locale; an unknown word falls through to the usage list.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "give" -> give(sender, args);
            case "unlock" -> unlock(sender, args);
            case "lock" -> lock(sender, args);
            case "tp" -> teleport(sender);
            case "status" -> status(sender);
            case "reload" -> {
                plugin.reloadEverything();
                plugin.messages().send(sender, "gateway.reloaded", Map.of());
            }
            default -> plugin.messages().sendList(sender, "gateway.usage", Map.of());
        }
    }

    private void give(CommandSender sender, String[] args) throws CommandException {
        Player target;
        // With a name, only an exact online match is accepted; without one the sender must be a
        // player and receives the keystones themselves.
        if (args.length >= 2) {
            target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                throw new CommandException("error.player-not-found", Map.of("player", args[1]));
            }
        } else {
            target = requirePlayer(sender);
        }
        // Clamped to at least one, so "0" or "-3" still gives a single keystone; with no third
        // argument the amount is one.
        int amount = args.length >= 3 ? Math.max(1, parseInt(args[2])) : 1;
        // addItem returns the stacks that did not fit, and each one is dropped at the target's
        // location instead of being lost.
        target.getInventory().addItem(gateway.buildKeystone(target, amount)).values()
                .forEach(overflow -> target.getWorld().dropItemNaturally(target.getLocation(), overflow));
        plugin.messages().send(sender, "gateway.keystone-given",
                Map.of("player", target.getName(), "amount", Integer.toString(amount)));
    }

    private void unlock(CommandSender sender, String[] args) throws CommandException {
        if (args.length < 2) {
            throw new CommandException("gateway.usage-unlock");
        }
        UUID id = gateway.resolveTargetId(args[1]);
        if (id == null) {
            throw new CommandException("error.player-not-found", Map.of("player", args[1]));
        }
        // The service reports whether the unlock state actually changed, which picks both the
        // reply and whether to announce.
        boolean changed = gateway.unlock(id);
        plugin.messages().send(sender, changed ? "gateway.unlock-granted" : "gateway.already-unlocked",
                Map.of("player", args[1]));
        Player online = Bukkit.getPlayer(id);
        // Only a player who is online and newly unlocked gets the announcement; repeat unlocks and
        // offline players get none.
        if (online != null && changed) {
            gateway.announceUnlock(online);
        }
    }

    private void lock(CommandSender sender, String[] args) throws CommandException {
        if (args.length < 2) {
            throw new CommandException("gateway.usage-lock");
        }
        UUID id = gateway.resolveTargetId(args[1]);
        if (id == null) {
            throw new CommandException("error.player-not-found", Map.of("player", args[1]));
        }
        // False means the player had no unlock to revoke, reported as not-unlocked.
        boolean changed = gateway.lock(id);
        plugin.messages().send(sender, changed ? "gateway.lock-revoked" : "gateway.not-unlocked",
                Map.of("player", args[1]));
    }

    private void teleport(CommandSender sender) throws CommandException {
        Player player = requirePlayer(sender);
        gateway.teleport(player);
    }

    private void status(CommandSender sender) {
        GatewayConfig config = gateway.config();
        plugin.messages().sendList(sender, "gateway.status", Map.of(
                "world", config.worldName(),
                "enabled", yesNo(sender, config.enabled()),
                "loaded", yesNo(sender, Bukkit.getWorld(config.worldName()) != null),
                "access", config.requireUnlock()
                        ? plugin.messages().text(sender, "gateway.access-unlock")
                        : plugin.messages().text(sender, "gateway.access-open"),
                "unlocks", Integer.toString(gateway.store().unlockCount()),
                "portals", Integer.toString(gateway.store().portalCount())));
    }

    private String yesNo(CommandSender sender, boolean value) {
        return plugin.messages().text(sender, value ? "common.yes" : "common.no");
    }

    @Override
    protected List<String> complete(CommandSender sender, String[] args) {
        // Same permission as run, so unauthorised senders see no suggestions.
        if (!sender.hasPermission(PERMISSION)) {
            return List.of();
        }
        if (args.length == 1) {
            return SUBCOMMANDS;
        }
        // Only give, unlock and lock take a player name as second argument; tp, status and reload
        // get no suggestions.
        if (args.length == 2 && List.of("give", "unlock", "lock").contains(args[0].toLowerCase(Locale.ROOT))) {
            return onlinePlayerNames();
        }
        return List.of();
    }
}
