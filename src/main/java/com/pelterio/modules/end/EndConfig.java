/*
 * Reads end.yml into a snapshot with final fields. load reloads the YamlStore and fills a private
 * Builder section by section: top level, then reset, lock, outer-end, bossbar and hologram. Each
 * value goes through a small helper that logs a warning and returns a default when the value is
 * bad, and the private constructor then copies the builder. The reset section must be parsed
 * before the lock section, because the unlock moment is read in the schedule's zone. Besides the
 * plain getters, the class offers checks derived from the values, such as whether the End is
 * locked at a given instant or whether a name is an outer world.
 */
package com.pelterio.modules.end;

import com.pelterio.schedule.ResetSchedule;
import com.pelterio.schedule.ScheduleMode;
import com.pelterio.storage.YamlStore;
import com.pelterio.util.WorldNames;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Parsed view of {@code end.yml}. A bad value is logged and replaced by its default, so one typo
 * never switches the whole module off.
 */
public final class EndConfig {

    /**
     * Used both as the YAML default and as the fallback when a configured pattern fails to
     * compile; the trailing z prints the zone's short name.
     */
    private static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm z";
    /**
     * Used three times: as the YAML default, as the Builder default and as the fallback in
     * parsePrefix.
     */
    private static final String DEFAULT_OUTER_PREFIX = "world_outer_end";

    /** Where a status board floats, and whether it is the board shown while the End is sealed. */
    public record HologramAnchor(String world, double x, double y, double z, boolean lockedBoard) {
    }

    private final boolean enabled;
    private final String worldName;

    private final boolean resetEnabled;
    private final ResetSchedule schedule;
    private final List<Integer> warningMinutes;
    private final DateTimeFormatter displayFormat;
    private final boolean evacuateToSpawn;
    private final int evacuateMinutesBefore;
    private final String templateFolder;
    private final boolean keepSeed;
    private final boolean respawnDragon;

    private final boolean lockEnabled;
    /**
     * Null when lock.unlock-at is blank or unreadable; isLocked then always returns false and
     * unlockAtDisplay returns "-".
     */
    private final Instant unlockAt;
    /**
     * Never empty after load, since parseCauses falls back to END_PORTAL, and unmodifiable.
     */
    private final Set<PlayerTeleportEvent.TeleportCause> blockedCauses;
    private final String bypassPermission;

    private final boolean outerEnabled;
    private final String outerWorldPrefix;
    /**
     * Compiled in the constructor from the already validated prefix, so isOuterWorld needs no
     * per-call compile.
     */
    private final Pattern outerWorldPattern;
    private final boolean routeEndGateways;
    private final boolean deletePreviousOuterOnReset;

    private final boolean bossBarEnabled;
    private final BossBar.Color bossBarColor;
    private final BossBar.Overlay bossBarOverlay;

    private final boolean hologramEnabled;
    /**
     * Holds only anchors whose world passed WorldNames.isValid; the others were skipped with a
     * warning.
     */
    private final List<HologramAnchor> hologramAnchors;
    private final double hologramViewRange;

    private EndConfig(Builder builder) {
        this.enabled = builder.enabled;
        this.worldName = builder.worldName;
        this.resetEnabled = builder.resetEnabled;
        this.schedule = builder.schedule;
        this.warningMinutes = builder.warningMinutes;
        this.displayFormat = builder.displayFormat;
        this.evacuateToSpawn = builder.evacuateToSpawn;
        this.evacuateMinutesBefore = builder.evacuateMinutesBefore;
        this.templateFolder = builder.templateFolder;
        this.keepSeed = builder.keepSeed;
        this.respawnDragon = builder.respawnDragon;
        this.lockEnabled = builder.lockEnabled;
        this.unlockAt = builder.unlockAt;
        this.blockedCauses = builder.blockedCauses;
        this.bypassPermission = builder.bypassPermission;
        this.outerEnabled = builder.outerEnabled;
        this.outerWorldPrefix = builder.outerWorldPrefix;
        // Only the prefix, an underscore and digits: "world_outer_end_3", never "world_outer_end_x".
        this.outerWorldPattern = Pattern.compile(Pattern.quote(builder.outerWorldPrefix) + "_\\d+",
                Pattern.CASE_INSENSITIVE);
        this.routeEndGateways = builder.routeEndGateways;
        this.deletePreviousOuterOnReset = builder.deletePreviousOuterOnReset;
        this.bossBarEnabled = builder.bossBarEnabled;
        this.bossBarColor = builder.bossBarColor;
        this.bossBarOverlay = builder.bossBarOverlay;
        this.hologramEnabled = builder.hologramEnabled;
        this.hologramAnchors = builder.hologramAnchors;
        this.hologramViewRange = builder.hologramViewRange;
    }

