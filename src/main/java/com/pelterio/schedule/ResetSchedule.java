package com.pelterio.schedule;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Locale;

/**
 * A fixed-time cadence of resets. Given an instant, it answers "when is the
 * reset after this instant" ({@link #nextAfter}) and "when was the reset
 * at or before this instant" ({@link #previousAtOrBefore}) in the configured
 * time zone.
 *
 * <p>This type is pure and immutable. Times are always anchored to local clock
 * time plus a zone, which means a "daily at 04:00" reset stays at 04:00 across
 * DST changes by shifting its absolute instant rather than drifting.</p>
 *
 * <p>Only fixed daily/weekly/monthly cycles are supported.</p>
 */
public record ResetSchedule(
		ScheduleMode mode,
		DayOfWeek weeklyDay,
		int monthlyDay,
		LocalTime time,
		ZoneId zone
) {

	/**
	 * Defaults are WEEKLY, MONDAY, 04:00 and the system zone. monthlyDay is clamped to 1..31.
	 * Seconds and nanos are stripped so resets fall on whole minutes.
	 */
	public ResetSchedule {
		mode = mode == null ? ScheduleMode.WEEKLY : mode;
		weeklyDay = weeklyDay == null ? DayOfWeek.MONDAY : weeklyDay;
		monthlyDay = Math.max(1, Math.min(31, monthlyDay));
		time = time == null ? LocalTime.of(4, 0) : time.withSecond(0).withNano(0);
		zone = zone == null ? ZoneId.systemDefault() : zone;
	}

	/**
	 * Returns the earliest reset instant strictly after {@code instant}.
	 *
	 * <p>Monthly dates that do not exist in a short month (e.g. day 31 in
	 * February) are clamped to that month's last day rather than overflowing.</p>
	 */
	public ZonedDateTime nextAfter(Instant instant) {
		ZonedDateTime now = instant.atZone(zone);
		return switch (mode) {
			case DAILY -> {
				ZonedDateTime candidate = atTime(now);
				// This is strictly after, so an instant exactly at the reset time yields the
				// following day.
				yield candidate.isAfter(now) ? candidate : atTime(now.plusDays(1));
			}
			case WEEKLY -> {
				// nextOrSame keeps today when today is the configured weekday. If today's time has
				// already passed, a week is added.
				ZonedDateTime candidate = atTime(now.with(TemporalAdjusters.nextOrSame(weeklyDay)));
				yield candidate.isAfter(now) ? candidate : atTime(candidate.plusWeeks(1));
			}
			case MONTHLY -> {
				// Tries this month's clamped day first. For example, day 31 in a 30-day month
				// becomes day 30.
				ZonedDateTime candidate = atMonthlyDay(now.getYear(), now.getMonthValue());
				if (candidate.isAfter(now)) {
					yield candidate;
				}
				// YearMonth arithmetic never overflows the day. atMonthlyDay re-clamps it for the
				// new month.
				YearMonth next = YearMonth.from(now).plusMonths(1);
				yield atMonthlyDay(next.getYear(), next.getMonthValue());
			}
		};
	}

	/**
	 * Returns the most recent reset instant at or before {@code instant}.
	 */
	public ZonedDateTime previousAtOrBefore(Instant instant) {
		ZonedDateTime now = instant.atZone(zone);
		return switch (mode) {
			case DAILY -> {
				ZonedDateTime candidate = atTime(now);
				// This is inclusive, so an instant exactly at today's reset time returns today's
				// reset.
				yield candidate.isAfter(now) ? atTime(now.minusDays(1)) : candidate;
			}
			case WEEKLY -> {
				ZonedDateTime candidate = atTime(now.with(TemporalAdjusters.previousOrSame(weeklyDay)));
				yield candidate.isAfter(now) ? atTime(candidate.minusWeeks(1)) : candidate;
			}
			case MONTHLY -> {
				ZonedDateTime candidate = atMonthlyDay(now.getYear(), now.getMonthValue());
				if (!candidate.isAfter(now)) {
					yield candidate;
				}
				YearMonth previous = YearMonth.from(now).minusMonths(1);
				yield atMonthlyDay(previous.getYear(), previous.getMonthValue());
			}
		};
	}

	/** Seconds remaining from {@code instant} until the next reset (never negative). */
	public long secondsUntilNext(Instant instant) {
		return Math.max(0, nextAfter(instant).toInstant().getEpochSecond() - instant.getEpochSecond());
	}

	/** Human-readable summary, e.g. {@code "weekly on monday at 04:00 UTC"}. */
	public String describe() {
		return switch (mode) {
			case DAILY -> "daily at " + time + " " + zone.getId();
			case WEEKLY -> "weekly on " + weeklyDay.name().toLowerCase(Locale.ROOT) + " at " + time + " " + zone.getId();
			case MONTHLY -> "monthly on day " + monthlyDay + " at " + time + " " + zone.getId();
		};
	}

	/** Formats a reset instant in this schedule's zone using the supplied formatter. */
	public String format(DateTimeFormatter formatter, Instant instant) {
		// A null instant gives null rather than a formatted string.
		return instant == null ? null : formatter.withZone(zone).format(instant);
	}

	private ZonedDateTime atTime(ZonedDateTime day) {
		// A local time inside a DST gap moves later by the gap length, so 02:30 in a one-hour gap
		// becomes 03:30. In an overlap, the earlier offset is used.
		return day.toLocalDate().atTime(time).atZone(zone);
	}

	private ZonedDateTime atMonthlyDay(int year, int month) {
		YearMonth yearMonth = YearMonth.of(year, month);
		// Clamping to the month's length avoids an exception from YearMonth.atDay for days the
		// month lacks.
		int clamped = Math.min(monthlyDay, yearMonth.lengthOfMonth());
		return yearMonth.atDay(clamped).atTime(time).atZone(zone);
	}
}
