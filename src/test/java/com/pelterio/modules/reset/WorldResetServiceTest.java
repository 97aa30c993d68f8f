/*
 * Exercises the world reset service on arena and arena_nether, which worlds.yml creates if missing
 * and marks resettable. resets.yml holds the plans; plans rewrites it and worldreset reload
 * applies it. A marker file in arena's region folder shows whether a reset deleted the world. The
 * tests cover command text and completion, a confirmed reset with a new shared seed or a restored
 * template, and resets that are refused or aborted without side effects. They also cover scheduled
 * resets with warnings, a lock and evacuation, the saved first-seen time and the countdown boss
 * bar.
 */
package com.pelterio.modules.reset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelterio.ServerTest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;

class WorldResetServiceTest extends ServerTest {

    private static final String WORLDS = """
            worlds:
              arena: {environment: NORMAL, create-if-missing: true, resettable: true}
              arena_nether: {environment: NETHER, create-if-missing: true, resettable: true}
            """;

    @Override
    protected void beforeStart() throws IOException {
        write("plugins/PelteRio/worlds.yml", WORLDS);
        // The starting plan sets no time, so the status line shows the default 04:00.
        plans("arena: {timezone: UTC, weekly-day: SUNDAY, also-reset: [arena_nether], warning-minutes: [30, 10]}");
    }

    private void plans(String... entries) throws IOException {
        // Example: plans("a: {}", "b: {}") writes resets: followed by the lines "  a: {}" and "
        // b: {}", each indented two spaces under the key.
        write("plugins/PelteRio/resets.yml", "resets:\n  " + String.join("\n  ", entries) + "\n");
    }

    /** A plan rewritten while the server runs, read as an operator would with reload. */
    private void reloadWith(String... entries) throws IOException {
        plans(entries);
        run("worldreset reload");
    }

    private Path marker() throws IOException {
        // Files.writeString throws if arena/region is missing, so this relies on the arena world
        // already having its region folder on disk.
        return Files.writeString(folder.resolve("arena/region/built.txt"), "x");
    }

    private static String inMinutes(int minutes) {
        // LocalTime.toString starts with HH:mm, so the first five characters give the slot; at
        // 09:48:12 UTC, inMinutes(12) returns "10:00". Near midnight the time wraps into the next
        // day.
        return LocalTime.now(ZoneOffset.UTC).plusMinutes(minutes).toString().substring(0, 5);
    }

    @Test
    void commandsDescribeThePlans() throws IOException {
        assertTrue(run("worldreset").contains("/worldreset dryrun <world>"));
        assertTrue(run("worldreset status").contains("arena - weekly on sunday at 04:00 UTC; next "));
        String info = run("worldreset info arena");
        assertTrue(info.contains("Also reset: arena_nether"));
        assertTrue(info.contains("Warnings (minutes before): 30, 10"));
        assertTrue(info.contains("Last reset: -"));
        String dryRun = run("worldreset dryrun arena");
        // The path is compared in its real form, and the size that follows is given in bytes.
        assertTrue(dryRun.contains("Would delete arena_nether (" + folder.resolve("arena_nether").toRealPath()));
        assertTrue(dryRun.contains(" B, 0 player(s) inside now)"));
        assertTrue(dryRun.contains("seed: a new random seed"));
        assertTrue(run("worldreset info nowhere").contains("The world nowhere has no reset plan"));

        plans("arena: {}", "arena_nether: {}");
        // plans alone only changes the file; the count of two appears once worldreset reload reads
        // it.
        assertTrue(run("worldreset reload").contains("resets.yml reloaded: 2 plan(s)."));
        assertTrue(run("complete console worldreset ").contains("dryrun, info, now, reload, status"));
        assertTrue(run("complete console worldreset now ").contains("arena, arena_nether"));
        assertTrue(run("complete console worldreset now arena ").contains("--confirm"));

        run("join bob");
        assertTrue(run("as bob worldreset status").contains("You do not have permission"));
        assertTrue(run("complete bob worldreset ").contains("(none)"));
    }

