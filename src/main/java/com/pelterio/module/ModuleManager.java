package com.pelterio.module;

import com.pelterio.PelteRioPlugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Registers, enables and disables {@link Module}s based on configuration.
 *
 * <p>Enable/disable exceptions are isolated per module: one broken feature can never prevent
 * the rest of the plugin from starting.
 */
public final class ModuleManager {

    private final PelteRioPlugin plugin;
    /**
     * Insertion-ordered, so modules enable in registration order. Registering a second module with
     * the same id replaces the first.
     */
    private final Map<String, Module> registered = new LinkedHashMap<>();
    /**
     * Holds only modules whose enable() returned normally; reloadAll and disableAll touch nothing
     * else.
     */
    private final List<Module> active = new ArrayList<>();

    /**
     * @param plugin the owning plugin instance
     */
    public ModuleManager(PelteRioPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Register a module. Call before {@link #enableAll()}.
     *
     * @param module the module to register
     */
    public void register(Module module) {
        registered.put(module.id(), module);
    }

    /**
     * Enable every registered module that the config allows.
     */
    public void enableAll() {
        for (Module module : registered.values()) {
            if (!isEnabledInConfig(module)) {
                plugin.getLogger().info("Module '" + module.id() + "' disabled by config.");
                continue;
            }
            try {
                module.enable(plugin);
                // Added only after enable() returns. A module that throws is never reloaded or
                // disabled here, so it must undo its own partial setup.
                active.add(module);
                plugin.getLogger().info("Enabled module: " + module.id());
            } catch (ModuleDependencyException missingDependency) {
                // Missing dependency: keep the module off and tell the operator what is missing.
                plugin.getLogger().warning(
                        "Module '" + module.id() + "' stays off: " + missingDependency.getMessage());
            } catch (Exception ex) {
                plugin.getLogger().log(Level.SEVERE, "Failed to enable module '" + module.id() + "'", ex);
            }
        }
    }

    /**
     * Reload every active module's configuration. Does not change which modules are active.
     */
    public void reloadAll() {
        for (Module module : active) {
            try {
                module.reload();
            } catch (Exception ex) {
                plugin.getLogger().log(Level.WARNING, "Error reloading module '" + module.id() + "'", ex);
            }
        }
    }

    /**
     * Disable every active module in reverse enable order.
     */
    public void disableAll() {
        // Reverse order, so each module stops before the modules enabled ahead of it.
        for (int index = active.size() - 1; index >= 0; index--) {
            Module module = active.get(index);
            try {
                module.disable();
            } catch (Exception ex) {
                plugin.getLogger().log(Level.WARNING, "Error disabling module '" + module.id() + "'", ex);
            }
        }
        // Cleared even when some disable() calls threw, so activeIds is empty afterwards.
        active.clear();
    }

    private boolean isEnabledInConfig(Module module) {
        // A missing key falls back to the module's enabledByDefault().
        return plugin.getConfig().getBoolean("modules." + module.id() + ".enabled", module.enabledByDefault());
    }

    /**
     * @return ids of all registered modules (enabled or not)
     */
    public List<String> registeredIds() {
        return List.copyOf(registered.keySet());
    }

    /**
     * @return ids of currently active modules
     */
    public List<String> activeIds() {
        return active.stream().map(Module::id).toList();
    }

    /**
     * @param id a module id
     * @return whether that module is currently active
     */
    public boolean isActive(String id) {
        return activeIds().contains(id);
    }
}
