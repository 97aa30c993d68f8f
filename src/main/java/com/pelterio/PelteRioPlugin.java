/*
 * Starts the plugin. It copies default config and bundled files into the data folder without
 * overwriting, builds the shared Services, loads messages for the configured languages, then
 * registers five modules and enables them before binding /pelterio. Messages asks resolveLanguage
 * for each recipient's language. The languages list is re-read from config on every call, so a
 * reload picks up edits. Shutdown disables modules and then clears services, and skips either one
 * that was never created.
 */
package com.pelterio;

import com.pelterio.config.Messages;
import com.pelterio.module.ModuleManager;
import com.pelterio.module.Services;
import com.pelterio.modules.dragon.DragonModule;
import com.pelterio.modules.end.EndModule;
import com.pelterio.modules.gateway.GatewayModule;
import com.pelterio.modules.reset.ResetModule;
import com.pelterio.modules.worlds.WorldsModule;
import com.pelterio.util.TimeFormat;

import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point. Owns the shared services, loads configuration, and wires
 * up every module.
 *
 * <p>Modules are registered in {@link #onEnable()}.</p>
 */
public final class PelteRioPlugin extends JavaPlugin {

    private Messages messages;
    private Services services;
    private ModuleManager modules;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        saveBundledDefaults();

        services = new Services();

        // An absent key gives "en", and Messages also turns a blank value into "en".
        messages = new Messages(this, getConfig().getString("default-language", "en"));
        messages.setLanguageResolver(this::resolveLanguage);
        messages.load(languages());

        modules = new ModuleManager(this);
        modules.register(new WorldsModule());
        modules.register(new ResetModule());
        modules.register(new EndModule());
        modules.register(new DragonModule());
        modules.register(new GatewayModule());
        modules.enableAll();

        new PelteRioCommand(this).register("pelterio");

        getLogger().info("PelteRio enabled with modules: "
                + (modules.activeIds().isEmpty() ? "none" : String.join(", ", modules.activeIds())));
    }

    @Override
    public void onDisable() {
        if (modules != null) modules.disableAll();
        if (services != null) services.clear();
    }

    /** Reloads configuration and messages, then tells every module to reload. */
    public void reloadEverything() {
        // The config must be reloaded first because languages() reads it when messages are
        // reloaded.
        reloadConfig();
        messages.load(languages());
        modules.reloadAll();
    }

    private List<String> languages() {
        List<String> configured = getConfig().getStringList("languages");
        // An empty or absent "languages" list means English and Dutch.
        return configured.isEmpty() ? List.of("en", "nl") : configured;
    }

    /** Resolves a per-player language from a permission, else the client locale. */
    private String resolveLanguage(CommandSender sender) {
        if (sender instanceof Player player) {
            // The first permission in configured order wins. With [en, nl], a player holding both
            // pelterio.lang.en and pelterio.lang.nl gets "en".
            for (String code : languages()) {
                if (player.hasPermission("pelterio.lang." + code)) return code;
            }
            if (getConfig().getBoolean("use-client-locale", true)) {
                // Only the language part is used, so a locale of nl_NL yields "nl". Messages uses
                // the default if that code is not loaded.
                return player.locale().getLanguage();
            }
        }
        // Console senders, and players when client locale is off, get null, which Messages treats
        // as the default language.
        return null;
    }

    private void saveBundledDefaults() {
        for (String resource : List.of(
                "lang/messages_en.yml",
                "lang/messages_nl.yml",
                "worlds.yml",
                "resets.yml",
                "end.yml",
                "dragon.yml",
                "gateway.yml"
        )) {
            // Resources absent from the jar are skipped because saveResource rejects them.
            if (getResource(resource) != null) {
                saveResource(resource, false); // never overwrite an existing file
            }
        }
    }

    public Messages messages() {
        return messages;
    }

    public Services services() {
        return services;
    }

    public ModuleManager modules() {
        return modules;
    }

    /** Formats seconds using the shared, localised duration vocabulary. */
    public String formatDuration(CommandSender viewer, long seconds) {
        // Each unit label is resolved in the viewer's own language.
        return TimeFormat.compact(seconds, Map.of(
                "day", messages.text(viewer, "time.day"),
                "hour", messages.text(viewer, "time.hour"),
                "minute", messages.text(viewer, "time.minute"),
                "second", messages.text(viewer, "time.second")
        ));
    }
}
