/*
 * Stores player-made warps in a concurrent map keyed by the warp name lowercased in the root
 * locale, loaded at construction from the warps section of warps.yml. Listing methods filter that
 * map by owner or by access rules and sort the result by name, ignoring case. Create, delete and
 * rename change the map on a pooled thread, then the whole cache is rewritten into the YAML tree
 * and saved on the main thread. Edits made through PlayerWarp setters reach disk only when
 * saveWarp or another save runs. Player names are turned into UUIDs through the server's
 * offline-player records.
 */
package com.soltara.data;

import com.soltara.SoltaRa;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

public class PlayerWarpManager {
    public enum Visibility {
        PUBLIC,
        PRIVATE,
        WHITELISTED;

        /**
         * Cycles PUBLIC to PRIVATE to WHITELISTED and back, so three calls return to the starting
         * value.
         */
        public Visibility next() {
            return switch (this) {
                case PUBLIC -> PRIVATE;
                case PRIVATE -> WHITELISTED;
                case WHITELISTED -> PUBLIC;
            };
        }
    }

    /**
     * Mutable warp record: owner and whitelist set are fixed, while name, location, icon,
     * description and visibility can change. Its map key is the normalized name, so renames must
     * go through renameWarp to keep key and name in step.
     */
    public static class PlayerWarp {
        private final UUID ownerUuid;
        private String name;
        private Location location;
        private ItemStack icon;
        private String description;
        private Visibility visibility;
        private final Set<UUID> whitelist;

        public PlayerWarp(UUID ownerUuid, String name, Location location, ItemStack icon, String description,
                Visibility visibility, Set<UUID> whitelist) {
            this.ownerUuid = ownerUuid;
            this.name = name;
            this.location = location;
            this.icon = icon;
            this.description = description;
            this.visibility = visibility;
            // The given set is stored as is and returned by getWhitelist, so callers add and
            // remove UUIDs on the same set that gets saved.
            this.whitelist = whitelist;
        }

        public UUID getOwnerUuid() {
            return ownerUuid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Location getLocation() {
            return location;
        }

        public void setLocation(Location location) {
            this.location = location;
        }

        public ItemStack getIcon() {
            // A null icon reads as an ender pearl; otherwise a clone is returned, so changing the
            // returned stack leaves the warp's icon unchanged.
            return icon == null ? new ItemStack(Material.ENDER_PEARL) : icon.clone();
        }

        public void setIcon(ItemStack icon) {
            // Null or air becomes an ender pearl, and the stored copy is forced to an amount of
            // one, e.g. a stack of 64 is stored as a single item.
            this.icon = icon == null || icon.getType().isAir() ? new ItemStack(Material.ENDER_PEARL) : icon.clone();
            this.icon.setAmount(1);
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            // Null is stored as an empty string.
            this.description = description == null ? "" : description;
        }

        public Visibility getVisibility() {
            return visibility;
        }

        public void setVisibility(Visibility visibility) {
            this.visibility = visibility;
        }

        public Set<UUID> getWhitelist() {
            return whitelist;
        }
    }

    private final SoltaRa plugin;
    private final File warpsFile;
    private final int maxWarps;
    private YamlConfiguration warpsConfig;

    /**
     * The key is normalize(name), while the warp's own name keeps the case the creator typed.
     */
    private final Map<String, PlayerWarp> warpCache = new ConcurrentHashMap<>();

    public PlayerWarpManager(SoltaRa plugin, int maxWarps) {
        this.plugin = plugin;
        this.maxWarps = maxWarps;
        this.warpsFile = new File(plugin.getDataFolder(), "warps.yml");
        loadWarps();
    }

    private void loadWarps() {
        if (!warpsFile.exists()) {
            try {
                plugin.getDataFolder().mkdirs();
                warpsFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not create warps.yml", e);
            }
        }

        warpsConfig = YamlConfiguration.loadConfiguration(warpsFile);
        // Clearing first makes the cache reflect only the file just read.
        warpCache.clear();

        ConfigurationSection section = warpsConfig.getConfigurationSection("warps");
        if (section == null) return;

        // Entries come from the keys under warps but are re-keyed by their stored name after
        // normalizing; warps that fail to deserialize are skipped.
        for (String key : section.getKeys(false)) {
            ConfigurationSection warpSection = section.getConfigurationSection(key);
            PlayerWarp warp = deserializeWarp(warpSection);
            if (warp != null) {
                warpCache.put(normalize(warp.getName()), warp);
            }
        }
    }

    public int getMaxWarps() {
        return maxWarps;
    }

    public Collection<PlayerWarp> getAllWarps() {
        return sorted(warpCache.values());
    }

    public List<PlayerWarp> getVisibleWarps(UUID viewerUuid) {
        // Only warps the viewer may use, per canAccess, are kept before sorting by name.
        return sorted(warpCache.values().stream()
                .filter(warp -> canAccess(warp, viewerUuid))
                .toList());
    }

