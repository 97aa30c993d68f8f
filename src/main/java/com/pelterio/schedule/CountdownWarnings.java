package com.pelterio.schedule;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Decides which countdown broadcasts should fire on a given tick.
 *
 * <p>Pure logic: hand it the current time and the current reset instant, and it
 * answers which warning thresholds are now due. It owns an internal
 * deduplication set so polling the same tick twice — or two ticks inside the
 * same minute — never broadcasts the same warning twice. When the reset instant
 * changes (the next cycle starts), the set resets from that instant forward.</p>
 */
public final class CountdownWarnings {

	/** Warning offsets, descending order (largest first). */
	private final List<Integer> thresholdsMinutes;
	/** Thresholds already issued, keyed as {@code resetInstantEpoch + ":" + minutes}. */
	private final Set<String> issued = new HashSet<>();

	public CountdownWarnings(Collection<Integer> thresholdsMinutes) {
		this.thresholdsMinutes = sanitize(thresholdsMinutes);
	}

	/** The configured threshold offsets, in minutes, largest first. */
	public List<Integer> thresholds() {
		return thresholdsMinutes;
	}

	/**
	 * Returns the thresholds that are due at {@code now} for the given
	 * {@code resetAt}, marking each as issued so it cannot fire again. A
	 * threshold is due once {@code now >= resetAt - minutes} and
	 * {@code now < resetAt}, and has not been issued for this reset.
	 *
	 * @return thresholds (in minutes) newly due, largest first
	 */
	public List<Integer> due(Instant now, Instant resetAt) {
		if (now == null || resetAt == null) {
			return List.of();
		}
		// This runs first, so the set only ever holds keys for the current reset. If resetAt
		// changes and later returns to an earlier value, its thresholds can fire again.
		forget(resetAt);
		List<Integer> due = new ArrayList<>();
		for (Integer minutes : thresholdsMinutes) {
			// For example, a reset at 12:00 with the 15 threshold gives 11:45. The long multiply
			// keeps large minute values from overflowing int.
			Instant fireAt = resetAt.minusSeconds(minutes * 60L);
			// issued.add comes last, so only thresholds inside the window get marked. Every passed
			// threshold fires together on a late first poll. For example, a poll at 11:58 for a
			// noon reset returns 60, 30, 15 and 5.
			if (!now.isBefore(fireAt) && now.isBefore(resetAt) && issued.add(key(resetAt, minutes))) {
				due.add(minutes);
			}
		}
		return List.copyOf(due);
	}

	/** Drops issued-state that no longer applies to the given reset instant. */
	private void forget(Instant resetAt) {
		// Keys use whole epoch seconds, so reset instants that differ only in sub-second parts
		// share the same issued state.
		String prefix = resetAt.getEpochSecond() + ":";
		issued.removeIf(key -> !key.startsWith(prefix));
	}

	/** Clears all issued-state. */
	public void clear() {
		issued.clear();
	}

	/** True if the warning at {@code minutes} for the given reset has already fired. */
	public boolean wasIssued(Instant resetAt, int minutes) {
		return resetAt != null && issued.contains(key(resetAt, minutes));
	}

	private static String key(Instant resetAt, int minutes) {
		return resetAt.getEpochSecond() + ":" + minutes;
	}

	private static List<Integer> sanitize(Collection<Integer> raw) {
		if (raw == null || raw.isEmpty()) {
			return List.of(60, 30, 15, 5, 1);
		}
		List<Integer> values = new ArrayList<>();
		for (Integer value : raw) {
			// Null, non-positive and duplicate values are dropped. If nothing remains, the default
			// list is used.
			if (value != null && value > 0 && !values.contains(value)) {
				values.add(value);
			}
		}
		// Sorted descending so that due reports thresholds largest first.
		values.sort((a, b) -> Integer.compare(b, a));
		return values.isEmpty() ? List.of(60, 30, 15, 5, 1) : List.copyOf(values);
	}
}
