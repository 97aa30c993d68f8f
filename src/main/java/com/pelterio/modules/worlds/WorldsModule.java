/*
 * Sets up world management when enabled: creates the service, loads registered worlds, publishes
 * the service and registers the "world" command; reload reruns loading.
 */
package com.pelterio.modules.worlds;

import com.pelterio.PelteRioPlugin;

public final class WorldsModule implements com.pelterio.module.Module {
    private WorldManagerService service;

    @Override
    public String id() {
        return "worlds";
    }

    @Override
    public void enable(PelteRioPlugin plugin) {
        service = new WorldManagerService(plugin);
        service.loadAll();
        plugin.services().register(WorldManagerService.class, service);

        new WorldCommand(plugin, service).register("world");
    }

    @Override
    public void reload() {
        // The service stays null until enable has run, so a reload before then does nothing.
        if (service != null) {
            service.loadAll();
        }
    }
}
