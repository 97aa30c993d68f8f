/*
 * Keeps players' view of the End reset current and guards teleports into the End, asking
 * EndService for every decision and never keeping a countdown of its own. A teleport is first
 * offered to the gateway reroute and only then checked for blocking. One timer refreshes each
 * online player's boss bar, shown only in the End or the outer End. A slower timer draws the
 * hologram boards for the current phase and removes those of the other phase. start and stop own
 * both timers, and stop also clears every bar and board.
 */
package com.pelterio.modules.end;

import com.pelterio.PelteRioPlugin;
import com.pelterio.display.StatusBoard;
import com.pelterio.display.WorldBossBar;

import java.time.Instant;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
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
 * Listens to End entry and keeps the player-facing countdown display current.
 * Nothing here advances the clock: the countdown is computed from
 * {@link EndService#secondsUntilReset()} on every refresh.
 */
public final class EndListener implements Listener {

    /** Refresh the bossbar every two seconds. */
    private static final long REFRESH_TICKS = 40L;

    private final PelteRioPlugin plugin;
    private final EndService end;
    private final WorldBossBar bossBar;
    private final StatusBoard board;

    /**
     * Both tasks are null whenever the timers are not running.
     */
    private BukkitTask refreshTask;
    private BukkitTask boardTask;

    public EndListener(PelteRioPlugin plugin, EndService end) {
        this.plugin = plugin;
        this.end = end;
        // The title is built per player from bossBarTitle on each update, so it follows the
        // service's current state without being stored here.
        this.bossBar = new WorldBossBar(
                this::bossBarTitle, end.config().bossBarColor(), end.config().bossBarOverlay());
        this.board = new StatusBoard(plugin);
    }

    /** Starts the refresh tasks; call once the service is loaded and players can be online. */
    public void start() {
        // Cancelling first means a repeated start never leaves two timers of each kind running.
        stop();
        refreshTask = Bukkit.getScheduler().runTaskTimer(plugin, this::refreshAll, REFRESH_TICKS, REFRESH_TICKS);
        // Boards are first drawn after 60 ticks and then every 200 ticks, which is about every ten
        // seconds at 20 ticks per second.
        boardTask = Bukkit.getScheduler().runTaskTimer(plugin, this::drawBoards, 60L, 200L);
    }

    /** Stops tasks and clears every bar and board this listener added. Call from disable(). */
    public void stop() {
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
        if (boardTask != null) {
            boardTask.cancel();
            boardTask = null;
        }
        bossBar.hideAll(Bukkit.getOnlinePlayers());
        board.removeAllEverywhere();
    }

    // ------------------------------------------------------------------ entry

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        // Gateways are checked first: rerouting them is a destination rewrite, not a block.
        if (end.rerouteGatewayTeleport(event)) {
            return;
        }
        // Reached only when the gateway reroute did not handle the event.
        if (!end.shouldBlockEntry(event.getPlayer(), event.getFrom(), event.getTo(), event.getCause())) {
            return;
        }
        event.setCancelled(true);
        // The reset message wins because shouldBlockEntry blocks every entry while a reset runs,
        // even when the lock is off.
        if (end.isResetInProgress()) {
            plugin.messages().send(event.getPlayer(), "end.entry-reset-in-progress");
        } else {
            plugin.messages().send(event.getPlayer(), "end.entry-locked",
                    Map.of("unlock", end.config().unlockAtDisplay()));
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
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

    // --------------------------------------------------------------- bossbar

    private void refreshAll() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            refresh(player);
        }
    }

    private void refresh(Player player) {
        // A disabled bar or a player outside both worlds is hidden on every pass, so leaving the
        // End removes the bar at the next refresh or world change.
        if (!end.config().bossBarEnabled() || !inEndOrOuter(player.getWorld())) {
            bossBar.hide(player);
            return;
        }
        // For example, 1800 seconds left gives a progress of 0.5. Anything over 3600 seconds fills
        // the bar, so it drains only in the final hour and is empty at 0.
        long remaining = end.secondsUntilReset();
        // Show a full bar while no countdown exists, so "no reset scheduled" does not read as
        // "the reset is about to happen".
        float progress = remaining < 0 ? 1f : Math.min(1f, remaining / 3_600f);
        bossBar.update(player, true, progress);
    }

    private boolean inEndOrOuter(World world) {
        return world != null && (end.config().matchesEndWorld(world.getName())
                || end.isOuterWorld(world.getName()));
    }

    private Component bossBarTitle(Player player) {
        // The checks run in priority order: resetting, then locked, then no countdown, then the
        // remaining time.
        if (end.isResetInProgress()) {
            return plugin.messages().bare(player, "end.bossbar-resetting", Map.of());
        }
        if (end.isLockedNow()) {
            return plugin.messages().bare(player, "end.bossbar-locked",
                    Map.of("unlock", end.config().unlockAtDisplay()));
        }
        long remaining = end.secondsUntilReset();
        if (remaining < 0) {
            return plugin.messages().bare(player, "end.bossbar-open", Map.of());
        }
        return plugin.messages().bare(player, "end.bossbar",
                Map.of("time", plugin.formatDuration(player, remaining)));
    }

    // -------------------------------------------------------------- holograms

    private void drawBoards() {
        if (!end.config().hologramEnabled()) {
            board.removeAllEverywhere();
            return;
        }
        // A running reset counts as locked, so the locked boards stay up while the End is rebuilt.
        boolean locked = end.isLockedNow() || end.isResetInProgress();
        for (EndConfig.HologramAnchor anchor : end.config().hologramAnchors()) {
            if (anchor.lockedBoard() != locked) {
                continue;
            }
            World world = Bukkit.getWorld(anchor.world());
            if (world == null) {
                continue;
            }
            Location location = new Location(world, anchor.x(), anchor.y(), anchor.z());
            Map<String, String> tokens = Map.of(
                    "unlock", end.config().unlockAtDisplay(),
                    "time", timeToken());
            // The lines are rendered for the console sender, not for each viewer, and both tokens
            // go to either template.
            board.draw("end", location,
                    plugin.messages().lines(Bukkit.getConsoleSender(),
                            locked ? "end.hologram-locked" : "end.hologram-open", tokens),
                    end.config().hologramViewRange());
        }
        // Removing the other phase's boards after drawing means a lock or unlock swaps the boards
        // within one cycle.
        cleanupOppositeBoards(locked);
    }

    /**
     * Clears the boards that no longer match the current phase. Only anchors of the other phase
     * are touched.
     */
    private void cleanupOppositeBoards(boolean locked) {
        for (EndConfig.HologramAnchor anchor : end.config().hologramAnchors()) {
            if (anchor.lockedBoard() == locked) {
                continue;
            }
            World world = Bukkit.getWorld(anchor.world());
            if (world != null) {
                board.remove("end", new Location(world, anchor.x(), anchor.y(), anchor.z()));
            }
        }
    }

    private String timeToken() {
        long remaining = end.secondsUntilReset();
        // "-" fills the time token when no reset is scheduled.
        return remaining < 0 ? "-" : plugin.formatDuration(Bukkit.getConsoleSender(), remaining);
    }

    /** Applies a reloaded bossbar style to the active bar. */
    public void applyConfig() {
        // Only colour and overlay change here, because the title is recomputed on every update
        // anyway.
        bossBar.setStyle(end.config().bossBarColor(), end.config().bossBarOverlay());
    }

    public String nextResetDisplay() {
        Instant next = end.nextResetInstant();
        // "-" when resets are off or the module is disabled, matching formatInstant's own
        // fallback.
        return next == null ? "-" : end.formatInstant(next);
    }
}
