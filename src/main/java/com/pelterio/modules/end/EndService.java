package com.pelterio.modules.end;

import com.pelterio.PelteRioPlugin;
import com.pelterio.modules.worlds.WorldManagerService;
import com.pelterio.safety.PathVerdict;
import com.pelterio.safety.WorldFiles;
import com.pelterio.safety.WorldPathSafety;
import com.pelterio.schedule.CountdownWarnings;
import com.pelterio.storage.YamlStore;
import com.pelterio.util.WorldNames;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.boss.DragonBattle;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Owns the End-reset workflow: scheduling, warning players, evacuating them to spawn, unloading
 * the world, deleting or restoring its folder and regenerating it.
 */
public final class EndService {

    private final PelteRioPlugin plugin;
    private final WorldManagerService worlds;
    private final YamlStore configFile;
    private final EndState state;

    private EndConfig config;
    private CountdownWarnings warnings;

    /** True from the moment a reset starts until the End world is loaded again. */
    private volatile boolean resetInProgress;

    /** Set after a failed reset, so a broken filesystem is not retried every second. */
    private long retryAfterMillis;

    public EndService(PelteRioPlugin plugin, WorldManagerService worlds) {
        this.plugin = plugin;
        this.worlds = worlds;
        this.configFile = new YamlStore(plugin, "end.yml");
        this.state = new EndState(plugin);
    }

    /**
     * Loads configuration and persistent state, warns about unusable settings and loads the
     * stored outer End when that feature is on.
     */
    public void load() {
        // A fresh `CountdownWarnings` is built from the configured minutes on every load.
        config = EndConfig.load(configFile, plugin.getLogger());
        warnings = new CountdownWarnings(config.warningMinutes());
        state.load();

        // Persistent state is loaded even when the module is disabled or the world name is
        // invalid. Only the outer End is skipped.
        if (!config.enabled()) {
            plugin.getLogger().info("End management is disabled in end.yml.");
            return;
        }
        if (!config.hasValidWorldName()) {
            plugin.getLogger().warning("end.yml: world '" + config.worldName()
                    + "' is not a valid world name. The End module will not act on it.");
            return;
        }
        // A missing opt-in is announced once at load, not on every tick.
        if (config.resetEnabled() && !worlds.isResettable(config.worldName())) {
            plugin.getLogger().warning("End resets are enabled, but the End world '" + config.worldName()
                    + "' is not marked 'resettable: true' in worlds.yml. Nothing will be deleted until it is.");
        }
        if (config.outerEnabled()) {
            // Loads the stored outer world if its data exists; no new one is generated here.
            resolveOuterWorld(false);
        }
    }

    public EndConfig config() {
        return config;
    }

    public EndState state() {
        return state;
    }

    public boolean isResetInProgress() {
        return resetInProgress;
    }

    // --------------------------------------------------------------- entering

    /** Decides whether a teleport into the End should be blocked. */
    public boolean shouldBlockEntry(Player player, Location from, Location to, PlayerTeleportEvent.TeleportCause cause) {
        // A null configuration means `load()` has not run; entry is then never blocked.
        if (config == null || !config.enabled() || player == null || from == null || to == null) {
            return false;
        }
        World target = to.getWorld();
        World source = from.getWorld();
        if (target == null || !config.matchesEndWorld(target.getName())) {
            return false;
        }
        // Already inside the End: the lock governs entry, not movement within it.
        if (source != null && config.matchesEndWorld(source.getName())) {
            return false;
        }
        // A running reset beats any bypass permission: nobody may step into a world that is
        // being deleted.
        if (resetInProgress) {
            return true;
        }
        // Only causes listed in the configuration are blocked; every other cause passes even while
        // locked.
        if (!config.lockEnabled() || !config.blockedCauses().contains(cause)) {
            return false;
        }
        String bypass = config.bypassPermission();
        // A null or blank bypass permission means nobody bypasses the lock.
        if (bypass != null && !bypass.isBlank() && player.hasPermission(bypass)) {
            return false;
        }
        // The time check comes last, after all cheaper exits.
        return config.isLocked(Instant.now());
    }

    /** True when the End is sealed off at this moment, for the listener's boards. */
    public boolean isLockedNow() {
        return config != null && config.isLocked(Instant.now());
    }

