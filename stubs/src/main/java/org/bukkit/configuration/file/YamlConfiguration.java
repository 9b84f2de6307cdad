// Stand-in for the Paper server API (only what SoltaRa calls); the real server supplies this type.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    /** An unreadable file is logged and gives an empty configuration, as on the host. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (IOException | RuntimeException e) {
            Logger.getLogger("YamlConfiguration").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    @Override
    public void load(File file) throws IOException {
        Object root = yaml().load(Files.readString(file.toPath()));
        // A top-level value that is not a map is ignored here, whereas Bukkit throws
        // InvalidConfigurationException for it.
        if (root instanceof Map<?, ?> map) {
            fromPlain(map);
        }
    }

    @Override
    public void save(File file) throws IOException {
        Map<String, Object> plain = toPlain();
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), plain.isEmpty() ? "" : yaml().dump(plain));
    }

    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(options), options);
    }
}
