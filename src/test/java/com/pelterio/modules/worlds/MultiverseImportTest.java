/*
 * Checks that on first start the worlds in Multiverse-Core's worlds.yml are imported into
 * PelteRio's registry and loaded. creative is registered and loaded with its difficulty, PvP and
 * seed. moon, whose environment is not a known one, is left out.
 */
package com.pelterio.modules.worlds;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelterio.ServerTest;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class MultiverseImportTest extends ServerTest {

    @Override
    protected void beforeStart() throws IOException {
        write("plugins/Multiverse-Core/worlds.yml", """
                worlds:
                  creative:
                    ==: MVWorld
                    environment: NORMAL
                    pvp: 'true'
                    seed: '99'
                    difficulty: PEACEFUL
                  moon:
                    environment: MOON
                """);
        // Only creative gets a world folder on disk; moon has none.
        write("creative/level.dat", "seed: 99\n");
    }

    @Test
    void firstStartImportsMultiverseWorldsAndAutoLoadsThem() throws IOException {
        String list = run("world list");
        assertTrue(list.contains("Registered: creative"), list);
        // The imported world is loaded after the three default worlds without any load command
        // being run.
        assertTrue(list.contains("Loaded: world, world_nether, world_the_end, creative"), list);
        String info = run("world info creative");
        assertTrue(info.contains("Difficulty: PEACEFUL") && info.contains("PvP: yes"), info);
        // Multiverse's quoted values are read as the seed and PvP they stand for.
        String registry = Files.readString(folder.resolve("plugins/PelteRio/worlds.yml"));
        assertTrue(registry.contains("seed: 99") && registry.contains("pvp: true"), registry);
        // An entry with an unknown environment is left out.
        assertFalse(registry.contains("moon"), registry);
    }
}
