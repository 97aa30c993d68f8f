// Stand-in for the Paper API: a world held in memory over flat ground, saved to its own folder.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.function.Consumer;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.boss.DragonBattle;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;

/**
 * Ground is solid from {@link #MIN_Y} up to {@link #GROUND_Y} everywhere; only changed blocks are
 * stored. {@code level.dat} is the stand-in's own small properties file, and changed blocks are
 * kept in {@code region/blocks.txt}.
 */
public class World implements WorldInfo {

    /**
     * Only three values here; Bukkit's Environment also has CUSTOM.
     */
    public enum Environment {
        NORMAL, NETHER, THE_END
    }

    static final int MIN_Y = -64;
    static final int MAX_Y = 320;
    /** The top solid layer; players spawn standing on it. */
    static final int GROUND_Y = 63;

    private record Pos(int x, int y, int z) {
    }

    private final String name;
    private final File folder;
    private final Environment environment;
    private final WorldType type;
    private final long seed;
    private Location spawn;
    private Difficulty difficulty = Difficulty.NORMAL;
    private boolean pvp = true;
    private final Map<Pos, Material> changed = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final DragonBattle battle;

    /** Loads the world in {@code folder}, or generates it from {@code creator} when it has no level.dat. */
    World(File folder, WorldCreator creator) throws IOException {
        this.name = creator.name();
        this.folder = folder;
        Properties level = new Properties();
        File levelFile = new File(folder, "level.dat");
        if (levelFile.isFile()) {
            try (Reader in = Files.newBufferedReader(levelFile.toPath(), StandardCharsets.UTF_8)) {
                level.load(in);
            }
        }
        Long seed = creator.seedOrNull();
        this.environment = Environment.valueOf(level.getProperty("environment", creator.environment().name()));
        this.type = WorldType.valueOf(level.getProperty("type", creator.type().name()));
        this.seed = Long.parseLong(level.getProperty("seed",
                Long.toString(seed != null ? seed : new Random().nextLong())));
        this.difficulty = Difficulty.valueOf(level.getProperty("difficulty", difficulty.name()));
        this.pvp = Boolean.parseBoolean(level.getProperty("pvp", "true"));
        String[] at = level.getProperty("spawn", "0.5 " + (GROUND_Y + 1) + " 0.5 0 0").split(" ");
        this.spawn = new Location(this, Double.parseDouble(at[0]), Double.parseDouble(at[1]),
                Double.parseDouble(at[2]), Float.parseFloat(at[3]), Float.parseFloat(at[4]));
        this.battle = environment == Environment.THE_END
                ? new DragonBattle(this, Boolean.parseBoolean(level.getProperty("dragon-killed", "false")))
                : null;
        File blocks = new File(folder, "region/blocks.txt");
        if (blocks.isFile()) {
            for (String line : Files.readAllLines(blocks.toPath(), StandardCharsets.UTF_8)) {
                String[] part = line.trim().split(" ");
                if (part.length == 4) {
                    changed.put(new Pos(Integer.parseInt(part[0]), Integer.parseInt(part[1]),
                            Integer.parseInt(part[2])), Material.valueOf(part[3]));
                }
            }
        }
        // A dragon alive at the last save comes back as it was, without a spawn event, as a
        // loaded entity does.
        String dragon = level.getProperty("dragon");
        if (battle != null && dragon != null) {
            String[] state = dragon.split(" ", 3);
            EnderDragon loaded = new EnderDragon(new Location(this, 0.5, GROUND_Y + 20, 0.5));
            loaded.getAttribute(Attribute.MAX_HEALTH).setBaseValue(Double.parseDouble(state[1]));
            loaded.setHealth(Double.parseDouble(state[0]));
            if (state.length > 2) {
                loaded.customName(MiniMessage.miniMessage().deserialize(state[2]));
            }
            addEntity(loaded);
        }
    }

    /** Whether a world folder holds a world this stand-in can load. */
    static boolean exists(File folder) {
        return new File(folder, "level.dat").isFile();
    }

