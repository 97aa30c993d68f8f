/*
 * Gives each online player a countdown bossbar for the reset plan covering their current world,
 * and blocks teleports into worlds the reset service reports as locked. A repeating task created
 * by start() refreshes every player's bar. Join and world-change events refresh a single player at
 * once, and quitting hides that player's bar. The bar's text comes from title(), which picks
 * resetting, locked or countdown wording from the service's state for that player.
 */
package com.pelterio.modules.reset;

import com.pelterio.PelteRioPlugin;
import com.pelterio.display.WorldBossBar;
import com.pelterio.util.Text;

import java.time.Instant;
import java.util.Map;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Player-facing side of resets: the countdown bossbar, and the entry lock that
 * keeps players out of a world for the short period before it is reset.
 *
 * <p>The lock is enforced on {@link PlayerTeleportEvent}.
 */
public final class ResetListener implements Listener {

    /**
     * 40 ticks is two seconds at the standard 20 ticks per second.
     */
    private static final long REFRESH_TICKS = 40L;

    private final PelteRioPlugin plugin;
    private final WorldResetService resets;
    private final WorldBossBar bossBar;

    private BukkitTask refreshTask;

    public ResetListener(PelteRioPlugin plugin, WorldResetService resets) {
        this.plugin = plugin;
        this.resets = resets;
        // The title is passed as a function of the player, so the text can follow the service's
        // state; yellow progress is only the starting style until refresh applies the plan's own.
        this.bossBar = new WorldBossBar(this::title, BossBar.Color.YELLOW, BossBar.Overlay.PROGRESS);
    }

    public void start() {
        // Cancelling first means a second start call leaves one timer running, not two.
        stop();
        this.refreshTask = Bukkit.getScheduler().runTaskTimer(plugin, this::refreshAll,
                REFRESH_TICKS, REFRESH_TICKS);
    }

    public void stop() {
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
        // Every online player's bar is hidden, so stopping also clears bars that the timer would
        // no longer update.
        bossBar.hideAll(Bukkit.getOnlinePlayers());
    }

    // ---------------------------------------------------------------------
    // Bossbar
    // ---------------------------------------------------------------------

    private void refreshAll() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            refresh(player);
        }
    }

    private void refresh(Player player) {
        ResetPlan plan = resets.planCovering(player.getWorld().getName());
        // This also clears a bar left over from a previous world when the new world has no plan,
        // or its plan disables the bar.
        if (plan == null || !plan.bossBar().enabled()) {
            bossBar.hide(player);
            return;
        }

        bossBar.setStyle(plan.bossBar().color(), plan.bossBar().overlay());
        long remaining = plan.schedule().secondsUntilNext(Instant.now());
        // The bar drains over the final hour before the reset.
        float progress = Math.min(1f, remaining / 3600f);
        bossBar.update(player, true, progress);
    }

    private Component title(Player player) {
        ResetPlan plan = resets.planCovering(player.getWorld().getName());
        if (plan == null) {
            return Component.empty();
        }
        // Only the players covered by the plan being reset see "resetting".
        if (resets.isResetInProgress(plan.worldName())) {
            return plugin.messages().bare(player, "reset.bossbar-resetting",
                    Map.of("world", plan.worldName()));
        }
        if (resets.isLocked(plan.worldName())) {
            return plugin.messages().bare(player, "reset.bossbar-locked",
                    Map.of("world", plan.worldName()));
        }

        long remaining = plan.schedule().secondsUntilNext(Instant.now());
        return plugin.messages().bare(player, "reset.bossbar", Map.of(
                "world", plan.worldName(),
                "time", plugin.formatDuration(player, remaining)));
    }

    // ---------------------------------------------------------------------
    // Entry lock
    // ---------------------------------------------------------------------

    /**
     * Stop people teleporting into a locked world. Players already inside are
     * untouched - only arrival from another world is blocked.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        if (event.getTo() == null || event.getTo().getWorld() == null) {
            return;
        }
        String destination = event.getTo().getWorld().getName();
        String origin = event.getFrom().getWorld() == null
                ? "" : event.getFrom().getWorld().getName();
        // Moves within the same world, compared ignoring case, are never blocked, so players
        // already inside can still teleport; a missing origin world counts as a different world.
        if (destination.equalsIgnoreCase(origin)) {
            return;
        }
        if (!resets.isLocked(destination)) {
            return;
        }

        // Holders of the reset permission may still enter a locked world.
        if (event.getPlayer().hasPermission(ResetCommand.PERMISSION)) {
            return;
        }

        // With ignoreCancelled, teleports that other handlers have already cancelled never reach
        // this check.
        event.setCancelled(true);
        event.getPlayer().sendMessage(Text.component(
                plugin.messages().prefix()
                        + plugin.messages().text(event.getPlayer(), "reset.entry-blocked",
                        Map.of("world", destination))));
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Refreshes straight away instead of waiting up to two seconds for the next timer run.
        refresh(event.getPlayer());
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        refresh(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        bossBar.hide(event.getPlayer());
    }
}
