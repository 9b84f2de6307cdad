// Stand-in for the Paper server API (only what SoltaRa calls); the real server supplies this type.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

/**
 * A tree of sections; a dot in a path steps into a child section. Only top-level keys are listed
 * (getKeys ignores deep).
 */
public class MemorySection implements ConfigurationSection {
    /** Marks a serialized object in a file, as the host writes it. */
    protected static final String TYPE_KEY = "==";

    private final Map<String, Object> map = new LinkedHashMap<>();

    protected MemorySection() {
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(map.keySet());
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public Object get(String path) {
        // An empty path looks up the key "" here, while Bukkit's MemorySection returns the section
        // itself for it.
        int dot = path.indexOf('.');
        if (dot < 0) {
            return map.get(path);
        }
        return map.get(path.substring(0, dot)) instanceof MemorySection child ? child.get(path.substring(dot + 1)) : null;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                map.remove(path);
            } else {
                map.put(path, value);
            }
            return;
        }
        String key = path.substring(0, dot);
        Object child = map.get(key);
        if (!(child instanceof MemorySection)) {
            if (value == null) {
                return;
            }
            child = new MemorySection();
            map.put(key, child);
        }
        ((MemorySection) child).set(path.substring(dot + 1), value);
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            // Any non-null element becomes its toString here; Bukkit keeps only strings and
            // primitive wrappers and skips maps, lists and other objects.
            list.stream().filter(value -> value != null).forEach(value -> strings.add(value.toString()));
        }
        return strings;
    }

    @Override
    public ItemStack getItemStack(String path) {
        return getItemStack(path, null);
    }

    @Override
    public ItemStack getItemStack(String path, ItemStack def) {
        return get(path) instanceof ItemStack item ? item : def;
    }

    /** This section as plain maps, lists and scalars, ready for a YAML writer. */
    protected Map<String, Object> toPlain() {
        Map<String, Object> plain = new LinkedHashMap<>();
        map.forEach((key, value) -> plain.put(key, plainValue(value)));
        return plain;
    }

    /** Fills this section from what a YAML reader gave. */
    protected void fromPlain(Map<?, ?> plain) {
        plain.forEach((key, value) -> {
            Object converted = objectValue(value);
            if (converted != null) {
                map.put(String.valueOf(key), converted);
            }
        });
    }

    private static Object plainValue(Object value) {
        if (value instanceof MemorySection section) {
            return section.toPlain();
        }
        if (value instanceof ItemStack item) {
            Map<String, Object> plain = new LinkedHashMap<>();
            plain.put(TYPE_KEY, ItemStack.class.getName());
            plain.putAll(item.serialize());
            return plain;
        }
        if (value instanceof List<?> list) {
            return list.stream().map(MemorySection::plainValue).collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static Object objectValue(Object value) {
        if (value instanceof Map<?, ?> plain) {
            if (ItemStack.class.getName().equals(plain.get(TYPE_KEY))) {
                return ItemStack.deserialize((Map<String, Object>) plain);
            }
            MemorySection section = new MemorySection();
            section.fromPlain(plain);
            return section;
        }
        if (value instanceof List<?> list) {
            return list.stream().map(MemorySection::objectValue).collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
        }
        return value;
    }
}
