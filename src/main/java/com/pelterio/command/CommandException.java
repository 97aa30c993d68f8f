package com.pelterio.command;

import java.util.Map;

/**
 * Thrown by a command to report a user-facing problem. The message is a
 * {@link com.pelterio.config.Messages} key, so the response is localised
 * by the central message system rather than hard-coded here.
 */
public final class CommandException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so the placeholders are lost if the exception is serialized.
     */
    private final transient Map<String, String> placeholders;

    public CommandException(String messageKey) {
        this(messageKey, Map.of());
    }

    public CommandException(String messageKey, Map<String, String> placeholders) {
        super(messageKey);
        // Copied so later changes to the caller's map do not leak in. Map.copyOf rejects null keys
        // and values.
        this.placeholders = placeholders == null ? Map.of() : Map.copyOf(placeholders);
    }

    public String messageKey() {
        // The message key is stored as the exception message.
        return getMessage();
    }

    public Map<String, String> placeholders() {
        return placeholders;
    }
}
