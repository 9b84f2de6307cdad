/*
 * Gives operators a /inv command and a selector GUI for viewing and editing other players'
 * inventories and ender chests, including players who are offline. A command or selector click
 * opens a 45-slot copy of the target's inventory. Click events decide which slots may be edited,
 * and the close event writes the copy back: straight onto an online player, or into a YAML file of
 * pending changes keyed by UUID, which is applied and removed when that player joins. An in-memory
 * cache, refreshed at startup, join, quit and after saves, supplies offline views and keeps the
 * ender chest intact when the main view is saved. Two maps keyed by admin UUID track which target
 * and which kind of view each admin has open; they are filled when a view opens and cleared when
 * it closes.
 */
package com.soltara.commands;

import com.soltara.SoltaRa;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Admin Inventory Command - /inv
 */
public class InvCommand implements CommandExecutor, TabCompleter, Listener {

    /**
     * Five rows of nine slots: 0-35 hold the hotbar and main storage, 36-39 armor, 40 the off
     * hand, 41 the ender chest button, 42 the player head, and 43-44 keep the border glass.
     */
    private static final int INVENTORY_SIZE = 45; // Main inventory + Armor + Off Hand + Ender Chest button + Player head
    private static final int OFFHAND_SLOT = 40;
    private static final int ENDERCHEST_BUTTON = 41;
    private static final int PLAYER_HEAD_SLOT = 42; // Player head showing target info
    /**
     * Six rows of nine; the selector lists at most this many players and ignores clicks at or
     * beyond this slot.
     */
    private static final int GUI_PAGE_SIZE = 54;
    private final SoltaRa plugin;
    /**
     * Filled when an inventory or ender chest view opens and removed when it closes; the click and
     * close handlers use it to find whose data a view edits, and they ignore admins with no entry.
     */
    private final Map<UUID, UUID> openInventoryViews = new HashMap<>();  // admin UUID -> target UUID
    /**
     * Present only while the admin's open view is the 27-slot ender chest view; together with the
     * title prefix, it separates that view from the main one in click and close handling.
     */
    private final Map<UUID, Boolean> enderChestViews = new HashMap<>(); // admin UUID -> true if ender chest view
    /**
     * Last known storage per player UUID; offline views are built from it, and saving the main
     * view takes the ender chest from it, so an entry must exist before an offline view can open.
     */
    private final Map<UUID, InventoryCache> inventoryCache = new HashMap<>();
    private final File pendingChangesFile;
    /**
     * Loaded once in the constructor and kept in memory; each change is made here first and then
     * the whole file is saved.
     */
    private YamlConfiguration pendingChangesConfig;

    /**
     * Snapshot of the four parts of a player's storage; armor keeps Bukkit's order of feet, legs,
     * chest, head.
     */
    private static class InventoryCache {
        ItemStack[] contents;
        ItemStack[] armor;
        ItemStack offhand;
        ItemStack[] enderChest;

        InventoryCache(ItemStack[] contents, ItemStack[] armor, ItemStack offhand, ItemStack[] enderChest) {
            this.contents = contents;
            this.armor = armor;
            this.offhand = offhand;
            this.enderChest = enderChest;
        }
    }

