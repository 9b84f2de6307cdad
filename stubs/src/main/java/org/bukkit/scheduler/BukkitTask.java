// Stand-in for the Paper server API (only what SoltaRa calls); the real server supplies this type.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