    @Test
    void resetNowReplacesEveryWorldOfThePlanWithANewSeed() throws IOException {
        Path built = marker();
        long seed = server.getWorld("arena").getSeed();
        run("join alice");
        run("tp alice arena");

        String preview = run("worldreset now arena");
        assertTrue(preview.contains("Would delete arena ("));
        assertTrue(preview.contains("1 player(s) inside now"));
        assertTrue(preview.contains("Type /worldreset now arena --confirm"));
        // Without --confirm the command only describes the reset, so the marker is still on disk.
        assertTrue(Files.exists(built));

        String started = run("worldreset now arena --confirm");
        assertTrue(started.contains("[alice] [PelteRio] You were moved to spawn"));
        assertTrue(started.contains("The reset of arena has started."));
        // The reset finishes within two ticks of being confirmed and reports how many players it
        // moved.
        assertTrue(tick(2).contains("The reset of arena is complete; 1 player(s)"));
        assertFalse(Files.exists(built));
        long fresh = server.getWorld("arena").getSeed();
        assertNotEquals(seed, fresh);
        // arena_nether, reset along with arena through also-reset, is given the same new seed.
        assertEquals(fresh, server.getWorld("arena_nether").getSeed());
        // The new seed is written back into worlds.yml.
        assertTrue(Files.readString(folder.resolve("plugins/PelteRio/worlds.yml")).contains("seed: " + fresh));
        assertTrue(run("worldreset info arena").contains("Last reset: 20"));
    }

    @Test
    void templateIsRestoredAndKeepSeedKeepsTheSeed() throws IOException {
        Path template = folder.resolve("templates/arena");
        Files.createDirectories(template.resolve("region"));
        Files.writeString(template.resolve("level.dat"), "seed=777\n");
        Files.writeString(template.resolve("region/castle.txt"), "x");
        Path built = marker();
        long netherSeed = server.getWorld("arena_nether").getSeed();
        reloadWith("arena: {strategy: template, template-folder: '" + template + "'}",
                "arena_nether: {keep-seed: true}");

        assertTrue(run("worldreset dryrun arena").contains("Would restore the template " + template.toRealPath()));
        assertTrue(run("worldreset dryrun arena_nether").contains("seed: " + netherSeed));
        run("worldreset now arena --confirm");
        tick(2);
        assertFalse(Files.exists(built));
        assertTrue(Files.exists(folder.resolve("arena/region/castle.txt")));
        // The restored world takes its seed from the template's level.dat, which names 777.
        assertEquals(777L, server.getWorld("arena").getSeed());

        run("worldreset now arena_nether --confirm");
        assertTrue(tick(2).contains("The reset of arena_nether is complete"));
        // keep-seed: true carries arena_nether's seed across its own reset, matching what the dry
        // run announced.
        assertEquals(netherSeed, server.getWorld("arena_nether").getSeed());
    }

    @Test
    void refusedResetsTouchNothing() throws IOException {
        // The replace drops resettable from arena_nether's entry, leaving {environment: NETHER,
        // create-if-missing: true}, and world is appended as resettable.
        write("plugins/PelteRio/worlds.yml", WORLDS.replace("NETHER, create-if-missing: true, resettable: true",
                "NETHER, create-if-missing: true") + "  world: {resettable: true}\n");
        run("pelterio reload");
        Path built = marker();
        // Not yet saved: a refused reset must not unload the world without saving it.
        run("setblock arena 0 70 0 STONE");

        reloadWith("arena: {also-reset: [arena_nether]}", "world: {}");
        assertTrue(run("worldreset dryrun arena").contains(
                "Would refuse arena_nether: not marked resettable in worlds.yml arena_nether"));
        assertTrue(run("worldreset now arena --confirm").contains("The reset of arena was refused"));
        // world is refused as protected even though worlds.yml now marks it resettable.
        assertTrue(run("worldreset dryrun world").contains("Would refuse world: a protected world"));
        assertTrue(run("worldreset now world --confirm").contains("The reset of world was refused"));

        reloadWith("arena: {strategy: template, template-folder: " + folder.resolve("missing") + "}");
        assertTrue(run("worldreset dryrun arena").contains("The template cannot be used: not a folder"));
        String refused = run("worldreset now arena --confirm");
        // A template that is not a folder aborts the reset rather than refusing it, and the reply
        // says which.
        assertTrue(refused.contains("Reset of 'arena' aborted: template folder unusable"));
        assertTrue(refused.contains("The reset of arena was aborted."));
        assertTrue(run("worldreset now nowhere --confirm").contains("The world nowhere has no reset plan"));

        tick(2);
        assertTrue(Files.exists(built));
        // The STONE placed before the refusals is still there and arena_nether is still loaded, so
        // no refused or aborted reset unloaded or deleted anything.
        assertTrue(run("block arena 0 70 0").contains("STONE"));
        assertNotNull(server.getWorld("arena_nether"));
    }

