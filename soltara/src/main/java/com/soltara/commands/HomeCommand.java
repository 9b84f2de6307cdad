package com.soltara.commands;

import com.soltara.SoltaRa;
import com.soltara.data.HomeManager;

import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Serves /sethome, /home and /delhome for a player's own homes. "/sethome admin ..." is handed to
 * HomeAdminCommand.
 */
public class HomeCommand implements CommandExecutor {

    private final SoltaRa plugin;
    private final HomeManager homeManager;
    private final HomeAdminCommand homeAdminCommand;

    public HomeCommand(SoltaRa plugin) {
        this.plugin = plugin;
        this.homeManager = plugin.getHomeManager();
        // This is a separate instance from the registered /homeadmin executor. It holds only the
        // plugin and manager references, so both behave alike.
        this.homeAdminCommand = new HomeAdminCommand(plugin);
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
            @NotNull String label, @NotNull String[] args) {
        // getName gives the plugin.yml name, not the typed alias. Aliases therefore reach the
        // right branch and the right commands.<name> key.
        String commandName = command.getName().toLowerCase();
        if (!plugin.isCommandEnabled(commandName)) {
            sender.sendMessage(Component.text("This command is disabled.", NamedTextColor.RED));
            return true;
        }

        // Checked before the player check, since admin subcommands also work from the console.
        if (commandName.equals("sethome") && homeAdminCommand.handleSetHomeAdmin(sender, args)) {
            return true;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("This command can only be used by players.", NamedTextColor.RED));
            return true;
        }

        // There is no default branch because SoltaRa registers this executor only for sethome,
        // home and delhome.
        switch (commandName) {
            case "sethome" -> handleSetHome(player, args);
            case "home" -> handleHome(player, args);
            case "delhome" -> handleDelHome(player, args);
        }
        return true;
    }

    private void handleSetHome(Player player, String[] args) {
        if (args.length == 0) {
            player.sendMessage(Component.text("Usage: /sethome <name>", NamedTextColor.RED));
            return;
        }

        // Only the first word is the name, so "/sethome my base" saves a home called "my".
        String homeName = args[0];
        UUID uuid = player.getUniqueId();
        if (!homeManager.canSetNewHome(uuid, homeName)) {
            player.sendMessage(Component.text("You have reached the maximum of ", NamedTextColor.RED)
                    .append(Component.text(String.valueOf(homeManager.getMaxHomes()), NamedTextColor.GOLD))
                    .append(Component.text(" homes.", NamedTextColor.RED)));
            return;
        }

        // The confirmation is moved to the main thread with runTask after the save. If the future
        // fails, thenRun does not run and no message is sent.
        homeManager.setHome(uuid, homeName, player.getLocation()).thenRun(() ->
                plugin.getServer().getScheduler().runTask(plugin, () -> player.sendMessage(
                        Component.text("Home ", NamedTextColor.GREEN)
                                .append(Component.text(homeName, NamedTextColor.GOLD))
                                .append(Component.text(" set.", NamedTextColor.GREEN)))));
    }

    private void handleHome(Player player, String[] args) {
        if (args.length == 0) {
            // With no argument, /home lists the player's home names instead of teleporting.
            Set<String> homes = homeManager.getHomeNames(player.getUniqueId());
            if (homes.isEmpty()) {
                player.sendMessage(Component.text("You have no homes set.", NamedTextColor.YELLOW));
            } else {
                player.sendMessage(Component.text("Your homes", NamedTextColor.GREEN)
                        .append(Component.text(": " + String.join(", ", homes), NamedTextColor.YELLOW)));
            }
            return;
        }

        String homeName = args[0];
        Location location = homeManager.getHome(player.getUniqueId(), homeName);
        if (location == null) {
            sendNoSuchHome(player, homeName);
            return;
        }

        // The reply follows the teleport result rather than the request.
        player.teleportAsync(location).thenAccept(success -> {
            if (success) {
                player.sendMessage(Component.text("Teleported to ", NamedTextColor.GREEN)
                        .append(Component.text(homeName, NamedTextColor.GOLD))
                        .append(Component.text(".", NamedTextColor.GREEN)));
            } else {
                player.sendMessage(Component.text("Failed to teleport to that home.", NamedTextColor.RED));
            }
        });
    }

    private void handleDelHome(Player player, String[] args) {
        if (args.length == 0) {
            player.sendMessage(Component.text("Usage: /delhome <name>", NamedTextColor.RED));
            return;
        }

        String homeName = args[0];
        UUID uuid = player.getUniqueId();
        // Checked first so an unknown name gets a reply instead of a deletion request.
        if (!homeManager.hasHome(uuid, homeName)) {
            sendNoSuchHome(player, homeName);
            return;
        }

        homeManager.deleteHome(uuid, homeName).thenRun(() ->
                plugin.getServer().getScheduler().runTask(plugin, () -> player.sendMessage(
                        Component.text("Deleted home ", NamedTextColor.GREEN)
                                .append(Component.text(homeName, NamedTextColor.GOLD))
                                .append(Component.text(".", NamedTextColor.GREEN)))));
    }

    private void sendNoSuchHome(Player player, String homeName) {
        player.sendMessage(Component.text("You do not have a home named \"" + homeName + "\".", NamedTextColor.RED));
    }
}
