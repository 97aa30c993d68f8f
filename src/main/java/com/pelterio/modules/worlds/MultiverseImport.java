package com.pelterio.modules.worlds;

import com.pelterio.util.Environments;
import com.pelterio.util.WorldNames;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.Difficulty;
import org.bukkit.World;
import org.bukkit.WorldType;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads Multiverse-Core's {@code worlds.yml} for a one-time import of its worlds.
 *
 * <p>Lines that start with a serialized type marker ({@code ==:}) are dropped
 * before the file is parsed, so typed entries are read as plain sections.
 */
public final class MultiverseImport {

    private MultiverseImport() {
    }

    /**
     * The worlds Multiverse is managing, or an empty list when its registry is absent or unreadable.
     */
    public static List<ManagedWorld> read(File pluginsFolder, Logger logger) {
        // The path is fixed: plugins/Multiverse-Core/worlds.yml.
        File registry = new File(pluginsFolder, "Multiverse-Core" + File.separator + "worlds.yml");
        if (!registry.isFile()) {
            return List.of();
        }

        YamlConfiguration config = loadWithoutSerializedTypes(registry, logger);
        if (config == null) {
            return List.of();
        }

        // Worlds may be nested under a top-level "worlds" section or sit at the root; accept both shapes.
        ConfigurationSection root = config.getConfigurationSection("worlds");
        // With no "worlds" section, every top-level key is tried as a world name.
        if (root == null) {
            root = config;
        }

        List<ManagedWorld> imported = new ArrayList<>();
        for (String name : root.getKeys(false)) {
            ConfigurationSection section = root.getConfigurationSection(name);
            // Entries that are not sections, have invalid names or lack an environment are skipped
            // without a log line. Only an unparseable environment is logged.
            if (section == null || !WorldNames.isValid(name) || !section.isSet("environment")) {
                continue;
            }
            World.Environment environment = Environments.parseStrict(section.getString("environment", ""));
            if (environment == null) {
                // An unrecognised environment cannot be adopted safely; say what was skipped and why.
                logger.warning("Multiverse import: skipping '" + name + "', unrecognised environment '"
                        + section.getString("environment") + "'.");
                continue;
            }

            String generator = section.getString("generator", "");
            // The literal text "null", in any case, is treated as no generator, the same as a
            // missing key.
            if (generator == null || generator.equalsIgnoreCase("null")) {
                generator = "";
            }
            // Multiverse writes its values as quoted strings ('4242', 'true'), so they are read as
            // text, which takes plain values too. An absent value stays null, kept apart from a
            // stored 0 or false, so unset values are not forced onto the world.
            Long seed = parseSeed(section.getString("seed", ""));
            Boolean pvp = section.isSet("pvp") ? Boolean.parseBoolean(section.getString("pvp").trim()) : null;
            // A missing or unknown difficulty becomes null instead of failing the entry.
            Difficulty difficulty = parseDifficulty(section.getString("difficulty", ""));

            // Every imported world is registered with autoload on.
            imported.add(new ManagedWorld(name, environment, WorldType.NORMAL, seed, generator, true, false,
                    false, pvp, difficulty, null));
        }
        // The returned list is unmodifiable.
        return List.copyOf(imported);
    }

    private static Long parseSeed(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException ignored) {
            // A seed that is not a number counts as absent, as a missing one does.
            return null;
        }
    }

    private static Difficulty parseDifficulty(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return Difficulty.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static YamlConfiguration loadWithoutSerializedTypes(File registry, Logger logger) {
        try {
            StringBuilder sanitised = new StringBuilder();
            for (String line : Files.readAllLines(registry.toPath(), StandardCharsets.UTF_8)) {
                // Trimming first also drops indented markers. Only whole lines starting with "==:"
                // are removed, and the rest of the entry stays.
                if (line.trim().startsWith("==:")) {
                    continue;
                }
                sanitised.append(line).append('\n');
            }
            YamlConfiguration config = new YamlConfiguration();
            config.loadFromString(sanitised.toString());
            return config;
        } catch (Exception e) {
            logger.warning("Skipping the one-time Multiverse import, could not read "
                    + registry.getName() + ": " + e.getMessage());
            return null;
        }
    }
}
