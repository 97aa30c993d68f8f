package com.pelterio.modules.reset;

import com.pelterio.PelteRioPlugin;
import com.pelterio.module.ModuleDependencyException;
import com.pelterio.modules.worlds.WorldManagerService;

import org.bukkit.Bukkit;
import org.bukkit.event.HandlerList;
import org.bukkit.scheduler.BukkitTask;

/**
 * World resets: scheduled resets, template restore, the countdown bossbar and
 * the pre-reset entry lock.
 *
 * <p>Requires the {@code worlds} module; enabling fails without it.
 */
public final class ResetModule implements com.pelterio.module.Module {

    private WorldResetService service;
    private ResetListener listener;
    private BukkitTask tickTask;

    @Override
    public String id() {
        return "resets";
    }

    @Override
    public void enable(PelteRioPlugin plugin) throws ModuleDependencyException {
        // Resets cannot be enabled without the world registry; the exception aborts enabling
        // before anything is registered.
        WorldManagerService worlds = plugin.services().get(WorldManagerService.class)
                .orElseThrow(() -> new ModuleDependencyException(
                        "the 'worlds' module is disabled, and scheduled resets cannot run " +
                        "without the world registry that decides which worlds may be deleted."));

        this.service = new WorldResetService(plugin, worlds);
        // Plans are loaded before the service is published and before the listener starts, so the
        // first refresh already sees them.
        service.load();
        plugin.services().register(WorldResetService.class, service);

        this.listener = new ResetListener(plugin, service);
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);
        listener.start();

        // The schedule is evaluated every second on the main thread.
        this.tickTask = Bukkit.getScheduler().runTaskTimer(plugin, service::tick, 100L, 20L);

        // The command is registered last, once the service and listener it relies on exist.
        new ResetCommand(plugin, service).register("worldreset");
    }

    @Override
    public void reload() {
        // Reload before enable, or after a failed enable, does nothing.
        if (service != null) {
            service.load();
        }
    }

    @Override
    public void disable() {
        // The tick task is cancelled first, so no tick can change state after it has been saved.
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
        if (listener != null) {
            listener.stop();
            // Unregistered too, so a later enable does not leave this listener handling events.
            HandlerList.unregisterAll(listener);
        }
        if (service != null) {
            service.saveState();
        }
    }
}
