package com.soltara;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.StandInServer;

/**
 * Starts the stand-in server in a folder with SoltaRa from the test classpath, as the jar would be
 * loaded, and runs console lines on it.
 */
final class StandIn implements AutoCloseable {
    final Path dir;
    final StandInServer server;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /** Config overrides, such as "home.max-homes" -> 2, are written over the default config.yml first. */
    StandIn(Path dir, Map<String, Object> config) throws Exception {
        this.dir = dir;
        // With no overrides nothing is written, so the server starts from whatever the folder
        // already holds.
        if (!config.isEmpty()) {
            YamlConfiguration yaml = new YamlConfiguration();
            File file = dir.resolve("plugins/SoltaRa/config.yml").toFile();
            // A config.yml left by an earlier server in this folder keeps its values; otherwise
            // the copy on the test classpath is the base.
            if (file.exists()) {
                yaml.load(file);
            } else {
                Path defaults = Path.of(getClass().getClassLoader().getResource("config.yml").toURI());
                yaml.load(defaults.toFile());
            }
            config.forEach(yaml::set);
            yaml.save(file);
        }
        server = new StandInServer(dir, new PrintStream(output, true, StandardCharsets.UTF_8));
        server.loadPlugin(getClass().getClassLoader(), getClass().getClassLoader().getResource("plugin.yml"));
        server.enable();
    }

    StandIn(Path dir) throws Exception {
        this(dir, Map.of());
    }

    /** Runs the lines and returns what the server printed for them. */
    String run(String... lines) {
        // Dropping earlier output makes each call return only what its own lines printed.
        output.reset();
        for (String line : lines) {
            server.run(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        server.stop();
    }
}
