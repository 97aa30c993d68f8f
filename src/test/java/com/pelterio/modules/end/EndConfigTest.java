/*
 * Checks how EndConfig is read from end.yml. reload writes the file, runs end reload, keeps its
 * console output and takes the config from the running EndService. Bad values each produce a
 * warning and fall back to a default, the lock seals only before its unlock instant in the reset
 * zone, and outer worlds are recognised by prefix and number.
 */
package com.pelterio.modules.end;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelterio.ServerTest;
import com.pelterio.schedule.ResetSchedule;
import com.pelterio.schedule.ScheduleMode;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.junit.jupiter.api.Test;

class EndConfigTest extends ServerTest {

    private String log;

    /**
     * The log is kept in a field so a test can read the warnings printed by that same reload.
     */
    private EndConfig reload(String yaml) throws IOException {
        write("plugins/PelteRio/end.yml", yaml);
        log = run("end reload");
        return plugin.services().get(EndService.class).orElseThrow().config();
    }

    @Test
    void aBadValueIsWarnedAboutAndFallsBackToItsDefault() throws IOException {
        EndConfig config = reload("reset:\n  mode: hourly\n  weekly-day: FUNDAY\n  time: 4pm\n"
                + "  timezone: Mars/Olympus\n  display-format: \"yyyy bbb\"\n"
                + "lock:\n  unlock-at: soon\n  blocked-causes: [WARP_DRIVE]\n"
                + "outer-end:\n  world-prefix: ../up\nbossbar:\n  color: MAUVE\n  style: WAVY\n"
                + "hologram:\n  anchors:\n    nowhere: {x: 1}\n");
        for (String warning : List.of("'hourly' — using weekly", "'FUNDAY' — using MONDAY", "'4pm' — using 04:00",
                "'Mars/Olympus' — using the server's own zone", "'yyyy bbb' — using", "'soon' — no unlock time",
                "'WARP_DRIVE'", "'../up' does not make", "'MAUVE' — using PURPLE", "'WAVY' — using PROGRESS",
                "anchor 'nowhere' has no valid world")) {
            assertTrue(log.contains("[WARNING] [PelteRio] end.yml: ") && log.contains(warning), warning + " in " + log);
        }
        // Mode, day and time fall back to weekly, Monday and 04:00, and the unknown zone becomes
        // the JVM's default zone.
        assertEquals(new ResetSchedule(ScheduleMode.WEEKLY, DayOfWeek.MONDAY, 1, LocalTime.of(4, 0),
                ZoneId.systemDefault()), config.schedule());
        // With the only listed cause unknown, the blocked set is END_PORTAL alone.
        assertEquals(Set.of(TeleportCause.END_PORTAL), config.blockedCauses());
        // '../up' is refused as a prefix and the default world_outer_end is used instead.
        assertEquals("world_outer_end", config.outerWorldPrefix());
        assertEquals(BossBar.Color.PURPLE, config.bossBarColor());
        // The warnings leave the End enabled, and the anchor without a valid world is dropped
        // rather than kept.
        assertTrue(config.enabled() && config.hologramAnchors().isEmpty());
    }

    @Test
    void theLockHoldsUntilItsUnlockMomentInTheScheduleZoneForTheListedCauses() throws IOException {
        EndConfig config = reload("reset:\n  timezone: Europe/Amsterdam\nlock:\n  enabled: true\n"
                + "  unlock-at: 2030-06-01 12:00\n  blocked-causes: [end-portal, COMMAND]\n");
        // Noon in Amsterdam's summer time is 10:00 UTC.
        assertTrue(config.isLocked(Instant.parse("2030-06-01T09:59:59Z")));
        // The unlock instant itself is already open, while one second before it is still locked.
        assertFalse(config.isLocked(Instant.parse("2030-06-01T10:00:00Z")));
        assertEquals("2030-06-01 12:00 CEST", config.unlockAtDisplay());
        // The lower-case, hyphenated end-portal is read as END_PORTAL.
        assertEquals(Set.of(TeleportCause.END_PORTAL, TeleportCause.COMMAND), config.blockedCauses());

        // A disabled lock does not seal, even with an unlock time far in the future.
        assertFalse(reload("lock:\n  enabled: false\n  unlock-at: 2099-01-01 12:00\n").isLocked(Instant.now()));
        config = reload("lock:\n  enabled: true\n");
        assertFalse(config.isLocked(Instant.now()), "without an unlock time nothing is sealed");
        assertEquals("-", config.unlockAtDisplay());
    }

    @Test
    void anOuterWorldIsThePrefixAnUnderscoreAndANumber() throws IOException {
        EndConfig config = reload("outer-end:\n  world-prefix: far_end\n");
        assertTrue(config.isOuterWorld("far_end_12") && config.isOuterWorld("Far_End_1"));
        // Only the prefix, an underscore and a run of digits count: a bare prefix, or a suffix
        // holding letters, does not.
        assertFalse(config.isOuterWorld("far_end") || config.isOuterWorld("far_end_x")
                || config.isOuterWorld("far_end_1b"));
    }
}
