/*
 * Runs a scheduled daily End reset from start to finish. worlds.yml makes the End resettable,
 * end.yml puts the next slot three minutes ahead with a five-minute warning and evacuation, and
 * the saved state makes the previous slot overdue. Within 110 ticks a player in the End is warned
 * and sent out, and the End is replaced; after a restart the same slot does not run again.
 */
package com.pelterio.modules.end;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelterio.ServerTest;

import java.io.IOException;
import java.time.LocalTime;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;

class EndScheduleTest extends ServerTest {

    @Override
    protected void beforeStart() throws IOException {
        write("plugins/PelteRio/worlds.yml",
                "worlds:\n  world_the_end:\n    environment: THE_END\n    resettable: true\n");
        // The next daily slot is under three minutes away, inside the warning and evacuation
        // windows.
        LocalTime next = LocalTime.now(ZoneOffset.UTC).plusMinutes(3);
        // %02d pads the hour and minute to two digits, so 9:05 is written as "09:05".
        write("plugins/PelteRio/end.yml", String.format("reset:\n  enabled: true\n  mode: daily\n"
                + "  time: \"%02d:%02d\"\n  timezone: UTC\n  warning-minutes: [5]\n  evacuate-minutes-before: 5\n",
                next.getHour(), next.getMinute()));
        // First seen long ago, so the last daily slot is owed at once.
        write("plugins/PelteRio/data/end-state.yml", "first-seen-at: 1000000000\n");
    }

    @Test
    void theDueResetRunsAfterWarningAndEvacuationAndNotAgainAfterARestart() {
        run("join alice");
        run("tp alice world_the_end 0 64 0");
        run("hit alice 50");
        String ticks = tick(110);
        assertTrue(ticks.contains("[alice] [PelteRio] The End will be reset in 5 minute(s)"), ticks);
        assertTrue(ticks.contains("[alice] [PelteRio] 1 player(s) were sent out of the End"), ticks);
        assertTrue(ticks.contains("Scheduled End reset completed"), ticks);
        assertTrue(run("inspect alice").contains("alice in world "));
        assertTrue(run("entities world_the_end").contains("health 200.0/200.0"));

        restart();
        // The slot that ran before the restart is remembered, so no reset starts in the 200 ticks
        // that follow.
        assertFalse(tick(200).contains("End reset starting"));
    }
}
