/*
 * Runs the /world command and its tab completion against two sources, Bukkit's loaded worlds and
 * the plugin's world registry held by WorldManagerService. run checks the permission once, then
 * picks a handler from the first argument. Each handler checks its arguments in order and throws
 * CommandException with a message key and placeholders at the first bad one, before calling the
 * service. The reply key is then chosen from the service's result, where a null world or false
 * means failure. Loaded and registered state are read separately, so a world can be one without
 * the other.
 */
package com.pelterio.modules.worlds;

import com.pelterio.PelteRioPlugin;
import com.pelterio.command.AbstractCommand;
import com.pelterio.command.CommandException;
import com.pelterio.util.Environments;
import com.pelterio.util.WorldNames;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldType;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;

/**
 * The {@code /world} command tree: list, info, create, import, load, unload,
 * forget, tp and spawn control.
 */
public final class WorldCommand extends AbstractCommand {

    /**
     * Both run and complete check this, so a sender without it gets neither execution nor
     * suggestions.
     */
    public static final String PERMISSION = "pelterio.world";

    /**
     * Offered unchanged as first-argument suggestions; run also accepts "teleport", which is not
     * listed here.
     */
    private static final List<String> SUBCOMMANDS =
            List.of("list", "info", "create", "import", "load", "unload", "forget", "tp", "setspawn", "spawn");

    /**
     * Holds the registry and does every create, import, load, unload, forget and spawn operation;
     * this class only checks input and reports.
     */
    private final WorldManagerService worlds;

    public WorldCommand(PelteRioPlugin plugin, WorldManagerService worlds) {
        super(plugin);
        this.worlds = worlds;
    }

    @Override
    protected void run(CommandSender sender, String[] args) throws CommandException {
        requirePermission(sender, PERMISSION);
        // A bare /world and an unknown subcommand both get the usage list rather than an error.
        if (args.length == 0) {
            plugin.messages().sendList(sender, "world.usage", Map.of());
            return;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "list" -> list(sender);
            case "info" -> info(sender, args);
            case "create" -> create(sender, args);
            case "import" -> importWorld(sender, args);
            case "load" -> load(sender, args);
            case "unload" -> unload(sender, args);
            case "forget" -> forget(sender, args);
            case "tp", "teleport" -> teleport(sender, args);
            // setspawn and spawn ignore any further arguments.
            case "setspawn" -> setSpawn(sender);
            case "spawn" -> spawn(sender);
            default -> plugin.messages().sendList(sender, "world.usage", Map.of());
        }
    }

    private void list(CommandSender sender) {
        // reduce gives an empty Optional when no world is loaded, which is shown as "-", matching
        // the two registry lists below.
        String loaded = Bukkit.getWorlds().stream()
                .map(WorldInfo::getName)
                .reduce((a, b) -> a + ", " + b)
                .orElse("-");
        plugin.messages().send(sender, "world.list-loaded", Map.of("worlds", loaded));
        List<String> registered = worlds.registry().names();
        plugin.messages().send(sender, "world.list-registered",
                Map.of("worlds", registered.isEmpty() ? "-" : String.join(", ", registered)));
        // Comes from the registry, so a resettable world is listed whether or not it is loaded.
        List<String> resettable = worlds.registry().all().stream()
                .filter(ManagedWorld::resettable)
                .map(ManagedWorld::name)
                .toList();
        plugin.messages().send(sender, "world.list-resettable",
                Map.of("worlds", resettable.isEmpty() ? "-" : String.join(", ", resettable)));
    }

    private void info(CommandSender sender, String[] args) throws CommandException {
        if (args.length < 2) {
            throw new CommandException("world.usage-info");
        }
        String name = args[1];
        World world = Bukkit.getWorld(name);
        ManagedWorld definition = worlds.registry().get(name);
        // Either a loaded world or a registry entry is enough; only a name with neither is
        // rejected.
        if (world == null && definition == null) {
            throw new CommandException("world.not-found", Map.of("world", name));
        }
        // A loaded world's live values win over the registry definition. The definition is only
        // read when world is null, and the check above then makes it non-null. Type has no live
        // source, so a loaded but unregistered world shows "-". Map.of takes at most ten pairs and
        // this call uses all ten, so another field would need Map.ofEntries.
        plugin.messages().sendList(sender, "world.info", Map.of(
                "world", world != null ? world.getName() : definition.name(),
                "environment", world != null ? world.getEnvironment().name() : definition.environment().name(),
                "type", definition != null ? definition.worldType().name() : "-",
                "loaded", yesNo(sender, world != null),
                "registered", yesNo(sender, definition != null),
                "resettable", yesNo(sender, definition != null && definition.resettable()),
                "players", world != null ? Integer.toString(world.getPlayers().size()) : "0",
                "difficulty", world != null ? world.getDifficulty().name()
                        : definition.difficulty() == null ? "-" : definition.difficulty().name(),
                "pvp", world != null ? yesNo(sender, world.getPVP())
                        : definition.pvp() == null ? "-" : yesNo(sender, definition.pvp()),
                "seed", world != null ? Long.toString(world.getSeed())
                        : definition.seed() == null ? "-" : definition.seed().toString()));
    }

