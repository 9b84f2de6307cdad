// Stand-in for the Paper server API (only what SoltaRa calls); the real server supplies this type.
package org.bukkit.entity;

import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    Location getLocation();

    World getWorld();

    CompletableFuture<Boolean> teleportAsync(Location location);
}
