// Stand-in for the Paper server API (only what SoltaRa calls); the real server supplies this type.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    Object get(String path);

    void set(String path, Object value);

    ConfigurationSection getConfigurationSection(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path, int def);

    boolean getBoolean(String path, boolean def);

    double getDouble(String path);

    double getDouble(String path, double def);

    List<?> getList(String path);

    List<String> getStringList(String path);

    ItemStack getItemStack(String path);

    ItemStack getItemStack(String path, ItemStack def);
}
