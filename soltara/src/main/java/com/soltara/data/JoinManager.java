/*
 * Replaces the server's join message with a broadcast built from config text: a welcome for
 * players the server has no record of, and a welcome-back for everyone else. The UUID map gains
 * entries only on first joins and is never cleared, so it lasts as long as this listener. Both
 * texts have {player} filled in and are then parsed with MiniMessage.
 */
package com.soltara.data;

import com.soltara.SoltaRa;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class JoinManager implements Listener {

    private final SoltaRa plugin;
    private final MiniMessage miniMessage;

    // Cache of players who have already joined this server session
    // Prevents duplicate "first join" messages if a player relogs in the same session
    private final ConcurrentHashMap<UUID, Boolean> hasJoinedBefore;

    public JoinManager(SoltaRa plugin) {
        this.plugin = plugin;
        this.miniMessage = MiniMessage.miniMessage();
        this.hasJoinedBefore = new ConcurrentHashMap<>();
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Suppress the default join message - we send our own
        event.joinMessage(null);

        // A join counts as first only when the server has no prior play record and this listener
        // has not greeted the UUID yet; once the UUID is recorded, later joins take the
        // welcome-back branch.
        boolean firstJoin = !player.hasPlayedBefore() && !hasJoinedBefore.containsKey(uuid);

        if (firstJoin) {
            hasJoinedBefore.put(uuid, true);
            String configMessage = plugin.getConfig().getString(
                "join-messages.first-join",
                "{player} has joined the server for the first time! Welcome {player} to the server!"
            );

            // Every {player} occurrence is replaced with the plain name before MiniMessage
            // parsing, e.g. "Welcome {player}!" becomes "Welcome Steve!".
            String formatted = configMessage.replace("{player}", player.getName());
            Bukkit.broadcast(parseMessage(formatted));
        } else {
            String configMessage = plugin.getConfig().getString(
                "join-messages.join",
                "{player} has joined the server. Welcome back {player}!"
            );

            String formatted = configMessage.replace("{player}", player.getName());
            Bukkit.broadcast(parseMessage(formatted));
        }
    }

    /**
     * Turns config text into a component; if MiniMessage throws, the raw string comes back as
     * yellow plain text.
     */
    private Component parseMessage(String message) {
        try {
            return miniMessage.deserialize(message);
        } catch (Exception e) {
            // Fallback to plain text if MiniMessage fails
            return Component.text(message, NamedTextColor.YELLOW);
        }
    }
}
