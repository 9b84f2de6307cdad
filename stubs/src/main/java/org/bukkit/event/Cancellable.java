// Stand-in for the Paper server API (only what SoltaRa calls); the real server supplies this type.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
