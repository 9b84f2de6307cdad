package com.soltara.commands;

import com.soltara.SoltaRa;
import com.soltara.data.PlayerWarpManager;
import com.soltara.gui.PlayerWarpMenus;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * /pw opens the warp browser; /pw set <name> creates a warp at the player's position.
 */
public class PlayerWarpCommand implements CommandExecutor {

    private final SoltaRa plugin;
    private final PlayerWarpManager warpManager;
    private final PlayerWarpMenus warpMenus;

    public PlayerWarpCommand(SoltaRa plugin) {
        this.plugin = plugin;
        this.warpManager = plugin.getPlayerWarpManager();
        this.warpMenus = plugin.getPlayerWarpMenus();
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
            @NotNull String label, @NotNull String[] args) {
        if (!plugin.isCommandEnabled("pw")) {
            sender.sendMessage(Component.text("This command is disabled.", NamedTextColor.RED));
            return true;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("This command can only be used by players.", NamedTextColor.RED));
            return true;
        }

        if (args.length == 0) {
            warpMenus.openWarpBrowser(player);
        } else if (args.length == 2 && args[0].equalsIgnoreCase("set")) {
            handleSet(player, args[1]);
        } else {
            player.sendMessage(Component.text("Usage: /pw or /pw set <name>", NamedTextColor.RED));
        }
        return true;
    }

    private void handleSet(Player player, String warpName) {
        if (!player.hasPermission("soltara.pw.set")) {
            player.sendMessage(Component.text("You do not have permission to do that.", NamedTextColor.RED));
            return;
        }

        if (!warpManager.isValidWarpName(warpName)) {
            player.sendMessage(Component.text("Warp names can only use letters, numbers, underscores, and hyphens, max 32 characters.", NamedTextColor.RED));
            return;
        }

        UUID uuid = player.getUniqueId();
        if (!warpManager.canCreateWarp(uuid)) {
            player.sendMessage(Component.text("You have reached the maximum of ", NamedTextColor.RED)
                    .append(Component.text(String.valueOf(warpManager.getMaxWarps()), NamedTextColor.GOLD))
                    .append(Component.text(" warps.", NamedTextColor.RED)));
            return;
        }

        if (warpManager.hasWarp(warpName)) {
            player.sendMessage(Component.text("A warp with that name already exists.", NamedTextColor.RED));
            return;
        }

        // The name can still be taken between the check above and the async create, which then
        // returns false.
        warpManager.createWarp(uuid, warpName, player.getLocation()).thenAccept(created ->
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (created) {
                        player.sendMessage(Component.text("Warp ", NamedTextColor.GREEN)
                                .append(Component.text(warpName, NamedTextColor.GOLD))
                                .append(Component.text(" created.", NamedTextColor.GREEN)));
                    } else {
                        player.sendMessage(Component.text("A warp with that name already exists.", NamedTextColor.RED));
                    }
                }));
    }
}
