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
    private final Set<UUID> sleepingPlayers = new HashSet<>();

    public SleepManager(SoltaRa plugin, AfkManager afkManager) {
        this.plugin = plugin;
        this.afkManager = afkManager;
    }

    @EventHandler
    public void onPlayerBedEnter(PlayerBedEnterEvent event) {
        if (event.isCancelled()) {
            return;
        }

        if (event.getBedEnterResult() != PlayerBedEnterEvent.BedEnterResult.OK) {
            return;
        }

        Player player = event.getPlayer();
        sleepingPlayers.add(player.getUniqueId());
        checkSleepStatus(player.getWorld());
    }

    @EventHandler
    public void onPlayerBedLeave(PlayerBedLeaveEvent event) {
        sleepingPlayers.remove(event.getPlayer().getUniqueId());
        checkSleepStatus(event.getPlayer().getWorld());
    }

    private void checkSleepStatus(World world) {
        int sleepPercent = plugin.getConfig().getInt("sleep.percent-required", 50);
        
        int totalOnline = 0;
        int totalAfk = 0;
        for (Player player : world.getPlayers()) {
            totalOnline++;
            if (afkManager.isAfk(player)) {
                totalAfk++;
            }
        }

        // AFK players don't count towards the number of sleepers needed.
        int nonAfkPlayers = totalOnline - totalAfk;
        int sleepingNonAfkPlayers = 0;
        for (Player player : world.getPlayers()) {
            if (!afkManager.isAfk(player) && sleepingPlayers.contains(player.getUniqueId())) {
                sleepingNonAfkPlayers++;
            }
        }

        if (nonAfkPlayers == 0) {
            return;
        }

        int needed = (int) Math.max(1, Math.ceil(nonAfkPlayers * sleepPercent / 100.0));

        if (sleepingNonAfkPlayers > 0 && sleepingNonAfkPlayers < needed) {
            String message = sleepingNonAfkPlayers + "/" + nonAfkPlayers + " players are sleeping";
            if (totalAfk > 0) {
                message += " (" + totalAfk + " AFK)";
            }

            Component statusMsg = Component.text(message, NamedTextColor.YELLOW);
            for (Player player : world.getPlayers()) {
                player.sendActionBar(statusMsg);
            }
        }

        if (sleepingNonAfkPlayers >= needed) {
            world.setTime(0);
            world.setStorm(false);
            world.setThundering(false);
            world.getPlayers().forEach(player -> sleepingPlayers.remove(player.getUniqueId()));
            Bukkit.broadcast(Component.text("Good morning! The night has been skipped.", NamedTextColor.GREEN));
        }
    }

    public Set<UUID> getSleepingPlayers() {
        return sleepingPlayers;
    }
}
