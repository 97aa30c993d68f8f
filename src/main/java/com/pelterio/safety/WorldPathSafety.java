package com.pelterio.safety;

import com.pelterio.util.WorldNames;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;

/**
 * Path checks for every destructive filesystem operation.
 *
 * <p><b>Native backend</b> ({@link #check}): a world folder is accepted only
 * when it is a real directory, its canonical resolved path is a direct child
 * of the canonical world container, and it carries at least one marker that
 * it looks like a Minecraft world. The container itself, parents, symlinks,
 * and anything outside the container are refused.</p>
 *
 * <p><b>Template backend</b> ({@link #checkTemplate}): a template folder is
 * any accessible directory that is not a symlink and looks like a world
 * folder. It is <em>not</em> required to live inside the world container.</p>
 */
public final class WorldPathSafety {

	/** Entries that mark a Minecraft world folder. */
	private static final Set<String> WORLD_MARKERS = Set.of(
			"level.dat", "region", "entities", "DIM1");

	private WorldPathSafety() {
	}

	/**
	 * Checks a world name (native backend).
	 *
	 * @param container      the configured world container directory
	 * @param worldName      the bare world folder name to resolve
	 * @param protectedNames vanilla worlds and any explicitly protected names
	 */
	public static PathVerdict check(Path container, String worldName, Set<String> protectedNames) {
		// Name and protection checks run before any filesystem access.
		if (!WorldNames.isValid(worldName)) {
			return PathVerdict.refused(PathVerdict.Reason.INVALID_NAME, String.valueOf(worldName));
		}
		// The protected-name match ignores case, so "World" is refused when "world" is protected.
		if (protectedNames != null && protectedNames.stream().anyMatch(name -> name.equalsIgnoreCase(worldName))) {
			return PathVerdict.refused(PathVerdict.Reason.PROTECTED_WORLD, worldName);
		}
		Path realContainer;
		try {
			// The container is resolved to its real path so the equality, startsWith and parent
			// comparisons below use the same canonical form. A missing container yields IO_ERROR.
			realContainer = container.toRealPath();
		} catch (IOException e) {
			return PathVerdict.refused(PathVerdict.Reason.IO_ERROR, "world container: " + e.getMessage());
		}
		Path candidate = realContainer.resolve(worldName).normalize();
		// This must run before toRealPath, which would follow the link. A link at the world name
		// is refused even when its target lies inside the container.
		if (Files.isSymbolicLink(candidate)) {
			return PathVerdict.refused(PathVerdict.Reason.SYMLINK, candidate.toString());
		}
		Path realCandidate;
		try {
			// Missing paths also throw here and are reported as NOT_A_DIRECTORY.
			realCandidate = candidate.toRealPath();
		} catch (IOException e) {
			// Nonexistent paths land here too.
			return PathVerdict.refused(PathVerdict.Reason.NOT_A_DIRECTORY, candidate + ": " + e.getMessage());
		}
		if (realCandidate.equals(realContainer)) {
			return PathVerdict.refused(PathVerdict.Reason.CONTAINER_ITSELF, realCandidate.toString());
		}
		// Path.startsWith compares whole name elements, so /srv/worlds2 is not inside /srv/worlds.
		if (!realCandidate.startsWith(realContainer)) {
			return PathVerdict.refused(PathVerdict.Reason.OUTSIDE_CONTAINER, realCandidate.toString());
		}
		// Only direct children pass. For example, container/a/b is refused even though it is
		// inside.
		if (realCandidate.getParent() == null || !realCandidate.getParent().equals(realContainer)) {
			return PathVerdict.refused(PathVerdict.Reason.OUTSIDE_CONTAINER,
					realCandidate + " is not a direct child of " + realContainer);
		}
		if (!Files.isDirectory(realCandidate, LinkOption.NOFOLLOW_LINKS)) {
			return PathVerdict.refused(PathVerdict.Reason.NOT_A_DIRECTORY, realCandidate.toString());
		}
		if (!looksLikeWorldFolder(realCandidate)) {
			return PathVerdict.refused(PathVerdict.Reason.NOT_A_WORLD, realCandidate.toString());
		}
		return PathVerdict.allowed(realCandidate);
	}

	/**
	 * Heuristic: does this directory look like a Minecraft world folder? Any
	 * one of the standard world markers is enough.
	 */
	public static boolean looksLikeWorldFolder(Path folder) {
		for (String marker : WORLD_MARKERS) {
			// With NOFOLLOW_LINKS, a marker that is itself a symlink counts even when its target
			// is missing.
			if (Files.exists(folder.resolve(marker), LinkOption.NOFOLLOW_LINKS)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks a configured template directory (template backend). The path must
	 * exist, be a real (non-symlink) directory, and look like a world folder.
	 *
	 * @param serverRoot     directory that relative template paths resolve against
	 * @param configuredPath the configured template path; absolute or relative
	 *                       to {@code serverRoot}
	 */
	public static PathVerdict checkTemplate(Path serverRoot, String configuredPath) {
		if (configuredPath == null || configuredPath.isBlank()) {
			return PathVerdict.refused(PathVerdict.Reason.NOT_A_DIRECTORY, "no template configured");
		}
		Path candidate = Path.of(configuredPath.trim());
		if (!candidate.isAbsolute()) {
			// Relative paths resolve against serverRoot. Unlike check, there is no containment
			// test, so absolute paths and ".." are accepted.
			candidate = serverRoot.resolve(candidate);
		}
		candidate = candidate.normalize();
		// Only a link at the final element is refused. Links in parent elements are followed by
		// toRealPath.
		if (Files.isSymbolicLink(candidate)) {
			return PathVerdict.refused(PathVerdict.Reason.SYMLINK, candidate.toString());
		}
		Path real;
		try {
			real = candidate.toRealPath();
		} catch (IOException e) {
			return PathVerdict.refused(PathVerdict.Reason.NOT_A_DIRECTORY, candidate + ": " + e.getMessage());
		}
		if (!Files.isDirectory(real, LinkOption.NOFOLLOW_LINKS)) {
			return PathVerdict.refused(PathVerdict.Reason.NOT_A_DIRECTORY, real.toString());
		}
		if (!looksLikeWorldFolder(real)) {
			return PathVerdict.refused(PathVerdict.Reason.NOT_A_WORLD, real.toString());
		}
		return PathVerdict.allowed(real);
	}

	/**
	 * Vanilla world folder names derived from the primary world name.
	 *
	 * @param primaryWorldName the server's primary world name ("world" by default)
	 */
	public static Set<String> derivedVanillaWorlds(String primaryWorldName) {
		// Null or blank falls back to "world". For example, "Survival" gives survival,
		// survival_nether and survival_the_end.
		String base = primaryWorldName == null || primaryWorldName.isBlank() ? "world" : primaryWorldName.toLowerCase(Locale.ROOT);
		return Set.of(base, base + "_nether", base + "_the_end");
	}
}
