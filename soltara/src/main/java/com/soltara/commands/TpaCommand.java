package com.soltara.commands;

import com.soltara.SoltaRa;
import com.soltara.data.TpaManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Serves /tpa, /tpahere, /tpaccept and /tpdeny. Requests are stored by TpaManager under the
 * target, who answers them.
 */
public class TpaCommand implements CommandExecutor {

    private final SoltaRa plugin;
    private final TpaManager tpaManager;

    public TpaCommand(SoltaRa plugin) {
        this.plugin = plugin;
        this.tpaManager = plugin.getTpaManager();
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
            @NotNull String label, @NotNull String[] args) {
        String commandName = command.getName().toLowerCase();
        if (!plugin.isCommandEnabled(commandName)) {
            sender.sendMessage(Component.text("This command is disabled.", NamedTextColor.RED));
            return true;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("This command can only be used by players.", NamedTextColor.RED));
            return true;
        }

        switch (commandName) {
            case "tpa" -> handleRequest(player, args, false);
            case "tpahere" -> handleRequest(player, args, true);
            case "tpaccept" -> handleAccept(player);
            case "tpdeny" -> handleDeny(player);
        }
        return true;
    }

    private void handleRequest(Player requester, String[] args, boolean tpaHere) {
        if (args.length == 0) {
            requester.sendMessage(Component.text("Usage: /" + (tpaHere ? "tpahere" : "tpa") + " <player>", NamedTextColor.RED));
            return;
        }

        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            requester.sendMessage(Component.text("Player \"", NamedTextColor.RED)
                    .append(Component.text(args[0], NamedTextColor.GOLD))
                    .append(Component.text("\" is not online.", NamedTextColor.RED)));
            return;
        }

        if (target.getUniqueId().equals(requester.getUniqueId())) {
            requester.sendMessage(Component.text("You cannot send a teleport request to yourself.", NamedTextColor.RED));
            return;
        }

        tpaManager.createRequest(requester, target, tpaHere);

        requester.sendMessage(Component.text("Teleport request sent to ", NamedTextColor.GREEN)
                .append(Component.text(target.getName(), NamedTextColor.GOLD))
                .append(Component.text(".", NamedTextColor.GREEN)));
        target.sendMessage(Component.text(requester.getName(), NamedTextColor.GOLD)
                .append(Component.text(tpaHere ? " wants you to teleport to them." : " wants to teleport to you.",
                        NamedTextColor.YELLOW)));
        target.sendMessage(Component.text("Type ", NamedTextColor.YELLOW)
                .append(Component.text("/tpaccept", NamedTextColor.GOLD))
                .append(Component.text(" to accept or ", NamedTextColor.YELLOW))
                .append(Component.text("/tpdeny", NamedTextColor.GOLD))
                .append(Component.text(" to deny.", NamedTextColor.YELLOW)));
    }

    private void handleAccept(Player target) {
        TpaManager.TpaRequest request = tpaManager.getRequest(target);
        if (request == null) {
            target.sendMessage(Component.text("You have no pending teleport request.", NamedTextColor.RED));
            return;
        }

        tpaManager.removeRequest(target);
        Player requester = Bukkit.getPlayer(request.getRequesterUuid());
        if (requester == null) {
            target.sendMessage(Component.text("The player who sent that request is no longer online.", NamedTextColor.RED));
            return;
        }

        // A /tpa brings the requester to the target; a /tpahere brings the target to the requester.
        Player traveller = request.isTpaHere() ? target : requester;
        Player destination = request.isTpaHere() ? requester : target;

        traveller.teleportAsync(destination.getLocation()).thenAccept(success -> {
            if (success) {
                traveller.sendMessage(Component.text("Teleported to ", NamedTextColor.GREEN)
                        .append(Component.text(destination.getName(), NamedTextColor.GOLD))
                        .append(Component.text(".", NamedTextColor.GREEN)));
                destination.sendMessage(Component.text(traveller.getName(), NamedTextColor.GOLD)
                        .append(Component.text(" teleported to you.", NamedTextColor.GREEN)));
            } else {
                traveller.sendMessage(Component.text("Failed to teleport.", NamedTextColor.RED));
                destination.sendMessage(Component.text("Failed to teleport.", NamedTextColor.RED));
            }
        });
    }

    private void handleDeny(Player target) {
        TpaManager.TpaRequest request = tpaManager.getRequest(target);
        if (request == null) {
            target.sendMessage(Component.text("You have no pending teleport request.", NamedTextColor.RED));
            return;
        }

        tpaManager.removeRequest(target);
        target.sendMessage(Component.text("Teleport request denied.", NamedTextColor.YELLOW));

        Player requester = Bukkit.getPlayer(request.getRequesterUuid());
        if (requester != null) {
            requester.sendMessage(Component.text(target.getName(), NamedTextColor.GOLD)
                    .append(Component.text(" denied your teleport request.", NamedTextColor.RED)));
        }
    }
}
