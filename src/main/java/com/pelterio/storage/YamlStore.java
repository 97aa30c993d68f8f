package com.pelterio.storage;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * One YAML file under the plugin's data folder, held in memory between {@link #reload()} and
 * {@link #save()}.
 */
public final class YamlStore {

    private final Plugin plugin;
    private final File file;
    private YamlConfiguration config = new YamlConfiguration();

    /**
     * @param path the file's path relative to the data folder, e.g. {@code data/end-state.yml}
     */
    public YamlStore(Plugin plugin, String path) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), path);
    }

    public boolean exists() {
        return file.isFile();
    }

    /** Re-reads the file; a missing file gives an empty configuration. */
    public void reload() {
        config = YamlConfiguration.loadConfiguration(file);
    }

    public YamlConfiguration config() {
        return config;
    }

    /** Writes the configuration back, creating missing folders. A failure is logged, not thrown. */
    public void save() {
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Could not save " + file.getName() + ": " + e.getMessage());
        }
    }
}
