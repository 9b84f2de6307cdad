// Stand-in for the Paper server API (only what SoltaRa calls); the real server supplies this type.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    void sendMessage(Component message);

    String getName();

    boolean isOp();

    boolean hasPermission(String name);
}
