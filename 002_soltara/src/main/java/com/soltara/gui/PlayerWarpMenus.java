/*
 * Builds the chest menus for player warps: a browse list, an owner's list, an admin list and a
 * per-warp detail screen. It handles their clicks and the chat replies some actions need. Each
 * menu is tagged with a WarpMenuHolder, which tells the click handler which screen is open and,
 * for detail screens, which warp by name. Actions that need text store a TextInput keyed by player
 * and wait for the next chat message. Icon changes store the warp name and wait for the next click
 * in the player's own inventory. Every change is saved through the warp manager, and the detail
 * menu reopens once the save finishes.
 */
package com.soltara.gui;

import com.soltara.SoltaRa;
import com.soltara.data.PlayerWarpManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

/**
 * Only inventories whose top holder is a WarpMenuHolder are handled, so clicks in other plugins'
 * chests pass through untouched.
 */
public class PlayerWarpMenus implements Listener {

    private final SoltaRa plugin;
    private final PlayerWarpManager warpManager;
    // Players waiting to type text in chat for a warp setting
    private final Map<UUID, TextInput> pendingChatInputs = new ConcurrentHashMap<>();
    // Players waiting to click an inventory item, mapped to the warp name whose icon is being set
    private final Map<UUID, String> pendingIconSelections = new HashMap<>();

    public PlayerWarpMenus(SoltaRa plugin) {
        this.plugin = plugin;
        // The manager is read once here, so the plugin must have created it before this object is
        // built.
        this.warpManager = plugin.getPlayerWarpManager();
    }

    public void openWarpBrowser(Player player) {
        Inventory inventory = Bukkit.createInventory(
                new WarpMenuHolder(MenuType.BROWSE, null),
                54,
                Component.text("Player Warps")
        );
        List<PlayerWarpManager.PlayerWarp> warps = warpManager.getVisibleWarps(player.getUniqueId());
        // Slots 0 to 44 fill the first five rows, so warps beyond the 45th are not shown; with 60
        // visible warps, only indexes 0 to 44 appear. The bottom row is left for buttons, with
        // slot 49 in its middle.
        for (int i = 0; i < Math.min(45, warps.size()); i++) {
            inventory.setItem(i, warpItem(warps.get(i), player));
        }
        inventory.setItem(49, button(Material.CHEST, "Your Warps", "Open your warp management menu"));
        player.openInventory(inventory);
    }

    public void openManageMenu(Player player) {
        Inventory inventory = Bukkit.createInventory(
                new WarpMenuHolder(MenuType.MANAGE, null),
                54,
                Component.text("Manage Your Warps")
        );
        List<PlayerWarpManager.PlayerWarp> warps = warpManager.getWarpsOwnedBy(player.getUniqueId());
        for (int i = 0; i < Math.min(45, warps.size()); i++) {
            inventory.setItem(i, warpItem(warps.get(i), player));
        }
        inventory.setItem(49, button(Material.EMERALD, "Create Warp", "Use /pw set <name> to create a warp"));
        player.openInventory(inventory);
    }

    public void openAdminMenu(Player player) {
        Inventory inventory = Bukkit.createInventory(
                new WarpMenuHolder(MenuType.ADMIN, null),
                54,
                Component.text("Admin Player Warps")
        );
        // The collection from getAllWarps is turned into a list so warps can be placed by index;
        // getWarpFromSlot repeats this same call to map a clicked slot back to a warp.
        List<PlayerWarpManager.PlayerWarp> warps = warpManager.getAllWarps().stream().toList();
        for (int i = 0; i < Math.min(45, warps.size()); i++) {
            inventory.setItem(i, warpItem(warps.get(i), player));
        }
        inventory.setItem(49, button(Material.BARRIER, "Admin Menu", "Click a warp to configure or delete it"));
        player.openInventory(inventory);
    }

