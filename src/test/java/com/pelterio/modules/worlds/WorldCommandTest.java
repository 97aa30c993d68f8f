/*
 * Drives the world command through console lines on the test server and checks its replies
 * together with the worlds.yml registry it keeps under plugins/PelteRio, including that a
 * registered world is loaded again after a restart.
 */
package com.pelterio.modules.worlds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelterio.ServerTest;

import java.io.IOException;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class WorldCommandTest extends ServerTest {

    /**
     * Reads worlds.yml from disk again on every call, so each assertion sees what the last command
     * wrote rather than a stale copy.
     */
    private YamlConfiguration registry() {
        return YamlConfiguration.loadConfiguration(folder.resolve("plugins/PelteRio/worlds.yml").toFile());
    }

    @Test
    void createRecordsTheWorldAndItIsLoadedAgainAfterARestart() {
        // The words after the name are environment, type and seed, which then appear in the
        // registry and in the info reply.
        assertTrue(run("world create mining NORMAL FLAT 42").contains("World 'mining' created"));
        assertTrue(Files.isRegularFile(folder.resolve("mining/level.dat")));
        assertEquals(42L, registry().getLong("worlds.mining.seed"));
        assertEquals("FLAT", registry().getString("worlds.mining.type"));
        String info = run("world info mining");
        assertTrue(info.contains("Seed: 42") && info.contains("Type: FLAT"), info);

        restart();
        String list = run("world list");
        // Server.start creates world, world_nether and world_the_end first, so mining is listed
        // after them only if the restart loaded it back from the registry.
        assertTrue(list.contains("Loaded: world, world_nether, world_the_end, mining"), list);
        assertTrue(list.contains("Registered: mining"), list);
    }

    @Test
    void createRefusesABadNameEnvironmentTypeOrATakenName() {
        assertTrue(run("world create ../up NORMAL").contains("is not a valid world name"));
        assertTrue(run("world create moon MOON").contains("Unknown environment 'MOON'"));
        assertTrue(run("world create moon NORMAL ROUND").contains("Unknown world type 'ROUND'"));
        // world_nether already exists from server start, so the taken-name check refuses it.
        assertTrue(run("world create world_nether NETHER").contains("already exists"));
        assertFalse(Files.exists(folder.resolve("moon")));
    }

    @Test
    void importLoadUnloadAndForget() throws IOException {
        // A folder holding a level.dat is loadable as a world, and java.util.Properties reads this
        // line as seed 7; gone has no folder, so its import fails.
        write("old/level.dat", "seed: 7\n");
        assertTrue(run("world import old NORMAL").contains("World 'old' imported"));
        assertTrue(run("world import gone NORMAL").contains("could not be imported"));

        assertTrue(run("world unload old").contains("World 'old' unloaded"));
        assertFalse(registry().getBoolean("worlds.old.auto-load"));
        // Server.unloadWorld refuses the world at index 0 of the loaded list, the primary one.
        assertTrue(run("world unload world").contains("could not be unloaded"), "the primary world stays");
        assertTrue(run("world load old").contains("World 'old' loaded"));
        assertTrue(registry().getBoolean("worlds.old.auto-load"));

        // Forgetting drops the registry entry but keeps the folder, and load then refuses the
        // world because it is no longer registered.
        assertTrue(run("world forget old").contains("removed from the registry"));
        assertFalse(registry().isSet("worlds.old"));
        assertTrue(Files.isDirectory(folder.resolve("old")));
        assertTrue(run("world load old").contains("is not registered"));
    }

    @Test
    void teleportLoadsARegisteredWorldAndSpawnsAreKept() {
        run("world create mining NORMAL");
        // Unloading first shows that tp loads a registered world that is not loaded.
        run("world unload mining");
        run("join alice");
        assertTrue(run("world tp mining alice").contains("Sent alice to mining"));
        assertTrue(run("inspect alice").contains("mining"));

        run("op alice");
        run("tp alice mining 10 70 10");
        assertTrue(run("as alice world setspawn").contains("Spawn of 'mining' set"));
        assertEquals(10.0, registry().getDouble("worlds.mining.spawn.x"));
        run("tp alice mining 50 70 50");
        assertTrue(run("as alice world spawn").contains("Sent alice to mining"));
        assertTrue(run("inspect alice").contains("10.0"), run("inspect alice"));
        assertTrue(run("world tp nowhere alice").contains("neither loaded nor registered"));
        assertTrue(run("world tp mining nobody").contains("Player 'nobody' is not online"));
    }

    @Test
    void consoleCannotUseSelfOnlySubcommands() {
        assertTrue(run("world spawn").contains("Only players can do that"));
    }
}
