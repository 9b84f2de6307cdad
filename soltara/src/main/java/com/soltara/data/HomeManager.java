/*
 * Keeps each player's named homes in an in-memory map, keyed by UUID and then by lowercase home
 * name, and mirrors them in homes.yml in the plugin data folder. The constructor creates the file
 * if it is absent and fills the cache from it; every lookup reads only the cache. setHome and
 * deleteHome change the cache on a pooled thread, then hand the matching edit of the YAML tree and
 * the file save to the server's main thread. Home names are matched case-insensitively by
 * lowercasing with the default locale.
 */
package com.soltara.data;

import com.soltara.SoltaRa;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class HomeManager {

    private final SoltaRa plugin;
    private final File homesFile;
    private final int maxHomes;
    /**
     * Loaded YAML tree; each change edits it in place and then saves the whole tree to homes.yml.
     */
    private YamlConfiguration homesConfig;

    /**
     * The outer map holds an entry only for players with at least one home; deleteHome drops a
     * player's entry once their last home is removed.
     */
    private final Map<UUID, Map<String, Location>> homeCache = new ConcurrentHashMap<>();

    public HomeManager(SoltaRa plugin, int maxHomes) {
        this.plugin = plugin;
        this.maxHomes = maxHomes;
        this.homesFile = new File(plugin.getDataFolder(), "homes.yml");
        loadHomes();
    }

    private void loadHomes() {
        // If the file cannot be created, the IOException is only logged and loading still goes
        // ahead.
        if (!homesFile.exists()) {
            try {
                plugin.getDataFolder().mkdirs();
                homesFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not create homes.yml", e);
            }
        }
        homesConfig = YamlConfiguration.loadConfiguration(homesFile);
        loadCacheFromConfig();
    }

    private void loadCacheFromConfig() {
        // Top-level keys are player UUID strings; a key that is not a valid UUID makes
        // UUID.fromString throw and is skipped by the catch.
        for (String uuidStr : homesConfig.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(uuidStr);
                ConfigurationSection playerSection = homesConfig.getConfigurationSection(uuidStr);
                if (playerSection == null) continue;
                Map<String, Location> homes = new ConcurrentHashMap<>();
                for (String homeName : playerSection.getKeys(false)) {
                    // A home with no world value, or whose world is not loaded yet, deserializes
                    // to null and is left out of the cache, though its YAML entry stays in the
                    // tree.
                    Location loc = deserializeLocation(playerSection.getConfigurationSection(homeName));
                    if (loc != null) homes.put(homeName.toLowerCase(), loc);
                }
                // A player whose homes all failed to load gets no cache entry, so getHomeNames
                // returns an empty set for them.
                if (!homes.isEmpty()) homeCache.put(uuid, homes);
            } catch (IllegalArgumentException ignored) {}
        }
    }

    public Set<String> getHomeNames(UUID playerUuid) {
        Map<String, Location> playerHomes = homeCache.get(playerUuid);
        if (playerHomes == null) {
            return Set.of();
        }
        // The returned set is a live key view of the player's map, so it reflects later setHome
        // and deleteHome calls.
        return playerHomes.keySet();
    }

    public Set<UUID> getAllPlayersWithHomes() {
        // Also a live view, here of the outer cache's keys.
        return homeCache.keySet();
    }

    public Map<UUID, Set<String>> getAllHomeNames() {
        Map<UUID, Set<String>> allHomes = new LinkedHashMap<>();
        for (Map.Entry<UUID, Map<String, Location>> entry : homeCache.entrySet()) {
            // Only the outer map is a fresh snapshot; each value is still the live key view of
            // that player's inner map.
            allHomes.put(entry.getKey(), entry.getValue().keySet());
        }
        return allHomes;
    }

    public Map<UUID, Location> findHomesByName(String homeName) {
        Map<UUID, Location> matches = new LinkedHashMap<>();
        // Lowercasing matches how names are stored, so "Base" finds every player's home saved as
        // "base".
        String normalizedName = homeName.toLowerCase();

        for (Map.Entry<UUID, Map<String, Location>> entry : homeCache.entrySet()) {
            Location location = entry.getValue().get(normalizedName);
            if (location != null) {
                matches.put(entry.getKey(), location);
            }
        }

        return matches;
    }

    public boolean canSetNewHome(UUID playerUuid, String homeName) {
        // Zero or a negative maxHomes means no limit. Reusing an existing name is allowed even at
        // the limit because it adds no home: with maxHomes 3 and three homes, setting one of those
        // names again returns true, while a fourth name returns false.
        if (maxHomes <= 0) return true;
        if (hasHome(playerUuid, homeName)) return true;
        Map<String, Location> playerHomes = homeCache.get(playerUuid);
        return playerHomes == null || playerHomes.size() < maxHomes;
    }

    public int getMaxHomes() {
        return maxHomes;
    }

    public Location getHome(UUID playerUuid, String homeName) {
        Map<String, Location> playerHomes = homeCache.get(playerUuid);
        if (playerHomes == null) return null;
        return playerHomes.get(homeName.toLowerCase());
    }

    public boolean hasHome(UUID playerUuid, String homeName) {
        Map<String, Location> playerHomes = homeCache.get(playerUuid);
        return playerHomes != null && playerHomes.containsKey(homeName.toLowerCase());
    }

    /**
     * runAsync runs the body on a pooled thread, so saveHomesFileSync always queues the YAML edit
     * for the main thread, and the returned future can complete before homes.yml is written.
     */
    public CompletableFuture<Void> setHome(UUID playerUuid, String homeName, Location location) {
        return CompletableFuture.runAsync(() -> {
            // The cache is updated before the write is scheduled, so reads see the new home before
            // homes.yml does.
            // The put runs inside compute so a concurrent delete cannot drop the map it goes into.
            homeCache.compute(playerUuid, (k, playerHomes) -> {
                Map<String, Location> homes = playerHomes == null ? new ConcurrentHashMap<>() : playerHomes;
                homes.put(homeName.toLowerCase(), location);
                return homes;
            });

            saveHomesFileSync(() -> {
                // Fields go under uuid.lowercasename, the layout loadCacheFromConfig and
                // deserializeLocation read back; yaw and pitch are widened to double because they
                // are read with getDouble.
                homesConfig.set(playerUuid.toString() + "." + homeName.toLowerCase() + ".world", location.getWorld().getName());
                homesConfig.set(playerUuid.toString() + "." + homeName.toLowerCase() + ".x", location.getX());
                homesConfig.set(playerUuid.toString() + "." + homeName.toLowerCase() + ".y", location.getY());
                homesConfig.set(playerUuid.toString() + "." + homeName.toLowerCase() + ".z", location.getZ());
                homesConfig.set(playerUuid.toString() + "." + homeName.toLowerCase() + ".yaw", (double) location.getYaw());
                homesConfig.set(playerUuid.toString() + "." + homeName.toLowerCase() + ".pitch", (double) location.getPitch());
                saveHomesFile();
            });
        });
    }

    public CompletableFuture<Void> deleteHome(UUID playerUuid, String homeName) {
        return CompletableFuture.runAsync(() -> {
            // Returning null from computeIfPresent removes the player's key, so a player with no
            // homes has no cache entry, just as after loading.
            homeCache.computeIfPresent(playerUuid, (k, playerHomes) -> {
                playerHomes.remove(homeName.toLowerCase());
                return playerHomes.isEmpty() ? null : playerHomes;
            });

            saveHomesFileSync(() -> {
                homesConfig.set(playerUuid.toString() + "." + homeName.toLowerCase(), null);
                // Once the home is gone, the player's section is also removed if it has no keys
                // left, so no empty UUID sections are saved.
                if (homesConfig.getConfigurationSection(playerUuid.toString()) != null
                        && homesConfig.getConfigurationSection(playerUuid.toString()).getKeys(false).isEmpty()) {
                    homesConfig.set(playerUuid.toString(), null);
                }
                saveHomesFile();
            });
        });
    }

    private void saveHomesFileSync(Runnable saveAction) {
        // On the main thread the action runs at once; otherwise runTask queues it for a later
        // tick, so the YAML edit and the save both run on the main thread.
        if (Bukkit.isPrimaryThread()) {
            saveAction.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, saveAction);
        }
    }

    private void saveHomesFile() {
        try {
            homesConfig.save(homesFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save homes.yml", e);
        }
    }

    private Location deserializeLocation(ConfigurationSection section) {
        if (section == null) return null;
        String worldName = section.getString("world");
        if (worldName == null) return null;
        // Worlds are resolved by name when the cache is built in the constructor, so homes in
        // worlds not loaded at that moment are dropped.
        World world = Bukkit.getWorld(worldName);
        if (world == null) return null;

        double x = section.getDouble("x");
        double y = section.getDouble("y");
        double z = section.getDouble("z");
        // A missing yaw or pitch defaults to 0, and missing coordinates read as 0.0 through
        // getDouble.
        float yaw = (float) section.getDouble("yaw", 0);
        float pitch = (float) section.getDouble("pitch", 0);

        return new Location(world, x, y, z, yaw, pitch);
    }
}