    public InvCommand(SoltaRa plugin) {
        this.plugin = plugin;
        this.pendingChangesFile = new File(plugin.getDataFolder(), "pending-inv-changes.yml");
        // Must run before anything that reads or writes pendingChangesConfig, which stays null
        // until this call.
        loadPendingChanges();

        // Cache all online players at startup
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Players already online when this object is built would otherwise have no cache entry
            // until they quit or rejoin, so ender chest and offline lookups could not find them.
            cachePlayerInventory(player);
        }
    }

    private void loadPendingChanges() {
        // An empty file is created on first run so that the load below and later saves have a file
        // to use; a creation failure is only logged and loading still goes ahead.
        if (!pendingChangesFile.exists()) {
            try {
                plugin.getDataFolder().mkdirs();
                pendingChangesFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not create pending-inv-changes.yml", e);
            }
        }
        this.pendingChangesConfig = YamlConfiguration.loadConfiguration(pendingChangesFile);
    }

    private void savePendingChanges() {
        try {
            // Writes the whole in-memory configuration; if the write fails, the change stays in
            // memory only, so it is still applied at the next join in this run but is not on disk.
            pendingChangesConfig.save(pendingChangesFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save pending-inv-changes.yml", e);
        }
    }

    /**
     * Stores a full inventory for an offline player under its UUID, replacing any lists already
     * there, and saves the file at once.
     */
    private void serializeInventoryToPending(UUID playerUuid, ItemStack[] contents, ItemStack[] armor,
                                              ItemStack offhand, ItemStack[] enderChest) {
        String path = playerUuid.toString();
        // Each list keeps one entry per slot, nulls included, so the positions line up when it is
        // turned back into an array on load.
        List<ItemStack> contentsList = new ArrayList<>(Arrays.asList(contents));
        List<ItemStack> armorList = new ArrayList<>(Arrays.asList(armor));
        List<ItemStack> ecList = new ArrayList<>(Arrays.asList(enderChest));

        pendingChangesConfig.set(path + ".contents", contentsList);
        pendingChangesConfig.set(path + ".armor", armorList);
        // An empty off hand removes the key instead of storing air, so readers get null for it.
        if (offhand != null && !offhand.getType().isAir()) {
            pendingChangesConfig.set(path + ".offhand", offhand);
        } else {
            pendingChangesConfig.set(path + ".offhand", null);
        }
        pendingChangesConfig.set(path + ".enderchest", ecList);

        savePendingChanges();
    }

    /**
     * Called on join: copies the stored contents, armor, off hand and ender chest onto the player,
     * then deletes the whole UUID section so that the edit is applied only once.
     */
    private void applyPendingChanges(Player player) {
        String path = player.getUniqueId().toString();
        if (!pendingChangesConfig.contains(path)) {
            return;
        }

        try {
            @SuppressWarnings("unchecked")
            List<ItemStack> contentsList = (List<ItemStack>) pendingChangesConfig.getList(path + ".contents");
            @SuppressWarnings("unchecked")
            List<ItemStack> armorList = (List<ItemStack>) pendingChangesConfig.getList(path + ".armor");
            @SuppressWarnings("unchecked")
            List<ItemStack> enderChestList = (List<ItemStack>) pendingChangesConfig.getList(path + ".enderchest");

            // Each part is checked on its own because an entry can be partial; for example, an
            // offline ender chest edit made without a full inventory save leaves only the
            // enderchest list.
            if (contentsList != null) {
                player.getInventory().setContents(contentsList.toArray(new ItemStack[0]));
            }
            if (armorList != null) {
                player.getInventory().setArmorContents(armorList.toArray(new ItemStack[0]));
            }
            ItemStack offhand = pendingChangesConfig.getItemStack(path + ".offhand");
            if (offhand != null && !offhand.getType().isAir()) {
                player.getInventory().setItemInOffHand(offhand);
            }
            if (enderChestList != null) {
                player.getEnderChest().setContents(enderChestList.toArray(new ItemStack[0]));
            }

            // The entry is cleared only after every part was applied; if anything above throws,
            // the catch logs it and the entry stays for the next join.
            pendingChangesConfig.set(path, null);
            savePendingChanges();

            player.sendMessage(Component.text("Your inventory has been updated by an admin.", NamedTextColor.YELLOW));
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to apply pending inventory changes for " + player.getName(), e);
        }
    }

    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
            @NotNull String[] args) {
        // Checks run in this order: command enabled, then operator status plus the soltara.inv
        // permission (both required), then a player sender, and only then is the argument read.
        if (!plugin.isCommandEnabled("inv")) {
            sender.sendMessage(Component.text("This command is disabled.", NamedTextColor.RED));
            return true;
        }

        if (!sender.isOp() || !sender.hasPermission("soltara.inv")) {
            sender.sendMessage(Component.text("Only server operators can use this command.", NamedTextColor.RED));
            return true;
        }

        if (!(sender instanceof Player admin)) {
            sender.sendMessage(Component.text("This command can only be used by players.", NamedTextColor.RED));
            return true;
        }

        // No arguments: show usage
        if (args.length == 0) {
            sender.sendMessage(Component.text("Usage: /inv <player> or /inv gui", NamedTextColor.RED));
            return true;
        }

        // /inv gui
        if (args[0].equalsIgnoreCase("gui")) {
            openPlayerSelector(admin);
            return true;
        }

        // /inv <player>
        Player onlineTarget = Bukkit.getPlayer(args[0]);
        // An online match opens the live view, whose edits go straight onto the player when the
        // view closes.
        if (onlineTarget != null) {
            openPlayerInventoryView(admin, onlineTarget);
            return true;
        }

        // Check if offline player has been on server before
        OfflinePlayer offlineTarget = Bukkit.getOfflinePlayer(args[0]);
        if (!offlineTarget.hasPlayedBefore() && !offlineTarget.isOnline()) {
            sender.sendMessage(Component.text("Player \"", NamedTextColor.RED)
                .append(Component.text(args[0], NamedTextColor.GOLD))
                .append(Component.text("\" has never played on this server.", NamedTextColor.RED)));
            return true;
        }

        // Try to get cached offline player data
        UUID offlineUuid = offlineTarget.getUniqueId();
        // The cache is consulted first; it holds the inventory from the player's quit or the latest
        // save, so it is never older than the pending data.
        InventoryCache cache = inventoryCache.get(offlineUuid);
        // With no cache entry, the pending YAML entry is the only remaining source; a player with
        // neither cannot be viewed.
        if (cache == null) {
            String path = offlineUuid.toString();
            if (!pendingChangesConfig.contains(path)) {
                sender.sendMessage(Component.text("Player \"", NamedTextColor.RED)
                    .append(Component.text(offlineTarget.getName(), NamedTextColor.GOLD))
                    .append(Component.text("\" is offline and has no cached inventory. Have them log in first, then try again.", NamedTextColor.RED)));
                return true;
            }

            @SuppressWarnings("unchecked")
            List<ItemStack> contentsList = (List<ItemStack>) pendingChangesConfig.getList(path + ".contents");
            @SuppressWarnings("unchecked")
            List<ItemStack> armorList = (List<ItemStack>) pendingChangesConfig.getList(path + ".armor");
            @SuppressWarnings("unchecked")
            List<ItemStack> enderChestList = (List<ItemStack>) pendingChangesConfig.getList(path + ".enderchest");
            ItemStack offhand = pendingChangesConfig.getItemStack(path + ".offhand");

            // Missing lists default to empty arrays of vanilla size: 36 main slots, 4 armor and 27
            // ender chest; for example, an entry holding only an enderchest list opens with an
            // empty inventory and the stored ender chest.
            ItemStack[] contents = contentsList != null ? contentsList.toArray(new ItemStack[0]) : new ItemStack[36];
            ItemStack[] armor = armorList != null ? armorList.toArray(new ItemStack[0]) : new ItemStack[4];
            ItemStack[] enderChest = enderChestList != null ? enderChestList.toArray(new ItemStack[0]) : new ItemStack[27];

            cache = new InventoryCache(contents, armor, offhand != null ? offhand : new ItemStack(Material.AIR), enderChest);
            // Keep the pending data cached so saving the view preserves its ender chest
            inventoryCache.put(offlineUuid, cache);
        }

        openOfflineInventoryView(admin, offlineTarget, cache);
        return true;
    }

    /**
     * Lists up to 54 of Bukkit's known offline players as heads, in the order that call returns
     * them; clicks on this view are handled by its exact title in onInventoryClick.
     */
    private void openPlayerSelector(Player admin) {
        Inventory gui = Bukkit.createInventory(null, GUI_PAGE_SIZE, Component.text("Player Inventory Selector"));

        OfflinePlayer[] allPlayers = Bukkit.getOfflinePlayers();
        for (int i = 0; i < Math.min(GUI_PAGE_SIZE, allPlayers.length); i++) {
            OfflinePlayer target = allPlayers[i];
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) head.getItemMeta();

            // getName can return null for a profile with no known name, so such a head is labelled
            // Unknown.
            String playerName = target.getName() != null ? target.getName() : "Unknown";
            meta.displayName(Component.text(playerName, NamedTextColor.GOLD));
            // The owner set here is what the click handler reads back to find the target.
            meta.setOwningPlayer(target);

            List<Component> lore = new ArrayList<>();
            lore.add(Component.text(target.isOnline() ? "Online" : "Offline", target.isOnline() ? NamedTextColor.GREEN : NamedTextColor.RED));
            lore.add(Component.text("Click to manage inventory", NamedTextColor.GRAY));
            meta.lore(lore);

            head.setItemMeta(meta);
            gui.setItem(i, head);
        }

        admin.openInventory(gui);
        admin.sendMessage(Component.text("Opened player selector. Click a player's head to manage their inventory.", NamedTextColor.GREEN));
    }

    /**
     * Builds a copy of an online target's inventory from cloned items, so nothing changes on the
     * target until the close handler saves the view.
     */
    private void openPlayerInventoryView(Player admin, Player target) {
        Inventory view = Bukkit.createInventory(null, INVENTORY_SIZE, Component.text("Inv: " + target.getName()));

        // Add border (slots 36-44)
        ItemStack borderGlass = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta borderMeta = borderGlass.getItemMeta();
        borderMeta.displayName(Component.text(" "));
        borderGlass.setItemMeta(borderMeta);

        // Glass fills 36-44 first; armor, off hand, button and head then overwrite 36-42, so glass
        // remains only in 43 and 44.
        for (int i = 36; i < INVENTORY_SIZE; i++) {
            view.setItem(i, borderGlass.clone());
        }

        // Slots 0-35: Hotbar and main inventory
        ItemStack[] contents = target.getInventory().getContents();
        // Only the first 36 entries of getContents are copied, the hotbar and main storage; armor
        // and off hand come from their own getters below.
        for (int i = 0; i < 36; i++) {
            view.setItem(i, contents[i] != null ? contents[i].clone() : null);
        }

        // Slots 36-39: Armor (FEET, LEGS, CHEST, HEAD)
        // Bukkit getArmorContents returns [FEET, LEGS, CHEST, HEAD]
        String[] armorNames = {"Boots", "Leggings", "Chestplate", "Helmet"};
        Material[] armorSlotMaterials = {
            Material.IRON_BOOTS, Material.IRON_LEGGINGS,
            Material.IRON_CHESTPLATE, Material.IRON_HELMET
        };
        ItemStack[] armor = target.getInventory().getArmorContents();
        // An empty armor slot gets a grey-named iron piece of that kind; isPlaceholder and
        // saveInventoryFromView depend on that exact grey name and material to tell it apart from
        // a real item.
        for (int i = 0; i < 4; i++) {
            int slot = 36 + i;
            if (armor[i] != null && !armor[i].getType().isAir()) {
                view.setItem(slot, armor[i].clone());
            } else {
                ItemStack placeholder = new ItemStack(armorSlotMaterials[i]);
                ItemMeta pMeta = placeholder.getItemMeta();
                pMeta.displayName(Component.text(armorNames[i], NamedTextColor.GRAY));
                placeholder.setItemMeta(pMeta);
                view.setItem(slot, placeholder);
            }
        }

        // Slot 40: Off Hand
        ItemStack offhandItem = target.getInventory().getItemInOffHand();
        if (offhandItem != null && !offhandItem.getType().isAir()) {
            view.setItem(OFFHAND_SLOT, offhandItem.clone());
        } else {
            // Show placeholder shield
            ItemStack offhandPlaceholder = new ItemStack(Material.SHIELD);
            ItemMeta offMeta = offhandPlaceholder.getItemMeta();
            offMeta.displayName(Component.text("Off Hand", NamedTextColor.GRAY));
            offhandPlaceholder.setItemMeta(offMeta);
            view.setItem(OFFHAND_SLOT, offhandPlaceholder);
        }

        // Slot 41: Ender Chest button
        ItemStack ecButton = new ItemStack(Material.ENDER_CHEST);
        ItemMeta ecMeta = ecButton.getItemMeta();
        ecMeta.displayName(Component.text("Ender Chest", NamedTextColor.DARK_PURPLE));
        ecMeta.lore(List.of(
            Component.text("Click to view and edit player's ender chest", NamedTextColor.GRAY)
        ));
        ecButton.setItemMeta(ecMeta);
        view.setItem(ENDERCHEST_BUTTON, ecButton);

        // Slot 42: Player head
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta headMeta = (SkullMeta) head.getItemMeta();
        headMeta.displayName(Component.text(target.getName(), NamedTextColor.GOLD));
        headMeta.setOwningPlayer(target);
        headMeta.lore(List.of(
            Component.text("Online", NamedTextColor.GREEN),
            Component.text("Close inventory to save changes", NamedTextColor.GRAY)
        ));
        head.setItemMeta(headMeta);
        view.setItem(PLAYER_HEAD_SLOT, head);

        // Recorded so the click and close handlers know the target; any old ender chest flag is
        // removed so this view is handled as the main one.
        openInventoryViews.put(admin.getUniqueId(), target.getUniqueId());
        enderChestViews.remove(admin.getUniqueId());
        admin.openInventory(view);
    }

    /**
     * Same layout as the live view but read from a cache snapshot, with bounds checks because
     * arrays loaded from pending data may be shorter than the slot count.
     */
    private void openOfflineInventoryView(Player admin, OfflinePlayer target, InventoryCache cache) {
        Inventory view = Bukkit.createInventory(null, INVENTORY_SIZE, Component.text("Inv: " + target.getName() + " (Offline)"));

        // Add border
        ItemStack borderGlass = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta borderMeta = borderGlass.getItemMeta();
        borderMeta.displayName(Component.text(" "));
        borderGlass.setItemMeta(borderMeta);

        for (int i = 36; i < INVENTORY_SIZE; i++) {
            view.setItem(i, borderGlass.clone());
        }

        // Slots 0-35: Hotbar and main inventory
        for (int i = 0; i < 36; i++) {
            view.setItem(i, (i < cache.contents.length && cache.contents[i] != null) ? cache.contents[i].clone() : null);
        }

        // Slots 36-39: Armor
        Material[] armorSlotMaterials = {
            Material.IRON_BOOTS, Material.IRON_LEGGINGS,
            Material.IRON_CHESTPLATE, Material.IRON_HELMET
        };
        String[] armorNames = {"Boots", "Leggings", "Chestplate", "Helmet"};
        for (int i = 0; i < 4; i++) {
            int slot = 36 + i;
            if (i < cache.armor.length && cache.armor[i] != null && !cache.armor[i].getType().isAir()) {
                view.setItem(slot, cache.armor[i].clone());
            } else {
                ItemStack placeholder = new ItemStack(armorSlotMaterials[i]);
                ItemMeta pMeta = placeholder.getItemMeta();
                pMeta.displayName(Component.text(armorNames[i], NamedTextColor.GRAY));
                placeholder.setItemMeta(pMeta);
                view.setItem(slot, placeholder);
            }
        }

        // Slot 40: Off Hand
        if (cache.offhand != null && !cache.offhand.getType().isAir()) {
            view.setItem(OFFHAND_SLOT, cache.offhand.clone());
        } else {
            ItemStack offhandPlaceholder = new ItemStack(Material.SHIELD);
            ItemMeta offMeta = offhandPlaceholder.getItemMeta();
            offMeta.displayName(Component.text("Off Hand", NamedTextColor.GRAY));
            offhandPlaceholder.setItemMeta(offMeta);
            view.setItem(OFFHAND_SLOT, offhandPlaceholder);
        }

        // Slot 41: Ender Chest button
        ItemStack ecButton = new ItemStack(Material.ENDER_CHEST);
        ItemMeta ecMeta = ecButton.getItemMeta();
        ecMeta.displayName(Component.text("Ender Chest", NamedTextColor.DARK_PURPLE));
        ecMeta.lore(List.of(
            Component.text("Click to view and edit player's ender chest", NamedTextColor.GRAY)
        ));
        ecButton.setItemMeta(ecMeta);
        view.setItem(ENDERCHEST_BUTTON, ecButton);

        // Slot 42: Player head
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta headMeta = (SkullMeta) head.getItemMeta();
        headMeta.displayName(Component.text(target.getName(), NamedTextColor.GOLD));
        headMeta.setOwningPlayer(target);
        headMeta.lore(List.of(
            Component.text("Offline - Changes will be applied on next login", NamedTextColor.YELLOW),
            Component.text("Close inventory to save changes", NamedTextColor.GRAY)
        ));
        head.setItemMeta(headMeta);
        view.setItem(PLAYER_HEAD_SLOT, head);

        openInventoryViews.put(admin.getUniqueId(), target.getUniqueId());
        enderChestViews.remove(admin.getUniqueId());
        admin.openInventory(view);
    }

    /**
     * Online targets show their live ender chest; offline targets need a cache entry, otherwise
     * the admin gets a message and nothing opens.
     */
    private void openEnderChestView(Player admin, UUID targetUuid) {
        Player onlineTarget = Bukkit.getPlayer(targetUuid);

        String targetName;
        ItemStack[] ecContents;

        if (onlineTarget != null) {
            targetName = onlineTarget.getName();
            ecContents = onlineTarget.getEnderChest().getContents().clone();
        } else {
            InventoryCache cache = inventoryCache.get(targetUuid);
            if (cache == null) {
                admin.sendMessage(Component.text("Target player data is not available.", NamedTextColor.RED));
                return;
            }
            targetName = Bukkit.getOfflinePlayer(targetUuid).getName();
            ecContents = cache.enderChest.clone();
        }

        Inventory view = Bukkit.createInventory(null, 27, Component.text("Ender Chest: " + targetName));

        // Copies at most 27 entries, fewer if the stored array is shorter; air becomes an empty
        // slot.
        for (int i = 0; i < 27 && i < ecContents.length; i++) {
            view.setItem(i, (ecContents[i] != null && !ecContents[i].getType().isAir()) ? ecContents[i].clone() : null);
        }

        // Opening closes the "Inv: " view first, and that close saves the inventory and removes
        // both entries; they are set after openInventory so the ender chest view keeps its target.
        admin.openInventory(view);
        enderChestViews.put(admin.getUniqueId(), true);
        openInventoryViews.put(admin.getUniqueId(), targetUuid);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player admin)) return;

        String title = event.getView().getTitle();
        Inventory top = event.getView().getTopInventory();
        int rawSlot = event.getRawSlot();
        // Raw slots below the top inventory's size belong to the view; higher ones are the admin's
        // own inventory.
        boolean isTopInventory = rawSlot < top.getSize();

        // Player Selector GUI
        if (title != null && title.equals("Player Inventory Selector")) {
            event.setCancelled(true);

            if (!isTopInventory || rawSlot >= GUI_PAGE_SIZE) return;

            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || clicked.getType() != Material.PLAYER_HEAD) return;

            if (!(clicked.getItemMeta() instanceof SkullMeta skullMeta)) return;

            OfflinePlayer owningPlayer = skullMeta.getOwningPlayer();
            // Fallback when the head has no owner: the legacy display name, with colour codes
            // removed, is looked up as a player name.
            if (owningPlayer == null) {
                // Try from display name fallback
                String displayName = skullMeta.getDisplayName();
                if (displayName != null) {
                    // Strip color codes for lookup
                    String plainName = displayName.replaceAll("§[0-9a-fk-or]", "").trim();
                    owningPlayer = Bukkit.getOfflinePlayer(plainName);
                }
            }
            if (owningPlayer == null || owningPlayer.getName() == null) return;

            String playerName = owningPlayer.getName();
            // Exact lookup, so only a player with precisely this name counts as online.
            Player onlineTarget = Bukkit.getPlayerExact(playerName);

            if (onlineTarget != null) {
                openPlayerInventoryView(admin, onlineTarget);
            } else {
                // Unlike /inv <name>, the selector does not read the pending file, so an offline
                // player needs a cache entry here.
                InventoryCache cache = inventoryCache.get(owningPlayer.getUniqueId());
                if (cache != null) {
                    openOfflineInventoryView(admin, owningPlayer, cache);
                } else {
                    admin.sendMessage(Component.text("No cached inventory for ", NamedTextColor.RED)
                        .append(Component.text(playerName, NamedTextColor.GOLD))
                        .append(Component.text(". Have them log in first.", NamedTextColor.RED)));
                }
            }
            return;
        }

        UUID targetUuid = openInventoryViews.get(admin.getUniqueId());
        // Clicks from admins without a tracked view stop here untouched, so other inventories keep
        // their normal behaviour.
        if (targetUuid == null) return;

        // Ender Chest View
        if (enderChestViews.containsKey(admin.getUniqueId()) && title != null && title.startsWith("Ender Chest:")) {
            event.setCancelled(false); // Allow editing
            return;
        }

        // Player Inventory View
        if (title != null && title.startsWith("Inv: ")) {
            if (isTopInventory) {
                // Ender Chest button
                if (rawSlot == ENDERCHEST_BUTTON) {
                    event.setCancelled(true);
                    // Save current inventory state before switching to ender chest
                    saveInventoryFromView(admin, targetUuid, top);
                    openEnderChestView(admin, targetUuid);
                    return;
                }

                // Player head — block all interaction
                if (rawSlot == PLAYER_HEAD_SLOT) {
                    event.setCancelled(true);
                    return;
                }

                // Hotbar/main inventory (0-35), armor (36-39) and off hand (40) — always allow; a
                // placeholder is cleared first so that it cannot be taken.
                if ((rawSlot >= 0 && rawSlot < 36) || (rawSlot >= 36 && rawSlot <= 39) || rawSlot == OFFHAND_SLOT) {
                    // For example, clicking the grey Helmet placeholder in slot 39 while holding a
                    // diamond helmet empties slot 39 first, so the helmet is placed there and the
                    // placeholder never reaches the cursor.
                    if (rawSlot >= 36 && isPlaceholder(event.getCurrentItem())) top.setItem(rawSlot, null);
                    event.setCancelled(false);
                    return;
                }

                // Border glass and anything else — block
                event.setCancelled(true);
            } else {
                // Bottom inventory (admin's own) — allow interaction
                event.setCancelled(false);
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player admin)) return;

        UUID targetUuid = openInventoryViews.get(admin.getUniqueId());
        if (targetUuid == null) return;

        String title = event.getView().getTitle();
        boolean saved = false;

        // Ender Chest View
        if (enderChestViews.containsKey(admin.getUniqueId()) && title != null && title.startsWith("Ender Chest:")) {
            saveEnderChestFromView(admin, targetUuid, event.getInventory());
            saved = true;
        }
        // Player Inventory View
        else if (title != null && title.startsWith("Inv: ")) {
            saveInventoryFromView(admin, targetUuid, event.getInventory());
            saved = true;
        }

        if (saved) {
            openInventoryViews.remove(admin.getUniqueId());
            enderChestViews.remove(admin.getUniqueId());
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Pending changes are applied before the join-time cache is taken, so a later offline view
        // starts from the admin's edits.
        applyPendingChanges(player);
        // The cache then holds the inventory with any admin edits already applied.
        cachePlayerInventory(player);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Refreshed at quit so an offline view starts from the inventory the player left with.
        cachePlayerInventory(event.getPlayer());
    }

    /**
     * Stores the arrays and off-hand item returned by Bukkit as the player's current snapshot,
     * replacing any earlier entry.
     */
    private void cachePlayerInventory(Player player) {
        inventoryCache.put(player.getUniqueId(), new InventoryCache(
            player.getInventory().getContents(),
            player.getInventory().getArmorContents(),
            player.getInventory().getItemInOffHand(),
            player.getEnderChest().getContents()
        ));
    }

    /**
     * Turns the 45-slot view back into contents, armor and off hand, dropping placeholders and
     * air; online targets receive the items at once, offline targets get a pending entry and a new
     * cache entry.
     */
    private void saveInventoryFromView(Player admin, UUID targetUuid, Inventory view) {
        Player onlineTarget = Bukkit.getPlayer(targetUuid);

        // Extract all slots from view into new arrays
        ItemStack[] newContents = new ItemStack[36];
        for (int i = 0; i < 36; i++) {
            ItemStack item = view.getItem(i);
            newContents[i] = (item != null && !item.getType().isAir()) ? item.clone() : null;
        }

        ItemStack[] newArmor = new ItemStack[4];
        Material[] armorSlotMaterials = {
            Material.IRON_BOOTS, Material.IRON_LEGGINGS,
            Material.IRON_CHESTPLATE, Material.IRON_HELMET
        };
        // A slot counts as empty when it holds air or a placeholder of that slot's own material;
        // for example, a grey-named iron helmet in slot 39 is dropped, while a real iron helmet
        // there, or a grey Helmet item in the boots slot, is kept.
        for (int i = 0; i < 4; i++) {
            ItemStack item = view.getItem(36 + i);
            // Skip saving placeholder armor items
            if (item != null && !item.getType().isAir()
                    && (item.getType() != armorSlotMaterials[i] || !isPlaceholder(item))) {
                newArmor[i] = item.clone();
            } else {
                newArmor[i] = new ItemStack(Material.AIR);
            }
        }

        ItemStack offhandItem = view.getItem(OFFHAND_SLOT);
        ItemStack newOffhand;
        if (offhandItem != null && !offhandItem.getType().isAir()
                && (offhandItem.getType() != Material.SHIELD || !isPlaceholder(offhandItem))) {
            newOffhand = offhandItem.clone();
        } else {
            newOffhand = new ItemStack(Material.AIR);
        }

        // Get the existing ender chest data to preserve it
        ItemStack[] newEnderChest = new ItemStack[27];
        InventoryCache existingCache = inventoryCache.get(targetUuid);
        if (existingCache != null) {
            newEnderChest = existingCache.enderChest;
        }

        // Online: applied now and re-cached; the player's ender chest is not touched by this save.
        if (onlineTarget != null) {
            // Apply to the online player immediately
            onlineTarget.getInventory().setContents(newContents);
            onlineTarget.getInventory().setArmorContents(newArmor);
            onlineTarget.getInventory().setItemInOffHand(newOffhand);
            cachePlayerInventory(onlineTarget);
            admin.sendMessage(Component.text("Inventory saved for ", NamedTextColor.GREEN)
                .append(Component.text(onlineTarget.getName(), NamedTextColor.GOLD))
                .append(Component.text(".", NamedTextColor.GREEN)));
        } else {
            // Offline: written to the pending file and mirrored in the cache, so reopening the
            // view shows the edits.
            serializeInventoryToPending(targetUuid, newContents, newArmor, newOffhand, newEnderChest);
            inventoryCache.put(targetUuid, new InventoryCache(newContents, newArmor, newOffhand, newEnderChest));
            admin.sendMessage(Component.text("Inventory changes saved for ", NamedTextColor.GREEN)
                .append(Component.text(Bukkit.getOfflinePlayer(targetUuid).getName(), NamedTextColor.GOLD))
                .append(Component.text(". Will be applied on next login.", NamedTextColor.YELLOW)));
        }
    }

    /** The grey-named iron armor pieces and shield shown in empty armor and off-hand slots. */
    private static boolean isPlaceholder(@Nullable ItemStack item) {
        // Matches only when the display name equals the grey text component exactly, so the same
        // words in another colour or with extra styling are not placeholders.
        if (item == null || item.getType().isAir()) return false;
        Component name = item.getItemMeta().displayName();
        return List.of("Boots", "Leggings", "Chestplate", "Helmet", "Off Hand").stream()
            .anyMatch(placeholder -> Component.text(placeholder, NamedTextColor.GRAY).equals(name));
    }

    /**
     * Reads the 27-slot view back; online targets get it directly, and offline targets have only
     * the enderchest key of their pending entry replaced.
     */
    private void saveEnderChestFromView(Player admin, UUID targetUuid, Inventory view) {
        ItemStack[] ecContents = new ItemStack[27];
        for (int i = 0; i < 27; i++) {
            ItemStack item = view.getItem(i);
            ecContents[i] = (item != null && !item.getType().isAir()) ? item.clone() : null;
        }

        Player onlineTarget = Bukkit.getPlayer(targetUuid);

        if (onlineTarget != null) {
            // Apply ender chest directly
            onlineTarget.getEnderChest().setContents(ecContents);
            cachePlayerInventory(onlineTarget);
            admin.sendMessage(Component.text("Ender chest saved for ", NamedTextColor.GREEN)
                .append(Component.text(onlineTarget.getName(), NamedTextColor.GOLD))
                .append(Component.text(".", NamedTextColor.GREEN)));
        } else {
            // Save to pending changes as YAML
            String path = targetUuid.toString();
            List<ItemStack> ecList = new ArrayList<>(Arrays.asList(ecContents));
            pendingChangesConfig.set(path + ".enderchest", ecList);
            savePendingChanges();
            // Also update the cache so it's reflected if they re-open quickly
            InventoryCache existingCache = inventoryCache.get(targetUuid);
            // Without a cache entry the edit exists only in the pending file until the player
            // joins.
            if (existingCache != null) {
                inventoryCache.put(targetUuid, new InventoryCache(
                    existingCache.contents, existingCache.armor, existingCache.offhand, ecContents
                ));
            }
            admin.sendMessage(Component.text("Ender chest changes saved for ", NamedTextColor.GREEN)
                .append(Component.text(Bukkit.getOfflinePlayer(targetUuid).getName(), NamedTextColor.GOLD))
                .append(Component.text(". Will be applied on next login.", NamedTextColor.YELLOW)));
        }
    }

    @Nullable
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias,
            @NotNull String[] args) {
        // Suggestions are offered only to operators and only while the command is enabled.
        if (!sender.isOp() || !plugin.isCommandEnabled("inv")) {
            return List.of();
        }

        // Only the first argument is completed: gui is always offered, followed by online names
        // starting with the typed text in any case; for example, typing ST while a player named
        // Stone is online gives gui and Stone.
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            List<String> suggestions = new ArrayList<>();
            suggestions.add("gui");
            Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(name -> name.toLowerCase().startsWith(partial))
                .forEach(suggestions::add);
            return suggestions;
        }

        return List.of();
    }
}
