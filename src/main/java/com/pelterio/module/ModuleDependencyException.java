package com.pelterio.module;

/**
 * Thrown by a {@link Module#enable(com.pelterio.PelteRioPlugin)} implementation when
 * it cannot start because something it depends on is missing.
 *
 * <p>{@link ModuleManager} logs a concise warning for it and leaves the module inactive,
 * instead of treating it as an unexpected error.
 */
public final class ModuleDependencyException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what is missing, phrased for an operator
     */
    public ModuleDependencyException(String message) {
        // The message is logged right after the module id, so it should name what is missing.
        super(message);
    }
}
