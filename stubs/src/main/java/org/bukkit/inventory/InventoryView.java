// Stand-in for the Paper server API (only what SoltaRa calls); the real server supplies this type.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();

    HumanEntity getPlayer();

    /** The title as legacy text. */
    String getTitle();
}
