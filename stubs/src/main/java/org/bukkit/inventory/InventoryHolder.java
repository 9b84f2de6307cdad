// Stand-in for the Paper server API (only what SoltaRa calls); the real server supplies this type.
package org.bukkit.inventory;

import org.jetbrains.annotations.NotNull;

public interface InventoryHolder {
    @NotNull
    Inventory getInventory();
}
