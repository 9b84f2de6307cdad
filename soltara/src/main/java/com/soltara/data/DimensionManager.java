/*
 * Blocks portal travel into Nether or End worlds when the matching config flag is false, then
 * sends the player back and tells them why. The two flags are read in the constructor and again
 * only when reloadConfig is called. Until that reload runs, config edits have no effect. The
 * portal handler compares each event's target environment against these cached booleans.
 */
package com.soltara.data;

import com.soltara.SoltaRa;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerPortalEvent;

/**
 * Configurable dimension gate. When the server owner toggles an allow-* flag to
 * false in config.yml, portal travel is cancelled, the player is teleported back
 * to their start location, and shown a message.
 */
public class DimensionManager implements Listener {

    private final SoltaRa plugin;
    private boolean allowNether;
    private boolean allowEnd;

    public DimensionManager(SoltaRa plugin) {
        this.plugin = plugin;
        reloadConfig();
    }

    public void reloadConfig() {
        // Missing keys default to true, so a config without a dimensions section leaves both
        // dimensions open.
        this.allowNether = plugin.getConfig().getBoolean("dimensions.allow-nether", true);
        this.allowEnd    = plugin.getConfig().getBoolean("dimensions.allow-end",    true);
    }

    @EventHandler
    public void onPlayerPortal(PlayerPortalEvent event) {
        Player player = event.getPlayer();
        Location destination = event.getTo();
        // With no resolved target world there is no environment to test, so the event is left as
        // it is.
        if (destination == null || destination.getWorld() == null) return;

        World.Environment targetEnv = destination.getWorld().getEnvironment();

        boolean blocked = false;
        String dimensionName = null;

        switch (targetEnv) {
            case NETHER -> { dimensionName = "Nether"; if (!allowNether) blocked = true; }
            case THE_END -> { dimensionName = "End"; if (!allowEnd)    blocked = true; }
            // Overworld and any other environment are never gated, so those portals pass through
            // untouched.
            default -> { return; }
        }

        if (!blocked) return;

        event.setCancelled(true);
        // After the cancel, the player is also moved asynchronously to the event's origin
        // location.
        player.teleportAsync(event.getFrom());
        player.sendMessage(
                Component.text("This dimension (", NamedTextColor.RED)
                        .append(Component.text(dimensionName, NamedTextColor.GOLD))
                        .append(Component.text(") has been deactivated by the server administrator.", NamedTextColor.RED))
        );
    }

    public boolean isNetherAllowed() { return allowNether; }
    public boolean isEndAllowed()    { return allowEnd; }
}
