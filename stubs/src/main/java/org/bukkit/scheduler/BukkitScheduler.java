// Stand-in for the Paper API: runs tasks on the main thread by ticks, and async ones on threads.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/**
 * Ticks advance only when {@link #tick()} is called: 20 times a second by the console, or as many
 * times as a test asks.
 */
public class BukkitScheduler {

    private static final class Timed {
        final BukkitTask task;
        final Runnable body;
        final long period;
        long due;

        Timed(BukkitTask task, Runnable body, long due, long period) {
            this.task = task;
            this.body = body;
            this.due = due;
            this.period = period;
        }
    }

    private final List<Timed> timed = new ArrayList<>();
    private final List<Future<?>> async = new ArrayList<>();
    private final ExecutorService threads = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Stand-in async task");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;
    private int lastId;

    private synchronized BukkitTask schedule(Plugin plugin, Runnable body, long delay, long period) {
        BukkitTask task = new BukkitTask(++lastId, plugin);
        // A delay below one tick still waits for the next tick, as on a server.
        timed.add(new Timed(task, body, currentTick + Math.max(1, delay), period));
        return task;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        BukkitTask handle = new BukkitTask(++lastId, plugin);
        async.add(threads.submit(() -> run(handle, task)));
        return handle;
    }

    public synchronized void cancelTasks(Plugin plugin) {
        timed.forEach(entry -> {
            if (entry.task.getOwner() == plugin) {
                entry.task.cancel();
            }
        });
    }

    /** Runs one main-thread tick: every task now due, in the order they were scheduled. */
    public void tick() {
        List<Timed> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            timed.removeIf(entry -> entry.task.isCancelled());
            for (Timed entry : timed) {
                if (entry.due <= currentTick) {
                    due.add(entry);
                }
            }
        }
        for (Timed entry : due) {
            if (entry.task.isCancelled()) {
                continue;
            }
            run(entry.task, entry.body);
            synchronized (this) {
                if (entry.period > 0) {
                    entry.due = currentTick + entry.period;
                } else {
                    timed.remove(entry);
                }
            }
        }
    }

    private static void run(BukkitTask task, Runnable body) {
        try {
            body.run();
        } catch (Throwable e) {
            task.getOwner().getLogger().log(Level.WARNING, "Task #" + task.getTaskId() + " for "
                    + task.getOwner().getName() + " generated an exception", e);
        }
    }

    /** Waits until every async task started so far has finished. */
    public void awaitAsync() {
        while (true) {
            Future<?> next;
            synchronized (this) {
                async.removeIf(Future::isDone);
                if (async.isEmpty()) {
                    return;
                }
                next = async.get(0);
            }
            try {
                next.get();
            } catch (Exception e) {
                // run() already logged what the task threw.
            }
        }
    }

    /** Drops every task; used when the server stops. */
    public synchronized void shutdown() {
        timed.clear();
        threads.shutdown();
    }
}
