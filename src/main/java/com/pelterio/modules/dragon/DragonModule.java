package com.pelterio.modules.dragon;

import com.pelterio.PelteRioPlugin;

import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.PluginManager;

/** The Ender Dragon module: respawns, spawn styling, kill rewards, the slayer weapon and region protection. */
public final class DragonModule implements com.pelterio.module.Module {

    private DragonService service;
    private Listener combat;
    private Listener protection;

    @Override
    public String id() {
        // This id is also the name the command is registered under.
        return "dragon";
    }

    @Override
    public void enable(PelteRioPlugin plugin) {
        service = new DragonService(plugin);
        service.load();
        // Registered after load, since DragonCombatListener reads the config through this lookup.
        plugin.services().register(DragonService.class, service);

        PluginManager events = plugin.getServer().getPluginManager();
        combat = new DragonCombatListener(plugin, service.slayer());
        protection = new DragonProtectionListener(plugin, service);
        events.registerEvents(combat, plugin);
        events.registerEvents(protection, plugin);

        new DragonCommand(plugin, service).register(id());
    }

    @Override
    public void reload() {
        // Reload before enable does nothing. Placed blocks are saved first, so re-reading them
        // loses none placed since the last save.
        if (service != null) {
            service.save();
            service.load();
        }
    }

    @Override
    public void disable() {
        if (service != null) {
            service.save();
        }
        // Unregistered, so a later enable does not leave these listeners handling events.
        if (combat != null) {
            HandlerList.unregisterAll(combat);
            HandlerList.unregisterAll(protection);
        }
    }
}