    public List<PlayerWarp> getWarpsOwnedBy(UUID ownerUuid) {
        return sorted(warpCache.values().stream()
                .filter(warp -> warp.getOwnerUuid().equals(ownerUuid))
                .toList());
    }

    public PlayerWarp getWarp(String name) {
        return warpCache.get(normalize(name));
    }

    public boolean hasWarp(String name) {
        return warpCache.containsKey(normalize(name));
    }

    public boolean canCreateWarp(UUID ownerUuid) {
        // Zero or a negative maxWarps means no limit; with a limit of 2, an owner who already has
        // 2 warps cannot create a third.
        return maxWarps <= 0 || getWarpsOwnedBy(ownerUuid).size() < maxWarps;
    }

    public boolean canAccess(PlayerWarp warp, UUID viewerUuid) {
        // The owner passes for every visibility; PRIVATE admits only the owner, and WHITELISTED
        // also admits UUIDs in the warp's whitelist.
        return warp.getVisibility() == Visibility.PUBLIC
                || warp.getOwnerUuid().equals(viewerUuid)
                || (warp.getVisibility() == Visibility.WHITELISTED && warp.getWhitelist().contains(viewerUuid));
    }

    public CompletableFuture<Boolean> createWarp(UUID ownerUuid, String name, Location location) {
        return CompletableFuture.supplyAsync(() -> {
            String normalizedName = normalize(name);
            // New warps start public, with an ender pearl icon, an empty description and an empty
            // whitelist.
            PlayerWarp warp = new PlayerWarp(ownerUuid, name, location, new ItemStack(Material.ENDER_PEARL), "",
                    Visibility.PUBLIC, new HashSet<>());
            // The check and the put are one step, so of two concurrent creates with the same name
            // only one succeeds.
            if (warpCache.putIfAbsent(normalizedName, warp) != null) {
                return false;
            }
            // The save runs only after putIfAbsent succeeds, so a rejected duplicate leaves the
            // file unchanged.
            saveAllWarpsSync();
            return true;
        });
    }

    public CompletableFuture<Boolean> deleteWarp(String name) {
        return CompletableFuture.supplyAsync(() -> {
            // The lookup ignores case through normalize; when nothing matches, it returns false
            // without saving.
            PlayerWarp removed = warpCache.remove(normalize(name));
            if (removed == null) {
                return false;
            }

            saveAllWarpsSync();
            return true;
        });
    }

    public CompletableFuture<Boolean> renameWarp(PlayerWarp warp, String newName) {
        return CompletableFuture.supplyAsync(() -> {
            String oldName = normalize(warp.getName());
            String normalizedNewName = normalize(newName);
            // A case-only rename such as "Shop" to "shop" maps to the same key and is allowed; any
            // other new name is claimed in one step, so a concurrent rename or create cannot take
            // it too.
            if (!oldName.equals(normalizedNewName) && warpCache.putIfAbsent(normalizedNewName, warp) != null) {
                return false;
            }

            // After the new key is claimed, the old one is removed and the record renamed: "Shop"
            // to "Market" adds key "market", removes "shop", then sets the name to "Market".
            if (!oldName.equals(normalizedNewName)) warpCache.remove(oldName);
            warp.setName(newName);
            saveAllWarpsSync();
            return true;
        });
    }

    public CompletableFuture<Void> saveWarp(PlayerWarp warp) {
        // Writes every cached warp, so this is also how changes made through PlayerWarp setters
        // reach the file.
        return CompletableFuture.runAsync(this::saveAllWarpsSync);
    }

    public boolean isValidWarpName(String name) {
        // Accepts 1 to 32 ASCII letters, digits, underscores and hyphens: "my_shop-2" passes,
        // while "my shop" fails on the space and a 33-character name fails on length.
        return name != null
                && name.length() <= 32
                && name.matches("^[a-zA-Z0-9_-]+$");
    }

    public UUID findKnownPlayerUuid(String playerName) {
        // Owners and whitelist entries of cached warps are matched by name first, ignoring case.
        // Only when none match does it fall back to a name lookup, which returns null unless that
        // player has played before or is online.
        for (PlayerWarp warp : warpCache.values()) {
            OfflinePlayer owner = Bukkit.getOfflinePlayer(warp.getOwnerUuid());
            if (owner.getName() != null && owner.getName().equalsIgnoreCase(playerName)) {
                return owner.getUniqueId();
            }

            for (UUID uuid : warp.getWhitelist()) {
                OfflinePlayer whitelisted = Bukkit.getOfflinePlayer(uuid);
                if (whitelisted.getName() != null && whitelisted.getName().equalsIgnoreCase(playerName)) {
                    return whitelisted.getUniqueId();
                }
            }
        }

        OfflinePlayer onlineOrCached = Bukkit.getOfflinePlayer(playerName);
        return onlineOrCached.hasPlayedBefore() || onlineOrCached.isOnline() ? onlineOrCached.getUniqueId() : null;
    }

