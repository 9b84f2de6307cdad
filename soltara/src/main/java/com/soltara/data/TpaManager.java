/*
 * Keeps at most one pending teleport request per target player, keyed by the target's UUID, so a
 * new request to the same target replaces the old one. Callers create a request, look it up for
 * the target when the target responds, and remove it once it is handled. Expiry is enforced in two
 * places: lazily whenever a request is read, and by a repeating asynchronous sweep. Because of
 * that sweep, the map must tolerate access from more than one thread.
 */
package com.soltara.data;

import com.soltara.SoltaRa;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class TpaManager {
    private final SoltaRa plugin;
    /**
     * Timeout in milliseconds. A request older than this by even one millisecond counts as
     * expired.
     */
    private final long requestTimeoutMs;
    private final Map<UUID, TpaRequest> activeRequests = new ConcurrentHashMap<>();

    public static class TpaRequest {
        private final UUID requesterUuid;
        private final UUID targetUuid;
        private final boolean tpaHere; // true if it's a /tpahere
        private final long timestamp;

        public TpaRequest(UUID requesterUuid, UUID targetUuid, boolean tpaHere, long timestamp) {
            this.requesterUuid = requesterUuid;
            this.targetUuid = targetUuid;
            this.tpaHere = tpaHere;
            this.timestamp = timestamp;
        }

        public UUID getRequesterUuid() {
            return requesterUuid;
        }

        public UUID getTargetUuid() {
            return targetUuid;
        }

        public boolean isTpaHere() {
            return tpaHere;
        }
    }

    public TpaManager(SoltaRa plugin, int timeoutSeconds) {
        this.plugin = plugin;
        // Multiplying by a long literal keeps the product in long arithmetic, so a large second
        // count cannot overflow int. For example, 30 seconds gives 30000 ms.
        this.requestTimeoutMs = timeoutSeconds * 1000L;
        
        // Cleanup task running every 5 seconds
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, this::cleanupExpiredRequests, 100L, 100L);
    }

    public void createRequest(Player requester, Player target, boolean isTpaHere) {
        TpaRequest request = new TpaRequest(
                requester.getUniqueId(),
                target.getUniqueId(),
                isTpaHere,
                System.currentTimeMillis()
        );
        // Keyed by target rather than requester, so each target holds only the latest request
        // aimed at them.
        activeRequests.put(target.getUniqueId(), request);
    }

    public TpaRequest getRequest(Player target) {
        TpaRequest request = activeRequests.get(target.getUniqueId());
        if (request == null) {
            return null;
        }
        // An expired request is dropped here as well as in the sweep, so a request that outlives
        // its timeout between sweeps is still never returned.
        if (isExpired(request)) {
            activeRequests.remove(target.getUniqueId());
            return null;
        }
        return request;
    }

    public void removeRequest(Player target) {
        activeRequests.remove(target.getUniqueId());
    }

    private boolean isExpired(TpaRequest request) {
        return (System.currentTimeMillis() - request.timestamp) > requestTimeoutMs;
    }

    private void cleanupExpiredRequests() {
        long now = System.currentTimeMillis();
        // Runs on an asynchronous scheduler thread. It removes every request whose age exceeds the
        // timeout, measured against one shared clock reading.
        activeRequests.values().removeIf(req -> (now - req.timestamp) > requestTimeoutMs);
    }
}
