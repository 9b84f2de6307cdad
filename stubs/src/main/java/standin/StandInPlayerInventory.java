// Stand-in server (not part of the plugin): 41 slots, 0-35 storage, 36-39 armour
// [boots, leggings, chestplate, helmet], 40 off hand.
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    static final int STORAGE = 36;
    static final int OFF_HAND = 40;

    StandInPlayerInventory() {
        super(null, 41, Component.text("Inventory"));
    }

    @Override
    public ItemStack[] getArmorContents() {
        ItemStack[] armour = new ItemStack[4];
        for (int i = 0; i < 4; i++) {
            armour[i] = getItem(STORAGE + i);
        }
        return armour;
    }

    @Override
    public void setArmorContents(ItemStack[] armour) {
        for (int i = 0; i < 4; i++) {
            setItem(STORAGE + i, i < armour.length ? armour[i] : null);
        }
    }

    @Override
    public ItemStack getItemInOffHand() {
        return orAir(getItem(OFF_HAND));
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }
}
