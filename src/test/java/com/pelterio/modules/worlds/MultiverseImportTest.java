package com.pelterio.modules.worlds;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelterio.ServerTest;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class MultiverseImportTest extends ServerTest {

    @Override
    protected void beforeStart() throws IOException {
        write("plugins/Multiverse-Core/worlds.yml", """
                worlds:
                  creative:
                    ==: MVWorld
                    environment: NORMAL
                    seed: 99
                    difficulty: PEACEFUL
                  moon:
                    environment: MOON
                """);
        write("creative/level.dat", "seed: 99\n");
    }

    @Test
    void firstStartImportsMultiverseWorldsAndAutoLoadsThem() {
        String list = run("world list");
        assertTrue(list.contains("Registered: creative"), list);
        assertTrue(list.contains("Loaded: world, world_nether, world_the_end, creative"), list);
        assertTrue(run("world info creative").contains("Difficulty: PEACEFUL"));
    }
}