    /**
     * Reloads the store first, so every call reads the file on disk again and returns a new
     * instance; callers keep whichever instance they last loaded.
     */
    public static EndConfig load(YamlStore store, Logger logger) {
        store.reload();
        ConfigurationSection root = store.config();
        Builder b = new Builder();

        // A missing key leaves the module on.
        b.enabled = root.getBoolean("enabled", true);
        // Trimmed here; an invalid name is kept so the service can name it in its own warning.
        b.worldName = root.getString("world", "world_the_end").trim();

        ConfigurationSection reset = section(root, "reset");
        // Off unless an operator opts in, as in the shipped end.yml.
        b.resetEnabled = reset.getBoolean("enabled", false);
        // Read as ResetPlan reads a schedule, except that every bad value falls back to its
        // default instead of dropping the entry: the End module has no other entry to fall back to.
        ScheduleMode mode = ScheduleMode.parseStrict(reset.getString("mode", "weekly"));
        // parseStrict returns null for an unrecognised mode; the warning prints the raw value as
        // written, not the default.
        if (mode == null) {
            logger.warning("end.yml: unknown reset.mode '" + reset.getString("mode")
                    + "' — using weekly. Use daily, weekly or monthly.");
            mode = ScheduleMode.WEEKLY;
        }
        // The weekly day, time and zone each fall back separately; monthly-day is passed on as
        // read, with no range check in this class.
        b.schedule = new ResetSchedule(mode,
                parseDay(reset.getString("weekly-day", "MONDAY"), logger),
                reset.getInt("monthly-day", 1),
                parseTime(reset.getString("time", "04:00"), logger),
                parseZone(reset.getString("timezone", ""), logger));
        // A missing list keeps the default warnings; an empty one means no warnings.
        if (reset.contains("warning-minutes")) {
            // The order is kept as written, unsorted and with any duplicates, so [5, 60] stays [5,
            // 60]; List.copyOf also makes the list unmodifiable.
            b.warningMinutes = List.copyOf(reset.getIntegerList("warning-minutes"));
        }
        b.displayFormat = parseFormat(reset.getString("display-format", DEFAULT_FORMAT), logger);
        b.evacuateToSpawn = reset.getBoolean("evacuate-to-spawn", true);
        // Negative minutes are clamped to 0, which switches the early evacuation off.
        b.evacuateMinutesBefore = Math.max(0, reset.getInt("evacuate-minutes-before", 5));
        // Blank means regenerate; a folder name means restore that template.
        b.templateFolder = reset.getString("template-folder", "").trim();
        b.keepSeed = reset.getBoolean("keep-seed", false);
        b.respawnDragon = reset.getBoolean("respawn-dragon", true);

        ConfigurationSection lock = section(root, "lock");
        b.lockEnabled = lock.getBoolean("enabled", false);
        // The unlock moment is read in the schedule's zone, so the lock and the resets share one
        // clock.
        b.unlockAt = parseUnlock(lock.getString("unlock-at", ""), b.schedule.zone(), logger);
        b.blockedCauses = parseCauses(lock, logger);
        // Only spaces, or a missing key, gives pelterio.end.bypass, and a value with surrounding
        // spaces is trimmed.
        b.bypassPermission = blankToDefault(lock.getString("bypass-permission", ""), "pelterio.end.bypass");

        ConfigurationSection outer = section(root, "outer-end");
        b.outerEnabled = outer.getBoolean("enabled", false);
        // Invalid prefixes are replaced rather than kept, because outerWorldPattern and the folder
        // names are both built from this value.
        b.outerWorldPrefix = parsePrefix(outer.getString("world-prefix", DEFAULT_OUTER_PREFIX), logger);
        b.routeEndGateways = outer.getBoolean("route-end-gateways", true);
        b.deletePreviousOuterOnReset = outer.getBoolean("delete-previous-on-reset", false);

        ConfigurationSection bossBar = section(root, "bossbar");
        b.bossBarEnabled = bossBar.getBoolean("enabled", true);
        // Accepts "blue" as BLUE; an unknown colour logs a warning and gives PURPLE.
        b.bossBarColor = parseEnum(BossBar.Color.class, bossBar.getString("color", "PURPLE"),
                BossBar.Color.PURPLE, "bossbar.color", logger);
        b.bossBarOverlay = parseEnum(BossBar.Overlay.class, bossBar.getString("style", "PROGRESS"),
                BossBar.Overlay.PROGRESS, "bossbar.style", logger);

        ConfigurationSection hologram = section(root, "hologram");
        b.hologramEnabled = hologram.getBoolean("enabled", false);
        // Taken as written, with no check on sign or size.
        b.hologramViewRange = hologram.getDouble("view-range", 1.0D);
        b.hologramAnchors = parseAnchors(hologram.getConfigurationSection("anchors"), logger);
        return new EndConfig(b);
    }