    /**
     * Sends an End gateway teleport within the End to the same coordinates in the current outer
     * End, when the feature is on. Returns whether the event was rerouted.
     */
    public boolean rerouteGatewayTeleport(PlayerTeleportEvent event) {
        if (config == null || !config.enabled() || !config.outerEnabled() || !config.routeEndGateways()) {
            return false;
        }
        // Only gateway teleports are rerouted, and only when both ends lie in the End world
        // itself.
        if (event.getCause() != PlayerTeleportEvent.TeleportCause.END_GATEWAY) {
            return false;
        }
        Location from = event.getFrom();
        Location to = event.getTo();
        if (from == null || from.getWorld() == null || !config.matchesEndWorld(from.getWorld().getName())) {
            return false;
        }
        if (to == null || to.getWorld() == null || !config.matchesEndWorld(to.getWorld().getName())) {
            return false;
        }
        // `createIfMissing` is true here, so the first gateway use may generate a new outer End.
        World outer = resolveOuterWorld(true);
        if (outer == null) {
            return false;
        }
        // Only the world changes; coordinates, yaw and pitch are kept.
        event.setTo(new Location(outer, to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch()));
        return true;
    }

    public boolean isOuterWorld(String name) {
        return config != null && config.isOuterWorld(name);
    }

    // -------------------------------------------------------------- outer End

    /**
     * The current outer End, loading it when its data exists. When there is none, a new one
     * under the next sequence number is created only if {@code createIfMissing} is set;
     * otherwise null is returned.
     */
    private World resolveOuterWorld(boolean createIfMissing) {
        if (config == null || !config.outerEnabled()) {
            return null;
        }
        String current = state.currentOuterWorld();
        // A blank stored name is treated the same as none.
        if (current != null && !current.isBlank()) {
            World loaded = Bukkit.getWorld(current);
            if (loaded != null) {
                return loaded;
            }
            // Existing data is loaded under the same name instead of advancing the sequence.
            if (worlds.worldDataExists(current)) {
                return createOuterWorld(current);
            }
        }
        if (!createIfMissing) {
            return null;
        }
        // For example, a stored sequence of 3 with prefix `outer` gives `outer_4`.
        long next = state.outerSequence() + 1L;
        String name = config.outerWorldPrefix() + "_" + next;
        World created = createOuterWorld(name);
        // The state advances only after creation succeeds, so a failed attempt reuses the same
        // number next time.
        if (created != null) {
            state.setCurrentOuterWorld(next, name);
        }
        return created;
    }

    private World createOuterWorld(String name) {
        if (!WorldNames.isValid(name)) {
            plugin.getLogger().warning("Refusing to create outer End world '" + name + "': invalid name.");
            return null;
        }
        try {
            // Both a null result and a `RuntimeException` end in a null return, so callers only
            // check for null.
            World created = Bukkit.createWorld(new WorldCreator(name).environment(World.Environment.THE_END));
            if (created == null) {
                plugin.getLogger().warning("The server returned no world for outer End '" + name + "'.");
            }
            return created;
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Failed to create outer End world '" + name + "': " + e.getMessage());
            return null;
        }
    }

    // -------------------------------------------------------------- scheduling

    /** True when a reset can run at all from here: enabled, and the World is resettable. */
    public boolean canReset() {
        return config != null && config.enabled() && config.resetEnabled()
                && worlds.isResettable(config.worldName());
    }

    /**
     * Called once per second. Sends due warnings, performs the evacuation and starts the reset.
     */
    public void tick() {
        // While a reset runs, nothing else happens here: no warnings, no evacuation, no new start.
        if (!canReset() || resetInProgress) {
            return;
        }
        Instant now = Instant.now();
        Instant next = config.schedule().nextAfter(now).toInstant();

        // Warnings due before the next slot are broadcast, together with that slot's formatted
        // time.
        for (int minutes : warnings.due(now, next)) {
            plugin.messages().broadcast("end.warning",
                    Map.of("minutes", Integer.toString(minutes), "time", formatInstant(next)));
        }

        // Evacuation runs before the retry check, so players are still moved out while a failed
        // reset is backing off.
        applyEvacuationWindow(now, next);

        if (System.currentTimeMillis() < retryAfterMillis) {
            return;
        }
        // The latest reset slot that has already arrived. Checking the previous slot rather than
        // the next one lets a missed reset run at the next opportunity.
        Instant slot = config.schedule().previousAtOrBefore(now).toInstant();
        if (state.isSlotDue(now, slot)) {
            startReset(slot, false, null);
        }
    }

