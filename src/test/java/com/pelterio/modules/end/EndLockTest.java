/*
 * Checks the End lock. The server starts with End portals sealed until a distant time in UTC, and
 * two hologram anchors in the overworld carry a locked and an open board. Once the unlock time is
 * moved into the past and reloaded, portals let players through and only the open board stays.
 */
package com.pelterio.modules.end;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelterio.ServerTest;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class EndLockTest extends ServerTest {

    @Override
    protected void beforeStart() throws IOException {
        lockUntil("2099-01-01 18:00");
    }

    /**
     * beforeStart and the test share this writer, so both states use the same anchors and zone.
     */
    private void lockUntil(String unlockAt) throws IOException {
        write("plugins/PelteRio/end.yml", "reset:\n  timezone: UTC\nlock:\n  enabled: true\n  unlock-at: "
                + unlockAt + "\nhologram:\n  enabled: true\n  anchors:\n"
                + "    sealed: {world: world, x: 0.5, y: 70, z: 0.5, board: locked}\n"
                + "    open: {world: world, x: 9.5, y: 70, z: 0.5, board: open}\n");
    }

    @Test
    void endPortalsAreShutUntilTheUnlockTimeExceptForTheBypass() throws IOException {
        run("join alice");
        run("join bob");
        run("perm bob pelterio.end.bypass");
        String portal = run("tp alice world_the_end 0 64 0 END_PORTAL");
        assertTrue(portal.contains("[alice] [PelteRio] The End is sealed until 2099-01-01 18:00 UTC.")
                && portal.contains("cancelled"), portal);
        assertTrue(run("tp bob world_the_end 0 64 0 END_PORTAL")
                .contains("[bob boss bar] The End is sealed until 2099-01-01 18:00 UTC"));
        // Only portal travel is held back; a teleport with cause COMMAND goes through for alice
        // while the lock holds.
        assertTrue(run("tp alice world_the_end 0 64 0 COMMAND").contains("Teleported alice to world_the_end"));
        // The 61 ticks give the holograms time to appear before the entities are listed.
        String boards = tick(61) + run("entities world");
        assertTrue(boards.contains("at world 0.5 70.0 0.5 text \"The End | Sealed until 2099-01-01 18:00 UTC"), boards);

        lockUntil("2000-01-01 18:00");
        run("end reload");
        run("tp alice world 0 64 0");
        assertTrue(run("tp alice world_the_end 0 64 0 END_PORTAL").contains("[alice boss bar] The End 1.00"));
        boards = tick(200) + run("entities world");
        // A single entity in the world means the sealed board was removed when the End opened.
        assertTrue(boards.contains("1 entities in world")
                && boards.contains("at world 9.5 70.0 0.5 text \"The End | Open since 2000-01-01 18:00 UTC"), boards);
    }
}
