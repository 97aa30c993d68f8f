// Stand-in for the Paper API: a scheduled task, which can be cancelled.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {

    private final int id;
    private final Plugin owner;
    private volatile boolean cancelled;

    BukkitTask(int id, Plugin owner) {
        this.id = id;
        this.owner = owner;
    }

    public int getTaskId() {
        return id;
    }

    public Plugin getOwner() {
        return owner;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
