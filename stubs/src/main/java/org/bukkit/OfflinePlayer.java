// Stand-in for the Paper server API (only what SoltaRa calls); the real server supplies this type.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean hasPlayedBefore();

    boolean isOnline();
}
