package com.pelterio.modules.end;

import com.pelterio.PelteRioPlugin;
import com.pelterio.module.ModuleDependencyException;
import com.pelterio.modules.worlds.WorldManagerService;

import org.bukkit.Bukkit;
import org.bukkit.event.HandlerList;
import org.bukkit.scheduler.BukkitTask;

/** The End-reset module. Depends on {@code worlds}, from which it takes its safety layer. */
public final class EndModule implements com.pelterio.module.Module {

    private EndService service;
    private EndListener listener;
    private EndCommand command;
    private BukkitTask tickTask;

    @Override
    public String id() {
        // This id is also the name the command is registered under.
        return "end";
    }

    @Override
    public void enable(PelteRioPlugin plugin) throws ModuleDependencyException {
        // The dependency must resolve BEFORE anything is loaded or any repeating task starts, so
        // a missing module cannot leave half of itself running.
        WorldManagerService worlds = plugin.services().get(WorldManagerService.class)
                .orElseThrow(() -> new ModuleDependencyException(
                        "the 'worlds' module is disabled, and the End cannot be reset without the"
                                + " world registry and safety layer that decide which folders may be deleted."));

        service = new EndService(plugin, worlds);
        service.load();
        // Registered only after `load()`, so anything that looks the service up gets it with its
        // configuration read.
        plugin.services().register(EndService.class, service);

        listener = new EndListener(plugin, service);
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);
        // Events are registered before the timers start, and `start()` needs the loaded service.
        listener.start();

        command = new EndCommand(plugin, service, listener);
        command.register(id());

        // One tick per second is enough resolution for a countdown measured in minutes.
        tickTask = Bukkit.getScheduler().runTaskTimer(plugin, service::tick, 100L, 20L);
    }

    @Override
    public void reload() {
        // Both checks let `reload()` before a successful `enable()` do nothing.
        if (service != null) {
            service.load();
        }
        if (listener != null) {
            listener.applyConfig();
        }
    }

    @Override
    public void disable() {
        // The tick is cancelled first so no new reset can start while the listener is being torn
        // down.
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
        if (listener != null) {
            listener.stop();
            // Unregistered too, so a later enable does not leave this listener handling events.
            HandlerList.unregisterAll(listener);
        }
        // Saved last, after every task that could change the state has stopped.
        if (service != null) {
            service.saveState();
        }
    }
}