    private void openDetailMenu(Player player, PlayerWarpManager.PlayerWarp warp, boolean admin) {
        // The admin flag carries through the holder type, so detail clicks, chat replies and the
        // Back button all return to the admin list instead of the owner's list.
        MenuType type = admin ? MenuType.ADMIN_DETAIL : MenuType.DETAIL;
        Inventory inventory = Bukkit.createInventory(
                new WarpMenuHolder(type, warp.getName()),
                54,
                Component.text((admin ? "Admin: " : "Warp: ") + warp.getName())
        );
        // Slot 4 shows the warp itself; clicking it does nothing, because detail menus map no
        // slots to warps and 4 has no case in handleDetailClick.
        inventory.setItem(4, warpItem(warp, player));
        inventory.setItem(19, button(Material.ENDER_PEARL, "Teleport", "Teleport to this warp"));
        inventory.setItem(20, button(Material.ITEM_FRAME, "Set Icon", "Click this, then click an item in your inventory"));
        inventory.setItem(21, button(Material.NAME_TAG, "Rename", "Click, then type the new name in chat"));
        inventory.setItem(22, button(Material.WRITABLE_BOOK, "Description", "Click, then type the new description in chat"));
        inventory.setItem(23, button(Material.COMPASS, "Move Here", "Set this warp to your current location"));
        inventory.setItem(24, button(visibilityMaterial(warp.getVisibility()), "Visibility: " + warp.getVisibility().name(), "Click to cycle public, private, whitelisted"));
        inventory.setItem(25, button(Material.PLAYER_HEAD, "Add Whitelist", "Click, then type a username in chat"));
        inventory.setItem(28, button(Material.SKELETON_SKULL, "Remove Whitelist", "Click, then type a username in chat"));
        inventory.setItem(34, button(Material.BARRIER, "Delete", "Delete this warp"));
        inventory.setItem(49, button(Material.ARROW, "Back", "Return to the previous menu"));
        player.openInventory(inventory);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof WarpMenuHolder holder)) {
            return;
        }

        // Raw slots at or past the top inventory's size belong to the player's own inventory. With
        // a 54-slot menu, raw slot 54 and above are the player's items, so only those clicks are
        // taken as the icon choice.
        if (pendingIconSelections.containsKey(player.getUniqueId()) && event.getRawSlot() >= top.getSize()) {
            ItemStack clickedItem = event.getCurrentItem();
            if (clickedItem != null && !clickedItem.getType().isAir()) {
                event.setCancelled(true);
                handleIconSelection(player, clickedItem, holder.type() == MenuType.ADMIN_DETAIL);
                return;
            }
        }

        // All other clicks are cancelled, including those in the player's inventory, so no item
        // can be moved while a warp menu is open.
        event.setCancelled(true);
        // In detail menus this returns null, because getWarpFromSlot gives them an empty list, so
        // control falls through to the button handling below.
        PlayerWarpManager.PlayerWarp clickedWarp = getWarpFromSlot(event.getRawSlot(), holder, player);
        if (clickedWarp != null) {
            if (holder.type() == MenuType.BROWSE) {
                teleportToWarp(player, clickedWarp);
            } else {
                openDetailMenu(player, clickedWarp, holder.type() == MenuType.ADMIN);
            }
            return;
        }

        // Slot 49 does something here only in the browse menu; in the manage and admin lists it is
        // a label, and the click ends with nothing but the cancel.
        if (holder.type() == MenuType.BROWSE && event.getRawSlot() == 49) {
            openManageMenu(player);
            return;
        }

        if ((holder.type() == MenuType.DETAIL || holder.type() == MenuType.ADMIN_DETAIL)
                && holder.warpName() != null) {
            handleDetailClick(player, event.getRawSlot(), holder);
        }
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // This handler can run off the main server thread, which is why the pending map is a
        // ConcurrentHashMap and the real work is scheduled below.
        TextInput pending = pendingChatInputs.get(player.getUniqueId());
        if (pending == null) {
            return;
        }
        event.setCancelled(true);
        // The entry is removed before the text is checked, so one message uses it up; a blank
        // reply leaves the player with no pending input and no menu open.
        pendingChatInputs.remove(player.getUniqueId());

        String text = event.getMessage().trim();
        if (text.isBlank()) {
            player.sendMessage(Component.text("Input cannot be empty.", NamedTextColor.RED));
            return;
        }

        // The warp is looked up again by name on the main thread because it may have been renamed
        // or deleted after the prompt was stored.
        Bukkit.getScheduler().runTask(plugin, () -> {
            PlayerWarpManager.PlayerWarp warp = warpManager.getWarp(pending.warpName());
            if (warp == null) {
                player.sendMessage(Component.text("That warp no longer exists.", NamedTextColor.RED));
                return;
            }

            boolean admin = pending.admin();
            switch (pending.type()) {
                case RENAME -> handleRenameInput(player, warp, text, admin);
                case DESCRIPTION -> {
                    warp.setDescription(text);
                    saveAndReopen(player, warp, admin, "Warp description updated.");
                }
                case WHITELIST_ADD -> handleWhitelistInput(player, warp, text, true, admin);
                case WHITELIST_REMOVE -> handleWhitelistInput(player, warp, text, false, admin);
            }
        });
    }

    private void handleDetailClick(Player player, int slot, WarpMenuHolder holder) {
        PlayerWarpManager.PlayerWarp warp = warpManager.getWarp(holder.warpName());
        if (warp == null) {
            player.closeInventory();
            player.sendMessage(Component.text("That warp no longer exists.", NamedTextColor.RED));
            return;
        }

        boolean admin = holder.type() == MenuType.ADMIN_DETAIL;
        // Outside admin menus, only the owner may use the detail buttons. The check runs before
        // the slot switch, so it also guards Teleport and Back.
        if (!admin && !warp.getOwnerUuid().equals(player.getUniqueId())) {
            player.sendMessage(Component.text("You can only manage your own warps.", NamedTextColor.RED));
            return;
        }

        // Each slot matches a button placed in openDetailMenu; moving a button there means
        // changing its case here too. Any slot without a case does nothing.
        switch (slot) {
            case 19 -> teleportToWarp(player, warp);
            case 20 -> {
                if (!canUse(player, "seticon", admin)) {
                    return;
                }
                // The menu is kept open on purpose: onInventoryClick only sees the next click
                // while the top inventory still has a WarpMenuHolder.
                pendingIconSelections.put(player.getUniqueId(), warp.getName());
                player.sendMessage(Component.text("Click an item in your inventory to use it as this warp's icon.", NamedTextColor.YELLOW));
            }
            case 21 -> {
                if (!canUse(player, "rename", admin)) {
                    return;
                }
                pendingChatInputs.put(player.getUniqueId(), new TextInput(InputType.RENAME, warp.getName(), admin));
                // Closing the menu lets the player type; the reply is then handled by onPlayerChat
                // using the TextInput stored just above.
                player.closeInventory();
                player.sendMessage(Component.text("Type the new name for this warp in chat. Only letters, numbers, underscores, and hyphens allowed.", NamedTextColor.GREEN));
            }
            case 22 -> {
                if (!canUse(player, "desc", admin)) {
                    return;
                }
                pendingChatInputs.put(player.getUniqueId(), new TextInput(InputType.DESCRIPTION, warp.getName(), admin));
                player.closeInventory();
                player.sendMessage(Component.text("Type the new description for this warp in chat.", NamedTextColor.GREEN));
            }
            case 23 -> {
                if (!canUse(player, "set", admin)) {
                    return;
                }
                warp.setLocation(player.getLocation());
                saveAndReopen(player, warp, admin, "Warp location updated.");
            }
            case 24 -> {
                if (!canUse(player, "manage", admin)) {
                    return;
                }
                // The new visibility is saved and then shown in both the chat message and the
                // reopened menu's button.
                warp.setVisibility(warp.getVisibility().next());
                saveAndReopen(player, warp, admin, "Warp visibility changed to " + warp.getVisibility().name() + ".");
            }
            case 25 -> {
                if (!canUse(player, "manage", admin)) {
                    return;
                }
                pendingChatInputs.put(player.getUniqueId(), new TextInput(InputType.WHITELIST_ADD, warp.getName(), admin));
                player.closeInventory();
                player.sendMessage(Component.text("Type the username to add to the whitelist in chat.", NamedTextColor.GREEN));
            }
            case 28 -> {
                if (!canUse(player, "manage", admin)) {
                    return;
                }
                pendingChatInputs.put(player.getUniqueId(), new TextInput(InputType.WHITELIST_REMOVE, warp.getName(), admin));
                player.closeInventory();
                player.sendMessage(Component.text("Type the username to remove from the whitelist in chat.", NamedTextColor.GREEN));
            }
            case 34 -> {
                if (!canUse(player, "delete", admin)) {
                    return;
                }
                // Deletion finishes on the manager's future, so runSync moves the message and menu
                // opening back onto the server thread.
                warpManager.deleteWarp(warp.getName()).thenRun(() -> runSync(() -> {
                    player.sendMessage(Component.text("Warp deleted.", NamedTextColor.GREEN));
                    if (admin) {
                        openAdminMenu(player);
                    } else {
                        openManageMenu(player);
                    }
                }));
            }
            case 49 -> {
                if (admin) {
                    openAdminMenu(player);
                } else {
                    openManageMenu(player);
                }
            }
        }
    }

    private void handleRenameInput(Player player, PlayerWarpManager.PlayerWarp warp, String text, boolean admin) {
        if (!warpManager.isValidWarpName(text)) {
            player.sendMessage(Component.text("Warp names can only use letters, numbers, underscores, and hyphens, max 32 characters.", NamedTextColor.RED));
            // An invalid name reopens the same detail menu, so the player can press Rename again
            // and retry.
            openDetailMenu(player, warp, admin);
            return;
        }
        String oldName = warp.getName();
        // The old name is kept first, because on failure the warp is looked up under that name to
        // reopen its menu.
        warpManager.renameWarp(warp, text).thenAccept(success -> runSync(() -> {
            // A false result is reported as a name clash. On success the warp is fetched under its
            // new name, falling back to the manage list if that lookup finds nothing.
            if (success) {
                player.sendMessage(Component.text("Warp renamed to \"", NamedTextColor.GREEN)
                        .append(Component.text(text, NamedTextColor.GOLD))
                        .append(Component.text("\".", NamedTextColor.GREEN)));
                PlayerWarpManager.PlayerWarp renamedWarp = warpManager.getWarp(text);
                if (renamedWarp != null) {
                    openDetailMenu(player, renamedWarp, admin);
                } else {
                    openManageMenu(player);
                }
            } else {
                player.sendMessage(Component.text("A warp with that name already exists.", NamedTextColor.RED));
                PlayerWarpManager.PlayerWarp existingWarp = warpManager.getWarp(oldName);
                if (existingWarp != null) {
                    openDetailMenu(player, existingWarp, admin);
                } else {
                    openManageMenu(player);
                }
            }
        }));
    }

    private void handleWhitelistInput(Player player, PlayerWarpManager.PlayerWarp warp, String playerName, boolean add, boolean admin) {
        // Only players the manager can resolve by name are accepted; an unknown name reopens the
        // detail menu with nothing changed.
        UUID targetUuid = warpManager.findKnownPlayerUuid(playerName);
        if (targetUuid == null) {
            player.sendMessage(Component.text("That player has not been seen by this server yet.", NamedTextColor.RED));
            openDetailMenu(player, warp, admin);
            return;
        }
        if (add) {
            // The change is made through the collection returned by getWhitelist and then written
            // by saveAndReopen. Adding a player already listed, or removing one not listed, still
            // saves and shows the success message.
            warp.getWhitelist().add(targetUuid);
        } else {
            warp.getWhitelist().remove(targetUuid);
        }
        saveAndReopen(player, warp, admin, add ? "Player added to whitelist." : "Player removed from whitelist.");
    }

    private void handleIconSelection(Player player, ItemStack item, boolean admin) {
        // The pending entry is removed first, so one click ends the selection unless the item
        // check below puts it back.
        String warpName = pendingIconSelections.remove(player.getUniqueId());
        PlayerWarpManager.PlayerWarp warp = warpManager.getWarp(warpName);
        if (warp == null) {
            player.sendMessage(Component.text("That warp no longer exists.", NamedTextColor.RED));
            return;
        }
        if (item == null || item.getType().isAir()) {
            player.sendMessage(Component.text("Pick a real item for the icon.", NamedTextColor.RED));
            // Putting the entry back keeps the selection active, so the player's next click on a
            // real item is still taken as the icon.
            pendingIconSelections.put(player.getUniqueId(), warpName);
            return;
        }
        // The clicked stack is passed on as-is; warpItem later sets its display name and lore when
        // the icon is shown.
        warp.setIcon(item);
        saveAndReopen(player, warp, admin, "Warp icon updated.");
    }

    // Maps a clicked slot in a list menu back to the warp shown there; detail menus have no warp list
    private PlayerWarpManager.PlayerWarp getWarpFromSlot(int slot, WarpMenuHolder holder, Player player) {
        if (slot < 0 || slot >= 45) {
            return null;
        }
        // The list is rebuilt at click time, so the slot maps correctly only while the manager
        // returns the same order as when the menu was drawn.
        List<PlayerWarpManager.PlayerWarp> warps = switch (holder.type()) {
            case BROWSE -> warpManager.getVisibleWarps(player.getUniqueId());
            case MANAGE -> warpManager.getWarpsOwnedBy(player.getUniqueId());
            case ADMIN -> warpManager.getAllWarps().stream().toList();
            default -> List.of();
        };
        return slot < warps.size() ? warps.get(slot) : null;
    }

    private void teleportToWarp(Player player, PlayerWarpManager.PlayerWarp warp) {
        // Either the teleport node or the admin node passes this check, and the admin node also
        // skips the access check below. A player with only soltara.pwadmin can therefore reach a
        // private warp.
        if (!player.hasPermission("soltara.pw.teleport") && !player.hasPermission("soltara.pwadmin")) {
            player.sendMessage(Component.text("You do not have permission to teleport to player warps.", NamedTextColor.RED));
            return;
        }
        if (!warpManager.canAccess(warp, player.getUniqueId()) && !player.hasPermission("soltara.pwadmin")) {
            player.sendMessage(Component.text("You do not have access to that warp.", NamedTextColor.RED));
            return;
        }
        // The result message is sent once the asynchronous teleport completes, with success false
        // reported as a failure.
        player.teleportAsync(warp.getLocation()).thenAccept(success -> {
            if (success) {
                player.sendMessage(Component.text("Teleported to warp ", NamedTextColor.GREEN)
                        .append(Component.text(warp.getName(), NamedTextColor.GOLD))
                        .append(Component.text(".", NamedTextColor.GREEN)));
            } else {
                player.sendMessage(Component.text("Failed to teleport to that warp.", NamedTextColor.RED));
            }
        });
    }

    private void saveAndReopen(Player player, PlayerWarpManager.PlayerWarp warp, boolean admin, String message) {
        // The detail menu reopens with the same warp object after the save completes, so it shows
        // the values just changed.
        warpManager.saveWarp(warp).thenRun(() -> runSync(() -> {
            player.sendMessage(Component.text(message, NamedTextColor.GREEN));
            openDetailMenu(player, warp, admin);
        }));
    }

    private ItemStack warpItem(PlayerWarpManager.PlayerWarp warp, Player viewer) {
        // The icon's meta gets a gold name and four lore lines: description or a placeholder,
        // owner name, visibility, and a hint chosen by whether the viewer owns the warp.
        ItemStack item = warp.getIcon();
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(warp.getName(), NamedTextColor.GOLD));
        String description = warp.getDescription();
        meta.lore(List.of(
                Component.text(description == null || description.isBlank() ? "No description set." : description, NamedTextColor.GRAY),
                Component.text("Owner: " + warpManager.getPlayerDisplayName(warp.getOwnerUuid()), NamedTextColor.YELLOW),
                Component.text("Visibility: " + warp.getVisibility().name(), NamedTextColor.AQUA),
                Component.text(warp.getOwnerUuid().equals(viewer.getUniqueId()) ? "Click to manage" : "Click to teleport", NamedTextColor.GREEN)
        ));
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack button(Material material, String name, String lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(name, NamedTextColor.GOLD));
        meta.lore(List.of(Component.text(lore, NamedTextColor.GRAY)));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The switch covers all three visibility values, and the chosen dye is used for the visibility
     * button in the detail menu.
     */
    private Material visibilityMaterial(PlayerWarpManager.Visibility visibility) {
        return switch (visibility) {
            case PUBLIC -> Material.LIME_DYE;
            case PRIVATE -> Material.RED_DYE;
            case WHITELISTED -> Material.YELLOW_DYE;
        };
    }

    /**
     * The admin permission counts only in admin menus; elsewhere the player needs the specific
     * "soltara.pw.<action>" node, for example "soltara.pw.rename".
     */
    private boolean canUse(Player player, String action, boolean admin) {
        if (admin && player.hasPermission("soltara.pwadmin")) {
            return true;
        }
        if (player.hasPermission("soltara.pw." + action)) {
            return true;
        }
        // The denial message is sent here, so callers just return when this gives false.
        player.sendMessage(Component.text("You do not have permission to do that.", NamedTextColor.RED));
        return false;
    }

    private void runSync(Runnable runnable) {
        // The task runs on the main server thread at a later tick, which Bukkit needs for opening
        // inventories after a future completes.
        plugin.getServer().getScheduler().runTask(plugin, runnable);
    }

    /**
     * BROWSE, MANAGE and ADMIN are list menus handled by getWarpFromSlot, while DETAIL and
     * ADMIN_DETAIL are single-warp screens whose holder carries the warp name.
     */
    private enum MenuType {
        BROWSE,
        MANAGE,
        DETAIL,
        ADMIN,
        ADMIN_DETAIL
    }

    /**
     * Selects which handler onPlayerChat runs for the player's next chat message.
     */
    private enum InputType {
        RENAME,
        DESCRIPTION,
        WHITELIST_ADD,
        WHITELIST_REMOVE
    }

    /**
     * The warp is held by name, not by object, so the reply finds it again and can tell when it
     * was deleted first.
     */
    private record TextInput(InputType type, String warpName, boolean admin) {
    }

    /**
     * Serves as a marker for onInventoryClick: type picks the click logic, and warpName is null
     * for list menus.
     */
    private record WarpMenuHolder(MenuType type, String warpName) implements InventoryHolder {
        @NotNull
        @Override
        public Inventory getInventory() {
            // A new empty 54-slot inventory is returned here, not the menu that is on screen.
            return Bukkit.createInventory(this, 54);
        }
    }
}
