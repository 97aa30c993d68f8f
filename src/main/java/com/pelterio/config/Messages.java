package com.pelterio.config;

import com.pelterio.util.Text;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Central, localisable message store.
 *
 * <p>A message is looked up in this order:</p>
 * <ol>
 *   <li>the requested language's file in the data folder</li>
 *   <li>the requested language's file bundled in the jar</li>
 *   <li>the same lookup in the configured default language</li>
 * </ol>
 * <p>so a missing key in a partial translation falls back cleanly instead of
 * leaking a raw key to players.</p>
 *
 * <p>Per-player language can be resolved through the pluggable
 * {@link LanguageResolver} (for example a permission node or the client locale).</p>
 */
public final class Messages {

    /** Resolves the language a given recipient should be served. */
    @FunctionalInterface
    public interface LanguageResolver {
        /** Returns a language code (e.g. {@code nl}), or {@code null} to use the default. */
        String codeFor(CommandSender sender);
    }

    private final Plugin plugin;

    /** Loaded languages, keyed by language code. */
    private final Map<String, YamlConfiguration> live = new HashMap<>();
    /**
     * Holds only languages that have a file in the jar. A code can be in live without being here.
     */
    private final Map<String, YamlConfiguration> bundled = new HashMap<>();

    private final String defaultLanguage;
    private LanguageResolver languageResolver = sender -> null;

    private String prefix = "";

    public Messages(Plugin plugin, String defaultLanguage) {
        this.plugin = plugin;
        // A null or blank setting falls back to "en".
        this.defaultLanguage = defaultLanguage == null || defaultLanguage.isBlank() ? "en" : defaultLanguage;
    }

    public void setLanguageResolver(LanguageResolver resolver) {
        // Null is ignored and the previous resolver stays.
        if (resolver != null) this.languageResolver = resolver;
    }

    /** Loads the data-folder and bundled message files for every given language code. */
    public void load(List<String> languages) {
        // Cleared first so languages removed from the config on reload stop resolving.
        live.clear();
        bundled.clear();

        for (String code : languages) {
            // Stored even when the data-folder file is absent, since loadConfiguration then gives
            // an empty config. Every listed code therefore counts as loaded.
            live.put(code, loadLive(code));

            YamlConfiguration bundledConfig = loadBundled(code);
            if (bundledConfig != null) bundled.put(code, bundledConfig);
        }

        // The prefix always comes from the default language, never per recipient. Without a prefix
        // key, raw returns the missing: marker, which is mapped to "".
        prefix = raw(defaultLanguage, "prefix");
        if (prefix.startsWith("missing:")) prefix = "";
    }

    /** Returns the loaded language codes. */
    public List<String> loadedLanguages() {
        // HashMap keys, so the order is unspecified.
        return List.copyOf(live.keySet());
    }

    public String defaultLanguage() {
        return defaultLanguage;
    }

    private YamlConfiguration loadLive(String code) {
        File file = new File(plugin.getDataFolder(), "lang/messages_" + code + ".yml");
        return YamlConfiguration.loadConfiguration(file);
    }

