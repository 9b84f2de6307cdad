package com.soltara.commands;

import com.soltara.SoltaRa;
import com.soltara.data.AfkManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * /afk toggles the sender's AFK state; the manager announces the change.
 */
public class AfkCommand implements CommandExecutor {

    private final SoltaRa plugin;
    private final AfkManager afkManager;

    public AfkCommand(SoltaRa plugin) {
        this.plugin = plugin;
        // Read once here, so SoltaRa must create the AfkManager before this command.
        this.afkManager = plugin.getAfkManager();
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
            @NotNull String label, @NotNull String[] args) {
        if (!plugin.isCommandEnabled("afk")) {
            sender.sendMessage(Component.text("This command is disabled.", NamedTextColor.RED));
            return true;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("This command can only be used by players.", NamedTextColor.RED));
            return true;
        }

        // The new state is the opposite of the current one, so two calls leave the player as they
        // started.
        afkManager.setAfk(player, !afkManager.isAfk(player));
        return true;
    }
}