    public String getPlayerDisplayName(UUID uuid) {
        OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
        // When the server has no name recorded for the UUID, its string form is shown instead.
        return player.getName() == null ? uuid.toString() : player.getName();
    }

    private List<PlayerWarp> sorted(Collection<PlayerWarp> warps) {
        // Order ignores case, e.g. "apple", "Banana", "cherry".
        return warps.stream()
                .sorted(Comparator.comparing(PlayerWarp::getName, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    private void saveAllWarpsSync() {
        // Create, delete and rename call this from a pooled thread, so the save is queued for the
        // main thread and their futures can complete before warps.yml is written.
        if (Bukkit.isPrimaryThread()) {
            saveAllWarps();
        } else {
            Bukkit.getScheduler().runTask(plugin, this::saveAllWarps);
        }
    }

    private void saveAllWarps() {
        // Stored entries are cleared first so deleted or renamed warps leave no stale entries
        // behind; those in a world that is not loaded were never cached, so they are kept.
        ConfigurationSection stored = warpsConfig.getConfigurationSection("warps");
        for (String key : stored == null ? Set.<String>of() : stored.getKeys(false)) {
            String worldName = stored.getString(key + ".location.world");
            // A stored entry with no world value is removed as well, and it is rewritten only if
            // it is still cached.
            if (worldName == null || Bukkit.getWorld(worldName) != null) stored.set(key, null);
        }
        for (PlayerWarp warp : warpCache.values()) {
            // Each warp is written under its normalized name, so after a save the YAML keys match
            // the cache keys.
            String path = "warps." + normalize(warp.getName());
            warpsConfig.set(path + ".owner", warp.getOwnerUuid().toString());
            warpsConfig.set(path + ".name", warp.getName());
            serializeLocation(path + ".location", warp.getLocation());
            // The icon is stored through Bukkit's item serialization and read back with
            // getItemStack when loading.
            warpsConfig.set(path + ".icon", warp.getIcon());
            warpsConfig.set(path + ".description", warp.getDescription());
            warpsConfig.set(path + ".visibility", warp.getVisibility().name());
            warpsConfig.set(path + ".whitelist", warp.getWhitelist().stream().map(UUID::toString).toList());
        }

        try {
            warpsConfig.save(warpsFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save warps.yml", e);
        }
    }

    private PlayerWarp deserializeWarp(ConfigurationSection section) {
        if (section == null) return null;

        String ownerString = section.getString("owner");
        String name = section.getString("name");
        Location location = deserializeLocation(section.getConfigurationSection("location"));
        if (ownerString == null || name == null || location == null) {
            return null;
        }

        try {
            UUID ownerUuid = UUID.fromString(ownerString);
            // A missing icon becomes an ender pearl, a missing description an empty string and a
            // missing visibility PUBLIC. An unknown visibility or a bad owner UUID throws and the
            // whole warp is skipped, while bad whitelist entries are dropped one by one.
            ItemStack icon = section.getItemStack("icon", new ItemStack(Material.ENDER_PEARL));
            String description = section.getString("description", "");
            Visibility visibility = Visibility.valueOf(section.getString("visibility", "PUBLIC").toUpperCase(Locale.ROOT));
            Set<UUID> whitelist = new HashSet<>();
            for (String uuidString : section.getStringList("whitelist")) {
                try {
                    whitelist.add(UUID.fromString(uuidString));
                } catch (IllegalArgumentException ignored) {
                }
            }
            return new PlayerWarp(ownerUuid, name, location, icon, description, visibility, whitelist);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private void serializeLocation(String path, Location location) {
        // Yaw and pitch are widened to double to match how deserializeLocation reads them with
        // getDouble.
        warpsConfig.set(path + ".world", location.getWorld().getName());
        warpsConfig.set(path + ".x", location.getX());
        warpsConfig.set(path + ".y", location.getY());
        warpsConfig.set(path + ".z", location.getZ());
        warpsConfig.set(path + ".yaw", (double) location.getYaw());
        warpsConfig.set(path + ".pitch", (double) location.getPitch());
    }

    private Location deserializeLocation(ConfigurationSection section) {
        if (section == null) return null;
        String worldName = section.getString("world");
        if (worldName == null) return null;
        World world = Bukkit.getWorld(worldName);
        // An unloaded world yields null, so deserializeWarp skips the warp and it is not cached.
        if (world == null) return null;
        return new Location(world,
                section.getDouble("x"),
                section.getDouble("y"),
                section.getDouble("z"),
                (float) section.getDouble("yaw", 0),
                (float) section.getDouble("pitch", 0));
    }

    private String normalize(String name) {
        // The root locale makes keys independent of the server's default locale, so the same name
        // always maps to the same key.
        return name.toLowerCase(Locale.ROOT);
    }
}