    public boolean enabled() { return enabled; }
    public String worldName() { return worldName; }
    /**
     * Checks the trimmed name kept by load; load itself never rejects it.
     */
    public boolean hasValidWorldName() { return WorldNames.isValid(worldName); }
    /**
     * Delegates to WorldNames.equal, so the comparison follows the same name rules as the rest of
     * the plugin.
     */
    public boolean matchesEndWorld(String name) { return WorldNames.equal(worldName, name); }

    public boolean resetEnabled() { return resetEnabled; }
    public ResetSchedule schedule() { return schedule; }
    public List<Integer> warningMinutes() { return warningMinutes; }
    public DateTimeFormatter displayFormat() { return displayFormat; }
    public boolean evacuateToSpawn() { return evacuateToSpawn; }
    public int evacuateMinutesBefore() { return evacuateMinutesBefore; }
    /**
     * True once template-folder holds anything besides spaces.
     */
    public boolean usesTemplate() { return !templateFolder.isEmpty(); }
    public String templateFolder() { return templateFolder; }
    public boolean keepSeed() { return keepSeed; }
    public boolean respawnDragon() { return respawnDragon; }

    public boolean lockEnabled() { return lockEnabled; }

    /** Sealed while the lock is on and the unlock moment lies ahead; without one, never sealed. */
    public boolean isLocked(Instant now) {
        // isBefore is strict, so at the exact unlock instant the End is already open; with the
        // lock off, or with no unlock moment, this is false for any instant.
        return lockEnabled && unlockAt != null && now.isBefore(unlockAt);
    }

    /** The unlock moment in the display format, or "-" when none is configured. */
    public String unlockAtDisplay() {
        // Formats through the schedule, so the text uses the same zone the unlock moment was read
        // in.
        return unlockAt == null ? "-" : schedule.format(displayFormat, unlockAt);
    }

    public Set<PlayerTeleportEvent.TeleportCause> blockedCauses() { return blockedCauses; }
    public String bypassPermission() { return bypassPermission; }

    public boolean outerEnabled() { return outerEnabled; }
    public String outerWorldPrefix() { return outerWorldPrefix; }
    /**
     * With the default prefix, "WORLD_OUTER_END_12" matches because the pattern ignores case;
     * "world_outer_end" and "world_outer_end_" do not, since at least one digit must follow the
     * underscore.
     */
    public boolean isOuterWorld(String name) { return name != null && outerWorldPattern.matcher(name).matches(); }
    public boolean routeEndGateways() { return routeEndGateways; }
    public boolean deletePreviousOuterOnReset() { return deletePreviousOuterOnReset; }

    public boolean bossBarEnabled() { return bossBarEnabled; }
    public BossBar.Color bossBarColor() { return bossBarColor; }
    public BossBar.Overlay bossBarOverlay() { return bossBarOverlay; }

    public boolean hologramEnabled() { return hologramEnabled; }
    public List<HologramAnchor> hologramAnchors() { return hologramAnchors; }
    public double hologramViewRange() { return hologramViewRange; }

