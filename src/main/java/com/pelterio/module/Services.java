package com.pelterio.module;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The plugin's shared services, keyed by type, so one module can find another's service
 * without holding a reference to the module itself.
 */
public final class Services {

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    /** Registers a service; a second registration of the same type replaces the first. */
    public <T> void register(Class<T> type, T service) {
        services.put(type, service);
    }

    /** The service of this type, or empty when its module is off or not yet enabled. */
    public <T> Optional<T> get(Class<T> type) {
        return Optional.ofNullable(type.cast(services.get(type)));
    }

    public void clear() {
        services.clear();
    }
}
