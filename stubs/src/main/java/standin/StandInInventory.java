// Stand-in server (not part of the plugin): an inventory of a fixed size; empty slots hold null.
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    final Component title;

    StandInInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() ? null : item;
    }

    @Override
    public ItemStack[] getContents() {
        return items.clone();
    }

    /** Slot i takes items[i]; slots past the array are emptied. */
    @Override
    public void setContents(ItemStack[] contents) {
        // An array longer than the inventory is cut short here, whereas Bukkit throws
        // IllegalArgumentException for it.
        for (int i = 0; i < items.length; i++) {
            setItem(i, i < contents.length ? contents[i] : null);
        }
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    int firstEmpty(int limit) {
        for (int i = 0; i < limit; i++) {
            if (items[i] == null) {
                return i;
            }
        }
        return -1;
    }

    static ItemStack orAir(ItemStack item) {
        return item == null ? new ItemStack(Material.AIR) : item;
    }
}