    /** Writes level.dat and the changed blocks. */
    public void save() {
        try {
            Files.createDirectories(new File(folder, "region").toPath());
            Properties level = new Properties();
            level.setProperty("environment", environment.name());
            level.setProperty("type", type.name());
            level.setProperty("seed", Long.toString(seed));
            level.setProperty("difficulty", difficulty.name());
            level.setProperty("pvp", Boolean.toString(pvp));
            level.setProperty("spawn", spawn.getX() + " " + spawn.getY() + " " + spawn.getZ() + " "
                    + spawn.getYaw() + " " + spawn.getPitch());
            if (battle != null) {
                level.setProperty("dragon-killed", Boolean.toString(battle.hasBeenPreviouslyKilled()));
                EnderDragon dragon = battle.getEnderDragon();
                if (dragon != null) {
                    level.setProperty("dragon", dragon.getHealth() + " "
                            + dragon.getAttribute(Attribute.MAX_HEALTH).getBaseValue()
                            + (dragon.customName() == null ? ""
                                    : " " + MiniMessage.miniMessage().serialize(dragon.customName())));
                }
            }
            try (Writer out = Files.newBufferedWriter(new File(folder, "level.dat").toPath(), StandardCharsets.UTF_8)) {
                level.store(out, "PelteRio stand-in world");
            }
            StringBuilder blocks = new StringBuilder();
            changed.forEach((pos, material) -> blocks.append(pos.x()).append(' ').append(pos.y()).append(' ')
                    .append(pos.z()).append(' ').append(material.name()).append('\n'));
            Files.writeString(new File(folder, "region/blocks.txt").toPath(), blocks, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Could not save world " + name + ": " + e.getMessage(), e);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Environment getEnvironment() {
        return environment;
    }

    @Override
    public long getSeed() {
        return seed;
    }

    public Location getSpawnLocation() {
        return spawn.clone();
    }

    /**
     * Always returns true and moves the spawn into this world whatever world the location names;
     * Bukkit returns false for a location in another world.
     */
    public boolean setSpawnLocation(Location location) {
        spawn = new Location(this, location.getX(), location.getY(), location.getZ(), location.getYaw(),
                location.getPitch());
        return true;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    public boolean getPVP() {
        return pvp;
    }

    public void setPVP(boolean pvp) {
        this.pvp = pvp;
    }

    // ---- blocks

    public Material getType(int x, int y, int z) {
        Material set = changed.get(new Pos(x, y, z));
        if (set != null) {
            return set;
        }
        if (y < MIN_Y || y > GROUND_Y) {
            return Material.AIR;
        }
        return switch (environment) {
            case NETHER -> Material.NETHERRACK;
            case THE_END -> Material.END_STONE;
            case NORMAL -> y == MIN_Y ? Material.BEDROCK : y == GROUND_Y ? Material.GRASS_BLOCK
                    : y >= GROUND_Y - 3 ? Material.DIRT : Material.STONE;
        };
    }

    public void setType(int x, int y, int z, Material material) {
        changed.put(new Pos(x, y, z), material);
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public int getHighestBlockYAt(int x, int z) {
        for (int y = MAX_Y - 1; y > MIN_Y; y--) {
            if (!getType(x, y, z).isAir()) {
                return y;
            }
        }
        return MIN_Y;
    }

    // ---- entities

    /** Adds an entity made elsewhere (a player arriving, a loaded dragon); no event is fired. */
    public <T extends Entity> T addEntity(T entity) {
        if (!entities.contains(entity)) {
            entities.add(entity);
        }
        return entity;
    }

    /** Live entities now in this world; removed ones and those that moved away are dropped here. */
    public List<Entity> getEntities() {
        entities.removeIf(entity -> !entity.isValid() || entity.getWorld() != this);
        return new ArrayList<>(entities);
    }

    public List<Player> getPlayers() {
        return getEntitiesByClass(Player.class).stream().toList();
    }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getEntities()) {
            if (type.isInstance(entity)) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public Collection<Entity> getNearbyEntities(Location at, double dx, double dy, double dz) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : getEntities()) {
            Location l = entity.getLocation();
            if (Math.abs(l.getX() - at.getX()) <= dx && Math.abs(l.getY() - at.getY()) <= dy
                    && Math.abs(l.getZ() - at.getZ()) <= dz) {
                found.add(entity);
            }
        }
        return found;
    }

    /**
     * Makes an entity of {@code type} (which needs a public constructor taking its Location), lets
     * {@code setup} configure it before it joins the world, then adds it. A dragon fires
     * CreatureSpawnEvent and is not added when that is cancelled.
     */
    public <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> setup) {
        T entity;
        try {
            entity = type.getConstructor(Location.class).newInstance(
                    new Location(this, at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("The stand-in cannot spawn " + type.getSimpleName(), e);
        }
        if (setup != null) {
            setup.accept(entity);
        }
        addEntity(entity);
        // Only a dragon fires CreatureSpawnEvent here, after it was already added, and it is
        // removed again if cancelled; Bukkit fires the event for living entities spawned this way
        // before they join the world.
        if (entity instanceof EnderDragon) {
            CreatureSpawnEvent event = new CreatureSpawnEvent(entity);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                entity.remove();
            }
        }
        return entity;
    }

    public Item dropItemNaturally(Location at, ItemStack stack) {
        // The item lands exactly at the given location; Bukkit's dropItemNaturally shifts it by a
        // small random offset.
        return addEntity(new Item(new Location(this, at.getX(), at.getY(), at.getZ()), stack.clone()));
    }

    /** The dragon fight of an End world; null for other environments. */
    public DragonBattle getEnderDragonBattle() {
        return battle;
    }

    @Override
    public String toString() {
        return name + " (" + environment.name().toLowerCase(Locale.ROOT) + ")";
    }
}
