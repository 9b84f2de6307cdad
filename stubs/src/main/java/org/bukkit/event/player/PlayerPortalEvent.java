// Stand-in for the Paper server API (only what SoltaRa calls); the real server supplies this type.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * In Paper this extends PlayerTeleportEvent, a PlayerMoveEvent.
 */
public class PlayerPortalEvent extends PlayerMoveEvent {
    public PlayerPortalEvent(Player player, Location from, Location to) {
        super(player, from, to);
    }
}
