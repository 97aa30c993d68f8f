/*
 * Checks WorldPathSafety's verdicts on a world name or template path inside a temporary container,
 * with one reason per refusal, and that WorldFiles deletes or overwrites a folder only through an
 * allowed verdict.
 */
package com.pelterio.safety;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldPathSafetyTest {

	/**
	 * Two separate temporary folders, so the symbolic link made in the container points outside
	 * it.
	 */
	@TempDir
	Path container;
	@TempDir
	Path outside;

	private PathVerdict.Reason check(String name) {
		return WorldPathSafety.check(container, name, Set.of("world")).reason();
	}

	@Test
	void onlyARealWorldFolderDirectlyInTheContainerIsAllowed() throws IOException {
		Files.createDirectories(container.resolve("mining/region"));
		Files.createDirectories(container.resolve("empty"));
		// The protected set below holds lower-case world, so PROTECTED_WORLD for World means the
		// match ignores case.
		Files.createDirectories(container.resolve("World/region"));
		Files.createDirectories(outside.resolve("region"));
		Files.createSymbolicLink(container.resolve("linked"), outside);

		assertTrue(WorldPathSafety.check(container, "mining", Set.of("world")).allowed());
		assertEquals(PathVerdict.Reason.INVALID_NAME, check("../mining"));
		assertEquals(PathVerdict.Reason.PROTECTED_WORLD, check("World"));
		assertEquals(PathVerdict.Reason.SYMLINK, check("linked"));
		assertEquals(PathVerdict.Reason.NOT_A_DIRECTORY, check("missing"));
		// empty exists but has no region folder, which is what separates it from the allowed
		// mining.
		assertEquals(PathVerdict.Reason.NOT_A_WORLD, check("empty"));
		// A container that does not exist is reported as IO_ERROR rather than as a missing world
		// folder.
		assertEquals(PathVerdict.Reason.IO_ERROR,
				WorldPathSafety.check(container.resolve("none"), "mining", Set.of()).reason());
	}

	@Test
	void aTemplateMustBeAnExistingWorldFolder() throws IOException {
		Files.createDirectories(container.resolve("templates/arena/region"));
		Files.createDirectories(container.resolve("templates/blank"));
		assertTrue(WorldPathSafety.checkTemplate(container, "templates/arena").allowed());
		assertEquals(PathVerdict.Reason.NOT_A_WORLD, WorldPathSafety.checkTemplate(container, "templates/blank").reason());
		assertEquals(PathVerdict.Reason.NOT_A_DIRECTORY, WorldPathSafety.checkTemplate(container, "templates/none").reason());
		// A blank template path counts as missing.
		assertEquals(PathVerdict.Reason.NOT_A_DIRECTORY, WorldPathSafety.checkTemplate(container, " ").reason());
	}

	@Test
	void worldFilesDeletesOnlyAnAllowedVerdictAndRestoresATemplate() throws IOException {
		Files.createDirectories(container.resolve("mining/region"));
		Files.writeString(container.resolve("mining/level.dat"), "old");
		Files.createDirectories(container.resolve("arena/region"));
		Files.writeString(container.resolve("arena/level.dat"), "template");

		PathVerdict refused = PathVerdict.refused(PathVerdict.Reason.PROTECTED_WORLD, "mining");
		// Deleting through a refused verdict throws and leaves the files in place.
		assertThrows(IOException.class, () -> WorldFiles.delete(refused));
		assertTrue(Files.exists(container.resolve("mining/level.dat")));

		PathVerdict target = WorldPathSafety.check(container, "mining", Set.of());
		// The template's level.dat replaces the target's, and delete then removes the whole mining
		// folder.
		WorldFiles.restoreFromTemplate(target, WorldPathSafety.checkTemplate(container, "arena"));
		assertEquals("template", Files.readString(container.resolve("mining/level.dat")));
		WorldFiles.delete(target);
		assertTrue(Files.notExists(container.resolve("mining")));
	}
}
