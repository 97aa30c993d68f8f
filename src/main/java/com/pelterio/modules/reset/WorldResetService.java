package com.pelterio.modules.reset;

import com.pelterio.PelteRioPlugin;
import com.pelterio.modules.worlds.ManagedWorld;
import com.pelterio.modules.worlds.WorldManagerService;
import com.pelterio.safety.PathVerdict;
import com.pelterio.safety.WorldFiles;
import com.pelterio.safety.WorldPathSafety;
import com.pelterio.schedule.CountdownWarnings;
import com.pelterio.storage.YamlStore;
import com.pelterio.util.WorldNames;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Owns the world-reset workflow for every plan in {@code resets.yml}: scheduling, warning
 * players, locking and evacuating the worlds, unloading them, deleting or restoring their folders
 * and bringing them back through the world registry.
 */
public final class WorldResetService {

    private final PelteRioPlugin plugin;
    private final WorldManagerService worlds;
    private final YamlStore configFile;
    private final YamlStore stateFile;

    /** Keyed by WorldNames.key of the plan's world, in the order of resets.yml. */
    private final Map<String, ResetPlan> plans = new LinkedHashMap<>();
    private final Map<String, ResetState> states = new HashMap<>();
    private final Map<String, CountdownWarnings> warnings = new HashMap<>();
    /** Set per plan after a failed reset, so a broken filesystem is not retried every second. */
    private final Map<String, Long> retryAfterMillis = new HashMap<>();

    /** The key of the plan being reset, from the moment it starts until its worlds are back. */
    private volatile String resetting;

    public WorldResetService(PelteRioPlugin plugin, WorldManagerService worlds) {
        this.plugin = plugin;
        this.worlds = worlds;
        this.configFile = new YamlStore(plugin, "resets.yml");
        this.stateFile = new YamlStore(plugin, "data/reset-state.yml");
    }

    /**
     * Re-reads the plans and their persistent state, and warns about plans whose world has not
     * opted in to resets.
     */
    public void load() {
        configFile.reload();
        stateFile.reload();
        plans.clear();
        states.clear();
        warnings.clear();

        ConfigurationSection root = configFile.config().getConfigurationSection("resets");
        if (root == null) {
            return;
        }
        Instant now = Instant.now();
        for (String name : root.getKeys(false)) {
            ResetPlan plan = ResetPlan.parse(name, root.getConfigurationSection(name), plugin.getLogger());
            if (plan == null) {
                continue;
            }
            String key = WorldNames.key(plan.worldName());
            plans.put(key, plan);
            states.put(key, readState(plan.worldName(), now));
            // A fresh set on every load, built from the plan's own minutes.
            warnings.put(key, new CountdownWarnings(plan.warningMinutes()));
            // A missing opt-in is announced once at load, not on every tick.
            if (!worlds.isResettable(plan.worldName())) {
                plugin.getLogger().warning("resets.yml has a plan for world '" + plan.worldName()
                        + "', but it is not marked 'resettable: true' in worlds.yml. Nothing will be"
                        + " deleted until it is.");
            }
        }
        // Saving at once persists the first-seen times stamped above. Otherwise every restart
        // would stamp a later time and skip slots.
        saveState();
    }

    private ResetState readState(String worldName, Instant now) {
        ConfigurationSection section = stateFile.config().getConfigurationSection("worlds." + worldName);
        // A world seen for the first time starts now, so isSlotDue never back-fills slots that
        // opened before the plan existed.
        if (section == null) {
            return ResetState.fresh(now);
        }
        long firstSeen = Math.max(0L, section.getLong("first-seen-at"));
        // An interrupted reset is cleared on load; its slot is still due and runs again.
        return new ResetState(
                Math.max(0L, section.getLong("last-completed-at")),
                Math.max(0L, section.getLong("last-evacuated-at")),
                firstSeen == 0L ? now.getEpochSecond() : firstSeen,
                section.getLong("current-seed"),
                section.getBoolean("locked", false),
                false);
    }

