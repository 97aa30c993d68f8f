package com.pelterio.safety;

import java.nio.file.Path;
import java.util.Locale;

/**
 * The outcome of a path safety check for destructive world operations.
 */
public record PathVerdict(boolean allowed, Path folder, Reason reason, String detail) {

	public enum Reason {
		OK,
		INVALID_NAME,
		OUTSIDE_CONTAINER,
		SYMLINK,
		CONTAINER_ITSELF,
		NOT_A_DIRECTORY,
		NOT_A_WORLD,
		PROTECTED_WORLD,
		NOT_RESETTABLE,
		STILL_LOADED,
		IO_ERROR
	}

	public static PathVerdict allowed(Path folder) {
		return new PathVerdict(true, folder, Reason.OK, "");
	}

	public static PathVerdict refused(Reason reason, String detail) {
		// A refused verdict never carries a folder. A null detail becomes "" so describe can call
		// isBlank on it.
		return new PathVerdict(false, null, reason, detail == null ? "" : detail);
	}

	/** Language key describing why the path was refused. */
	public String messageKey() {
		// For example, NOT_A_DIRECTORY gives "safety.refused.not-a-directory". OK gives
		// "safety.refused.ok".
		return "safety.refused." + reason.name().toLowerCase(Locale.ROOT).replace('_', '-');
	}

	/** Loggable one-liner. */
	public String describe() {
		// Only the refused branch appends the detail, because + binds tighter than ?:.
		return allowed ? "allowed: " + folder : "refused (" + reason + ")"
				+ (detail.isBlank() ? "" : ": " + detail);
	}
}
