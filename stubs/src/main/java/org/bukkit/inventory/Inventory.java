// Stand-in for the Paper server API (only what SoltaRa calls); the real server supplies this type.
package org.bukkit.inventory;

public interface Inventory {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    InventoryHolder getHolder();
}
