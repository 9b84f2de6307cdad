package com.soltara.commands;

import com.soltara.SoltaRa;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * /rtp teleports the player to a random safe spot around 0,0 of their current world, within that
 * dimension's radius.
 */
public class RtpCommand implements CommandExecutor {

    private static final int MAX_ATTEMPTS = 10;
    // The nether's bedrock roof is at y 127, so the search for open space starts just below it.
    private static final int NETHER_SEARCH_TOP = 126;

    private final SoltaRa plugin;
    private final int cooldownSeconds;
    private final int overworldRadius;
    private final int netherRadius;
    private final int endRadius;
    private final boolean overworldEnabled;
    private final boolean netherEnabled;
    private final boolean endEnabled;
    // Time of each player's last successful rtp. Written in the teleportAsync callback, which
    // Paper completes on the main thread.
    private final Map<UUID, Long> lastTeleports = new HashMap<>();

    public RtpCommand(SoltaRa plugin, int cooldownSeconds, int overworldRadius, int netherRadius, int endRadius,
            boolean overworldEnabled, boolean netherEnabled, boolean endEnabled) {
        this.plugin = plugin;
        this.cooldownSeconds = cooldownSeconds;
        this.overworldRadius = overworldRadius;
        this.netherRadius = netherRadius;
        this.endRadius = endRadius;
        this.overworldEnabled = overworldEnabled;
        this.netherEnabled = netherEnabled;
        this.endEnabled = endEnabled;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
            @NotNull String label, @NotNull String[] args) {
        if (!plugin.isCommandEnabled("rtp")) {
            sender.sendMessage(Component.text("This command is disabled.", NamedTextColor.RED));
            return true;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("This command can only be used by players.", NamedTextColor.RED));
            return true;
        }

        World world = player.getWorld();
        int radius;
        boolean enabled;
        // Any environment other than the nether and the end uses the overworld settings.
        switch (world.getEnvironment()) {
            case NETHER -> {
                radius = netherRadius;
                enabled = netherEnabled;
            }
            case THE_END -> {
                radius = endRadius;
                enabled = endEnabled;
            }
            default -> {
                radius = overworldRadius;
                enabled = overworldEnabled;
            }
        }

        if (!enabled) {
            player.sendMessage(Component.text("Random teleport is disabled in this dimension.", NamedTextColor.RED));
            return true;
        }

        UUID uuid = player.getUniqueId();
        Long lastTeleport = lastTeleports.get(uuid);
        if (lastTeleport != null) {
            long remainingMs = lastTeleport + cooldownSeconds * 1000L - System.currentTimeMillis();
            if (remainingMs > 0) {
                // Rounded up, so 0.2 seconds left still reads as 1 second.
                long remainingSeconds = (remainingMs + 999) / 1000;
                player.sendMessage(Component.text("You must wait " + remainingSeconds
                        + " seconds before using /rtp again.", NamedTextColor.RED));
                return true;
            }
        }

        Location destination = findSafeLocation(world, radius, player.getLocation());
        if (destination == null) {
            player.sendMessage(Component.text("Could not find a safe location. Please try again.", NamedTextColor.RED));
            return true;
        }

        player.teleportAsync(destination).thenAccept(success -> {
            if (success) {
                lastTeleports.put(uuid, System.currentTimeMillis());
                player.sendMessage(Component.text("Teleported to ", NamedTextColor.GREEN)
                        .append(Component.text(destination.getBlockX() + ", " + destination.getBlockY() + ", "
                                + destination.getBlockZ(), NamedTextColor.GOLD))
                        .append(Component.text(".", NamedTextColor.GREEN)));
            } else {
                player.sendMessage(Component.text("Failed to teleport.", NamedTextColor.RED));
            }
        });
        return true;
    }

    /**
     * Returns null when none of the attempts lands on safe ground. The current yaw and pitch are
     * kept.
     */
    private Location findSafeLocation(World world, int radius, Location current) {
        boolean nether = world.getEnvironment() == World.Environment.NETHER;
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
            int x = random.nextInt(-radius, radius + 1);
            int z = random.nextInt(-radius, radius + 1);
            Integer y = nether ? findNetherY(world, x, z) : findSurfaceY(world, x, z);
            if (y != null) {
                return new Location(world, x + 0.5, y, z + 0.5, current.getYaw(), current.getPitch());
            }
        }
        return null;
    }

    /**
     * Returns the y to stand at on top of the highest block, or null if that block is not solid
     * ground, e.g. the void in the end.
     */
    private Integer findSurfaceY(World world, int x, int z) {
        int y = world.getHighestBlockYAt(x, z);
        Material ground = world.getBlockAt(x, y, z).getType();
        if (!ground.isSolid() || ground == Material.WATER || ground == Material.LAVA) {
            return null;
        }
        return y + 1;
    }

    /**
     * Scans down from below the roof for two air blocks over solid ground, so the player is not
     * placed on top of the bedrock roof.
     */
    private Integer findNetherY(World world, int x, int z) {
        for (int y = NETHER_SEARCH_TOP; y >= world.getMinHeight() + 1; y--) {
            Material ground = world.getBlockAt(x, y - 1, z).getType();
            if (world.getBlockAt(x, y, z).getType().isAir()
                    && world.getBlockAt(x, y + 1, z).getType().isAir()
                    && ground.isSolid() && ground != Material.LAVA) {
                return y;
            }
        }
        return null;
    }
}
