// Stand-in for the Paper server API (only what SoltaRa calls); the real server supplies this type.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerBedEnterEvent extends PlayerEvent implements Cancellable {
    private final BedEnterResult result;
    private boolean cancelled;

    public PlayerBedEnterEvent(Player player, BedEnterResult result) {
        super(player);
        this.result = result;
    }

    public BedEnterResult getBedEnterResult() {
        return result;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    /**
     * Paper also has NOT_SAFE, TOO_FAR_AWAY and more.
     */
    public enum BedEnterResult {
        OK,
        NOT_POSSIBLE_NOW
    }
}
