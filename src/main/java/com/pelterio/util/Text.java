package com.pelterio.util;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

/** Placeholder filling and MiniMessage parsing for every text the plugin shows. */
public final class Text {

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    private Text() {
    }

    /** Fills every {@code {key}} in the template with its value; unknown placeholders stay. */
    public static String replace(String template, Map<String, String> placeholders) {
        if (template == null || placeholders == null || placeholders.isEmpty()) {
            return template;
        }
        String result = template;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            result = result.replace("{" + entry.getKey() + "}", String.valueOf(entry.getValue()));
        }
        return result;
    }

    public static Component component(String miniMessage) {
        return MINI_MESSAGE.deserialize(miniMessage == null ? "" : miniMessage);
    }

    public static List<Component> components(List<String> lines) {
        return lines.stream().map(Text::component).toList();
    }

    /** Item names and lore are italic by default in the client, so italic is switched off. */
    public static Component itemText(String miniMessage) {
        return component(miniMessage).decoration(TextDecoration.ITALIC, false);
    }
}