    public void saveState() {
        // Entries of plans no longer in resets.yml are kept, so a plan put back keeps its history.
        for (ResetPlan plan : plans.values()) {
            ResetState state = states.get(WorldNames.key(plan.worldName()));
            String root = "worlds." + plan.worldName();
            stateFile.config().set(root + ".last-completed-at", state.lastCompletedAt());
            stateFile.config().set(root + ".last-evacuated-at", state.lastEvacuatedAt());
            stateFile.config().set(root + ".first-seen-at", state.firstSeenAt());
            stateFile.config().set(root + ".current-seed", state.currentSeed());
            stateFile.config().set(root + ".locked", state.locked());
            stateFile.config().set(root + ".reset-in-progress", state.resetInProgress());
        }
        stateFile.save();
    }

    private void updateState(ResetPlan plan, ResetState state) {
        states.put(WorldNames.key(plan.worldName()), state);
        saveState();
    }

    // ------------------------------------------------------------------ plans

    public List<ResetPlan> plans() {
        return List.copyOf(plans.values());
    }

    /** The plan for this world, enabled or not, or null. */
    public ResetPlan plan(String worldName) {
        return worldName == null ? null : plans.get(WorldNames.key(worldName));
    }

    public List<String> planNames() {
        return plans.values().stream().map(ResetPlan::worldName).toList();
    }

    /** The enabled plan that empties this world, as its primary world or a companion, or null. */
    public ResetPlan planCovering(String worldName) {
        for (ResetPlan plan : plans.values()) {
            if (plan.enabled() && plan.covers(worldName)) {
                return plan;
            }
        }
        return null;
    }

    /** The persistent state of a plan's world, or null for a world without a plan. */
    public ResetState state(String worldName) {
        return worldName == null ? null : states.get(WorldNames.key(worldName));
    }

    /** The instant formatted with the plan's display format, or "-". */
    public String formatInstant(ResetPlan plan, Instant instant) {
        String formatted = plan.schedule().format(plan.displayFormat(), instant);
        return formatted == null ? "-" : formatted;
    }

    public boolean isResetInProgress() {
        return resetting != null;
    }

    /** True while the plan of this world is the one being reset. */
    public boolean isResetInProgress(String worldName) {
        return WorldNames.key(worldName).equals(resetting);
    }

    /** True when players without the reset permission may not enter this world right now. */
    public boolean isLocked(String worldName) {
        ResetPlan plan = planCovering(worldName);
        if (plan == null) {
            return false;
        }
        // Nobody may step into a world that is being deleted, whatever the lock window says.
        String key = WorldNames.key(plan.worldName());
        if (key.equals(resetting)) {
            return true;
        }
        ResetState state = states.get(key);
        return state != null && state.locked();
    }

    // -------------------------------------------------------------- scheduling

    /**
     * Called once per second. Sends due warnings, opens the lock window, evacuates and starts the
     * reset of each plan whose slot has come.
     */
    public void tick() {
        // While a reset runs, nothing else happens here: no warnings, no evacuation, no new start.
        if (isResetInProgress()) {
            return;
        }
        Instant now = Instant.now();
        for (ResetPlan plan : plans()) {
            if (!plan.enabled() || !worlds.isResettable(plan.worldName())) {
                continue;
            }
            String key = WorldNames.key(plan.worldName());
            Instant next = plan.schedule().nextAfter(now).toInstant();

            for (int minutes : warnings.get(key).due(now, next)) {
                plugin.messages().broadcast("reset.warning", Map.of(
                        "world", plan.worldName(),
                        "minutes", Integer.toString(minutes),
                        "time", formatInstant(plan, next)));
            }

            // The lock and evacuation run before the retry check, so players are still kept out
            // while a failed reset is backing off.
            applyLockWindow(plan, now, next);

            if (System.currentTimeMillis() < retryAfterMillis.getOrDefault(key, 0L)) {
                continue;
            }
            // The latest slot that has already arrived. Checking the previous slot rather than the
            // next one lets a missed reset run at the next opportunity.
            Instant slot = plan.schedule().previousAtOrBefore(now).toInstant();
            if (states.get(key).isSlotDue(now, slot)) {
                startReset(plan, slot, false, null);
                // One reset at a time; the other plans wait for the next tick after it.
                return;
            }
        }
    }

