/*
 * Checks the dragon module's region protection in the End. addIsland has alice mark two corners
 * and name a region, then puts bob in the End. Ground that was already in the region resists bob's
 * breaking and the dragon's blast, while blocks a player placed stay breakable. Both kinds of
 * state outlive a restart.
 */
package com.pelterio.modules.dragon;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelterio.ServerTest;

import org.junit.jupiter.api.Test;

class DragonProtectionTest extends ServerTest {

    /** Protects world_the_end 0,60,0 -> 5,70,5, the End's ground lying at y 63. */
    private void addIsland() {
        run("join alice en op");
        run("tp alice world_the_end 0 60 0");
        // Each corner is read from alice's position at that moment, so the teleports before pos1
        // and pos2 set the region's bounds.
        run("as alice dragon pos1");
        run("tp alice world_the_end 5 70 5");
        run("as alice dragon pos2");
        run("as alice dragon region add island");
        run("join bob");
        run("tp bob world_the_end");
    }

    @Test
    void playersMayBreakOnlyWhatPlayersPlacedUnlessTheyBypass() {
        addIsland();
        String refused = run("break bob 2 63 2");
        assertTrue(refused.contains("[bob] [PelteRio] This block is protected") && refused.contains("(cancelled)"));
        run("give bob stone 2");
        // Clicking the top face of the ground at y 63 places the stone one block up, at y 64,
        // which is the block bob may then break.
        run("click bob 2 63 2 up");
        run("click bob 4 63 4 up");
        assertTrue(run("break bob 2 64 2").contains("bob broke STONE"));
        assertTrue(run("break alice 3 63 3").contains("alice broke END_STONE"));

        // Regions and the placed blocks both come back after a restart.
        restart();
        run("join bob");
        run("tp bob world_the_end");
        assertTrue(run("break bob 4 64 4").contains("bob broke STONE"));
        assertTrue(run("break bob 4 63 4").contains("could not break END_STONE"));
    }

    @Test
    void theDragonLeavesRegionBlocksStanding() {
        addIsland();
        run("explode world_the_end 1 63 1 dragon");
        assertTrue(run("block world_the_end 1 63 1").contains("END_STONE"));
        // x -1 lies outside the region's 0 to 5 span, so the same blast clears that block.
        assertTrue(run("block world_the_end -1 63 1").contains("AIR"));
    }
}
