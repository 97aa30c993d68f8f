package com.pelterio.safety;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * The only code that deletes or replaces world folders. It acts on a {@link PathVerdict} alone,
 * so every destructive step has passed {@link WorldPathSafety} first.
 */
public final class WorldFiles {

	private WorldFiles() {
	}

	/**
	 * Deletes the verdict's folder and everything in it. Links inside are removed as links; their
	 * targets are never visited.
	 */
	public static void delete(PathVerdict verdict) throws IOException {
		requireAllowed(verdict);
		deleteTree(verdict.folder());
	}

	/** Replaces the target's folder with a copy of the template's folder. */
	public static void restoreFromTemplate(PathVerdict target, PathVerdict template) throws IOException {
		requireAllowed(target);
		requireAllowed(template);
		Path destination = target.folder();
		Path source = template.folder();
		deleteTree(destination);
		Files.walkFileTree(source, new SimpleFileVisitor<>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attributes) throws IOException {
				Files.createDirectories(destination.resolve(source.relativize(dir).toString()));
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
				// A link in the template is copied as a link, never as what it points at.
				Files.copy(file, destination.resolve(source.relativize(file).toString()),
						StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	private static void requireAllowed(PathVerdict verdict) throws IOException {
		if (verdict == null || !verdict.allowed() || verdict.folder() == null) {
			throw new IOException("refused: " + (verdict == null ? "no verdict" : verdict.describe()));
		}
	}

	private static void deleteTree(Path folder) throws IOException {
		if (!Files.exists(folder, LinkOption.NOFOLLOW_LINKS)) {
			return;
		}
		// walkFileTree does not follow links unless asked, so a link is visited as a file.
		Files.walkFileTree(folder, new SimpleFileVisitor<>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
				Files.delete(file);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path dir, IOException failure) throws IOException {
				if (failure != null) {
					throw failure;
				}
				Files.delete(dir);
				return FileVisitResult.CONTINUE;
			}
		});
	}
}
