// Stand-in for the Paper server: the in-memory server that plugin.getServer() returns.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

import standin.Out;
import standin.Verbs;

/**
 * One server at a time: {@link #start} makes it the one {@link Bukkit} delegates to. Its folder is
 * the world container, with plug-in data under {@code plugins/}.
 */
public final class Server {

    private final File container;
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    /** Online players by lower-case name, in join order. */
    private final Map<String, Player> online = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Everyone who joined since start, so a returning player keeps inventory and position. */
    private final Map<UUID, Player> known = Collections.synchronizedMap(new HashMap<>());
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    /** Plug-in commands by lower-case name and alias. */
    private final Map<String, PluginCommand> commands = new HashMap<>();
    /** The {@code default:} of each permission declared in a plugin.yml. */
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private boolean stopped;

    private Server(File container) {
        this.container = container;
    }

    // ---- the test API

    /**
     * Starts a server in {@code folder}: loads or generates world, world_nether and world_the_end.
     * The folder is kept as given, so the console's {@code .} is the relative container Paper gives.
     */
    public static Server start(Path folder) {
        Server server = new Server(folder.toFile());
        server.container.mkdirs();
        Bukkit.setServer(server);
        server.createWorld(new WorldCreator("world"));
        server.createWorld(new WorldCreator("world_nether").environment(World.Environment.NETHER));
        server.createWorld(new WorldCreator("world_the_end").environment(World.Environment.THE_END));
        return server;
    }