    @Test
    void scheduledResetWarnsLocksEvacuatesAndRunsItsSlotOnce() throws IOException {
        // Yesterday's slot is due at once, because the world was first seen long before it.
        write("plugins/PelteRio/data/reset-state.yml", "worlds:\n  arena:\n    first-seen-at: 1000000000\n");
        Path built = marker();
        // The slot 12 minutes ahead falls inside both the 20-minute lock window and the 30-minute
        // warning, while the 5-minute warning is not reached within the 120 ticks.
        reloadWith("arena: {mode: daily, time: '" + inMinutes(12) + "', timezone: UTC, lock-minutes-before: 20,"
                + " warning-minutes: [30, 5], also-reset: [arena_nether]}");
        run("join alice");
        run("join bob");
        // alice stands in arena_nether, which the plan covers through also-reset, so she is the
        // player moved out.
        run("tp alice arena_nether");

        String ticked = tick(120);
        assertTrue(ticked.contains("[bob] [PelteRio] The world arena resets in 30 minute(s), at "));
        assertFalse(ticked.contains("resets in 5 minute(s)"));
        assertTrue(ticked.contains("[alice] [PelteRio] You were moved to spawn because arena"));
        assertTrue(ticked.contains("1 player(s) were moved out of arena"));
        assertTrue(ticked.contains("The reset of arena is complete"));
        assertFalse(Files.exists(built));
        // The lock for the next slot holds after the reset, except for holders of pelterio.reset.
        assertTrue(run("tp bob arena").contains("arena is locked until its reset has finished."));
        run("perm bob pelterio.reset");
        assertTrue(run("tp bob arena").contains("Teleported bob to arena"));

        restart();
        // The slot already run is stored, so the restart does not begin it again.
        assertFalse(tick(120).contains("The reset of arena has begun"));
    }

    @Test
    void aWorldSeenAfterItsSlotWaitsAndStaysOpenBeforeTheLockWindow() throws IOException {
        // Without a seeded reset-state file the world is first seen now, after yesterday's slot,
        // so nothing is owed; the next slot is 12 minutes away and its 5-minute lock has not
        // begun.
        reloadWith("arena: {mode: daily, time: '" + inMinutes(12) + "', timezone: UTC, lock-minutes-before: 5}");
        run("join bob");

        String ticked = tick(120);
        assertFalse(ticked.contains("The reset of arena has begun"));
        assertTrue(Files.readString(folder.resolve("plugins/PelteRio/data/reset-state.yml")).contains("first-seen-at"));
        assertTrue(run("tp bob arena").contains("Teleported bob to arena"));
    }

    @Test
    void bossBarCountsDownInCoveredWorldsOnly() {
        run("join alice");
        run("tp alice arena_nether");
        tick(40);
        // arena_nether is covered by arena's plan through also-reset, so the countdown shows
        // there.
        assertTrue(run("inspect alice").contains("boss bars: arena resets in "));
        run("tp alice world");
        tick(40);
        // In world, which no plan covers, the bar is gone after the next update.
        assertTrue(run("inspect alice").contains("boss bars: none"));
    }
}
