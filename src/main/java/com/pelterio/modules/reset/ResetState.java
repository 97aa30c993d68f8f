package com.pelterio.modules.reset;

import java.time.Instant;

/**
 * The part of a world's reset history the server must remember between
 * restarts. Timestamps are epoch seconds; {@code 0} means "never".
 */
public record ResetState(
        long lastCompletedAt,
        long lastEvacuatedAt,
        long firstSeenAt,
        long currentSeed,
        boolean locked,
        boolean resetInProgress
) {

    public static ResetState fresh(Instant now) {
        // A null time stores 0 ("unknown"), so the first-seen rule in isSlotDue never holds back a
        // slot.
        return new ResetState(0L, 0L, now == null ? 0L : now.getEpochSecond(), 0L, false, false);
    }

    public Instant lastCompletedInstant() {
        return lastCompletedAt > 0L ? Instant.ofEpochSecond(lastCompletedAt) : null;
    }

    public Instant lastEvacuatedInstant() {
        return lastEvacuatedAt > 0L ? Instant.ofEpochSecond(lastEvacuatedAt) : null;
    }

    public Instant firstSeenInstant() {
        return firstSeenAt > 0L ? Instant.ofEpochSecond(firstSeenAt) : null;
    }

    /**
     * Has the given scheduled slot come due and not yet been performed?
     */
    public boolean isSlotDue(Instant now, Instant slot) {
        // A slot is due from its exact instant onward; the same second counts.
        if (now == null || slot == null || now.isBefore(slot)) {
            return false;
        }
        Instant completed = lastCompletedInstant();
        // A completion at or after the slot covers it, e.g. slot 04:00:00 completed 04:00:05 is
        // not due.
        if (completed != null && !completed.isBefore(slot)) {
            return false;
        }

        // A world first seen after its slot has passed has missed nothing.
        Instant firstSeen = firstSeenInstant();
        // A world first seen exactly at the slot still counts as having missed it.
        return firstSeen == null || !firstSeen.isAfter(slot);
    }

    /**
     * Has this slot already had its evacuation phase?
     */
    public boolean wasEvacuatedFor(Instant slot) {
        // Needs an exact epoch-second match, so evacuation for an earlier slot does not count.
        return slot != null && lastEvacuatedAt == slot.getEpochSecond();
    }

    public ResetState withCompleted(Instant instant, long seed) {
        // Completion also clears the lock and in-progress flags and records the new seed.
        return new ResetState(epoch(instant), lastEvacuatedAt, firstSeenAt, seed, false, false);
    }

    public ResetState withEvacuated(Instant slot) {
        return new ResetState(lastCompletedAt, epoch(slot), firstSeenAt, currentSeed, locked, resetInProgress);
    }

    /** Mark a slot as done without resetting. */
    public ResetState withSlotSkipped(Instant slot) {
        // Writes the slot into lastCompletedAt, so isSlotDue returns false for that slot while the
        // flags are kept.
        return new ResetState(epoch(slot), lastEvacuatedAt, firstSeenAt, currentSeed, locked, resetInProgress);
    }

    public ResetState withLocked(boolean value) {
        return new ResetState(lastCompletedAt, lastEvacuatedAt, firstSeenAt, currentSeed, value, resetInProgress);
    }

    public ResetState withResetInProgress(boolean value) {
        return new ResetState(lastCompletedAt, lastEvacuatedAt, firstSeenAt, currentSeed, locked, value);
    }

    public ResetState withSeed(long seed) {
        return new ResetState(lastCompletedAt, lastEvacuatedAt, firstSeenAt, seed, locked, resetInProgress);
    }

    public ResetState withFirstSeen(Instant instant) {
        return new ResetState(lastCompletedAt, lastEvacuatedAt, epoch(instant), currentSeed, locked, resetInProgress);
    }

    private static long epoch(Instant instant) {
        // Null maps to 0, the "never" value of these fields.
        return instant == null ? 0L : instant.getEpochSecond();
    }
}