    private static DayOfWeek parseDay(String raw, Logger logger) {
        try {
            // Trimmed and upper-cased, so " friday" gives FRIDAY; a null raw throws on trim and
            // also lands in the catch.
            return DayOfWeek.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (RuntimeException ignored) {
            logger.warning("end.yml: unknown reset.weekly-day '" + raw + "' — using MONDAY.");
            return DayOfWeek.MONDAY;
        }
    }

    private static LocalTime parseTime(String raw, Logger logger) {
        try {
            // ISO local time, as in resets.yml: "04:00" parses, "4:00" does not.
            return LocalTime.parse(raw.trim());
        } catch (RuntimeException ignored) {
            logger.warning("end.yml: unreadable reset.time '" + raw + "' — using 04:00. Use HH:mm.");
            return LocalTime.of(4, 0);
        }
    }

    private static ZoneId parseZone(String raw, Logger logger) {
        // A missing key arrives here as the empty default, so both cases mean the system zone.
        if (raw == null || raw.isBlank()) {
            // Blank means the server's own zone, not an error.
            return ZoneId.systemDefault();
        }
        try {
            // ZoneId.of also accepts fixed offsets such as "+02:00" and "UTC", besides region
            // names.
            return ZoneId.of(raw.trim());
        } catch (RuntimeException ignored) {
            logger.warning("end.yml: unknown reset.timezone '" + raw
                    + "' — using the server's own zone. Use an IANA name such as Europe/Amsterdam.");
            return ZoneId.systemDefault();
        }
    }

    private static DateTimeFormatter parseFormat(String raw, Logger logger) {
        try {
            // Locale.ROOT keeps month and day names independent of the server locale.
            return DateTimeFormatter.ofPattern(raw, Locale.ROOT);
        } catch (RuntimeException ignored) {
            logger.warning("end.yml: invalid reset.display-format '" + raw + "' — using " + DEFAULT_FORMAT + ".");
            return DateTimeFormatter.ofPattern(DEFAULT_FORMAT, Locale.ROOT);
        }
    }

    /**
     * A blank value means no unlock moment without any warning; only a non-blank value that fails
     * to parse is logged.
     */
    private static Instant parseUnlock(String raw, ZoneId zone, Logger logger) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            // "2026-08-01 18:00" and the ISO "2026-08-01T18:00" both parse.
            return LocalDateTime.parse(raw.trim().replace(' ', 'T')).atZone(zone).toInstant();
        } catch (RuntimeException ignored) {
            logger.warning("end.yml: unreadable lock.unlock-at '" + raw
                    + "' — no unlock time, so the End is not locked. Use yyyy-MM-dd HH:mm.");
            return null;
        }
    }

    private static Set<PlayerTeleportEvent.TeleportCause> parseCauses(ConfigurationSection lock, Logger logger) {
        Set<PlayerTeleportEvent.TeleportCause> causes = EnumSet.noneOf(PlayerTeleportEvent.TeleportCause.class);
        // Each entry is tried on its own, so one bad name skips only that entry; "end-gateway"
        // becomes END_GATEWAY through the case fold and dash replacement.
        for (String raw : lock.getStringList("blocked-causes")) {
            try {
                causes.add(PlayerTeleportEvent.TeleportCause.valueOf(
                        raw.trim().toUpperCase(Locale.ROOT).replace('-', '_')));
            } catch (RuntimeException ignored) {
                logger.warning("end.yml: unknown teleport cause '" + raw + "' in lock.blocked-causes — skipped.");
            }
        }
        // A missing, empty or wholly unreadable list falls back to END_PORTAL, so an enabled lock
        // always blocks the portal.
        if (causes.isEmpty()) {
            causes.add(PlayerTeleportEvent.TeleportCause.END_PORTAL);
        }
        // Wrapped so callers cannot alter the blocked causes of a loaded config.
        return Collections.unmodifiableSet(causes);
    }

    private static String parsePrefix(String raw, Logger logger) {
        String prefix = raw == null ? "" : raw.trim();
        // The prefix becomes part of a folder name, so "<prefix>_1" must be a valid world name.
        if (!WorldNames.isValid(prefix + "_1")) {
            logger.warning("end.yml: outer-end.world-prefix '" + raw + "' does not make a valid world name — using "
                    + DEFAULT_OUTER_PREFIX + ".");
            return DEFAULT_OUTER_PREFIX;
        }
        return prefix;
    }

    private static <E extends Enum<E>> E parseEnum(Class<E> type, String raw, E fallback, String key, Logger logger) {
        try {
            // Case-insensitive, with dashes read as underscores, e.g. "notched-6" gives NOTCHED_6.
            return Enum.valueOf(type, raw.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (RuntimeException ignored) {
            logger.warning("end.yml: unknown " + key + " '" + raw + "' — using " + fallback + ".");
            return fallback;
        }
    }

    private static List<HologramAnchor> parseAnchors(ConfigurationSection anchors, Logger logger) {
        if (anchors == null) {
            return List.of();
        }
        List<HologramAnchor> parsed = new ArrayList<>();
        for (String id : anchors.getKeys(false)) {
            ConfigurationSection anchor = anchors.getConfigurationSection(id);
            // A key whose value is a scalar instead of a section gives a null anchor and hence a
            // null world, which is skipped below.
            String world = anchor == null ? null : anchor.getString("world", "").trim();
            // Without a world there is nowhere to draw, so only this anchor is skipped.
            if (world == null || !WorldNames.isValid(world)) {
                logger.warning("end.yml: hologram anchor '" + id + "' has no valid world — skipped.");
                continue;
            }
            // An unknown board is only warned about: the anchor is still added, and since
            // lockedBoard tests for "locked", it becomes an open board.
            String board = anchor.getString("board", "open").trim().toLowerCase(Locale.ROOT);
            if (!board.equals("locked") && !board.equals("open")) {
                logger.warning("end.yml: hologram anchor '" + id + "' has an unknown board '" + board
                        + "' — using open. Use locked or open.");
            }
            // Missing coordinates default to 0.5, 80 and 0.5, which puts the board at the middle
            // of block 0 on x and z.
            parsed.add(new HologramAnchor(world, anchor.getDouble("x", 0.5D), anchor.getDouble("y", 80.0D),
                    anchor.getDouble("z", 0.5D), board.equals("locked")));
        }
        // An unmodifiable copy, so the accessor hands out the list directly.
        return List.copyOf(parsed);
    }

    private static ConfigurationSection section(ConfigurationSection parent, String name) {
        ConfigurationSection found = parent.getConfigurationSection(name);
        // An empty section in place of a missing one lets every read after it take its default.
        return found != null ? found : parent.createSection(name);
    }

    private static String blankToDefault(String value, String fallback) {
        return value != null && !value.isBlank() ? value.trim() : fallback;
    }

    /**
     * load assigns every field except warningMinutes, which keeps 60, 30, 15, 5 and 1 only when
     * the key is absent; the other initialisers are always overwritten, and schedule,
     * displayFormat, unlockAt and blockedCauses start as null until load sets them.
     */
    private static final class Builder {
        boolean enabled = true;
        String worldName = "world_the_end";
        boolean resetEnabled = false;
        ResetSchedule schedule;
        List<Integer> warningMinutes = List.of(60, 30, 15, 5, 1);
        DateTimeFormatter displayFormat;
        boolean evacuateToSpawn = true;
        int evacuateMinutesBefore = 5;
        String templateFolder = "";
        boolean keepSeed = false;
        boolean respawnDragon = true;
        boolean lockEnabled = false;
        Instant unlockAt;
        Set<PlayerTeleportEvent.TeleportCause> blockedCauses;
        String bypassPermission = "pelterio.end.bypass";
        boolean outerEnabled = false;
        String outerWorldPrefix = DEFAULT_OUTER_PREFIX;
        boolean routeEndGateways = true;
        boolean deletePreviousOuterOnReset = false;
        boolean bossBarEnabled = true;
        BossBar.Color bossBarColor = BossBar.Color.PURPLE;
        BossBar.Overlay bossBarOverlay = BossBar.Overlay.PROGRESS;
        boolean hologramEnabled = false;
        List<HologramAnchor> hologramAnchors = List.of();
        double hologramViewRange = 1.0D;
    }
}
