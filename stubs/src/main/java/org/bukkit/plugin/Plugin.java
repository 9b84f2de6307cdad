// Stand-in for the Paper server API (only what SoltaRa calls); the real server supplies this type.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