    private void applyEvacuationWindow(Instant now, Instant next) {
        if (!config.evacuateToSpawn() || config.evacuateMinutesBefore() <= 0) {
            return;
        }
        // For example, 5 minutes before a reset at 12:00 gives the window from 11:55 up to, but
        // not including, 12:00.
        Instant from = next.minusSeconds(config.evacuateMinutesBefore() * 60L);
        // Only evacuate inside the window before the reset.
        if (now.isBefore(from) || !now.isBefore(next)) {
            return;
        }
        // Marked per slot, so the same slot is not evacuated twice.
        if (state.wasEvacuatedFor(next)) {
            return;
        }
        int moved = evacuateEnd();
        // Marked even when nobody was moved, so an empty End is not checked again for this slot.
        state.markEvacuated(next);
        plugin.getLogger().info("Evacuated " + moved + " player(s) from the End ahead of the reset at "
                + formatInstant(next) + ".");
        plugin.messages().broadcast("end.evacuated",
                Map.of("players", Integer.toString(moved), "time", formatInstant(next)));
    }

    // --------------------------------------------------------------- resetting

    /** The result of a reset request, for the caller to word its answer. */
    public enum Outcome {
        STARTED,
        DISABLED,
        ALREADY_RUNNING,
        NOT_RESETTABLE,
        /** The reset was aborted before its file work started. */
        REFUSED
    }

    /**
     * Starts a reset right now regardless of the schedule. Once the reset has started,
     * {@code onComplete} runs on the primary thread on success and on failure alike.
     */
    public Outcome forceNow(Runnable onComplete) {
        if (config == null || !config.enabled()) {
            return Outcome.DISABLED;
        }
        if (resetInProgress) {
            return Outcome.ALREADY_RUNNING;
        }
        // A manual reset skips the schedule and the `resetEnabled` setting; it only needs the
        // module enabled and the world resettable.
        if (!worlds.isResettable(config.worldName())) {
            return Outcome.NOT_RESETTABLE;
        }
        // `REFUSED` covers the safety refusals in `startReset`. `onComplete` does not run then.
        return startReset(Instant.now(), true, onComplete) ? Outcome.STARTED : Outcome.REFUSED;
    }

