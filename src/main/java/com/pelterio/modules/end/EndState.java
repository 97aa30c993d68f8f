package com.pelterio.modules.end;

import com.pelterio.storage.YamlStore;

import java.time.Instant;

import org.bukkit.plugin.Plugin;

/**
 * Persists outer-end generation state in its own data file.
 */
public final class EndState {

    private final YamlStore store;
    private long lastCompletedAt;     // epoch seconds of the last finished generation run
    private long lastEvacuatedAt;     // epoch seconds of the last cycle we evacuated players for
    private long firstSeenAt;         // when this state was first created — anchors the first slots
    private long outerSequence;       // sequence number of the current outer world
    private String currentOuterWorld; // the one players are sent to
    private boolean resetInProgress;  // set while a reset is running

    public EndState(Plugin plugin) {
        this.store = new YamlStore(plugin, "data/end-state.yml");
    }

    public void load() {
        store.reload();
        // Negative stored values are clamped to 0. 0 means "never", and the accessors below return
        // null for it.
        this.lastCompletedAt = Math.max(0L, store.config().getLong("last-completed-at"));
        this.lastEvacuatedAt = Math.max(0L, store.config().getLong("last-evacuated-at"));
        this.firstSeenAt = Math.max(0L, store.config().getLong("first-seen-at"));
        this.outerSequence = Math.max(0L, store.config().getLong("outer-sequence"));
        this.currentOuterWorld = store.config().getString("current-outer-world");
        this.resetInProgress = store.config().getBoolean("reset-in-progress", false);
        // On first load the current time is stamped. isSlotDue then never back-fills slots that
        // opened before the state existed.
        if (firstSeenAt == 0L) {
            firstSeenAt = Instant.now().getEpochSecond();
        }
        // An interrupted reset is cleared on load.
        this.resetInProgress = false;
        // Saving at once persists the stamped first-seen time. Otherwise every restart would stamp
        // a later time and skip slots.
        save();
    }

    public void save() {
        store.config().set("last-completed-at", lastCompletedAt);
        store.config().set("last-evacuated-at", lastEvacuatedAt);
        store.config().set("first-seen-at", firstSeenAt);
        store.config().set("outer-sequence", outerSequence);
        store.config().set("current-outer-world", currentOuterWorld);
        store.config().set("reset-in-progress", resetInProgress);
        store.save();
    }

    public Instant lastCompletedAt() {
        return lastCompletedAt > 0L ? Instant.ofEpochSecond(lastCompletedAt) : null;
    }

    public Instant firstSeenAt() {
        return firstSeenAt > 0L ? Instant.ofEpochSecond(firstSeenAt) : null;
    }

    /**
     * Whether a cycle slot is owed a generation run. A slot is due once it has passed, generation has not
     * already happened for it, and the state was already first seen when it opened — so cycles that elapsed
     * before that are never back-filled.
     */
    public boolean isSlotDue(Instant now, Instant slot) {
        // A slot equal to now is already due; only a future slot is not.
        if (now == null || slot == null || now.isBefore(slot)) {
            return false;
        }
        Instant completed = lastCompletedAt();
        // A completion at or after the slot start means this slot was already generated.
        if (completed != null && !completed.isBefore(slot)) {
            return false;
        }
        Instant firstSeen = firstSeenAt();
        // Example: first seen at 1000, a slot at 900 is never due, but a slot at 1000 is.
        return firstSeen == null || !firstSeen.isAfter(slot);
    }

    // ── Evacuation bookkeeping ──────────────────────────────────────────────────────────────────────

    /** Have the players already been pulled out for this slot? */
    public boolean wasEvacuatedFor(Instant slot) {
        // Only one evacuated slot is remembered and matched to the exact second, so any other slot
        // reads as not evacuated.
        return slot != null && lastEvacuatedAt == slot.getEpochSecond();
    }

    public void markEvacuated(Instant slot) {
        this.lastEvacuatedAt = slot == null ? 0L : slot.getEpochSecond();
        save();
    }

    public void markCompleted(Instant slot) {
        // A null slot records the current time instead.
        this.lastCompletedAt = slot == null ? Instant.now().getEpochSecond() : slot.getEpochSecond();
        save();
    }

    // ── Outer-world bookkeeping ─────────────────────────────────────────────────────────────────────

    public boolean resetInProgress() {
        return resetInProgress;
    }

    public void setResetInProgress(boolean value) {
        this.resetInProgress = value;
        save();
    }

    public long outerSequence() {
        return outerSequence;
    }

    public String currentOuterWorld() {
        return currentOuterWorld;
    }

    public void setCurrentOuterWorld(long sequence, String worldName) {
        // Negative sequences are stored as 0, and a null or blank world name is stored as null.
        this.outerSequence = Math.max(0L, sequence);
        this.currentOuterWorld = (worldName == null || worldName.isBlank()) ? null : worldName;
        save();
    }
}
