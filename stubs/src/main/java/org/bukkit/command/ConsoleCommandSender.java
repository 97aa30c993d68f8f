// Stand-in for the Paper API: the server console as a command sender; it holds every permission.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

import standin.Out;

public class ConsoleCommandSender implements CommandSender {

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String node) {
        return true;
    }

    @Override
    public void sendMessage(Component message) {
        Out.println("[console] " + Out.plain(message));
    }
}
