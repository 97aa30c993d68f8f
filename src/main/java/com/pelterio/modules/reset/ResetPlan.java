/*
 * Turns one resets.yml entry into an immutable plan: when a world resets, how it comes back, which
 * companion worlds go with it, and how many minutes before the reset entry is locked. parse logs a
 * warning for each problem it finds. Fatal problems make it return null: an invalid name, an
 * unknown mode, an unreadable time or timezone, or the template strategy with no folder. Other bad
 * values fall back to defaults. The compact constructor normalises every construction, and covers
 * and allWorlds both work over the primary world plus its companions.
 */
package com.pelterio.modules.reset;

import com.pelterio.schedule.ResetSchedule;
import com.pelterio.schedule.ScheduleMode;
import com.pelterio.util.WorldNames;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.configuration.ConfigurationSection;

/**
 * One world's reset: when and how a world is reset, as read from
 * {@code resets.yml}.
 */
public record ResetPlan(
        String worldName,
        boolean enabled,
        ResetSchedule schedule,
        Strategy strategy,
        String template,
        boolean keepSeed,
        List<String> companions,
        int lockMinutes,
        boolean evacuate,
        List<Integer> warningMinutes,
        DateTimeFormatter displayFormat,
        BossBarSettings bossBar
) {

    /** How a world is brought back once it has been emptied. */
    public enum Strategy {
        /** Generate a new world. */
        REGENERATE,
        /** Restore from a template folder. */
        TEMPLATE;

        /**
         * Null, blank or unrecognised values all mean REGENERATE with no warning. Only "template",
         * "restore" or "restore-template", in any case and with surrounding spaces, select
         * TEMPLATE.
         */
        static Strategy parse(String raw) {
            if (raw == null || raw.isBlank()) {
                return REGENERATE;
            }
            return switch (raw.trim().toLowerCase(Locale.ROOT)) {
                case "template", "restore", "restore-template" -> TEMPLATE;
                default -> REGENERATE;
            };
        }
    }

    /** Presentation of the countdown bossbar for a world. */
    public record BossBarSettings(boolean enabled, BossBar.Color color, BossBar.Overlay overlay) {
        /**
         * A missing bossbar section gives the same enabled yellow progress bar as an empty one;
         * the overlay comes from the "style" key.
         */
        static BossBarSettings from(ConfigurationSection section) {
            if (section == null) {
                return new BossBarSettings(true, BossBar.Color.YELLOW, BossBar.Overlay.PROGRESS);
            }
            return new BossBarSettings(
                    section.getBoolean("enabled", true),
                    parseColor(section.getString("color", "YELLOW")),
                    parseOverlay(section.getString("style", "PROGRESS")));
        }

        private static BossBar.Color parseColor(String raw) {
            try {
                // Input is upper-cased and dashes become underscores, so " purple" matches PURPLE
                // and "notched-6" matches NOTCHED_6 in parseOverlay; unknown names fall back to
                // the default without any log line.
                return BossBar.Color.valueOf(raw.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
            } catch (RuntimeException ignored) {
                return BossBar.Color.YELLOW;
            }
        }

        private static BossBar.Overlay parseOverlay(String raw) {
            try {
                return BossBar.Overlay.valueOf(raw.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
            } catch (RuntimeException ignored) {
                return BossBar.Overlay.PROGRESS;
            }
        }
    }

    public ResetPlan {
        // Applies to every construction, not only parse. A null name becomes "", and null lists
        // become empty. Lists are copied into immutable ones, so later changes to the caller's
        // lists do not reach the plan. A negative lock such as -5 becomes 0.
        worldName = worldName == null ? "" : worldName.trim();
        companions = companions == null ? List.of() : List.copyOf(companions);
        warningMinutes = warningMinutes == null ? List.of() : List.copyOf(warningMinutes);
        lockMinutes = Math.max(0, lockMinutes);
    }

    public boolean usesTemplate() {
        return strategy == Strategy.TEMPLATE;
    }

    /** Does this plan touch the given world at all, primary or companion? */
    public boolean covers(String name) {
        return WorldNames.equal(worldName, name)
                || companions.stream().anyMatch(companion -> WorldNames.equal(companion, name));
    }

    /** Every world this plan will empty, primary first. */
    public List<String> allWorlds() {
        List<String> all = new ArrayList<>();
        all.add(worldName);
        all.addAll(companions);
        // Returns an unmodifiable list; world "a" with companions [a_nether, a_end] gives [a,
        // a_nether, a_end].
        return List.copyOf(all);
    }

    /**
     * Read one entry of {@code resets.yml}. Returns {@code null} - with the
     * reason logged where there is one - when the entry cannot be honoured.
     */
    public static ResetPlan parse(String worldName, ConfigurationSection section, Logger logger) {
        // A null section returns null silently; an invalid name is logged only when there was an
        // entry to ignore.
        if (section == null || !WorldNames.isValid(worldName)) {
            if (section != null) {
                logger.warning("resets.yml: '" + worldName + "' is not a valid world name — entry ignored.");
            }
            return null;
        }

        ScheduleMode mode = ScheduleMode.parseStrict(section.getString("mode", "weekly"));
        if (mode == null) {
            logger.warning("resets.yml: world '" + worldName
                    + "' has an unknown mode '" + section.getString("mode")
                    + "' — entry ignored. Use daily, weekly or monthly.");
            return null;
        }

        // Day, time and zone are all parsed before checking, so each bad value is logged in one
        // pass. A bad weekday only warns and becomes MONDAY.
        DayOfWeek weeklyDay = parseDay(section.getString("weekly-day", "MONDAY"), worldName, logger);
        int monthlyDay = section.getInt("monthly-day", 1);
        LocalTime time = parseTime(section.getString("time", "04:00"), worldName, logger);
        ZoneId zone = parseZone(section.getString("timezone", ""), worldName, logger);
        if (time == null || zone == null) {
            return null;
        }

        ResetSchedule schedule = new ResetSchedule(mode, weeklyDay, monthlyDay, time, zone);
        Strategy strategy = Strategy.parse(section.getString("strategy", "regenerate"));

        String template = section.getString("template-folder", "");
        // The folder is only required for TEMPLATE; regenerate plans keep any configured folder
        // text, trimmed.
        if (strategy == Strategy.TEMPLATE && (template == null || template.isBlank())) {
            logger.warning("resets.yml: world '" + worldName
                    + "' uses strategy 'template' but has no template-folder — entry ignored, "
                    + "because there is nothing to restore.");
            return null;
        }

        List<String> companions = new ArrayList<>();
        // Blank entries are dropped silently and invalid names with a warning. An entry naming the
        // primary world is also dropped, so allWorlds never lists it twice.
        for (String companion : section.getStringList("also-reset")) {
            if (companion == null || companion.isBlank()) {
                continue;
            }
            if (!WorldNames.isValid(companion)) {
                logger.warning("resets.yml: world '" + worldName
                        + "' lists an invalid companion world '" + companion + "' — skipped.");
                continue;
            }
            if (WorldNames.equal(companion, worldName)) {
                continue;
            }
            companions.add(companion.trim());
        }

        // Defaults: enabled, seed not kept, a 15-minute lock, evacuation on, no warnings unless
        // listed, and the yyyy-MM-dd HH:mm z format.
        return new ResetPlan(
                worldName,
                section.getBoolean("enabled", true),
                schedule,
                strategy,
                template == null ? "" : template.trim(),
                section.getBoolean("keep-seed", false),
                companions,
                section.getInt("lock-minutes-before", 15),
                section.getBoolean("evacuate-before-reset", true),
                section.getIntegerList("warning-minutes"),
                parseFormat(section.getString("display-format", "yyyy-MM-dd HH:mm z"), worldName, logger),
                BossBarSettings.from(section.getConfigurationSection("bossbar")));
    }

    private static DayOfWeek parseDay(String raw, String worldName, Logger logger) {
        try {
            return DayOfWeek.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (RuntimeException ignored) {
            logger.warning("resets.yml: world '" + worldName
                    + "' has an unknown weekly-day '" + raw + "' — using MONDAY.");
            return DayOfWeek.MONDAY;
        }
    }

    private static LocalTime parseTime(String raw, String worldName, Logger logger) {
        try {
            // ISO parsing needs a two-digit hour: "04:00" and "04:00:30" parse, but "4:00" throws
            // and rejects the entry.
            return LocalTime.parse(raw.trim());
        } catch (DateTimeParseException ignored) {
            logger.warning("resets.yml: world '" + worldName
                    + "' has an unreadable time '" + raw + "' — entry ignored. Use HH:mm, for example 04:00.");
            return null;
        }
    }

    private static ZoneId parseZone(String raw, String worldName, Logger logger) {
        if (raw == null || raw.isBlank()) {
            // Blank means the JVM's default zone, so the schedule follows the zone the server
            // process runs in.
            return ZoneId.systemDefault();
        }
        try {
            // Region IDs such as Europe/Amsterdam and offsets such as +02:00 are accepted;
            // anything else throws a DateTimeException, which is caught here.
            return ZoneId.of(raw.trim());
        } catch (RuntimeException ignored) {
            logger.warning("resets.yml: world '" + worldName
                    + "' has an unknown timezone '" + raw + "' — entry ignored. "
                    + "Use an IANA name such as Europe/Amsterdam, or leave it blank for the server's own zone.");
            return null;
        }
    }

    private static DateTimeFormatter parseFormat(String raw, String worldName, Logger logger) {
        try {
            // The root locale keeps month and zone names independent of the server's locale; a bad
            // pattern only warns and uses the default.
            return DateTimeFormatter.ofPattern(raw, Locale.ROOT);
        } catch (RuntimeException ignored) {
            logger.warning("resets.yml: world '" + worldName
                    + "' has an invalid display-format '" + raw + "' — using yyyy-MM-dd HH:mm z.");
            return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm z", Locale.ROOT);
        }
    }
}