    private YamlConfiguration loadBundled(String code) {
        try (InputStream in = plugin.getResource("lang/messages_" + code + ".yml")) {
            // Returns null when the jar has no file for this code or reading fails. Such a
            // language is then served only from the data folder.
            if (in == null) return null;
            return YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the language code that should be used for {@code sender},
     * guaranteed to exist in the loaded set (otherwise the default).
     */
    public String languageOf(CommandSender sender) {
        return languageCode(sender);
    }

    /**
     * Returns the language code that should be used for {@code sender},
     * guaranteed to exist in the loaded set (otherwise the default). The
     * resolver is consulted on each call.
     */
    private String languageCode(CommandSender sender) {
        String code = languageResolver.codeFor(sender);
        // Unloaded codes fall back to the default. For example, client locale "de" with only en
        // and nl loaded gives the default.
        if (code != null && (live.containsKey(code) || bundled.containsKey(code))) {
            return code;
        }
        return defaultLanguage;
    }

    /**
     * Raw message for {@code sender}'s language, with cascading fallback:
     * data folder → bundled → default language → a visible {@code missing:path}
     * marker rather than a crash.
     */
    public String raw(CommandSender sender, String path) {
        return raw(languageCode(sender), path);
    }

    /** Raw message for an explicit language code, with the same fallback chain. */
    public String raw(String code, String path) {
        YamlConfiguration config = live.get(code);
        // isString skips keys holding a list or number, so those fall through to the next source.
        if (config != null && config.isString(path)) return config.getString(path);

        config = bundled.get(code);
        if (config != null && config.isString(path)) return config.getString(path);

        // Recursion stops at the default language, at most one level deep. If the default is not
        // loaded either, the marker is returned.
        if (!code.equals(defaultLanguage)) {
            return raw(defaultLanguage, path);
        }
        return "missing:" + path;
    }

    private List<String> rawList(String code, String path) {
        YamlConfiguration config = live.get(code);
        if (config != null && config.isList(path)) return config.getStringList(path);

        config = bundled.get(code);
        if (config != null && config.isList(path)) return config.getStringList(path);

        if (!code.equals(defaultLanguage)) {
            return rawList(defaultLanguage, path);
        }
        // List lookups end with an empty list, not a missing: marker, so a missing key sends
        // nothing.
        return List.of();
    }

    /** Formatted text for {@code sender}'s language, placeholders applied. */
    public String text(CommandSender sender, String path) {
        return text(sender, path, Map.of());
    }

    public String text(CommandSender sender, String path, Map<String, String> placeholders) {
        return Text.replace(raw(languageCode(sender), path), placeholders);
    }

    /** Formatted text for an explicit language code. */
    public String textIn(String code, String path, Map<String, String> placeholders) {
        return Text.replace(raw(code, path), placeholders);
    }

    /** Formatted multi-line text for {@code sender}'s language. */
    public List<String> lines(CommandSender sender, String path) {
        return lines(sender, path, Map.of());
    }

    public List<String> lines(CommandSender sender, String path, Map<String, String> placeholders) {
        return linesIn(languageCode(sender), path, placeholders);
    }

    /** Formatted multi-line text for an explicit language code. */
    public List<String> linesIn(String code, String path, Map<String, String> placeholders) {
        List<String> source = rawList(code, path);
        List<String> result = new ArrayList<>(source.size());
        for (String line : source) {
            result.add(Text.replace(line, placeholders));
        }
        return result;
    }

    /** Component for {@code sender}, with the configured {@code prefix} prepended. */
    public Component get(CommandSender sender, String path) {
        return get(sender, path, Map.of());
    }

    public Component get(CommandSender sender, String path, Map<String, String> placeholders) {
        // The prefix is added after placeholders are applied, so placeholders inside the prefix
        // are never replaced.
        return Text.component(prefix + text(sender, path, placeholders));
    }

    /** Component without the {@code prefix}. */
    public Component bare(CommandSender sender, String path, Map<String, String> placeholders) {
        return Text.component(text(sender, path, placeholders));
    }

    /** Sends a prefixed message to {@code sender}. */
    public void send(CommandSender sender, String path) {
        sender.sendMessage(get(sender, path));
    }

    public void send(CommandSender sender, String path, Map<String, String> placeholders) {
        sender.sendMessage(get(sender, path, placeholders));
    }

    /** Sends a multi-line message (no per-line prefix) to {@code sender}. */
    public void sendList(CommandSender sender, String path, Map<String, String> placeholders) {
        // No prefix on any line, unlike send.
        for (String line : lines(sender, path, placeholders)) {
            sender.sendMessage(Text.component(line));
        }
    }

    /** Sends an action-bar message to {@code player} in their language. */
    public void actionBar(Player player, String path, Map<String, String> placeholders) {
        // Uses bare, so action bars never carry the prefix.
        player.sendActionBar(bare(player, path, placeholders));
    }

    /**
     * Broadcasts to every online player in their own language and sends a
     * copy in the default language to the console.
     */
    public void broadcast(String path, Map<String, String> placeholders) {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            send(player, path, placeholders);
        }
        // The console copy is always in the default language; the resolver is not consulted.
        plugin.getServer().getConsoleSender()
                .sendMessage(Text.component(prefix + textIn(defaultLanguage, path, placeholders)));
    }

    public String prefix() {
        return prefix;
    }
}