    private void create(CommandSender sender, String[] args) throws CommandException {
        // Expects name and environment, then optional type and seed; "/world create arena NETHER
        // FLAT 42" gives five arguments.
        if (args.length < 3) {
            throw new CommandException("world.usage-create");
        }
        String name = args[1];
        if (!WorldNames.isValid(name)) {
            throw new CommandException("world.invalid-name", Map.of("world", name));
        }
        World.Environment environment = Environments.parseStrict(args[2]);
        if (environment == null) {
            throw new CommandException("world.invalid-environment", Map.of("value", args[2]));
        }
        WorldType type = WorldType.NORMAL;
        if (args.length >= 4) {
            type = Environments.parseTypeStrict(args[3]);
            if (type == null) {
                throw new CommandException("world.invalid-type", Map.of("value", args[3]));
            }
        }
        // An omitted seed stays null and the choice is left to the service.
        Long seed = args.length >= 5 ? parseSeed(args[4]) : null;

        // Checked only after every argument has parsed, so a bad argument is reported before a
        // name clash; a name counts as taken if it is loaded or registered.
        if (Bukkit.getWorld(name) != null || worlds.registry().contains(name)) {
            throw new CommandException("world.already-exists", Map.of("world", name));
        }
        // The creating message goes out before the call so the sender sees progress. The empty
        // generator argument is the form ManagedWorld uses for the default generator.
        plugin.messages().send(sender, "world.creating", Map.of("world", name));
        World created = worlds.create(name, environment, type, seed, "");
        plugin.messages().send(sender, created != null ? "world.created" : "world.create-failed",
                Map.of("world", name));
    }

    private void importWorld(CommandSender sender, String[] args) throws CommandException {
        if (args.length < 3) {
            throw new CommandException("world.usage-import");
        }
        String name = args[1];
        if (!WorldNames.isValid(name)) {
            throw new CommandException("world.invalid-name", Map.of("world", name));
        }
        World.Environment environment = Environments.parseStrict(args[2]);
        if (environment == null) {
            throw new CommandException("world.invalid-environment", Map.of("value", args[2]));
        }
        // Unlike create, only the registry is checked, so a world that is loaded but not
        // registered can still be imported.
        if (worlds.registry().contains(name)) {
            throw new CommandException("world.already-exists", Map.of("world", name));
        }
        World imported = worlds.importExisting(name, environment);
        plugin.messages().send(sender, imported != null ? "world.imported" : "world.import-failed",
                Map.of("world", name));
    }

    private void load(CommandSender sender, String[] args) throws CommandException {
        if (args.length < 2) {
            throw new CommandException("world.usage-load");
        }
        ManagedWorld definition = worlds.registry().get(args[1]);
        if (definition == null) {
            throw new CommandException("world.not-registered", Map.of("world", args[1]));
        }
        // Autoload is switched on only after a successful load, so a failed load leaves the stored
        // flag as it was.
        World loaded = worlds.ensureLoaded(definition);
        if (loaded != null) {
            worlds.setAutoLoad(definition.name(), true);
        }
        plugin.messages().send(sender, loaded != null ? "world.loaded" : "world.load-failed",
                Map.of("world", definition.name()));
    }

    private void unload(CommandSender sender, String[] args) throws CommandException {
        if (args.length < 2) {
            throw new CommandException("world.usage-unload");
        }
        // The name is passed unchecked; the service's boolean alone picks the reply.
        boolean unloaded = worlds.unload(args[1]);
        plugin.messages().send(sender, unloaded ? "world.unloaded" : "world.unload-failed",
                Map.of("world", args[1]));
    }

    private void forget(CommandSender sender, String[] args) throws CommandException {
        if (args.length < 2) {
            throw new CommandException("world.usage-forget");
        }
        // A false result is reported with the not-registered key, the same key load uses for an
        // unknown name.
        boolean removed = worlds.forget(args[1]);
        plugin.messages().send(sender, removed ? "world.forgotten" : "world.not-registered",
                Map.of("world", args[1]));
    }

