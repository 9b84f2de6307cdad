/*
 * Lets operators list, teleport to and delete any player's saved homes. Both the plain command and
 * sethome's "admin" form pass through one dispatcher. The dispatcher checks the config switch and
 * the sender's rights, then routes to a subcommand handler. Teleport and delete share a resolver
 * that accepts either a player and a home, or a bare home name owned by exactly one player.
 * Players are looked up only among those with saved homes, and all home data goes through the
 * HomeManager taken from the plugin at construction.
 */
package com.soltara.commands;

import com.soltara.SoltaRa;
import com.soltara.data.HomeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HomeAdminCommand implements CommandExecutor, TabCompleter {

    private final SoltaRa plugin;
    /**
     * This is read from the plugin once, so the plugin must have created its HomeManager before
     * this object is built.
     */
    private final HomeManager homeManager;

    public HomeAdminCommand(SoltaRa plugin) {
        this.plugin = plugin;
        this.homeManager = plugin.getHomeManager();
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
            @NotNull String label, @NotNull String[] args) {
        // The label as typed, which may be an alias, becomes the usage prefix, so the help lines
        // repeat what the sender used.
        return handle(sender, args, "/" + label);
    }

    /**
     * Returns false without messaging unless args[0] is "admin" in any case. The remaining args
     * shift down one slot: [admin, tp, Bob, base] becomes [tp, Bob, base] and is dispatched with
     * the prefix "/sethome admin".
     */
    public boolean handleSetHomeAdmin(@NotNull CommandSender sender, @NotNull String[] args) {
        if (args.length < 1 || !args[0].equalsIgnoreCase("admin")) {
            return false;
        }

        // args.length is at least 1 here, so the copy length is never negative. A bare "admin"
        // yields an empty array, which handle answers with the usage list.
        String[] adminArgs = new String[args.length - 1];
        System.arraycopy(args, 1, adminArgs, 0, adminArgs.length);
        return handle(sender, adminArgs, "/sethome admin");
    }

    private boolean handle(CommandSender sender, String[] args, String usagePrefix) {
        if (!plugin.isCommandEnabled("homeadmin")) {
            sender.sendMessage(Component.text("This command is disabled.", NamedTextColor.RED));
            return true;
        }

        // Both conditions are required. An op without soltara.homeadmin is refused, and so is a
        // holder of the permission who is not op.
        if (!sender.isOp() || !sender.hasPermission("soltara.homeadmin")) {
            sender.sendMessage(Component.text("Only server operators can use this command.", NamedTextColor.RED));
            return true;
        }

        if (args.length == 0) {
            sendUsage(sender, usagePrefix);
            return true;
        }

        // Matching ignores case and accepts the aliases teleport, del and remove. Unknown input
        // prints usage but still returns true, so Bukkit does not also print the plugin.yml usage.
        return switch (args[0].toLowerCase()) {
            case "list" -> handleList(sender, args);
            case "tp", "teleport" -> handleTeleport(sender, args);
            case "delete", "del", "remove" -> handleDelete(sender, args);
            default -> {
                sendUsage(sender, usagePrefix);
                yield true;
            }
        };
    }

    private boolean handleList(CommandSender sender, String[] args) {
        if (args.length >= 2) {
            // Only owners of at least one home can be found, so an unknown name and a player with
            // no homes get the same reply.
            UUID playerUuid = findPlayerUuid(args[1]);
            if (playerUuid == null) {
                sender.sendMessage(Component.text("No saved homes found for player \"" + args[1] + "\".", NamedTextColor.RED));
                return true;
            }

            sendPlayerHomes(sender, playerUuid);
            return true;
        }

        // Each owner gets one line with their homes joined by commas, for example "- Alice: base,
        // farm".
        Map<UUID, Set<String>> allHomes = homeManager.getAllHomeNames();
        if (allHomes.isEmpty()) {
            sender.sendMessage(Component.text("No homes have been saved yet.", NamedTextColor.YELLOW));
            return true;
        }

        sender.sendMessage(Component.text("Saved homes:", NamedTextColor.GREEN));
        allHomes.forEach((uuid, homes) -> sender.sendMessage(
                Component.text("- ", NamedTextColor.GRAY)
                        .append(Component.text(getPlayerDisplayName(uuid), NamedTextColor.GOLD))
                        .append(Component.text(": " + String.join(", ", homes), NamedTextColor.YELLOW))));
        return true;
    }

    private boolean handleTeleport(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("Only players can teleport to homes.", NamedTextColor.RED));
            return true;
        }

        // A minimum of 2 means the subcommand plus at least a home name.
        HomeTarget target = resolveHomeTarget(sender, args, 2, "/homeadmin tp <home> or /homeadmin tp <player> <home>");
        if (target == null) {
            return true;
        }

        // The message is sent from the completion callback, so this method returns true before the
        // teleport has finished.
        player.teleportAsync(target.location()).thenAccept(success -> {
            if (success) {
                player.sendMessage(Component.text("Teleported to ", NamedTextColor.GREEN)
                        .append(Component.text(target.homeName(), NamedTextColor.GOLD))
                        .append(Component.text(" owned by ", NamedTextColor.GREEN))
                        .append(Component.text(getPlayerDisplayName(target.ownerUuid()), NamedTextColor.GOLD))
                        .append(Component.text(".", NamedTextColor.GREEN)));
            } else {
                player.sendMessage(Component.text("Failed to teleport to that home.", NamedTextColor.RED));
            }
        });
        return true;
    }

    private boolean handleDelete(CommandSender sender, String[] args) {
        HomeTarget target = resolveHomeTarget(sender, args, 2, "/homeadmin delete <home> or /homeadmin delete <player> <home>");
        if (target == null) {
            return true;
        }

        // The confirmation waits for the delete future and is then scheduled with runTask, which
        // sends it on the server's main thread. If the future completes exceptionally, thenRun
        // skips it and the sender hears nothing.
        homeManager.deleteHome(target.ownerUuid(), target.homeName()).thenRun(() ->
                plugin.getServer().getScheduler().runTask(plugin, () -> sender.sendMessage(
                        Component.text("Deleted ", NamedTextColor.GREEN)
                                .append(Component.text(target.homeName(), NamedTextColor.GOLD))
                                .append(Component.text(" owned by ", NamedTextColor.GREEN))
                                .append(Component.text(getPlayerDisplayName(target.ownerUuid()), NamedTextColor.GOLD))
                                .append(Component.text(".", NamedTextColor.GREEN)))));
        return true;
    }

    /**
     * On every failure this messages the sender and returns null, so callers only need to return
     * true. With 3 or more args, args[1] is the owner and args[2] the home, and any extra args are
     * ignored. With exactly 2, args[1] is a home name searched across all players.
     */
    private HomeTarget resolveHomeTarget(CommandSender sender, String[] args, int minimumLength, String usage) {
        if (args.length < minimumLength) {
            sender.sendMessage(Component.text("Usage: " + usage, NamedTextColor.RED));
            return null;
        }

        if (args.length >= 3) {
            UUID playerUuid = findPlayerUuid(args[1]);
            if (playerUuid == null) {
                sender.sendMessage(Component.text("No saved homes found for player \"" + args[1] + "\".", NamedTextColor.RED));
                return null;
            }

            Location location = homeManager.getHome(playerUuid, args[2]);
            if (location == null) {
                sender.sendMessage(Component.text("That player does not have a home named \"" + args[2] + "\".", NamedTextColor.RED));
                return null;
            }

            return new HomeTarget(playerUuid, args[2], location);
        }

        Map<UUID, Location> matches = homeManager.findHomesByName(args[1]);
        if (matches.isEmpty()) {
            sender.sendMessage(Component.text("No homes named \"" + args[1] + "\" were found.", NamedTextColor.RED));
            return null;
        }

        // If Alice and Bob both own "base", "tp base" lists both owners and asks for the player
        // form rather than picking one.
        if (matches.size() > 1) {
            sender.sendMessage(Component.text("More than one player has a home named \""
                    + args[1] + "\". Use the player name too.", NamedTextColor.RED));
            matches.keySet().forEach(uuid -> sender.sendMessage(
                    Component.text("- ", NamedTextColor.GRAY)
                            .append(Component.text(getPlayerDisplayName(uuid), NamedTextColor.GOLD))));
            return null;
        }

        // Exactly one entry is left, so the first element is the match. The home name kept is
        // args[1] as typed.
        Map.Entry<UUID, Location> match = matches.entrySet().iterator().next();
        return new HomeTarget(match.getKey(), args[1], match.getValue());
    }

    private void sendPlayerHomes(CommandSender sender, UUID playerUuid) {
        Set<String> homes = homeManager.getHomeNames(playerUuid);
        if (homes.isEmpty()) {
            sender.sendMessage(Component.text("No saved homes found for " + getPlayerDisplayName(playerUuid) + ".", NamedTextColor.RED));
            return;
        }

        sender.sendMessage(Component.text("Homes for ", NamedTextColor.GREEN)
                .append(Component.text(getPlayerDisplayName(playerUuid), NamedTextColor.GOLD))
                .append(Component.text(": " + String.join(", ", homes), NamedTextColor.YELLOW)));
    }

    /**
     * Scans owners in order, and the first one whose display name or UUID string equals the input,
     * ignoring case, wins. Because display names fall back to the UUID string, a player with no
     * known name can still be named by UUID.
     */
    private UUID findPlayerUuid(String name) {
        for (UUID uuid : homeManager.getAllPlayersWithHomes()) {
            if (getPlayerDisplayName(uuid).equalsIgnoreCase(name) || uuid.toString().equalsIgnoreCase(name)) {
                return uuid;
            }
        }
        return null;
    }

    /**
     * getName can return null when the server has no name for the UUID. The UUID string stands in,
     * so messages and matching always have text.
     */
    private String getPlayerDisplayName(UUID uuid) {
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
        String name = offlinePlayer.getName();
        return name == null ? uuid.toString() : name;
    }

    private void sendUsage(CommandSender sender, String usagePrefix) {
        sender.sendMessage(Component.text("Usage:", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text(usagePrefix + " list [player]", NamedTextColor.GRAY));
        sender.sendMessage(Component.text(usagePrefix + " tp <home>", NamedTextColor.GRAY));
        sender.sendMessage(Component.text(usagePrefix + " tp <player> <home>", NamedTextColor.GRAY));
        sender.sendMessage(Component.text(usagePrefix + " delete <home>", NamedTextColor.GRAY));
        sender.sendMessage(Component.text(usagePrefix + " delete <player> <home>", NamedTextColor.GRAY));
    }

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
            @NotNull String alias, @NotNull String[] args) {
        // Suggestions require only op status and the enabled switch. The soltara.homeadmin
        // permission is checked only when the command runs.
        if (!sender.isOp() || !plugin.isCommandEnabled("homeadmin")) {
            return List.of();
        }

        if (args.length == 1) {
            // Only tp, list and delete are offered, not aliases. The typed text is lowercased, so
            // "T" suggests tp.
            return List.of("list", "tp", "delete").stream()
                    .filter(option -> option.startsWith(args[0].toLowerCase()))
                    .toList();
        }

        // The second slot may be a player or a bare home name, so all owner names and all home
        // names are pooled. Duplicates are dropped, and the rest are filtered by case-insensitive
        // prefix.
        if (args.length == 2 && Set.of("list", "tp", "delete").contains(args[0].toLowerCase())) {
            List<String> suggestions = new ArrayList<>();
            homeManager.getAllPlayersWithHomes().forEach(uuid -> suggestions.add(getPlayerDisplayName(uuid)));
            homeManager.getAllHomeNames().values().forEach(suggestions::addAll);
            return suggestions.stream()
                    .distinct()
                    .filter(option -> option.toLowerCase().startsWith(args[1].toLowerCase()))
                    .toList();
        }

        // Suggests the homes of the player named in slot two, or nothing if that name matches no
        // owner.
        if (args.length == 3 && Set.of("tp", "delete").contains(args[0].toLowerCase())) {
            UUID playerUuid = findPlayerUuid(args[1]);
            if (playerUuid == null) {
                return List.of();
            }
            return homeManager.getHomeNames(playerUuid).stream()
                    .filter(home -> home.toLowerCase().startsWith(args[2].toLowerCase()))
                    .toList();
        }

        return List.of();
    }

    /**
     * Bundles the owner, the home name and its stored location so teleport and delete act on one
     * resolved home.
     */
    private record HomeTarget(UUID ownerUuid, String homeName, Location location) {
    }
}
