/*
 * The /dragon command is driven from the console and from players, checking its usage text,
 * status, reload, completion and permission refusal, each respawn outcome and the region commands.
 * Each refusal case replaces dragon.yml with a single setting and reloads before the command is
 * tried.
 */
package com.pelterio.modules.dragon;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelterio.ServerTest;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class DragonCommandTest extends ServerTest {

    @Test
    void usageStatusReloadCompletionAndPermission() throws IOException {
        assertTrue(run("dragon").contains("/dragon region list - list the protected regions"));
        // Under the defaults protection is on and no regions exist.
        assertTrue(run("dragon status").contains("Protection: yes Regions: 0"));
        assertTrue(run("complete console dragon ")
                .contains("completions: pos1, pos2, region, reload, respawn, slayer, status"));
        assertTrue(run("complete console dragon region ").contains("completions: add, list, remove"));

        // Reload applies a changed world and protection setting without a restart, and status
        // shows both.
        write("plugins/PelteRio/dragon.yml", "world: world_end_two\nprotection:\n  enabled: false\n");
        assertTrue(run("dragon reload").contains("Configuration reloaded."));
        String status = run("dragon status");
        assertTrue(status.contains("Ender Dragon world_end_two") && status.contains("Protection: no"), status);

        run("join bob");
        assertTrue(run("as bob dragon status").contains("You do not have permission"));
        // Without permission, bob gets no completions at all.
        assertTrue(run("complete bob dragon ").contains("completions: (none)"));
    }

    @Test
    void respawnReportsEachResult() throws IOException {
        run("join alice en op");
        run("tp alice world_the_end");
        // The dragon is first alive, so the respawn is refused; after 500 damage the respawn
        // starts and an EnderDragon entity exists.
        assertTrue(run("as alice dragon respawn").contains("The dragon in world_the_end is still alive."));
        run("hit alice 500");
        assertTrue(run("as alice dragon respawn").contains("The dragon's respawn has started in world_the_end."));
        assertTrue(run("entities world_the_end").contains("EnderDragon"));

        // Each pair is a dragon.yml body and the reply text expected for it: an unloaded world, a
        // world that is not an End world, the respawn command off, and the whole module off.
        String[][] refusals = {
                {"world: nowhere", "The world nowhere is not loaded."},
                {"world: world", "The world world is not an End world."},
                {"respawn:\n  command-enabled: false", "switched off in dragon.yml"},
                {"enabled: false", "switched off in dragon.yml"}};
        for (String[] refusal : refusals) {
            // Each write replaces the whole file, so settings from the previous case do not carry
            // over.
            write("plugins/PelteRio/dragon.yml", refusal[0] + "\n");
            run("dragon reload");
            String reply = run("dragon respawn");
            assertTrue(reply.contains(refusal[1]), reply);
        }
    }

    @Test
    void regionsAreAddedListedAndRemovedWithTheirRefusals() {
        run("join alice en op");
        run("tp alice world_the_end 0 60 0");
        assertTrue(run("as alice dragon pos1").contains("Corner 1 set at world_the_end 0,60,0."));
        assertTrue(run("as alice dragon region add island").contains("Set both corners first"));
        run("tp alice world 5 70 5");
        run("as alice dragon pos2");
        // Cuboid.between gives null for corners in different worlds, and the command reports that.
        assertTrue(run("as alice dragon region add island").contains("The two corners are in different worlds."));
        run("tp alice world_the_end 5 70 5");
        run("as alice dragon pos2");

        // The region spans the per-axis minimum and maximum of the two corners: 0,60,0 and 5,70,5.
        assertTrue(run("as alice dragon region add island")
                .contains("Region island now protects world_the_end 0,60,0 -> 5,70,5."));
        // Ids name the same region whatever their case.
        assertTrue(run("as alice dragon region add ISLAND").contains("A region named ISLAND already exists"));
        // The dot makes the id invalid.
        assertTrue(run("as alice dragon region add bad.id").contains("'bad.id' is not a valid region id"));
        assertTrue(run("as alice dragon region list").contains("- island: world_the_end 0,60,0 -> 5,70,5"));
        assertTrue(run("complete alice dragon region remove ").contains("completions: island"));
        assertTrue(run("as alice dragon region remove island").contains("Region island removed."));
        // Removing the same region a second time reports that it no longer exists.
        assertTrue(run("as alice dragon region remove island").contains("There is no region named island."));
        assertTrue(run("as alice dragon region").contains("Usage: /dragon region add <id> | remove <id> | list"));
    }
}
