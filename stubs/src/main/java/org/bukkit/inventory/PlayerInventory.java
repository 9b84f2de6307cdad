// Stand-in for the Paper server API (only what SoltaRa calls); the real server supplies this type.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    ItemStack[] getArmorContents();

    void setArmorContents(ItemStack[] items);

    ItemStack getItemInOffHand();

    void setItemInOffHand(ItemStack item);
}
