// Stand-in for the Paper API: the base of every event.
package org.bukkit.event;

public abstract class Event {

    /** Whether an action the event is about may happen. */
    public enum Result {
        DENY, DEFAULT, ALLOW
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
