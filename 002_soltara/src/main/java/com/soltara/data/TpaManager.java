package com.soltara.data;

import com.soltara.SoltaRa;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class TpaManager {

    private final SoltaRa plugin;
    private final Map<UUID, TpaRequest> activeRequests = new ConcurrentHashMap<>();
    private final long requestTimeoutMs;

    public TpaManager(SoltaRa plugin, int timeoutSeconds) {
        this.plugin = plugin;
        this.requestTimeoutMs = timeoutSeconds * 1000L;

        // Clean up expired requests every 5 seconds
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, this::cleanupExpiredRequests, 100L, 100L);
    }

    public void createRequest(Player requester, Player target, boolean isTpaHere) {
        TpaRequest request = new TpaRequest(requester.getUniqueId(), target.getUniqueId(), isTpaHere,
                System.currentTimeMillis());
        activeRequests.put(target.getUniqueId(), request);
    }

    public TpaRequest getRequest(Player target) {
        TpaRequest request = activeRequests.get(target.getUniqueId());
        if (request == null)
            return null;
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
        activeRequests.values().removeIf(req -> (now - req.timestamp) > requestTimeoutMs);
    }

    public static class TpaRequest {
        private final UUID requesterUuid;
        private final UUID targetUuid;
        private final boolean tpaHere;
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
}
