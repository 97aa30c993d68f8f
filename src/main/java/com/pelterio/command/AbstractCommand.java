package com.pelterio.command;

import com.pelterio.PelteRioPlugin;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Base for every command: helpers for sender checks, permissions, flags
 * and numeric parsing.
 *
 * <p>A registered command is handed {@code run(sender, args)}. Throwing
 * {@link CommandException} reports a problem to the sender through the
 * message system.</p>
 */
public abstract class AbstractCommand implements CommandExecutor, TabCompleter {

    /** Flag that confirms an operation. */
    public static final String CONFIRM_FLAG = "--confirm";
    /** Flag that requests a dry run. */
    public static final String DRY_RUN_FLAG = "--dry-run";

    protected final PelteRioPlugin plugin;

    protected AbstractCommand(PelteRioPlugin plugin) {
        this.plugin = plugin;
    }

    /** Binds this command to {@code name} declared in {@code plugin.yml}. */
    public void register(String name) {
        PluginCommand command = plugin.getCommand(name);
        // getCommand returns null for names not in plugin.yml. Logging instead of throwing lets
        // the plugin still enable.
        if (command == null) {
            plugin.getLogger().log(Level.WARNING,
                    "Command '" + name + "' is not declared in plugin.yml; skipping registration.");
            return;
        }
        command.setExecutor(this);
        command.setTabCompleter(this);
    }

    @Override
    public final boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
                                   @NotNull String label, @NotNull String[] args) {
        // Only CommandException is turned into a message. Any other exception escapes to the
        // server.
        try {
            run(sender, args);
        } catch (CommandException e) {
            plugin.messages().send(sender, e.messageKey(), e.placeholders());
        }
        // Always true, so the server never prints the plugin.yml usage string. Feedback goes
        // through messages instead.
        return true;
    }

    @Override
    public final List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                            @NotNull String alias, @NotNull String[] args) {
        List<String> raw = complete(sender, args);
        // A null from complete() is treated the same as no suggestions.
        if (raw == null || raw.isEmpty()) return List.of();

        // Only the token being typed filters the list. With no args the prefix is "", which
        // matches everything. Matching ignores case, but results keep their own case.
        String current = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return raw.stream()
                .filter(s -> s.toLowerCase(Locale.ROOT).startsWith(current))
                .distinct()
                .sorted()
                .toList();
    }

    /** Executes the command. Throw {@link CommandException} to report a problem. */
    protected abstract void run(CommandSender sender, String[] args) throws CommandException;

    /** Optional tab completion. Results are filtered by the current prefix. */
    protected List<String> complete(CommandSender sender, String[] args) {
        return List.of();
    }

    protected Player requirePlayer(CommandSender sender) throws CommandException {
        if (sender instanceof Player player) return player;
        throw new CommandException("error.players-only");
    }

    protected void requirePermission(CommandSender sender, String node) throws CommandException {
        if (!sender.hasPermission(node)) {
            throw new CommandException("error.no-permission");
        }
    }

    /** Parses an integer argument, reporting the offending input on failure. */
    protected int parseInt(String input) throws CommandException {
        try {
            // Trimming accepts " 5 ". RuntimeException also covers a null input, which
            // String.valueOf reports as "null".
            return Integer.parseInt(input.trim());
        } catch (RuntimeException e) {
            throw new CommandException("error.invalid-number", Map.of("input", String.valueOf(input)));
        }
    }

    /** Returns true when {@code flag} appears anywhere in {@code args}, ignoring case. */
    protected static boolean hasFlag(String[] args, String flag) {
        // Null entries are skipped rather than failing the match.
        return Arrays.stream(args).anyMatch(arg -> arg != null && arg.equalsIgnoreCase(flag));
    }

    /** Returns {@code args} with every {@code --flag} token removed, preserving order. */
    protected static String[] withoutFlags(String[] args) {
        // Drops every token starting with "--", known or not, and keeps nulls. Example: ["world",
        // "--confirm", "3"] becomes ["world", "3"].
        return Arrays.stream(args)
                .filter(arg -> arg == null || !arg.startsWith("--"))
                .toArray(String[]::new);
    }

    protected List<String> onlinePlayerNames() {
        return plugin.getServer().getOnlinePlayers().stream()
                .map(Player::getName)
                .toList();
    }
}
