/*
 * Handles the admin command. After a permission check, "status" lists the plugin version and each
 * registered module as on or off, and "reload" rebuilds config, messages and modules through the
 * plugin. No argument or an unknown one prints usage. Tab completion offers the two subcommands
 * only for the first argument and only to senders holding the admin node.
 */
package com.pelterio;

import com.pelterio.command.AbstractCommand;
import com.pelterio.command.CommandException;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandSender;

/** The core command: {@code /pelterio status|reload}. */
public final class PelteRioCommand extends AbstractCommand {

    public static final String PERMISSION = "pelterio.admin";

    public PelteRioCommand(PelteRioPlugin plugin) {
        super(plugin);
    }

    @Override
    protected void run(CommandSender sender, String[] args) throws CommandException {
        // A missing node throws CommandException, which AbstractCommand.onCommand catches and
        // turns into the "error.no-permission" message.
        requirePermission(sender, PERMISSION);

        if (args.length == 0) {
            plugin.messages().send(sender, "core.usage");
            return;
        }

        // Locale.ROOT lower-casing lets "Reload" or "STATUS" match on any server locale.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "status" -> {
                plugin.messages().send(sender, "core.status-header",
                        Map.of("version", plugin.getPluginMeta().getVersion()));
                for (String id : plugin.modules().registeredIds()) {
                    plugin.messages().send(sender, plugin.modules().isActive(id) ? "core.status-module-on" : "core.status-module-off",
                            Map.of("module", id));
                }
            }
            case "reload" -> {
                plugin.reloadEverything();
                plugin.messages().send(sender, "core.reloaded");
            }
            default -> plugin.messages().send(sender, "core.usage");
        }
    }

    @Override
    protected List<String> complete(CommandSender sender, String[] args) {
        // Returning an empty list hides the subcommands from senders who could not run them.
        if (!sender.hasPermission(PERMISSION) || args.length != 1) return List.of();
        return List.of("status", "reload");
    }
}
