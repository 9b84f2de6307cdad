// Stand-in server (not part of the plugin): one player, online or not. Its place, inventories and
// open view stay while the server runs.
package standin;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory();
    private final StandInInventory enderChest = new StandInInventory(null, 27, Component.text("Ender Chest"));
    volatile boolean online;
    volatile boolean playedBefore;
    volatile Location location;
    volatile StandInView view;
    ItemStack cursor;

    StandInPlayer(StandInServer server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean hasPlayedBefore() {
        return online ? playedBefore : server.isKnown(name);
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public void sendMessage(Component message) {
        if (online) {
            server.print("[" + name + "] " + StandInServer.plain(message));
        }
    }

    @Override
    public boolean isOp() {
        return server.isOp(name);
    }

    @Override
    public boolean hasPermission(String node) {
        return server.hasPermission(isOp(), node);
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location destination) {
        // No PlayerTeleportEvent is fired and the move always succeeds here; Paper fires that
        // event and completes the future with false when a listener cancels it.
        location = destination.clone();
        return CompletableFuture.completedFuture(true);
    }

    @Override
    public StandInPlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public StandInInventory getEnderChest() {
        return enderChest;
    }

    /** As on the host, a view that is already open is closed first, with its close event. */
    @Override
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        view = new StandInView((StandInInventory) top, this);
        return view;
    }

    /** A held item goes back into the first empty storage slot. */
    @Override
    public void closeInventory() {
        StandInView closing = view;
        if (closing == null) {
            return;
        }
        view = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        int slot = inventory.firstEmpty(StandInPlayerInventory.STORAGE);
        // With no empty storage slot the item simply stays on the cursor here, whereas the game
        // server drops what does not fit.
        if (cursor != null && slot >= 0) {
            inventory.setItem(slot, cursor);
            cursor = null;
        }
    }
}
