/*
 * Checks the gateway module. The module is switched on in config.yml, gateway.yml limits each
 * player to one portal with no cooldown, and before each test both players join and alice is given
 * keystones. A keystone placed on a block makes an END_GATEWAY above it only for an unlocked
 * player in an allowed world, within the portal cap and cooldown. The portal sends unlocked users
 * to the Gateway End, survives explosions and can be broken only by its owner.
 */
package com.pelterio.modules.gateway;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelterio.ServerTest;

import java.io.IOException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GatewayTest extends ServerTest {

    @Override
    protected void beforeStart() throws IOException {
        write("plugins/PelteRio/config.yml", "modules:\n  gateway:\n    enabled: true\n");
        gatewayFile(1, 0);
    }

    /**
     * Rewrites the two portal limits; the test then runs gateway reload for them to apply.
     */
    private void gatewayFile(int maxPortals, int cooldown) throws IOException {
        write("plugins/PelteRio/gateway.yml", "enabled: true\nportal:\n  max-portals-per-player: " + maxPortals
                + "\n  cooldown-seconds: " + cooldown + "\n");
    }

    @BeforeEach
    void players() {
        // The Gateway End is created one tick after enable.
        tick(1);
        run("join alice");
        run("join bob");
        run("gateway give alice 3");
    }

    @Test
    void aKeystoneMakesAPortalOnlyForAnUnlockedPlayerInAnAllowedWorld() throws IOException {
        assertTrue(run("click alice 0 63 0 up").contains("You have not unlocked the gateway yet"));
        assertTrue(run("gateway unlock alice").contains("alice may now use the gateway"));
        assertTrue(run("gateway unlock alice").contains("already unlocked"));

        // The click lands on the top face of 0,63,0, so the portal appears one block up at 0,64,0.
        assertTrue(run("click alice 0 63 0 up").contains("Portal opened"));
        assertTrue(run("block world 0 64 0").contains("END_GATEWAY"));
        assertTrue(run("click alice 5 63 5 up").contains("You already have the most portals allowed (1)"));

        gatewayFile(5, 60);
        run("gateway reload");
        assertTrue(run("click alice 5 63 5 up").contains("Portal opened"));
        // With the cap raised to five, the 60-second cooldown started by the previous portal is
        // what stops the third.
        assertTrue(run("click alice 9 63 9 up").contains("Wait 60s"));

        // A portal whose block was replaced still holds its anchor.
        run("setblock world 0 64 0 AIR");
        gatewayFile(5, 0);
        run("gateway reload");
        // The anchor is kept apart from the block, so a keystone at the same spot is refused even
        // though the block is now air.
        assertTrue(run("click alice 0 63 0 up").contains("There is already a portal at that spot"));

        run("tp alice world_nether 0 70 0");
        assertTrue(run("click alice 0 63 0 up").contains("Portals cannot be built in this world"));
        String status = run("gateway status");
        // Portals: 2 counts the anchor whose block was cleared along with the portal at 5,64,5.
        assertTrue(status.contains("Unlocked players: 1") && status.contains("Portals: 2"), status);
    }

    @Test
    void aPortalSendsItsUserToTheGatewayEndAndOnlyItsOwnerBreaksIt() {
        run("gateway unlock alice");
        run("click alice 0 63 0 up");
        // Clicking the portal block is how a player travels, and the unlock check applies to bob
        // as well.
        assertTrue(run("click bob 0 64 0 up").contains("You have not unlocked the gateway yet"));
        run("gateway unlock bob");
        assertTrue(run("click bob 0 64 0 up").contains("Travelling to the Gateway End"));
        assertTrue(run("inspect bob").contains("world_the_end_gateway"));
        assertTrue(run("block world_the_end_gateway 0 79 0").contains("OBSIDIAN"));

        run("explode world 0 64 1 tnt");
        assertTrue(run("block world 0 64 0").contains("END_GATEWAY"), "explosions leave portals standing");

        run("tp bob world 2 64 2");
        run("gateway lock bob");
        assertTrue(run("break bob 0 64 0").contains("Only the owner may break this portal"));
        String broken = run("break alice 0 64 0");
        // When the owner breaks the portal, its record goes too, so the count drops to zero and
        // the keystone is returned.
        assertTrue(broken.contains("Portal removed") && broken.contains("you got your keystone back"), broken);
        assertTrue(run("gateway status").contains("Portals: 0"));
    }

    @Test
    void adminCommandsAndCompletion() {
        assertTrue(run("gateway lock alice").contains("alice was not unlocked"));
        run("gateway unlock alice");
        assertTrue(run("gateway lock alice").contains("alice may no longer use the gateway"));
        assertTrue(run("as alice gateway tp").contains("You do not have permission"));
        run("perm alice pelterio.gateway");
        // The permission alone is not enough, because alice was locked again above, so the unlock
        // check still refuses.
        assertTrue(run("as alice gateway tp").contains("You have not unlocked the gateway yet"));
        run("gateway unlock alice");
        assertTrue(run("as alice gateway tp").contains("Travelling to the Gateway End"));
        assertTrue(run("gateway give nobody").contains("Player 'nobody' is not online"));
        assertTrue(run("complete console gateway ").contains("unlock"));
        assertTrue(run("complete console gateway give ").contains("alice"));
    }
}
