// Stand-in for the Paper server API (only what SoltaRa calls); the real server supplies this type.
package org.bukkit.command;

import org.jetbrains.annotations.NotNull;

public interface CommandExecutor {
    boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
            @NotNull String[] args);
}
