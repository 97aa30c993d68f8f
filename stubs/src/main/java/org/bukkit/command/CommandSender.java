// Stand-in for the Paper API: whoever runs a command, a player or the console.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

public interface CommandSender extends Audience {

    String getName();

    boolean hasPermission(String node);

    @Override
    void sendMessage(Component message);
}
