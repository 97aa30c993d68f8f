/*
 * Dragon fights are checked with a dragon.yml written in beforeStart, so the file is present at
 * the first enable. The checks cover the slayer sword, the name and health of a respawned dragon,
 * the rewards for each contributor and the one-time first-kill reward.
 */
package com.pelterio.modules.dragon;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelterio.ServerTest;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class DragonCombatTest extends ServerTest {

    @Override
    protected void beforeStart() throws IOException {
        // Slayer rewards go to every contributor and first-kill rewards only on the first death;
        // the MiniMessage name shows as plain "Big Bad" in the entity listing.
        write("plugins/PelteRio/dragon.yml", """
                rewards:
                  slayer:
                    items: [DIAMOND 2]
                    xp: 30
                    commands: ["give {player} arrow 1"]
                    messages: ["Thanks, {player}"]
                  first-kill:
                    items: [{material: ELYTRA, name: First}]
                respawn:
                  display-name: "<red>Big Bad"
                  max-health: 400
                """);
    }

    private void joinInTheEnd(String... players) {
        for (String player : players) {
            run("join " + player);
            run("tp " + player + " world_the_end");
        }
    }

    @Test
    void theSlayerWeaponNeedsASwordAndKillsWithOneHit() {
        joinInTheEnd("alice");
        run("perm alice pelterio.dragon");
        assertTrue(run("as alice dragon slayer").contains("Hold a sword in your main hand."));
        run("give alice diamond_sword");
        assertTrue(run("as alice dragon slayer").contains("Your sword is now the Dragon Slayer."));
        String held = run("inspect alice");
        // The sword is renamed, gets two lore lines and carries the pelterio:dragon_slayer tag.
        assertTrue(held.contains("main hand: 1 DIAMOND_SWORD \"Dragon Slayer\" lore [Kills the Ender Dragon"
                + " / with a single hit.] tags {pelterio:dragon_slayer=1}"), held);
        assertTrue(run("hit alice 1 part").contains("the dragon died"));
    }

    @Test
    void aSpawningDragonTakesTheConfiguredNameAndHealth() {
        joinInTheEnd("alice");
        // The 500 damage kills the current dragon, so the respawn can start.
        run("hit alice 500");
        run("dragon respawn");
        tick(1);
        assertTrue(run("entities world_the_end").contains("named \"Big Bad\" health 400.0/400.0"));
    }

    @Test
    void everyContributorIsRewardedAndTheFirstKillOnlyOnce() {
        joinInTheEnd("alice", "bob", "carol");
        // carol hits first and bob hits second with an arrow, then carol leaves, and the death
        // message lists the contributors in the order they hit: carol, bob, alice.
        run("hit carol 5");
        run("hit bob 5 arrow");
        run("quit carol");
        String death = run("hit alice 200");
        assertTrue(death.contains("slain for the first time by carol, bob, alice!"), death);
        assertTrue(death.contains("[bob] Thanks, bob"), death);
        // Offline, carol gets only the commands.
        assertTrue(death.contains("No player carol online"), death);
        String bob = run("inspect bob");
        // bob has 2 DIAMOND from the items, 1 ARROW from the give command and the named ELYTRA
        // from the first kill.
        assertTrue(bob.contains("inventory: 2 DIAMOND; 1 ARROW; 1 ELYTRA \"First\""), bob);
        assertTrue(bob.contains("experience: 30 points"), bob);

        run("dragon respawn");
        run("hit bob 5");
        // On the second death the message drops "for the first time", and bob's diamonds and
        // arrows double while ELYTRA stays at 1.
        assertTrue(run("hit alice 200").contains("The Ender Dragon has been slain by bob, alice!"));
        assertTrue(run("inspect bob").contains("inventory: 4 DIAMOND; 2 ARROW; 1 ELYTRA \"First\""));
    }
}
