// Stand-in for the Paper API: a player known by id, online or not.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    /** Null for a player this server has never seen by name. */
    String getName();

    UUID getUniqueId();
}
