// Stand-in for the Paper API: what any plug-in offers the server and other code.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {

    String getName();

    PluginMeta getPluginMeta();

    Server getServer();

    Logger getLogger();

    File getDataFolder();

    InputStream getResource(String path);

    FileConfiguration getConfig();

    boolean isEnabled();

    void onEnable();

    void onDisable();
}