    private void teleport(CommandSender sender, String[] args) throws CommandException {
        if (args.length < 2) {
            throw new CommandException("world.usage-tp");
        }
        String name = args[1];
        Player target;
        if (args.length >= 3) {
            // Console must name a player; there is no "self" to fall back to.
            target = Bukkit.getPlayerExact(args[2]);
            if (target == null) {
                throw new CommandException("error.player-not-found", Map.of("player", args[2]));
            }
        } else {
            target = requirePlayer(sender);
        }

        // Registered but unloaded destinations are loaded here.
        if (Bukkit.getWorld(name) == null) {
            // A name that is neither loaded nor registered fails here, before any load is tried.
            ManagedWorld definition = worlds.registry().get(name);
            if (definition == null) {
                throw new CommandException("world.not-found", Map.of("world", name));
            }
            if (worlds.ensureLoaded(definition) == null) {
                throw new CommandException("world.load-failed", Map.of("world", name));
            }
        }
        // Read only once the world is loaded; a null result is still reported as not found.
        Location destination = worlds.spawnLocation(name);
        if (destination == null) {
            throw new CommandException("world.not-found", Map.of("world", name));
        }
        if (target.teleport(destination)) {
            plugin.messages().send(sender, "world.teleported",
                    Map.of("player", target.getName(), "world", name));
        } else {
            // The teleport was refused.
            plugin.messages().send(sender, "world.tp-blocked",
                    Map.of("player", target.getName(), "world", name));
        }
    }

    private void setSpawn(CommandSender sender) throws CommandException {
        Player player = requirePlayer(sender);
        // Uses the world the player is standing in; false is reported as that world not being
        // registered.
        boolean updated = worlds.setSpawn(player);
        plugin.messages().send(sender, updated ? "world.spawn-set" : "world.not-registered",
                Map.of("world", player.getWorld().getName()));
    }

    private void spawn(CommandSender sender) throws CommandException {
        Player player = requirePlayer(sender);
        // Always the spawn of the player's current world; no world name is taken.
        Location destination = worlds.spawnLocation(player.getWorld().getName());
        if (destination == null) {
            throw new CommandException("world.not-found", Map.of("world", player.getWorld().getName()));
        }
        // The teleport can be refused, as in teleport() above.
        plugin.messages().send(sender, player.teleport(destination) ? "world.teleported" : "world.tp-blocked",
                Map.of("player", player.getName(), "world", player.getWorld().getName()));
    }

    /**
     * " 42 " gives 42. "abc" fails to parse and becomes "abc".hashCode(), which is 97·31² + 98·31
     * + 99 = 96354. A number too large for a long also fails and is hashed the same way. Negative
     * hashes stay negative after the widening cast. Unlike MultiverseImport.parseSeed, it never
     * returns null.
     */
    private Long parseSeed(String value) {
        String trimmed = value.trim();
        try {
            return Long.parseLong(trimmed);
        } catch (NumberFormatException ignored) {
            // A non-numeric seed is turned into the hash of its text.
            return (long) trimmed.hashCode();
        }
    }

    /**
     * Resolved through the sender's messages, so yes and no follow the same message lookup as the
     * surrounding reply.
     */
    private String yesNo(CommandSender sender, boolean value) {
        return plugin.messages().text(sender, value ? "common.yes" : "common.no");
    }

    @Override
    protected List<String> complete(CommandSender sender, String[] args) {
        // Matches run's permission check, so completion never exposes world names to a sender who
        // cannot use the command.
        if (!sender.hasPermission(PERMISSION)) {
            return List.of();
        }
        if (args.length == 1) {
            return SUBCOMMANDS;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 2) {
            return switch (sub) {
                // Only loaded worlds can be unloaded, while info also takes registered names that
                // are not suggested here.
                case "unload", "info" -> Bukkit.getWorlds().stream().map(WorldInfo::getName).toList();
                case "load", "forget" -> worlds.registry().names();
                case "import" -> worlds.importCandidates();
                case "tp", "teleport" -> {
                    // Stream.toList gives an unmodifiable list, so it is copied into an ArrayList
                    // before the registered names are appended after the loaded ones.
                    List<String> names = new ArrayList<>(Bukkit.getWorlds().stream()
                            .map(WorldInfo::getName).toList());
                    names.addAll(worlds.registry().names());
                    yield names;
                }
                default -> List.of();
            };
        }
        // Environment suggestions for the third argument of create and import only.
        if (args.length == 3 && List.of("create", "import").contains(sub)) {
            return List.of("NORMAL", "NETHER", "THE_END");
        }
        if (args.length == 3 && List.of("tp", "teleport").contains(sub)) {
            return onlinePlayerNames();
        }
        // Type suggestions for create's fourth argument; the fifth (seed) gets none.
        if (args.length == 4 && sub.equals("create")) {
            return List.of("NORMAL", "FLAT", "AMPLIFIED", "LARGE_BIOMES");
        }
        return List.of();
    }
}
