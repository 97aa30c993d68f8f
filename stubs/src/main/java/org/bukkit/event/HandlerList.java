// Stand-in for the Paper API: removes a listener's event handlers.
package org.bukkit.event;

import org.bukkit.Bukkit;

public class HandlerList {

    /** Drops every handler of this listener, whatever its event type. */
    public static void unregisterAll(Listener listener) {
        Bukkit.getPluginManager().unregisterAll(listener);
    }
}
