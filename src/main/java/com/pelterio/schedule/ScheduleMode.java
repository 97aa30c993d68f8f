package com.pelterio.schedule;

import java.util.Locale;

/** How often a {@link ResetSchedule} comes round. */
public enum ScheduleMode {
	DAILY,
	WEEKLY,
	MONTHLY;

	/** The mode with this name, ignoring case and surrounding spaces; null when unknown. */
	public static ScheduleMode parseStrict(String raw) {
		if (raw == null) {
			return null;
		}
		try {
			return valueOf(raw.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}
}
