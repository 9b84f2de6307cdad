// Stand-in server (not part of the plugin): an open view; raw slots 0..top size-1 are the top
// inventory, the next 36 the player's storage slots 0-35.
package standin;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public record StandInView(StandInInventory top, StandInPlayer player) implements InventoryView {
    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public String getTitle() {
        return LegacyComponentSerializer.legacySection().serialize(top.title);
    }

    StandInInventory inventoryAt(int rawSlot) {
        return rawSlot < top.getSize() ? top : player.getInventory();
    }

    /**
     * Maps raw slots to storage slots 0-35 in order, unlike Bukkit, which puts hotbar 0-8 last.
     */
    int slotAt(int rawSlot) {
        return rawSlot < top.getSize() ? rawSlot : rawSlot - top.getSize();
    }
}
