// Stand-in for the Paper server API (only what SoltaRa calls); the real server supplies this type.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {
    public abstract void load(File file) throws IOException;

    public abstract void save(File file) throws IOException;
}