    /**
     * Everything between "a reset is due" and "the fresh End is loaded" lives behind this one
     * boolean, so the scheduler and a manual command cannot interleave.
     *
     * @return false when the reset could not start (a safety refusal, or one already running)
     */
    private boolean startReset(Instant slot, boolean manual, Runnable onComplete) {
        if (resetInProgress) {
            return false;
        }
        // The flag is set before any other step, so `tick` and `forceNow` return early from here
        // on.
        resetInProgress = true;
        state.setResetInProgress(true);
        warnings.clear();

        // Players must be out before the unload below; the count is reported when the reset
        // finishes.
        int evacuated = evacuateEnd();

        // Read while the End is still loaded, so keep-seed can see the current seed.
        long seed = resolveSeed();

        // 1. Unload the World so nothing writes a level file during the deletion. Players must
        //    already be gone (evacuateEnd) for this to succeed.
        String worldName = config.worldName();
        // An End that is not loaded is not unloaded; a failed unload aborts before any file is
        // touched.
        if (Bukkit.getWorld(worldName) != null && !worlds.unload(worldName, false, false)) {
            return abort("could not unload the End world '" + worldName + "'", null);
        }

        // 2. Check the safety layer at the moment of deletion.
        PathVerdict verdict = worlds.checkDeletable(worldName, true);
        if (!verdict.allowed()) {
            return abort("refused to delete '" + worldName + "': " + verdict.describe(), null);
        }

        // 3. Template mode validates the template before anything is touched.
        PathVerdict template = null;
        if (config.usesTemplate()) {
            template = WorldPathSafety.checkTemplate(worlds.serverRoot(), config.templateFolder());
            if (!template.allowed()) {
                return abort("template folder unusable: " + template.describe(), null);
            }
        }

        plugin.getLogger().info((manual ? "Manual" : "Scheduled") + " End reset starting: folder "
                + verdict.folder() + (config.usesTemplate()
                ? ", restoring template " + template.folder() : ", seed " + seed) + ".");
        plugin.messages().broadcast("end.reset-started", Map.of());

        // 4. The file work runs off the main thread; everything that touches a World afterwards
        //    hops back to the primary thread with runTask.
        // An effectively final copy for the async lambda.
        PathVerdict templateVerdict = template;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                if (templateVerdict != null) {
                    WorldFiles.restoreFromTemplate(verdict, templateVerdict);
                } else {
                    WorldFiles.delete(verdict);
                }
                // The World is recreated on the primary thread, once the file work is done.
                Bukkit.getScheduler().runTask(plugin, () ->
                        finishReset(slot, evacuated, seed, manual, onComplete));
            } catch (IOException e) {
                // `abort` and `onComplete` run on the primary thread. The running flag stays set
                // until then.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    abort("file operation failed", e);
                    if (onComplete != null) {
                        onComplete.run();
                    }
                });
            }
        });
        // True means the reset started, not that it finished; the outcome arrives through
        // `onComplete`.
        return true;
    }

    /** Primary-thread completion: recreate the World, respawn the dragon, persist, announce. */
    private void finishReset(Instant slot, int evacuated, long seed, boolean manual, Runnable onComplete) {
        try {
            WorldCreator creator = new WorldCreator(config.worldName()).environment(World.Environment.THE_END);
            // Only a regenerated End takes the resolved seed; a restored template keeps its own.
            if (!config.usesTemplate()) {
                creator.seed(seed);
            }
            World recreated = Bukkit.createWorld(creator);
            if (recreated == null) {
                throw new IOException("The End world '" + config.worldName() + "' could not be recreated.");
            }
            if (config.respawnDragon()) {
                respawnDragon(recreated);
            }
            // Rotation happens only after the End is recreated; if rotation fails it is only
            // logged, and the reset still counts as completed.
            rotateOuterWorld();
            // Slot is the scheduled instant, or the request time for a manual reset.
            state.markCompleted(slot == null ? Instant.now() : slot);
            warnings.clear();
            // A success clears the retry delay from an earlier failure.
            retryAfterMillis = 0L;
            plugin.getLogger().info((manual ? "Manual" : "Scheduled") + " End reset completed. "
                    + evacuated + " player(s) had been evacuated. Outer End: "
                    + (state.currentOuterWorld() == null ? "none" : state.currentOuterWorld()) + ".");
            plugin.messages().broadcast("end.reset-complete", Map.of("players", Integer.toString(evacuated)));
        } catch (Exception e) {
            abort("could not rebuild the End", e);
        } finally {
            // Runs on success and on failure, so the flag is always cleared and `onComplete` runs
            // exactly once.
            resetInProgress = false;
            state.setResetInProgress(false);
            if (onComplete != null) {
                onComplete.run();
            }
        }
    }

    /**
     * Rotates the outer End: a fresh World under the next sequence number becomes current, and
     * the previous one is deleted when the configuration asks for it.
     */
    private void rotateOuterWorld() {
        if (!config.outerEnabled()) {
            return;
        }
        String previous = state.currentOuterWorld();
        long nextSequence = state.outerSequence() + 1L;
        String nextName = config.outerWorldPrefix() + "_" + nextSequence;
        World created = createOuterWorld(nextName);
        if (created == null) {
            plugin.getLogger().warning("Outer End rotation failed to create '" + nextName
                    + "'; keeping the previous one.");
            return;
        }
        // The new world becomes current before the old one is deleted, so a failed deletion never
        // leaves a retired world as current.
        state.setCurrentOuterWorld(nextSequence, nextName);
        if (previous != null && !previous.isBlank() && config.deletePreviousOuterOnReset()) {
            deleteOuterWorld(previous);
        }
    }

    /**
     * Unloads a retired outer End and deletes its folder through the same safety layer as the
     * main reset. If unloading or the safety check fails, the folder is left in place.
     */
    private void deleteOuterWorld(String name) {
        if (Bukkit.getWorld(name) != null && !worlds.unload(name, false, false)) {
            plugin.getLogger().warning("Could not unload old outer End '" + name
                    + "'; leaving its folder in place.");
            return;
        }
        PathVerdict verdict = worlds.checkDeletable(name, false);
        if (!verdict.allowed()) {
            plugin.getLogger().warning("Refused to delete old outer End '" + name + "': " + verdict.describe());
            return;
        }
        // Deletion is started but not awaited; the rotation does not depend on its result.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                WorldFiles.delete(verdict);
                plugin.getLogger().info("Deleted the previous outer End world folder '" + name + "'.");
            } catch (IOException e) {
                plugin.getLogger().warning("Could not delete old outer End '" + name + "': " + e.getMessage());
            }
        });
    }

    private void respawnDragon(World endWorld) {
        try {
            DragonBattle battle = endWorld.getEnderDragonBattle();
            if (battle == null) {
                // Without a battle there is nothing to respawn.
                return;
            }
            // A respawn is started only when no dragon is present.
            if (battle.getEnderDragon() == null) {
                battle.initiateRespawn();
            }
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Could not initiate the Ender Dragon respawn after the End reset: "
                    + e.getMessage());
        }
    }

    /**
     * Logs a failed reset, clears the running flag, delays the next attempt and loads the End
     * again if its data is still on disk.
     */
    private boolean abort(String reason, Exception cause) {
        plugin.getLogger().severe("End reset aborted: " + reason
                + (cause == null ? "" : " (" + cause.getMessage() + ")"));
        resetInProgress = false;
        state.setResetInProgress(false);
        // Try again in a minute, not on every tick.
        retryAfterMillis = System.currentTimeMillis() + 60_000L;
        // Reloads the End when its files are still there, so an abort before deletion leaves the
        // End usable.
        if (Bukkit.getWorld(config.worldName()) == null && worlds.worldDataExists(config.worldName())) {
            Bukkit.createWorld(new WorldCreator(config.worldName()).environment(World.Environment.THE_END));
        }
        plugin.messages().broadcast("end.reset-failed", Map.of());
        return false;
    }

    /**
     * The seed for a template-less reset: random unless {@code keep-seed} preserves the current
     * one. A template reset never applies it. Runs before the End is unloaded, so the old seed
     * is still readable.
     */
    private long resolveSeed() {
        if (!config.keepSeed()) {
            return ThreadLocalRandom.current().nextLong();
        }
        World loaded = Bukkit.getWorld(config.worldName());
        // With keep-seed on but the End not loaded, there is no seed to keep, and a random one is
        // used.
        return loaded != null ? loaded.getSeed() : ThreadLocalRandom.current().nextLong();
    }

    /**
     * Teleports every player in the End and in the current outer End to the primary spawn.
     * Returns how many were moved.
     */
    private int evacuateEnd() {
        Location fallback = worlds.primarySpawn();
        // With no spawn, nobody is moved, and the unload in `startReset` can then fail while
        // players are still inside.
        if (fallback == null) {
            // Without a spawn there is nowhere to send players.
            return 0;
        }
        int moved = 0;
        for (String worldName : endAndOuterWorlds()) {
            World world = Bukkit.getWorld(worldName);
            if (world == null) {
                continue;
            }
            // Iterates over a copy because teleporting players away changes the world's player
            // list.
            for (Player player : new ArrayList<>(world.getPlayers())) {
                // Each player gets their own copy of the spawn location.
                player.teleport(fallback.clone());
                plugin.messages().send(player, "end.you-were-evacuated", Map.of());
                moved++;
            }
        }
        return moved;
    }

    /** The End plus the current outer End: everything a reset must empty first. */
    private List<String> endAndOuterWorlds() {
        List<String> names = new ArrayList<>();
        names.add(config.worldName());
        // A retired outer End is no longer current and so is not emptied.
        if (config.outerEnabled() && state.currentOuterWorld() != null) {
            names.add(state.currentOuterWorld());
        }
        return names;
    }

    // ----------------------------------------------------------------- display

    /** When the next scheduled reset falls, or null when none applies right now. */
    public Instant nextResetInstant() {
        if (config == null || !config.enabled() || !config.resetEnabled()) {
            return null;
        }
        return config.schedule().nextAfter(Instant.now()).toInstant();
    }

    /** Seconds left on the countdown, or -1 when none applies. */
    public long secondsUntilReset() {
        Instant next = nextResetInstant();
        // Clamped at zero once the slot has passed. For example, a slot at epoch second 1000 with
        // the time now at 940 gives 60.
        return next == null ? -1L : Math.max(0L, next.getEpochSecond() - Instant.now().getEpochSecond());
    }

    /** The instant formatted with the configured display format, or "-". */
    public String formatInstant(Instant instant) {
        String formatted = config.schedule().format(config.displayFormat(), instant);
        return formatted == null ? "-" : formatted;
    }

    public void saveState() {
        state.save();
    }
}
