/*
 * Builds and drives the chest-style menus for player warps: a browse list of warps the viewer can
 * see, a list of the viewer's own warps, an admin list of every warp, and a per-warp detail menu
 * with edit buttons. Each menu's holder records its menu type and warp name, and the single click
 * handler dispatches on those. Edits that need text park a request keyed by player UUID and finish
 * on that player's next chat message. Icon changes park a warp name and finish on the next click
 * in the player's own inventory. Work arriving from the async chat thread or from the manager's
 * futures is pushed back onto the main thread before it touches players or inventories.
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

public class PlayerWarpMenus implements Listener {
    private final SoltaRa plugin;
    private final PlayerWarpManager warpManager;
    /**
     * Written from clicks and read from the asynchronous chat event, so it needs a concurrent map.
     * An entry lives until the player's next chat message.
     */
    private final Map<UUID, TextInput> pendingChatInputs = new ConcurrentHashMap<>();
    /**
     * Warp name awaiting an icon, keyed by player. Both setting and consuming an entry happen
     * inside click handling.
     */
    private final Map<UUID, String> pendingIconSelections = new HashMap<>();

    public PlayerWarpMenus(SoltaRa plugin) {
        this.plugin = plugin;
        this.warpManager = plugin.getPlayerWarpManager();
    }

    public void openWarpBrowser(Player player) {
        // Slots 0 to 44 hold at most the first 45 warps, and slot 49 holds the button. With 60
        // visible warps, the last 15 are not shown.
        Inventory inventory = Bukkit.createInventory(new WarpMenuHolder(MenuType.BROWSE, null), 54, Component.text("Player Warps"));
        List<PlayerWarpManager.PlayerWarp> warps = warpManager.getVisibleWarps(player.getUniqueId());

        for (int i = 0; i < Math.min(45, warps.size()); i++) {
            inventory.setItem(i, warpItem(warps.get(i), player));
        }

        inventory.setItem(49, button(Material.CHEST, "Your Warps", "Open your warp management menu"));
        player.openInventory(inventory);
    }

    public void openManageMenu(Player player) {
        Inventory inventory = Bukkit.createInventory(new WarpMenuHolder(MenuType.MANAGE, null), 54, Component.text("Manage Your Warps"));
        List<PlayerWarpManager.PlayerWarp> warps = warpManager.getWarpsOwnedBy(player.getUniqueId());

        for (int i = 0; i < Math.min(45, warps.size()); i++) {
            inventory.setItem(i, warpItem(warps.get(i), player));
        }

        // This button only shows instructions. The click handler has no branch for slot 49 in this
        // menu, so clicking it does nothing.
        inventory.setItem(49, button(Material.EMERALD, "Create Warp", "Use /pw set <name> to create a warp"));
        player.openInventory(inventory);
    }

    public void openAdminMenu(Player player) {
        Inventory inventory = Bukkit.createInventory(new WarpMenuHolder(MenuType.ADMIN, null), 54, Component.text("Admin Player Warps"));
        List<PlayerWarpManager.PlayerWarp> warps = warpManager.getAllWarps().stream().toList();

        for (int i = 0; i < Math.min(45, warps.size()); i++) {
            inventory.setItem(i, warpItem(warps.get(i), player));
        }

        inventory.setItem(49, button(Material.BARRIER, "Admin Menu", "Click a warp to configure or delete it"));
        player.openInventory(inventory);
    }

    private void openDetailMenu(Player player, PlayerWarpManager.PlayerWarp warp, boolean admin) {
        MenuType type = admin ? MenuType.ADMIN_DETAIL : MenuType.DETAIL;
        // The holder carries the warp name so that later clicks look the warp up again instead of
        // keeping the object.
        Inventory inventory = Bukkit.createInventory(new WarpMenuHolder(type, warp.getName()), 54,
                Component.text((admin ? "Admin: " : "Warp: ") + warp.getName()));

        // The slots used here must match the slot numbers in handleDetailClick. Slot 4 only
        // displays the warp and has no click action.
        inventory.setItem(4, warpItem(warp, player));
        inventory.setItem(19, button(Material.ENDER_PEARL, "Teleport", "Teleport to this warp"));
        inventory.setItem(20, button(Material.ITEM_FRAME, "Set Icon", "Click this, then click an item in your inventory"));
        inventory.setItem(21, button(Material.NAME_TAG, "Rename", "Click, then type the new name in chat"));
        inventory.setItem(22, button(Material.WRITABLE_BOOK, "Description", "Click, then type the new description in chat"));
        inventory.setItem(23, button(Material.COMPASS, "Move Here", "Set this warp to your current location"));
        inventory.setItem(24, button(visibilityMaterial(warp.getVisibility()), "Visibility: " + warp.getVisibility().name(),
                "Click to cycle public, private, whitelisted"));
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
        // WarpMenuHolder is a private type, so only menus built by this class pass this check and
        // every other inventory is ignored.
        if (!(top.getHolder() instanceof WarpMenuHolder holder)) {
            return;
        }

        // Raw slots at or above the top inventory's size belong to the player's own inventory;
        // with these 54-slot menus, raw slot 54 is the first of those. A click there on a real
        // item while an icon is pending becomes the new icon. Admin rights come from whether the
        // open menu is an admin detail menu.
        if (pendingIconSelections.containsKey(player.getUniqueId()) && event.getRawSlot() >= top.getSize()) {
            ItemStack clickedItem = event.getCurrentItem();
            if (clickedItem != null && !clickedItem.getType().isAir()) {
                event.setCancelled(true);
                handleIconSelection(player, clickedItem, holder.type() == MenuType.ADMIN_DETAIL);
                return;
            }
        }

        // Every other click in a warp menu is cancelled so items cannot be moved in or out. This
        // includes a click on an empty slot while an icon is pending, which leaves the pending
        // selection in place.
        event.setCancelled(true);
        // In list menus, a warp slot teleports when browsing and opens the detail menu when
        // managing or administering. In detail menus the lookup yields nothing, so control falls
        // through to the button handling.
        PlayerWarpManager.PlayerWarp clickedWarp = getWarpFromSlot(event.getRawSlot(), holder, player);
        if (clickedWarp != null) {
            if (holder.type() == MenuType.BROWSE) {
                teleportToWarp(player, clickedWarp);
            } else {
                openDetailMenu(player, clickedWarp, holder.type() == MenuType.ADMIN);
            }
            return;
        }

        if (holder.type() == MenuType.BROWSE && event.getRawSlot() == 49) {
            openManageMenu(player);
            return;
        }

        if ((holder.type() == MenuType.DETAIL || holder.type() == MenuType.ADMIN_DETAIL) && holder.warpName() != null) {
            handleDetailClick(player, event.getRawSlot(), holder);
        }
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // This event fires off the main thread. Only players with a parked input are intercepted,
        // and their message is kept out of public chat.
        TextInput pending = pendingChatInputs.get(player.getUniqueId());
        if (pending == null) {
            return;
        }

        event.setCancelled(true);
        // The input is consumed before validation, so a blank message ends the edit and the player
        // must press the button again.
        pendingChatInputs.remove(player.getUniqueId());

        String text = event.getMessage().trim();
        if (text.isBlank()) {
            player.sendMessage(Component.text("Input cannot be empty.", NamedTextColor.RED));
            return;
        }

        // Warp edits and menu opening run back on the main thread. The warp is looked up by name
        // there because it may have been deleted or renamed since the button was pressed.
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
        // The warp is looked up fresh by name on every click, so after a deletion the menu closes
        // instead of editing a stale warp.
        PlayerWarpManager.PlayerWarp warp = warpManager.getWarp(holder.warpName());
        if (warp == null) {
            player.closeInventory();
            player.sendMessage(Component.text("That warp no longer exists.", NamedTextColor.RED));
            return;
        }

        boolean admin = holder.type() == MenuType.ADMIN_DETAIL;
        // Outside the admin detail menu, only the owner may use any button, including teleport and
        // back. Per-action permissions are then checked by canUse.
        if (!admin && !warp.getOwnerUuid().equals(player.getUniqueId())) {
            player.sendMessage(Component.text("You can only manage your own warps.", NamedTextColor.RED));
            return;
        }

        switch (slot) {
            case 19 -> teleportToWarp(player, warp);
            case 20 -> {
                if (!canUse(player, "seticon", admin)) {
                    return;
                }
                // The menu stays open here so that the next click in the player's own inventory
                // can supply the icon.
                pendingIconSelections.put(player.getUniqueId(), warp.getName());
                player.sendMessage(Component.text("Click an item in your inventory to use it as this warp's icon.", NamedTextColor.YELLOW));
            }
            case 21 -> {
                if (!canUse(player, "rename", admin)) {
                    return;
                }
                pendingChatInputs.put(player.getUniqueId(), new TextInput(InputType.RENAME, warp.getName(), admin));
                // Text-input actions close the menu so the player can type. The edit finishes in
                // onPlayerChat.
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
                // Cycles to the next visibility value and saves at once. The button's material and
                // label follow the new value when the menu reopens.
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
                // Deletion completes asynchronously. The message and the return to the matching
                // list menu are scheduled onto the main thread after it finishes.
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
        // Invalid names are rejected before any manager call, and the detail menu reopens so the
        // player can try again.
        if (!warpManager.isValidWarpName(text)) {
            player.sendMessage(Component.text("Warp names can only use letters, numbers, underscores, and hyphens, max 32 characters.", NamedTextColor.RED));
            openDetailMenu(player, warp, admin);
            return;
        }

        // A false result is reported as a name clash. Either way, the detail menu reopens on the
        // main thread once the rename future completes.
        warpManager.renameWarp(warp, text).thenAccept(success -> runSync(() -> {
            if (success) {
                player.sendMessage(Component.text("Warp renamed to \"", NamedTextColor.GREEN)
                        .append(Component.text(text, NamedTextColor.GOLD))
                        .append(Component.text("\".", NamedTextColor.GREEN)));
                openDetailMenu(player, warp, admin);
            } else {
                player.sendMessage(Component.text("A warp with that name already exists.", NamedTextColor.RED));
                openDetailMenu(player, warp, admin);
            }
        }));
    }

    private void handleWhitelistInput(Player player, PlayerWarpManager.PlayerWarp warp, String playerName, boolean add, boolean admin) {
        // Names resolve only to players the manager already knows. An unknown name changes nothing
        // and reopens the detail menu.
        UUID targetUuid = warpManager.findKnownPlayerUuid(playerName);
        if (targetUuid == null) {
            player.sendMessage(Component.text("That player has not been seen by this server yet.", NamedTextColor.RED));
            openDetailMenu(player, warp, admin);
            return;
        }

        if (add) {
            warp.getWhitelist().add(targetUuid);
        } else {
            warp.getWhitelist().remove(targetUuid);
        }

        saveAndReopen(player, warp, admin, add ? "Player added to whitelist." : "Player removed from whitelist.");
    }

    private void handleIconSelection(Player player, ItemStack item, boolean admin) {
        // The entry is removed up front, so a missing warp ends the selection. For a null or air
        // item the name is put back, so the next click can still choose an icon.
        String warpName = pendingIconSelections.remove(player.getUniqueId());
        PlayerWarpManager.PlayerWarp warp = warpManager.getWarp(warpName);
        if (warp == null) {
            player.sendMessage(Component.text("That warp no longer exists.", NamedTextColor.RED));
            return;
        }
        if (item == null || item.getType().isAir()) {
            player.sendMessage(Component.text("Pick a real item for the icon.", NamedTextColor.RED));
            pendingIconSelections.put(player.getUniqueId(), warpName);
            return;
        }

        warp.setIcon(item);
        saveAndReopen(player, warp, admin, "Warp icon updated.");
    }

    /**
     * Maps a slot straight to a list index by fetching the same list the menu was drawn from. It
     * therefore depends on that list keeping the same order between opening and clicking. Detail
     * menus yield an empty list and therefore null.
     */
    private PlayerWarpManager.PlayerWarp getWarpFromSlot(int slot, WarpMenuHolder holder, Player player) {
        if (slot < 0 || slot >= 45) {
            return null;
        }

        List<PlayerWarpManager.PlayerWarp> warps = switch (holder.type()) {
            case BROWSE -> warpManager.getVisibleWarps(player.getUniqueId());
            case MANAGE -> warpManager.getWarpsOwnedBy(player.getUniqueId());
            case ADMIN -> warpManager.getAllWarps().stream().toList();
            default -> List.of();
        };

        return slot < warps.size() ? warps.get(slot) : null;
    }

    private void teleportToWarp(Player player, PlayerWarpManager.PlayerWarp warp) {
        // Teleporting needs either the teleport node or the admin node. The admin node also
        // bypasses the warp's own access rules.
        if (!player.hasPermission("soltara.pw.teleport") && !player.hasPermission("soltara.pwadmin")) {
            player.sendMessage(Component.text("You do not have permission to teleport to player warps.", NamedTextColor.RED));
            return;
        }
        if (!warpManager.canAccess(warp, player.getUniqueId()) && !player.hasPermission("soltara.pwadmin")) {
            player.sendMessage(Component.text("You do not have access to that warp.", NamedTextColor.RED));
            return;
        }

        // The callback runs when the asynchronous teleport completes and reports success or
        // failure to the player.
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
        // The message and the rebuilt detail menu are scheduled onto the main thread only after
        // the save future completes.
        warpManager.saveWarp(warp).thenRun(() -> runSync(() -> {
            player.sendMessage(Component.text(message, NamedTextColor.GREEN));
            openDetailMenu(player, warp, admin);
        }));
    }

    private ItemStack warpItem(PlayerWarpManager.PlayerWarp warp, Player viewer) {
        // Name and lore are written onto the warp's icon item. The lore shows the description (or
        // a placeholder when blank), the owner name, the visibility, and a hint that says manage
        // when the viewer owns the warp.
        ItemStack item = warp.getIcon();
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(warp.getName(), NamedTextColor.GOLD));
        meta.lore(List.of(
                Component.text(warp.getDescription().isBlank() ? "No description set." : warp.getDescription(), NamedTextColor.GRAY),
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
     * Gives each visibility value its own dye color for the detail menu's visibility button.
     */
    private Material visibilityMaterial(PlayerWarpManager.Visibility visibility) {
        return switch (visibility) {
            case PUBLIC -> Material.LIME_DYE;
            case PRIVATE -> Material.RED_DYE;
            case WHITELISTED -> Material.YELLOW_DYE;
        };
    }

    /**
     * Admin permission counts only in admin menus; otherwise the per-action node
     * soltara.pw.<action> is required. A refusal messages the player.
     */
    private boolean canUse(Player player, String action, boolean admin) {
        if (admin && player.hasPermission("soltara.pwadmin")) {
            return true;
        }
        if (player.hasPermission("soltara.pw." + action)) {
            return true;
        }
        player.sendMessage(Component.text("You do not have permission to do that.", NamedTextColor.RED));
        return false;
    }

    /**
     * Bukkit's runTask runs the task on the main server thread on a later tick, where player and
     * inventory calls are made.
     */
    private void runSync(Runnable runnable) {
        plugin.getServer().getScheduler().runTask(plugin, runnable);
    }

    /**
     * BROWSE, MANAGE and ADMIN are list menus whose slots 0 to 44 map to warps. DETAIL and
     * ADMIN_DETAIL show one warp's buttons.
     */
    private enum MenuType {
        BROWSE,
        MANAGE,
        DETAIL,
        ADMIN,
        ADMIN_DETAIL
    }

    private enum InputType {
        RENAME,
        DESCRIPTION,
        WHITELIST_ADD,
        WHITELIST_REMOVE
    }

    /**
     * A parked chat edit: what to change, which warp by name, and whether admin permission
     * applies.
     */
    private record TextInput(InputType type, String warpName, boolean admin) {
    }

    /**
     * Serves as a marker from which the click handler reads the menu type and warp name.
     * getInventory returns a fresh empty 54-slot inventory, not the one the player is viewing.
     */
    private record WarpMenuHolder(MenuType type, String warpName) implements InventoryHolder {
        @Override
        public @NotNull Inventory getInventory() {
            return Bukkit.createInventory(this, 54);
        }
    }
}
