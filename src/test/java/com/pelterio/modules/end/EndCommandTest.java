/*
 * Drives the /end command against a server whose End is marked resettable in worlds.yml and whose
 * outer End is on, with the previous outer world deleted on reset. It checks status, usage,
 * completion, reload and permissions. A bare or dry-run reset only previews, while --confirm
 * deletes the End folder, sends its players to spawn and brings a dragon at full health. The outer
 * End reached through gateways moves to a newly numbered world on each reset.
 */
package com.pelterio.modules.end;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelterio.ServerTest;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class EndCommandTest extends ServerTest {

    @Override
    protected void beforeStart() throws IOException {
        write("plugins/PelteRio/worlds.yml",
                "worlds:\n  world_the_end:\n    environment: THE_END\n    resettable: true\n");
        write("plugins/PelteRio/end.yml", "outer-end:\n  enabled: true\n  delete-previous-on-reset: true\n");
    }

    @Test
    void statusUsageCompletionReloadAndPermission() throws IOException {
        String status = run("end status");
        assertTrue(status.contains("End world: world_the_end (enabled: yes, resets can run: no)"), status);
        assertTrue(status.contains("Outer End: -"), status);
        assertTrue(run("end").contains("/end reset [--dry-run|--confirm]"));
        assertTrue(run("complete console end ").contains("completions: reload, reset, status"));
        assertTrue(run("complete console end reset --c").contains("completions: --confirm"));

        // The rewritten end.yml keeps only reset.enabled, and after end reload the status flips
        // from no to yes, so reload reads the file again rather than keeping the startup values.
        write("plugins/PelteRio/end.yml", "reset:\n  enabled: true\n");
        assertTrue(run("end reload").contains("Configuration reloaded"));
        assertTrue(run("end status").contains("resets can run: yes"));

        run("join alice");
        assertTrue(run("as alice end status").contains("You do not have permission"));
        assertTrue(run("complete alice end ").contains("completions: (none)"));
    }

    @Test
    void aConfirmedResetReplacesTheEndAfterSendingItsPlayersToSpawn() throws IOException {
        run("join alice");
        run("tp alice world_the_end 0 64 0");
        run("hit alice 50");
        write("world_the_end/marker", "old");
        String preview = run("end reset");
        assertTrue(preview.contains("deletes the folder") && preview.contains("Run /end reset --confirm"), preview);
        assertFalse(run("end reset --dry-run").contains("--confirm"));
        // Neither the preview nor the dry run has touched the folder yet.
        assertTrue(Files.exists(folder.resolve("world_the_end/marker")));

        // Status reports resets can run: no in this setup, yet the confirmed reset still runs, so
        // that flag does not gate a manual reset; the two ticks give it time to finish, and their
        // output is joined to the command's.
        String reset = run("end reset --confirm") + tick(2);
        assertTrue(reset.contains("[alice] [PelteRio] The End is about to be reset; you were sent to spawn."), reset);
        assertTrue(reset.contains("The reset of world_the_end has finished running"), reset);
        assertFalse(Files.exists(folder.resolve("world_the_end/marker")));
        assertTrue(run("inspect alice").contains("alice in world "));
        // The old dragon was hurt; the new End has its own.
        assertTrue(run("entities world_the_end").contains("health 200.0/200.0"));
    }

    @Test
    void aResetIsRefusedWhileTheEndIsNotResettable() throws IOException {
        // Emptying the registry and running end reload is enough to take the resettable flag away
        // from the running server.
        write("plugins/PelteRio/worlds.yml", "worlds: {}\n");
        run("end reload");
        assertTrue(run("end reset").contains("world_the_end cannot be reset: not marked resettable"));
        assertTrue(run("end reset --confirm").contains("world_the_end is not marked resettable: true in worlds.yml"));
        tick(2);
        // The dragon still present after the ticks shows that the refused reset left the world as
        // it was.
        assertTrue(run("entities world_the_end").contains("EnderDragon"));
    }

    @Test
    void endGatewaysLeadToTheOuterEndAndAResetMovesOnToTheNext() {
        run("join alice");
        run("tp alice world_the_end 0 64 0");
        // A teleport with cause END_GATEWAY lands in the first outer world at the same
        // coordinates.
        assertTrue(run("tp alice world_the_end 1000 70 0 END_GATEWAY")
                .contains("Teleported alice to world_outer_end_1 1000.0 70.0 0.0"));
        assertTrue(run("inspect alice").contains("boss bars: The End"), "the bar stays up in the outer End");

        run("end reset --confirm");
        tick(2);
        assertTrue(run("end status").contains("Outer End: world_outer_end_2"));
        assertTrue(Files.exists(folder.resolve("world_outer_end_2/level.dat")));
        // delete-previous-on-reset removes the old outer world once the new one exists.
        assertFalse(Files.exists(folder.resolve("world_outer_end_1")));
    }
}
