/* Stand-in for Bukkit's FileConfiguration: a root section loaded from and saved to a file, with defaults. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
    private final FileConfigurationOptions options = new FileConfigurationOptions();

    public FileConfiguration() {
        super(new LinkedHashMap<String, Object>());
    }

    public void load(File file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            this.load(reader);
        }
    }

    /** Replaces every value with those read. */
    public abstract void load(Reader reader) throws IOException;

    public abstract void save(File file) throws IOException;

    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    /** A value read where the key is missing. */
    public void addDefault(String path, Object value) {
        if (this.defaults == null) {
            this.defaults = new ConfigurationSection(new LinkedHashMap<String, Object>());
        }
        this.defaults.set(path, value);
    }

    public FileConfigurationOptions options() {
        return this.options;
    }
}
