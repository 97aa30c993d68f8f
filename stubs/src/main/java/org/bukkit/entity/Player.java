// Stand-in for the Paper API: an online player; what they see is printed with their name.
package org.bukkit.entity;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.PlayerInventory;

import standin.Out;

public class Player extends Entity implements OfflinePlayer, CommandSender {

    private final UUID id;
    private final String name;
    private Locale locale = Locale.US;
    private boolean op;
    private final Set<String> granted = new HashSet<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private final Set<BossBar> bossBars = new LinkedHashSet<>();
    private int level;
    /** Points collected towards the next level. */
    private int points;
    private int totalExperience;

    /** A player at {@code at}, carrying over op, grants, inventory and experience of {@code previous}. */
    public Player(UUID id, String name, Location at, Player previous) {
        super(at);
        this.id = id;
        this.name = name;
        if (previous != null) {
            op = previous.op;
            granted.addAll(previous.granted);
            inventory.copyFrom(previous.inventory);
            level = previous.level;
            points = previous.points;
            totalExperience = previous.totalExperience;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    public boolean isOnline() {
        return Bukkit.getServer() != null && Bukkit.getServer().getPlayerExact(name) == this;
    }

    public Locale locale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    // ---- permissions

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Grants a node to this player (the console's {@code perm} verb). */
    public void grantPermission(String node) {
        granted.add(node);
    }

    /**
     * Granted nodes always; otherwise the plugin.yml default decides: {@code true} for everyone,
     * {@code false} for no one, {@code not op} for non-ops, and {@code op} (also for undeclared
     * nodes) for ops.
     */
    @Override
    public boolean hasPermission(String node) {
        if (granted.contains(node)) {
            return true;
        }
        String def = Bukkit.getServer().permissionDefault(node);
        if (def == null || def.equals("op")) {
            return op;
        }
        return switch (def) {
            case "true" -> true;
            case "not op", "!op", "notop" -> !op;
            default -> false;
        };
    }

    // ---- what the player sees

    @Override
    public void sendMessage(Component message) {
        Out.println("[" + name + "] " + Out.plain(message));
    }

    @Override
    public void sendActionBar(Component message) {
        Out.println("[" + name + " action bar] " + Out.plain(message));
    }

    @Override
    public void showBossBar(BossBar bar) {
        if (bossBars.add(bar)) {
            Out.println("[" + name + " boss bar] " + Out.plain(bar.name()) + " "
                    + String.format(Locale.ROOT, "%.2f", bar.progress()));
        }
    }

    @Override
    public void hideBossBar(BossBar bar) {
        if (bossBars.remove(bar)) {
            Out.println("[" + name + " boss bar hidden] " + Out.plain(bar.name()));
        }
    }

    public Iterable<? extends BossBar> activeBossBars() {
        return java.util.List.copyOf(bossBars);
    }

    // ---- inventory and experience

    public PlayerInventory getInventory() {
        return inventory;
    }

    public int getLevel() {
        return level;
    }

    public int getTotalExperience() {
        return totalExperience;
    }

    /** Adds experience points, levelling up as the game does (the cost grows with the level). */
    public void giveExp(int amount) {
        totalExperience += amount;
        points += amount;
        while (points >= pointsToNextLevel()) {
            points -= pointsToNextLevel();
            level++;
        }
    }

    private int pointsToNextLevel() {
        return level < 16 ? 2 * level + 7 : level < 31 ? 5 * level - 38 : 9 * level - 158;
    }

    public void giveExpLevels(int levels) {
        level = Math.max(0, level + levels);
    }

    // ---- movement

    @Override
    public boolean teleport(Location to) {
        return teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    /**
     * Fires PlayerTeleportEvent; unless it is cancelled, moves to its (maybe changed) destination
     * and fires PlayerChangedWorldEvent when the world changed.
     */
    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone(), cause);
        Bukkit.getPluginManager().callEvent(event);
        Location destination = event.getTo();
        if (event.isCancelled() || destination == null || destination.getWorld() == null) {
            return false;
        }
        World from = getWorld();
        super.teleport(destination);
        if (from != destination.getWorld()) {
            Bukkit.getPluginManager().callEvent(new PlayerChangedWorldEvent(this));
        }
        return true;
    }

    @Override
    public boolean isValid() {
        return isOnline();
    }
}