    private void applyLockWindow(ResetPlan plan, Instant now, Instant next) {
        // For example, 15 minutes before a reset at 12:00 gives the window from 11:45 on; next is
        // always after now.
        if (plan.lockMinutes() <= 0 || now.isBefore(next.minusSeconds(plan.lockMinutes() * 60L))) {
            return;
        }
        ResetState state = state(plan.worldName());
        // The lock stays until the reset has completed, which clears it.
        if (!state.locked()) {
            state = state.withLocked(true);
            updateState(plan, state);
            plugin.getLogger().info("World '" + plan.worldName() + "' is locked until its reset at "
                    + formatInstant(plan, next) + ".");
        }
        // Marked per slot, so the same slot is not evacuated twice.
        if (plan.evacuate() && !state.wasEvacuatedFor(next)) {
            int moved = 0;
            for (String worldName : plan.allWorlds()) {
                moved += evacuate(worldName);
            }
            // Marked even when nobody was moved, so an empty world is not checked again.
            updateState(plan, state.withEvacuated(next));
            plugin.getLogger().info("Evacuated " + moved + " player(s) from '" + plan.worldName()
                    + "' ahead of the reset at " + formatInstant(plan, next) + ".");
            plugin.messages().broadcast("reset.evacuated", Map.of(
                    "world", plan.worldName(),
                    "players", Integer.toString(moved),
                    "time", formatInstant(plan, next)));
        }
    }

    // --------------------------------------------------------------- resetting

    /** The result of a reset request, for the caller to word its answer. */
    public enum Outcome {
        STARTED,
        NO_PLAN,
        ALREADY_RUNNING,
        /** The reset was aborted before its file work started. */
        REFUSED
    }

    /**
     * Starts a reset of the plan's worlds right now, regardless of the schedule. Once the reset
     * has started, {@code onComplete} runs on the primary thread on success and on failure alike.
     */
    public Outcome forceNow(String worldName, Runnable onComplete) {
        ResetPlan plan = plan(worldName);
        if (plan == null) {
            return Outcome.NO_PLAN;
        }
        if (isResetInProgress()) {
            return Outcome.ALREADY_RUNNING;
        }
        // REFUSED covers the safety refusals in startReset. onComplete does not run then.
        return startReset(plan, Instant.now(), true, onComplete) ? Outcome.STARTED : Outcome.REFUSED;
    }

