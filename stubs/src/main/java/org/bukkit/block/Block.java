// Stand-in for the Paper server API (only what SoltaRa calls); the real server supplies this type.
package org.bukkit.block;

import org.bukkit.Material;

public interface Block {
    Material getType();

    void setType(Material type);
}
