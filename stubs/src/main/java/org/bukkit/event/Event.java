// Stand-in for the Paper API: the base of every event.
package org.bukkit.event;

public abstract class Event {

    /** Whether an action the event is about may happen. */
    public enum Result {
        DENY, DEFAULT, ALLOW
    }

    /** Kept here for every event, so each {@link Cancellable} one shares the same flag. */
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
