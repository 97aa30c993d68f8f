package com.pelterio.modules.gateway;

import com.pelterio.PelteRioPlugin;
import com.pelterio.module.ModuleDependencyException;
import com.pelterio.modules.worlds.WorldManagerService;

import org.bukkit.Bukkit;
import org.bukkit.event.HandlerList;

/** Owns the gateway lifecycle: the portal/unlock service, its commands, and its event listener. */
public final class GatewayModule implements com.pelterio.module.Module {

    private GatewayService service;
    private GatewayListener listener;

    @Override
    public String id() {
        return "gateway";
    }

    @Override
    public boolean enabledByDefault() {
        return false;
    }

    @Override
    public void enable(PelteRioPlugin plugin) throws ModuleDependencyException {
        // The gateway requires the worlds module.
        plugin.services().get(WorldManagerService.class).orElseThrow(() -> new ModuleDependencyException(
                "the 'worlds' module is disabled; the Gateway End builds on the same world foundation as the "
                        + "rest of the bundle and stays off without it."));

        this.service = new GatewayService(plugin);
        service.load();
        // Registered after load so other modules fetching the service see a loaded config.
        plugin.services().register(GatewayService.class, service);

        // Load or create the gateway world on the next tick when configured to do so.
        if (service.config().enabled() && service.config().createOnStartup()) {
            // Deferred by one tick rather than done during enable.
            Bukkit.getScheduler().runTask(plugin, service::loadOrCreateWorld);
        }

        listener = new GatewayListener(plugin, service);
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);
        new GatewayCommand(plugin, service).register("gateway");
    }

    @Override
    public void reload() {
        // Reload before enable, or after disable, does nothing.
        if (service != null) {
            service.load();
        }
    }

    @Override
    public void disable() {
        // The listener is unregistered so portals stop working, and the service reference is
        // dropped so a later reload is a no-op.
        if (listener != null) {
            HandlerList.unregisterAll(listener);
        }
        service = null;
    }
}
