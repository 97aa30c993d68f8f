// Stand-in for the Paper API: a command declared in a plugin.yml, run by its executor.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {

    private final Plugin owner;
    private final String permission;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner, String permission, String usage) {
        super(name);
        this.owner = owner;
        this.permission = permission;
        this.usage = usage;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** Checks the plugin.yml permission, runs the executor, and reports a crash as the server does. */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Paper throws a CommandException when the owner is disabled, and a PluginCommand there
        // starts with its plugin as executor, so the executor is never null.
        if (!owner.isEnabled() || executor == null) {
            sender.sendMessage(Component.text("Unknown command: " + label));
            return false;
        }
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage(Component.text("I'm sorry, but you do not have permission to perform this command."));
            return true;
        }
        try {
            if (!executor.onCommand(sender, this, label, args) && usage != null) {
                sender.sendMessage(Component.text(usage.replace("<command>", label)));
            }
        } catch (Throwable e) {
            owner.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label
                    + "' in plugin " + owner.getName(), e);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
        }
        return true;
    }

    /** The completer's answer; without one, the names of online players, as a server offers. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (permission != null && !sender.hasPermission(permission)) {
            return List.of();
        }
        TabCompleter source = completer != null ? completer
                : executor instanceof TabCompleter own ? own : null;
        if (source != null) {
            List<String> offered = source.onTabComplete(sender, this, alias, args);
            // A null answer gives an empty list here, whereas Paper falls back to the names of
            // online players.
            return offered == null ? List.of() : offered;
        }
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(last)) {
                names.add(player.getName());
            }
        }
        return names;
    }
}
