package com.pelterio.module;

import com.pelterio.PelteRioPlugin;

/**
 * A self-contained gameplay feature.
 *
 * <p>Modules are registered with {@link ModuleManager} and enabled unless the server
 * operator has turned them off in {@code config.yml}. Each module owns its own listeners,
 * commands, background tasks and (optionally) configuration, and should release every resource
 * it allocated in {@link #disable()}.
 */
public interface Module {

    /**
     * Identifier used in {@code config.yml} ({@code modules.<id>}) and in commands/reports.
     * Must be unique across all modules.
     *
     * @return the module id
     */
    String id();

    /**
     * Whether the module should be enabled when the config has no explicit entry for it.
     *
     * @return the default enabled state
     */
    default boolean enabledByDefault() {
        // A missing modules.<id>.enabled entry falls back to this value, so modules start on.
        // Override it to return false to make a module opt-in.
        return true;
    }

    /**
     * Start the module: register listeners, schedule tasks, open storage, and register any
     * services or commands.
     *
     * @param plugin the owning plugin instance
     * @throws Exception if the module cannot start; it will be logged and left disabled
     */
    void enable(PelteRioPlugin plugin) throws Exception;

    /**
     * Re-apply configuration after a reload. Does nothing unless overridden.
     */
    default void reload() {
    }

    /**
     * Stop the module and release every resource. Does nothing unless overridden.
     */
    default void disable() {
    }
}