    /**
     * Everything between "a reset is due" and "the fresh worlds are loaded" lives behind the one
     * resetting field, so the scheduler and a manual command cannot interleave.
     *
     * @return false when the reset could not start (a safety refusal, or one already running)
     */
    private boolean startReset(ResetPlan plan, Instant slot, boolean manual, Runnable onComplete) {
        if (resetting != null) {
            return false;
        }
        // Set before any other step, so tick and forceNow return early from here on.
        resetting = WorldNames.key(plan.worldName());
        updateState(plan, state(plan.worldName()).withResetInProgress(true));
        warnings.get(resetting).clear();

        // 1. Everything that can refuse without touching a world is checked first. The worlds are
        //    unloaded without saving below, which would throw away the unsaved play of a world
        //    that was never meant to be reset.
        PathVerdict template = null;
        if (plan.usesTemplate()) {
            template = WorldPathSafety.checkTemplate(worlds.serverRoot(), plan.template());
            if (!template.allowed()) {
                return abort(plan, "template folder unusable: " + template.describe(), null);
            }
        }
        for (String worldName : plan.allWorlds()) {
            PathVerdict preview = worlds.inspectDeletable(worldName);
            if (!preview.allowed()) {
                return abort(plan, "refused to delete '" + worldName + "': " + preview.describe(), null);
            }
        }

        // 2. Empty and unload each world, reading its seed while it is still loaded, then check
        //    the safety layer at the moment of deletion.
        long randomSeed = ThreadLocalRandom.current().nextLong();
        int evacuated = 0;
        Map<String, Long> seeds = new LinkedHashMap<>();
        List<PathVerdict> folders = new ArrayList<>();
        for (String worldName : plan.allWorlds()) {
            evacuated += evacuate(worldName);
            Long kept = keptSeed(plan, worldName);
            // One new seed for all worlds of the plan, so a nether companion matches its
            // overworld as in vanilla.
            seeds.put(worldName, kept != null ? kept : randomSeed);
            if (Bukkit.getWorld(worldName) != null && !worlds.unload(worldName, false, false)) {
                return abort(plan, "could not unload the world '" + worldName + "'", null);
            }
            PathVerdict verdict = worlds.checkDeletable(worldName, true);
            if (!verdict.allowed()) {
                return abort(plan, "refused to delete '" + worldName + "': " + verdict.describe(), null);
            }
            folders.add(verdict);
        }

        plugin.getLogger().info((manual ? "Manual" : "Scheduled") + " reset of '" + plan.worldName()
                + "' starting: " + (plan.usesTemplate() ? "restoring template " + template.folder()
                : "seed " + seeds.get(plan.worldName())) + ", " + folders.size() + " folder(s).");
        plugin.messages().broadcast("reset.started", Map.of("world", plan.worldName()));

        // 3. The file work runs off the main thread; everything that touches a World afterwards
        //    hops back to the primary thread with runTask.
        PathVerdict templateVerdict = template;
        int evacuatedTotal = evacuated;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                for (PathVerdict folder : folders) {
                    // Only the plan's own world (the first folder) comes from the template; the
                    // companions are regenerated.
                    if (templateVerdict != null && folder == folders.get(0)) {
                        WorldFiles.restoreFromTemplate(folder, templateVerdict);
                    } else {
                        WorldFiles.delete(folder);
                    }
                }
                Bukkit.getScheduler().runTask(plugin, () ->
                        finishReset(plan, slot, evacuatedTotal, seeds, manual, onComplete));
            } catch (IOException e) {
                // abort and onComplete run on the primary thread. The running field stays set
                // until then.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    abort(plan, "file operation failed", e);
                    if (onComplete != null) {
                        onComplete.run();
                    }
                });
            }
        });
        // True means the reset started, not that it finished; the outcome arrives through
        // onComplete.
        return true;
    }

    /** Primary-thread completion: bring every world back, record the seeds, persist, announce. */
    private void finishReset(ResetPlan plan, Instant slot, int evacuated, Map<String, Long> seeds,
                             boolean manual, Runnable onComplete) {
        try {
            for (String worldName : plan.allWorlds()) {
                ManagedWorld definition = worlds.registry().get(worldName);
                if (definition == null) {
                    throw new IOException("The world '" + worldName + "' is no longer in worlds.yml.");
                }
                // Generated even when worlds.yml says create-if-missing: false, because the
                // folder was emptied on purpose. A restored template keeps its own seed, since
                // ensureLoaded only applies one to a missing folder.
                World recreated = worlds.ensureLoaded(new ManagedWorld(definition.name(),
                        definition.environment(), definition.worldType(), seeds.get(worldName),
                        definition.generator(), definition.autoLoad(), true, definition.resettable(),
                        definition.pvp(), definition.difficulty(), definition.spawn()));
                if (recreated == null) {
                    throw new IOException("The world '" + worldName + "' could not be recreated.");
                }
                // The seed the world actually has, so a random or restored one is documented.
                worlds.registry().put(definition.withSeed(recreated.getSeed()));
            }
            worlds.registry().save();

            Long primarySeed = worlds.registry().get(plan.worldName()).seed();
            // Slot is the scheduled instant, or the request time for a manual reset.
            updateState(plan, state(plan.worldName()).withCompleted(slot, primarySeed));
            warnings.get(WorldNames.key(plan.worldName())).clear();
            // A success clears the retry delay from an earlier failure.
            retryAfterMillis.remove(WorldNames.key(plan.worldName()));
            plugin.getLogger().info((manual ? "Manual" : "Scheduled") + " reset of '" + plan.worldName()
                    + "' completed (seed " + primarySeed + "). " + evacuated
                    + " player(s) had been evacuated.");
            plugin.messages().broadcast("reset.complete", Map.of(
                    "world", plan.worldName(),
                    "players", Integer.toString(evacuated)));
        } catch (Exception e) {
            abort(plan, "could not rebuild the worlds", e);
        } finally {
            // Runs on success and on failure, so the field is always cleared and onComplete runs
            // exactly once.
            resetting = null;
            updateState(plan, state(plan.worldName()).withResetInProgress(false));
            if (onComplete != null) {
                onComplete.run();
            }
        }
    }

    /**
     * Logs a failed reset, clears the running field, delays the next attempt and loads again the
     * plan's worlds whose data is still on disk.
     */
    private boolean abort(ResetPlan plan, String reason, Exception cause) {
        plugin.getLogger().severe("Reset of '" + plan.worldName() + "' aborted: " + reason
                + (cause == null ? "" : " (" + cause.getMessage() + ")"));
        resetting = null;
        updateState(plan, state(plan.worldName()).withResetInProgress(false));
        // Try again in a minute, not on every tick.
        retryAfterMillis.put(WorldNames.key(plan.worldName()), System.currentTimeMillis() + 60_000L);
        // An abort before deletion leaves the worlds usable; a folder already gone stays gone
        // rather than being generated anew.
        for (String worldName : plan.allWorlds()) {
            if (Bukkit.getWorld(worldName) == null && worlds.worldDataExists(worldName)) {
                worlds.ensureLoaded(worldName);
            }
        }
        plugin.messages().broadcast("reset.failed", Map.of("world", plan.worldName()));
        return false;
    }

    /**
     * The seed a keep-seed plan keeps for this world, read while it is loaded; null when a new
     * random seed applies.
     */
    private Long keptSeed(ResetPlan plan, String worldName) {
        World loaded = Bukkit.getWorld(worldName);
        return plan.keepSeed() && loaded != null ? loaded.getSeed() : null;
    }

    /** Teleports every player in the world to the primary spawn. Returns how many were moved. */
    private int evacuate(String worldName) {
        World world = Bukkit.getWorld(worldName);
        Location fallback = worlds.primarySpawn();
        // Without a spawn there is nowhere to send players, and the unload then fails while they
        // are still inside.
        if (world == null || fallback == null) {
            return 0;
        }
        int moved = 0;
        // A copy, because teleporting players away changes the world's player list.
        for (Player player : new ArrayList<>(world.getPlayers())) {
            player.teleport(fallback.clone());
            plugin.messages().send(player, "reset.you-were-evacuated", Map.of("world", worldName));
            moved++;
        }
        return moved;
    }

    // ----------------------------------------------------------------- preview

    /**
     * What a reset of this world's plan would do now, one line per step for
     * ResetCommand.printDryRun. Nothing is changed.
     */
    public List<String> dryRun(String worldName) {
        ResetPlan plan = plan(worldName);
        if (plan == null) {
            return List.of("no-plan:" + worldName);
        }
        List<String> lines = new ArrayList<>();
        Instant next = plan.schedule().nextAfter(Instant.now()).toInstant();
        lines.add("plan:" + plan.worldName() + "|" + plan.schedule().describe() + "|"
                + plan.strategy().name() + "|next:" + formatInstant(plan, next));
        for (String name : plan.allWorlds()) {
            // The same checks as the reset, except that a loaded world is not refused.
            PathVerdict verdict = worlds.inspectDeletable(name);
            if (verdict.allowed()) {
                World loaded = Bukkit.getWorld(name);
                lines.add("delete:" + name + "|" + verdict.folder() + "|" + readableSize(verdict.folder())
                        + "|players:" + (loaded == null ? 0 : loaded.getPlayers().size()));
            } else {
                lines.add("refuse:" + name + "|" + reasonText(verdict) + "|" + verdict.detail());
            }
        }
        if (plan.usesTemplate()) {
            PathVerdict template = WorldPathSafety.checkTemplate(worlds.serverRoot(), plan.template());
            lines.add(template.allowed() ? "template:" + template.folder()
                    : "template-refuse:" + plan.worldName() + "|" + reasonText(template) + "|"
                    + template.detail());
        } else {
            Long kept = keptSeed(plan, plan.worldName());
            lines.add("regenerate:" + (kept != null ? kept.toString() : plugin.messages().textIn(
                    plugin.messages().defaultLanguage(), "reset.seed-random", Map.of())));
        }
        return lines;
    }

    private String reasonText(PathVerdict verdict) {
        return plugin.messages().textIn(plugin.messages().defaultLanguage(), verdict.messageKey(), Map.of());
    }

    /** The folder's total size, such as {@code 12.3 MB}, or "-" when it cannot be read. */
    private static String readableSize(Path folder) {
        long bytes;
        try (Stream<Path> files = Files.walk(folder)) {
            bytes = files.filter(Files::isRegularFile).mapToLong(file -> {
                try {
                    return Files.size(file);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).sum();
        } catch (IOException | UncheckedIOException e) {
            return "-";
        }
        if (bytes < 1024L) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes / 1024.0;
        int unit = 0;
        while (value >= 1024.0 && unit < units.length - 1) {
            value /= 1024.0;
            unit++;
        }
        // Locale.ROOT keeps the decimal point a point whatever the server locale.
        return String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
    }
}
