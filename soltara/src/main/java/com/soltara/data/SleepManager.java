/*
 * Tracks which players are in bed and skips the night in a world once enough of its non-AFK
 * players are asleep. Bed enter and leave events update a set of player IDs and then recount the
 * player's world, leaving out players the AFK manager reports as AFK. The required share comes
 * from config key sleep.percent-required, with 50 as the default. When the threshold is met, the
 * world's time goes to 0, its weather clears, its sleepers leave the set, and the whole server
 * gets a morning message.
 */
package com.soltara.data;

import com.soltara.SoltaRa;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBedLeaveEvent;

public class SleepManager implements Listener {
    
    private final SoltaRa plugin;
    private final AfkManager afkManager;
    /**
     * Sleeping player IDs from every world in one set; getSleepingPlayers returns this same live
     * set.
     */
    private final Set<UUID> sleepingPlayers;
    
    public SleepManager(SoltaRa plugin, AfkManager afkManager) {
        this.plugin = plugin;
        this.afkManager = afkManager;
        this.sleepingPlayers = new HashSet<>();
    }
    
    @EventHandler
    public void onPlayerBedEnter(PlayerBedEnterEvent event) {
        if (event.isCancelled()) {
            return;
        }
        
        // Only a successful bed entry adds the player, so a refused bed never counts as sleeping.
        if (event.getBedEnterResult() != PlayerBedEnterEvent.BedEnterResult.OK) {
            return;
        }
        
        Player player = event.getPlayer();
        sleepingPlayers.add(player.getUniqueId());
        
        checkSleepStatus(player.getWorld());
    }
    
    @EventHandler
    public void onPlayerBedLeave(PlayerBedLeaveEvent event) {
        // After a skip the ID is already gone, so the recount finds no sleepers and sends nothing.
        sleepingPlayers.remove(event.getPlayer().getUniqueId());
        checkSleepStatus(event.getPlayer().getWorld());
    }
    
    private void checkSleepStatus(World world) {
        int sleepPercent = plugin.getConfig().getInt("sleep.percent-required", 50);
        
        int totalOnline = 0;
        int totalAfk = 0;
        for (Player p : world.getPlayers()) {
            totalOnline++;
            if (afkManager.isAfk(p)) {
                totalAfk++;
            }
        }
        
        int nonAfkCount = totalOnline - totalAfk;
        
        int sleepingNonAfk = 0;
        for (Player p : world.getPlayers()) {
            if (!afkManager.isAfk(p) && sleepingPlayers.contains(p.getUniqueId())) {
                sleepingNonAfk++;
            }
        }
        
        if (nonAfkCount == 0) {
            return;
        }
        
        // With 5 non-AFK players at 50%, ceil(2.5) gives 3 needed; max with 1 keeps a 0% setting
        // from needing zero sleepers.
        int needed = Math.max(1, (int) Math.ceil(nonAfkCount * sleepPercent / 100.0));
        
        // The progress line shows only while some, but not enough, players sleep, e.g. "2/5
        // players are sleeping (1 AFK)".
        if (sleepingNonAfk > 0 && sleepingNonAfk < needed) {
            String message = sleepingNonAfk + "/" + nonAfkCount + " players are sleeping";
            if (totalAfk > 0) {
                message += " (" + totalAfk + " AFK)";
            }
            world.sendMessage(Component.text(message, NamedTextColor.YELLOW));
        }
        
        if (sleepingNonAfk >= needed) {
            world.setTime(0);
            world.setStorm(false);
            world.setThundering(false);
            // The set is shared across worlds, so only this world's sleepers are dropped; sleepers
            // elsewhere still count toward their own night.
            world.getPlayers().forEach(p -> sleepingPlayers.remove(p.getUniqueId()));
            Bukkit.broadcast(Component.text("Good morning! The night has been skipped.", NamedTextColor.GREEN));
        }
    }
    
    public Set<UUID> getSleepingPlayers() {
        return sleepingPlayers;
    }
}