    /**
     * Loads a plug-in as the server's loader does: reads plugin.yml from the class's loader, makes
     * plugins/&lt;name&gt;/, registers its commands and permissions, creates and enables it.
     */
    public <T extends JavaPlugin> T loadPlugin(Class<T> mainClass) {
        Map<String, Object> description = readDescription(mainClass.getClassLoader());
        String name = String.valueOf(description.get("name"));
        new File(container, "plugins/" + name).mkdirs();
        T plugin;
        try {
            plugin = mainClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + mainClass.getName(), e);
        }
        if (description.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((key, value) -> {
                Map<?, ?> entry = value instanceof Map<?, ?> map ? map : Map.of();
                PluginCommand command = new PluginCommand(String.valueOf(key), plugin,
                        entry.get("permission") == null ? null : String.valueOf(entry.get("permission")),
                        entry.get("usage") == null ? null : String.valueOf(entry.get("usage")));
                commands.put(command.getName().toLowerCase(Locale.ROOT), command);
                if (entry.get("aliases") instanceof List<?> aliases) {
                    aliases.forEach(alias ->
                            commands.putIfAbsent(String.valueOf(alias).toLowerCase(Locale.ROOT), command));
                }
            });
        }
        if (description.get("permissions") instanceof Map<?, ?> declared) {
            declared.forEach((node, value) -> {
                Object def = value instanceof Map<?, ?> map ? map.get("default") : null;
                permissionDefaults.put(String.valueOf(node),
                        def == null ? "op" : String.valueOf(def).toLowerCase(Locale.ROOT));
            });
        }
        plugins.add(plugin);
        Out.log(Level.INFO, name, "Enabling " + name + " v" + plugin.getPluginMeta().getVersion(), null);
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    private static Map<String, Object> readDescription(ClassLoader loader) {
        URL url = loader.getResource("plugin.yml");
        if (url == null) {
            throw new IllegalStateException("No plugin.yml on the plug-in's class path");
        }
        try (InputStream in = url.openStream()) {
            Map<String, Object> description = new Yaml().load(in);
            return description == null ? Map.of() : description;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + url, e);
        }
    }

    /** Runs one console line on the calling thread; returns what was printed meanwhile. */
    public String execute(String line) {
        return Out.capture(() -> Verbs.run(this, line));
    }

    /**
     * Waits for running async tasks, then runs {@code ticks} main-thread ticks. Async tasks are
     * awaited before every tick too, so what they queue runs at a predictable tick.
     */
    public String tick(long ticks) {
        return Out.capture(() -> {
            for (long i = 0; i < ticks; i++) {
                scheduler.awaitAsync();
                scheduler.tick();
            }
            scheduler.awaitAsync();
        });
    }

    /** Disables every plug-in, saves the worlds and clears Bukkit's server. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        Out.capture(() -> {
            for (int i = plugins.size() - 1; i >= 0; i--) {
                JavaPlugin plugin = plugins.get(i);
                Out.log(Level.INFO, plugin.getName(), "Disabling " + plugin.getName(), null);
                pluginManager.disablePlugin(plugin);
            }
            scheduler.shutdown();
            for (World world : worlds) {
                world.save();
            }
            Bukkit.setServer(null);
        });
    }

    // ---- players (stand-in)

    /** A player joins in the primary world, or where they left if that world is still loaded. */
    public Player join(String name, Locale locale, boolean op) {
        Player present = getPlayerExact(name);
        if (present != null) {
            return present;
        }
        UUID id = offlineId(name);
        Player player = known.get(id);
        if (player == null || getWorld(player.getWorld().getName()) != player.getWorld()) {
            World primary = worlds.get(0);
            Location spawn = primary.getSpawnLocation();
            Location at = new Location(primary, spawn.getX(),
                    primary.getHighestBlockYAt(spawn.getBlockX(), spawn.getBlockZ()) + 1,
                    spawn.getZ(), spawn.getYaw(), spawn.getPitch());
            player = new Player(id, name, at, player);
            known.put(id, player);
        }
        player.setLocale(locale);
        if (op) {
            player.setOp(true);
        }
        online.put(name.toLowerCase(Locale.ROOT), player);
        player.getWorld().addEntity(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** Offline-mode ids: the same name (in any case) always gets the same id. */
    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name.toLowerCase(Locale.ROOT))
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        online.remove(player.getName().toLowerCase(Locale.ROOT));
    }

    /** The {@code default:} that a plugin.yml gives a permission node, or null if none declares it. */
    public String permissionDefault(String node) {
        return permissionDefaults.get(node);
    }

    // ---- the API

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public File getWorldContainer() {
        return container;
    }

    /** Loaded worlds; index 0 is the primary world. */
    public List<World> getWorlds() {
        return new ArrayList<>(worlds);
    }

    public World getWorld(String name) {
        for (World world : worlds) {
            if (world.getName().equalsIgnoreCase(name)) {
                return world;
            }
        }
        return null;
    }

    /** The loaded world of that name, else its folder loaded, else a new world generated there. */
    public World createWorld(WorldCreator creator) {
        World loaded = getWorld(creator.name());
        if (loaded != null) {
            return loaded;
        }
        File folder = new File(container, creator.name());
        boolean generate = !World.exists(folder);
        World world;
        try {
            world = new World(folder, creator);
            if (generate) {
                world.save();
            }
        } catch (IOException | RuntimeException e) {
            Out.log(Level.SEVERE, null, "Could not load world " + creator.name() + ": " + e.getMessage(), null);
            return null;
        }
        worlds.add(world);
        Out.log(Level.INFO, null, (generate ? "Generated" : "Loaded") + " world " + world.getName()
                + " (" + world.getEnvironment() + ", seed " + world.getSeed() + ")", null);
        if (generate && world.getEnderDragonBattle() != null) {
            // A new End starts with its dragon, as the first visit to a vanilla End does.
            world.getEnderDragonBattle().initiateRespawn();
        }
        return world;
    }

    /** Refuses the primary world and a world with players in it. */
    public boolean unloadWorld(World world, boolean save) {
        if (world == null || worlds.indexOf(world) <= 0 || !world.getPlayers().isEmpty()) {
            return false;
        }
        if (save) {
            world.save();
        }
        worlds.remove(world);
        Out.log(Level.INFO, null, "Unloaded world " + world.getName(), null);
        return true;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            return List.copyOf(online.values());
        }
    }

    public Player getPlayerExact(String name) {
        return name == null ? null : online.get(name.toLowerCase(Locale.ROOT));
    }

    public Player getPlayer(UUID id) {
        for (Player player : getOnlinePlayers()) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    /** A player who joined since start, else one unknown to this server (its name is null). */
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = known.get(id);
        return player != null ? player : new Stranger(null, id);
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = known.get(offlineId(name));
        return player != null ? player : new Stranger(name, offlineId(name));
    }

    private record Stranger(String getName, UUID getUniqueId) implements OfflinePlayer {
    }

    /** Names and aliases of the plug-in commands, lower case. */
    public java.util.Set<String> getCommandNames() {
        return java.util.Set.copyOf(commands.keySet());
    }

    public PluginCommand getPluginCommand(String name) {
        return name == null ? null : commands.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Runs a command line as {@code sender}. Lines the console sends that name no plug-in command
     * go to the console verbs, so a reward's {@code give alice diamond} works as on a server.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] words = line.trim().split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            if (sender instanceof ConsoleCommandSender && Verbs.isVerb(words[0])) {
                Verbs.run(this, line);
                return true;
            }
            sender.sendMessage(Component.text("Unknown command: " + words[0]));
            return false;
        }
        String[] args = new String[words.length - 1];
        System.arraycopy(words, 1, args, 0, args.length);
        // Blank words between double spaces are dropped, as the client does; a trailing "" stays
        // only for tab completion.
        args = java.util.Arrays.stream(args).filter(arg -> !arg.isEmpty()).toArray(String[]::new);
        return command.execute(sender, words[0], args);
    }
}
